/*
 * An activity that keeps a user-chosen list of launcher apps and shows it in one of three lists:
 * the main list, an add list of apps not yet chosen, and an edit list. The field mode picks the
 * list. setMode hides all three lists, shows one with a new adapter and refreshes the options
 * menu, and onPrepareOptionsMenu then shows at most one action for that mode. The chosen apps are
 * stored as serialized entries in the private file "myapp.bin". In memory, myApps carries a
 * synthetic Add row at index 0, which saveMyApps drops before writing and getEditableApps replaces
 * with a remove-all row. onResume reloads from the file and the package manager except in edit
 * mode, and the activity stays bound to RmsService from onCreate until onDestroy.
 */
package com.priralio.rms.launcher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.priralio.rms.R;
import com.priralio.rms.RmsService;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Activity {
    /**
     * Current screen; it outlives pause and resume, and onResume uses it to decide whether to
     * reload and which list to rebuild.
     */
    private int mode = MODE_APP_LIST;

    /**
     * MODE_APP_LIST starts as mode, so the first onResume shows the main list.
     */
    private static final int MODE_APP_LIST = 0;
    private static final int MODE_APP_ADD = 1;
    private static final int MODE_APP_EDIT = 2;

    /**
     * Row 0 is the Add row from createAddEntry, and later rows are the chosen apps in display
     * order.
     */
    ArrayList myApps = null;
    /**
     * Every launcher activity on the device, as built by queryLauncherApps; setMode queries it
     * only while null, and reloadApps refreshes it on each resume.
     */
    ArrayList launcherApps = null;
    ListView mainListView, addListView, editListView;
    RmsService rmsService = null;

    /**
     * Each listener is built with this activity and acts on its lists and fields.
     */
    private ServiceConnection serviceConnection = new AppServiceConnection(this);
    private AdapterView.OnItemClickListener mainItemClickListener = new LaunchItemClickListener(this);
    private AdapterView.OnItemClickListener addItemClickListener = new AdapterItemClickListener(this);
    private AdapterView.OnItemClickListener editItemClickListener = new ClearListClickListener(this);
    private ReorderListener dropListener = new ListReorderListener(this);
    private RemoveListener removeListener = new ListRemoveListener(this);
    private ViewActionListener dragHighlightListener = new DragHighlightListener(this);

    /**
     * Sets only the label and icon; no component is set because this row stands for the Add action
     * and not for an app.
     */
    private AppEntry createAddEntry() {
        AppEntry ret = new AppEntry();

        ret.label = this.getString(R.string.myapplication_add);
        ret.icon = this.getResources().getDrawable(R.drawable.popup_list_icon_add);

        return ret;
    }

    /**
     * Reads the stored list, turns each entry into an AppEntry and looks up its activity icon. An
     * entry whose component no longer resolves makes getActivityIcon throw and is left out. Any
     * failure to read the file, such as no file yet or unreadable content, gives an empty list, so
     * callers get a list and never null.
     */
    static ArrayList loadMyApps(Context context) {
        ArrayList ret;

        try (ObjectInputStream ois = new ObjectInputStream(context.openFileInput("myapp.bin"))) {
            Object o = ois.readObject();
            ArrayList<SerializableAppEntry> serializableEntries = (ArrayList<SerializableAppEntry>) o;

            ret = new ArrayList();
            for (SerializableAppEntry sae : serializableEntries) {
                AppEntry myApp = new AppEntry(sae);
                Log.i("RMS", String.format("my application lists: [class: %s, pkg: %s]", myApp.className, myApp.packageName));

                PackageManager pm = context.getPackageManager();
                try {
                    myApp.icon = pm.getActivityIcon(new ComponentName(myApp.packageName, myApp.className));
                    ret.add(myApp);
                } catch (Exception e) {
                    Log.i("RMS", "MyApp not found : " + myApp.packageName + ", " + myApp.className);
                }
            }
        } catch (Exception e) {
            Log.d("RMS", "MyApplication.loadMyApps : " + e.getMessage());
            ret = new ArrayList();
        }

        return ret;
    }

    /**
     * The drag on the edit list is cancelled before the switch, so a drag in progress does not
     * carry into another mode. invalidateOptionsMenu at the end makes onPrepareOptionsMenu run
     * again for the new mode.
     */
    private void setMode(int newMode) {
        mode = newMode;
        mainListView.setVisibility(ListView.INVISIBLE);
        addListView.setVisibility(ListView.INVISIBLE);
        editListView.setVisibility(ListView.INVISIBLE);
        if (editListView instanceof DragNDropListView)
            ((DragNDropListView) editListView).cancelDrag();

        switch (mode) {
            case MODE_APP_LIST:
                getActionBar().setTitle(R.string.title_myapplication);
                mainListView.setVisibility(ListView.VISIBLE);
                mainListView.setAdapter(new CheckableListAdapter(this, R.layout.myapp_list_item, myApps));
                break;
            case MODE_APP_ADD:
                getActionBar().setTitle(R.string.title_myapplication_add);
                addListView.setVisibility(ListView.VISIBLE);
                if (launcherApps == null) {
                    launcherApps = this.queryLauncherApps();
                }
                // Addable apps are worked out against the current myApps, so apps already chosen
                // are not offered again.
                addListView.setAdapter(new CheckableListAdapter(this, R.layout.myapp_add_list_item, getAddableApps()));
                break;
            case MODE_APP_EDIT:
                getActionBar().setTitle(R.string.title_myapplication_edit);
                editListView.setVisibility(ListView.VISIBLE);
                editListView.setAdapter(new CheckableListAdapter(this, R.layout.myapp_edit_list_item, getEditableApps()));
                break;
        }

        this.invalidateOptionsMenu();
    }

    // Row 0 of the main list ("Add apps") opens the add list; Add in its menu returns here.
    final void showAddList() {
        setMode(MODE_APP_ADD);
    }

    /**
     * reloadApps builds new entry objects, so the saved checks are matched to rows of the new add
     * adapter by label. Each saved entry checks at most the first row with an equal label, in both
     * the adapter and the ListView. Example: a saved "Maps" entry whose label is now at position 3
     * checks row 3. Nothing happens if there is no backup or if the adapter is null or empty.
     */
    private void restoreCheckedState(ArrayList backupApps) {
        if (backupApps != null) {
            CheckableListAdapter adapter = (CheckableListAdapter) addListView.getAdapter();

            if (adapter != null && adapter.getCount() != 0) {

                for (int index = 0; index < backupApps.size(); index++) {
                    AppEntry backEntry = (AppEntry) backupApps.get(index);
                    if ( backEntry != null ) {
                        for (int i = 0; i < adapter.getCount(); i++) {
                            AppEntry tmpEntry = (AppEntry) adapter.getItem(i);
                            if(backEntry.label.equals(tmpEntry.label)) {
                                Log.i("RMS", "restoreCheckedStateForAddListView) pos: " + i + ", label: " + tmpEntry.label);
                                adapter.setChecked(i);
                                addListView.setItemChecked(i, true);
                                break;
                            }
                        }
                    }
                }
                CheckableListAdapter.init();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void reloadApps() {
        if ( myApps != null ) {
            myApps.clear();
        }

        launcherApps = this.queryLauncherApps(); // device에 존재하는 모든 package name, class name 리스트 생성

        if ( myApps != null ) {
            myApps.clear();
        }

        myApps = loadMyApps(this); // 파일에 저장된 나의어플 정보들을 복원한다.
        AppEntry addEntry = createAddEntry();
        myApps.add(0, addEntry); // 리스트 첫번째를 app 추가로 지정한다.

        setMode(mode);

        // 복원된 나의어플의 label이 변경되었을 수 있으므로
        // 업데이트 해준다.
        for (AppEntry source : (ArrayList<AppEntry>) myApps) {
            for (AppEntry dest : (ArrayList<AppEntry>) launcherApps) {
                if (source.packageName.equals(dest.packageName)
                        && source.className.equals(dest.className)) {
                    source.label = dest.label;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void saveMyApps() {
        ArrayList<AppEntry> saved = (ArrayList<AppEntry>) myApps.clone();
        saved.remove(0);

        try {
            ArrayList<SerializableAppEntry> dest = new ArrayList<SerializableAppEntry>();
            for (AppEntry source : saved) {
                dest.add(new SerializableAppEntry(source));
            }

            ObjectOutputStream oos = new ObjectOutputStream(openFileOutput("myapp.bin", Context.MODE_PRIVATE));
            oos.writeObject(dest);
            oos.flush();
            oos.close();
        } catch (Exception e) {
            Log.e("RMS", Log.getStackTraceString(e));
        }
    }

    /**
     * Keeps each launcher app whose label equals no label in myApps, and the Add row's label is
     * part of that check. Example: launcherApps [A, B, C] and myApps [Add, B] give [A, C]. Two
     * different apps with the same label count as one.
     */
    private ArrayList getAddableApps() {
        ArrayList ret = new ArrayList();

        for (final AppEntry la : (ArrayList<AppEntry>) launcherApps) {
            boolean duplicated = false;

            for (final AppEntry mya : (ArrayList<AppEntry>) myApps) {
                if (mya.label.equals(la.label)) {
                    duplicated = true;
                    break;
                }
            }

            if (!duplicated) {
                ret.add(la);
            }
        }

        return ret;
    }

    /**
     * Row 0 becomes a remove-all row with no icon in place of the Add row. The remaining rows are
     * the same entry objects as in myApps, placed in a new list.
     */
    private ArrayList getEditableApps() {
        AppEntry clearAll;
        ArrayList ret = new ArrayList();

        clearAll = new AppEntry();
        clearAll.label = this.getString(R.string.myapplication_removeall);
        clearAll.icon = null;

        ret.add(clearAll);

        for (int i = 1; i < myApps.size(); i++) {
            ret.add(myApps.get(i));
        }

        return ret;
    }

    /**
     * Rebuilds the main list from the edit list: a new Add row first, then each edit row after row
     * 0 in its edit-list order. getActivityIcon serves only to test that the component still
     * exists, and rows that fail the test are left out. The result is then saved.
     */
    private void applyEdits() {
        ArrayAdapter mainAdapter = (ArrayAdapter) mainListView.getAdapter();
        ArrayAdapter editAdapter = (ArrayAdapter) editListView.getAdapter();

        mainAdapter.clear();
        mainAdapter.add(createAddEntry());

        for (int i = 1; i < editAdapter.getCount(); i++) {
            AppEntry myApp = (AppEntry) editAdapter.getItem(i);

            PackageManager pm = this.getPackageManager();
            try {
                pm.getActivityIcon(new ComponentName(myApp.packageName, myApp.className));
                mainAdapter.add(myApp);
            } catch (Exception e) {
                Log.i("RMS", "MyApp:aplyEdit) app not found : " + myApp.packageName + ", " + myApp.className);
            }
        }

        this.saveMyApps();
    }

    /**
     * Resolves every activity that answers ACTION_MAIN with CATEGORY_LAUNCHER and loads its label
     * and icon. If a result has no activityInfo, its package and class names stay null.
     */
    private ArrayList queryLauncherApps() {
        ArrayList ret = new ArrayList();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List appList = this.getPackageManager().queryIntentActivities(mainIntent, 0);

        for (int i = 0; i < appList.size(); i++) {
            ResolveInfo ri = (ResolveInfo) appList.get(i);

            AppEntry entry = new AppEntry();
            entry.label = ri.loadLabel(this.getPackageManager()).toString();
            entry.icon = ri.loadIcon(this.getPackageManager());
            entry.packageName = (ri.activityInfo != null) ? ri.activityInfo.packageName : null;
            entry.className = (ri.activityInfo != null) ? ri.activityInfo.name : null;
            ret.add(entry);
        }

        return ret;
    }

    @Override
    public void onBackPressed() {
        switch(mode) {
            case MODE_APP_LIST:
                super.onBackPressed();
                break;
            case MODE_APP_ADD: // 목록추가화면에서 Back버튼 : List가 바뀌지 않게!
                setMode(MODE_APP_LIST);
                break;
            case MODE_APP_EDIT: // 목록편집화면에서 Back버튼 : List가 바뀌지 않게!
                setMode(MODE_APP_LIST);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.myapplication);

        mainListView = (ListView)this.findViewById(R.id.my_app_list);
        editListView = (ListView)this.findViewById(R.id.my_app_edit_list);
        addListView = (ListView)this.findViewById(R.id.my_app_add_list);

        // Rows in the add list cannot take focus, so a tap reaches the list and toggles the row's
        // check in multiple-choice mode.
        addListView.setItemsCanFocus(false);
        addListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        mainListView.setOnItemClickListener(mainItemClickListener);
        addListView.setOnItemClickListener(addItemClickListener);
        editListView.setOnItemClickListener(editItemClickListener);

        // The drop, remove and highlight listeners are attached only when the layout provides a
        // DragNDropListView.
        if (editListView instanceof DragNDropListView) {
            ((DragNDropListView) editListView).setDropListener(dropListener);
            ((DragNDropListView) editListView).setRemoveListener(removeListener);
            ((DragNDropListView) editListView).setDragCallback(dragHighlightListener);
        }

        // BIND_AUTO_CREATE starts RmsService if needed; the matching unbindService is in
        // onDestroy.
        this.bindService(new Intent(this, RmsService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.myapplicationmain, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unbindService(serviceConnection);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
            case R.id.listedit:
                setMode(MODE_APP_EDIT);
                break;
            case R.id.apply_add:
            {
                // Main list is rebuilt over myApps before the checked add rows are appended to it.
                mainListView.setAdapter(new CheckableListAdapter(this, R.layout.myapp_list_item, myApps));

                ArrayAdapter mainAdapter = (ArrayAdapter) mainListView.getAdapter();
                ArrayAdapter addAdapter = (ArrayAdapter) addListView.getAdapter();

                ListAdapter adapter = addListView.getAdapter();
                if (adapter instanceof CheckableListAdapter) {
                    // A row checked and then unchecked stays in this array with the value false,
                    // so each position is checked again against the adapter. Example: {2: true, 5:
                    // false} gives keys 2 and 5, and each is added only if the adapter reports it
                    // checked.
                    SparseBooleanArray checkedList = addListView.getCheckedItemPositions();
                    for (int i = 0; i < checkedList.size(); i++) {
                        int position = checkedList.keyAt(i);

                        if (((CheckableListAdapter) adapter).isChecked(position)) {
                            mainAdapter.add(addAdapter.getItem(position));
                        }
                    }
                }

                Log.i("RMS", "mMyApps.size() = " + myApps.size());
                saveMyApps();
                setMode(MODE_APP_LIST);
                break;
            }
            case R.id.apply_edit:
                this.applyEdits();
                setMode(MODE_APP_LIST);
                break;
            default:
                return ret;
        }
        ret = super.onOptionsItemSelected(item);

        return ret;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = null;

        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }

        switch (mode) {
            case MODE_APP_LIST:
                if (myApps.size() > 1) {
                    item = menu.findItem(R.id.listedit);
                }
                break;
            case MODE_APP_EDIT:
                item = menu.findItem(R.id.apply_edit);
                break;
            case MODE_APP_ADD:
                item = menu.findItem(R.id.apply_add);
                break;
        }

        if (item != null) {
            item.setVisible(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ArrayList backupApps = null;
        switch (mode) {
            case MODE_APP_LIST:
                break;
            case MODE_APP_ADD:
            {
                if (mode == MODE_APP_ADD) {
                    CheckableListAdapter adapter = (CheckableListAdapter) addListView.getAdapter();
                    SparseBooleanArray checkedList = addListView.getCheckedItemPositions();

                    if (   (adapter != null)
                            && (checkedList != null)
                            && (checkedList.size() > 0) ) {
                        // 체크된 AppEntry를 임시로 복사해 둔다. reloadApps 동작 후 원복한다.

                        backupApps = new ArrayList();
                        for(int i = 0; i < checkedList.size(); ++i) {
                            int position = checkedList.keyAt(i);

                            AppEntry backEntry = (AppEntry) addListView.getItemAtPosition(position);
                            // A row checked and then unchecked again stays in the array with false.
                            if (backEntry != null && checkedList.valueAt(i)) {
                                backupApps.add(backEntry);
                            }
                        }
                    }
                }
                break;
            }
            case MODE_APP_EDIT:
                return;
        }

        // Also calls setMode, which puts a new adapter on the visible list.
        reloadApps();

        if (backupApps != null) {
            restoreCheckedState(backupApps);
        }
    }

    /**
     * Row view for the add list. It implements Checkable by passing each call to its child with id
     * checkbox, so the ListView's checked state shows on that checkbox. With no such child,
     * isChecked is false and the other calls do nothing.
     */
    public static class AddListItem extends RelativeLayout implements Checkable {
        public AddListItem(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean isChecked() {
            Checkable checkbox = (Checkable) this.findViewById(R.id.checkbox);
            return (checkbox == null) ? false : checkbox.isChecked();
        }

        @Override
        public void setChecked(boolean checked) {
            Checkable checkbox = (Checkable) this.findViewById(R.id.checkbox);
            if (checkbox != null) {
                checkbox.setChecked(checked);
            }
        }

        @Override
        public void toggle() {
            Checkable checkbox = (Checkable) this.findViewById(R.id.checkbox);
            if (checkbox != null) {
                checkbox.toggle();
            }
        }
    }
}
