/*
 * Inflates each layout resource the app uses and asserts that every view the code looks up by id
 * exists and has the class, layout params and visibility the code's casts and logic rely on.
 * inflate installs a Factory2 that builds the two service-reading view classes as FrameLayouts and
 * records their declared names in declared. classOf reports that recorded class, so expectRoot and
 * expect compare against what the layout names rather than what was built. A second test checks
 * that drawable ids computed by adding a level still name the expected drawables.
 */
package com.priralio.rms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.priralio.rms.launcher.DragNDropListView;
import com.priralio.rms.launcher.ImageTextButton;
import com.priralio.rms.launcher.MyApplication;
import com.priralio.rms.launcher.PaletteButton;
import com.priralio.rms.launcher.RmsEasymodeView;
import com.priralio.rms.launcher.RmsHomeView;
import com.priralio.rms.launcher.RmsIconView;
import com.priralio.rms.launcher.RmsMyAppView;
import com.priralio.rms.launcher.RmsPopupView;
import com.priralio.rms.launcher.RmsSketchIconView;
import com.priralio.rms.sketch.SketchIconView;
import com.priralio.rms.sketch.SketchLayout;
import com.priralio.rms.sketch.SketchView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Inflates every layout the code uses, through R, and checks each view that the code looks up
 * by id against the class its cast demands.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsTest {

	/**
	 * These constructors read the running RmsService, so a plain view stands in for them and the
	 * class named in the layout is checked instead.
	 */
	private static final List<String> SERVICE_BOUND = Arrays.asList(
			RmsIconView.class.getName(), SketchView.class.getName());

	/**
	 * Maps each FrameLayout built in place of a SERVICE_BOUND class to the class name its layout
	 * declared. inflate fills it and classOf reads it, and it grows across all layouts inflated in
	 * one test.
	 */
	private final Map<View, String> declared = new HashMap<View, String>();
	/**
	 * The plain Application configured above carries no app theme, so wrapping it in
	 * R.style.Theme_White gives the layouts' theme attributes something to resolve against.
	 */
	private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_White);

	private View inflate(int layout) {
		// A fresh clone is needed because a LayoutInflater accepts a factory only once, and every
		// call here installs its own.
		LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
		inflater.setFactory2(new LayoutInflater.Factory2() {
			@Override
			public View onCreateView(View parent, String name, Context c, AttributeSet attrs) {
				// Returning null lets the inflater build every other tag itself.
				if (!SERVICE_BOUND.contains(name)) {
					return null;
				}
				// The FrameLayout is built from the tag's own attributes, so its XML id and layout
				// params still apply, and findViewById and expectParams can find and check it.
				View standIn = new FrameLayout(c, attrs);
				declared.put(standIn, name);
				return standIn;
			}

			@Override
			public View onCreateView(String name, Context c, AttributeSet attrs) {
				// The parentless variant delegates with a null parent, so both entry points behave
				// alike.
				return onCreateView(null, name, c, attrs);
			}
		});
		// With a null root, the layout's own root layout_ attributes are not turned into params;
		// only children's params exist for expectParams.
		return inflater.inflate(layout, null);
	}

	private Class<?> classOf(View view) throws ClassNotFoundException {
		String name = declared.get(view);
		// Views built normally report their runtime class.
		return name != null ? Class.forName(name) : view.getClass();
	}

	private void expectRoot(View root, Class<?> type) throws Exception {
		assertTrue("root is " + classOf(root).getName(), type.isAssignableFrom(classOf(root)));
	}

	/** Returns the last view found, for further checks. */
	private View expect(View root, Class<?> type, int... ids) throws Exception {
		Resources res = context.getResources();
		View view = null;
		for (int id : ids) {
			// The root itself can be the match, and the entry name feeds the messages, e.g.
			// "btnBack is missing" or "btnBack is View, not PaletteButton".
			view = root.getId() == id ? root : root.findViewById(id);
			String name = res.getResourceEntryName(id);
			assertNotNull(name + " is missing", view);
			assertTrue(name + " is " + classOf(view).getName() + ", not " + type.getName(),
					type.isAssignableFrom(classOf(view)));
		}
		// With several ids, only the view for the last one comes back, so callers that inspect the
		// result pass a single id.
		return view;
	}

	private void expectParams(View root, Class<?> params, int... ids) {
		for (int id : ids) {
			// An absent id gives a NullPointerException here rather than a failed assertion, so
			// callers run expect on the same ids first.
			assertTrue(context.getResources().getResourceEntryName(id) + " needs " + params.getSimpleName(),
					params.isInstance(root.findViewById(id).getLayoutParams()));
		}
	}

	@Test
	public void everyLayoutHoldsTheViewsItsCodeLooksUp() throws Exception {
		View v = inflate(R.layout.rms_icon);
		// RmsIconView is service-bound, so this passes through the name recorded in declared.
		expectRoot(v, RmsIconView.class);
		// The root handles tap, drag and long press, so the image must not take the touches.
		assertFalse(expect(v, ImageView.class, R.id.rms_icon).isClickable());

		// Palette buttons are placed by FrameLayout margins.
		int[] home = { R.id.btnIconMode, R.id.btnDisconnect, R.id.btnSetting, R.id.btnSketch, R.id.btnCapture,
				R.id.btnPauseResume, R.id.btnVolume, R.id.btnMyApp, R.id.btnInput_ReqStop, R.id.btnAspect };
		v = inflate(R.layout.rms_home);
		expectRoot(v, RmsHomeView.class);
		// The same id list is checked twice: every palette entry must be a PaletteButton and must
		// carry FrameLayout params.
		expect(v, PaletteButton.class, home);
		expectParams(v, FrameLayout.LayoutParams.class, home);

		// btnIconMode appears here as in home; each inflate is a fresh tree, so a shared id is
		// checked in both layouts.
		int[] myApp = { R.id.btnIconMode, R.id.btnBack, R.id.btnMore, R.id.btnMyApp01, R.id.btnMyApp02,
				R.id.btnMyApp03, R.id.btnMyApp04, R.id.btnMyApp05, R.id.btnMyApp06, R.id.btnMyApp07 };
		v = inflate(R.layout.rms_myapp);
		expectRoot(v, RmsMyAppView.class);
		expect(v, PaletteButton.class, myApp);
		expectParams(v, FrameLayout.LayoutParams.class, myApp);
		expect(v, View.class, R.id.myAppHome);
		// The first touch would otherwise only close the "more" list.
		assertEquals(View.INVISIBLE, expect(v, View.class, R.id.moreAppPopup).getVisibility());
		expect(v, ListView.class, R.id.moreAppList);

		v = inflate(R.layout.rms_easymode);
		expectRoot(v, RmsEasymodeView.class);
		expect(v, TextView.class, R.id.tvEasymodeTitle);
		expect(v, View.class, R.id.em_btn_close, R.id.em_btn_exit, R.id.em_btn_volume, R.id.em_btn_pause,
				R.id.em_btn_setting, R.id.em_layout_server, R.id.em_layout_server_land, R.id.em_layout_client);
		// Portrait, landscape and client variants of the same buttons all live in this one layout
		// and must all be ImageTextButtons.
		expect(v, ImageTextButton.class, R.id.btn_em_1, R.id.btn_em_2, R.id.btn_em_3, R.id.btn_em_4, R.id.btn_em_5,
				R.id.btn_em_1_land, R.id.btn_em_2_land, R.id.btn_em_3_land, R.id.btn_em_4_land, R.id.btn_em_5_land,
				R.id.btn_em_sketch, R.id.btn_em_sketch_land, R.id.btn_em_sketch_client,
				R.id.btn_em_inputreq, R.id.btn_em_inputreq_land, R.id.btn_em_inputreq_client);

		// Only the root class of sketch_icon3 is checked.
		expectRoot(inflate(R.layout.sketch_icon3), RmsSketchIconView.class);

		v = inflate(R.layout.alert_dialog_holo);
		expectRoot(v, RmsPopupView.class);
		// These ids must exist in the dialog layout whatever their class; only the icon, texts,
		// custom panel and buttons have classes checked.
		expect(v, View.class, R.id.topPanel, R.id.contentPanel, R.id.buttonPanel);
		expect(v, ImageView.class, R.id.icon);
		expect(v, TextView.class, R.id.alertTitle, R.id.message);
		expect(v, FrameLayout.class, R.id.customPanel);
		expect(v, Button.class, R.id.button1, R.id.button2, R.id.button3);

		v = inflate(R.layout.sketch_uwa);
		expectRoot(v, SketchLayout.class);
		expect(v, ImageView.class, R.id.sketch_defBg);
		// SketchView is service-bound, so its class check uses the declared name, while its
		// FrameLayout params come from the view built in its place with the same attributes.
		expect(v, SketchView.class, R.id.sketchView);
		expectParams(v, FrameLayout.LayoutParams.class, R.id.sketchView);
		assertEquals(View.GONE, expect(v, TextView.class, R.id.sketch_toast).getVisibility());
		expect(v, View.class, R.id.toolHandle, R.id.toolBar, R.id.btnClearScreen);
		expect(v, Button.class, R.id.toolHandleBtn);
		// The nested class is looked up by its binary name, with '$' before SketchButton.
		expect(v, Class.forName("com.priralio.rms.sketch.widget.Widget4UWA$SketchButton"), R.id.btnExit,
				R.id.btnTool, R.id.btnEraser, R.id.btnDefBg, R.id.btnCapture, R.id.btnExitAgent);
		expect(v, SeekBar.class, R.id.penWidth, R.id.penTransparency, R.id.eraserWidth);

		v = inflate(R.layout.sketch_icon);
		expectRoot(v, SketchIconView.class);
		// IconTouchListener waits for the ACTION_UP that only a clickable view receives.
		assertTrue(expect(v, View.class, R.id.sketch_icon).isClickable());

		v = inflate(R.layout.main);
		// Every button of the main screen, including the test_ ones, must be a Button.
		expect(v, Button.class, R.id.connect, R.id.connect_sketch, R.id.connect_audio, R.id.share_my_screen,
				R.id.share_my_sound, R.id.share_my_input, R.id.start_testUI, R.id.stop_testUI, R.id.test_icon,
				R.id.test_home, R.id.test_sketch, R.id.test_easymode, R.id.test_easymode_client,
				R.id.test_agreement, R.id.test_gohome, R.id.test_test, R.id.test_hideAll, R.id.test_camera);
		expect(v, EditText.class, R.id.server_ip);
		expect(v, TextView.class, R.id.log);
		// The test_ui group must start hidden with GONE.
		assertEquals(View.GONE, expect(v, ViewGroup.class, R.id.test_ui).getVisibility());

		// A long press drags the soft-key row by FrameLayout margins, and updateSoftkeys casts the
		// control key's params to LinearLayout's.
		int[] softkeys = { R.id.inputControl_uwa, R.id.softkey_back_uwa, R.id.softkey_home_uwa,
				R.id.softkey_menu_uwa, R.id.softkeyHandle_uwa };
		v = inflate(R.layout.videorx);
		expect(v, SurfaceView.class, R.id.surface);
		expect(v, View.class, R.id.dimmingLayer);
		expect(v, LinearLayout.class, R.id.softkey_layout_uwa);
		expectParams(v, FrameLayout.LayoutParams.class, R.id.softkey_layout_uwa);
		// All five soft-key ids must be VideoDecoderActivity.InputCtrlButton and carry
		// LinearLayout params, while their row carries FrameLayout params.
		expect(v, VideoDecoderActivity.InputCtrlButton.class, softkeys);
		expectParams(v, LinearLayout.LayoutParams.class, softkeys);

		// The edit list finds its row buttons through the ids in its own attributes.
		v = inflate(R.layout.myapplication);
		expect(v, ListView.class, R.id.my_app_list, R.id.my_app_add_list);
		View editList = expect(v, DragNDropListView.class, R.id.my_app_edit_list);
		// Each pair names a field of DragNDropListView and the resource entry its id value must
		// resolve to.
		for (String[] attribute : new String[][] { { "dragButtonId", "dragndrop" }, { "removeButtonId", "remove" } }) {
			Field field = DragNDropListView.class.getDeclaredField(attribute[0]);
			field.setAccessible(true);
			// getInt reads the id the view took from its XML attributes; e.g. dragButtonId must
			// resolve to the entry dragndrop, which myapp_edit_list_item holds as an ImageView.
			assertEquals(attribute[1], context.getResources().getResourceEntryName(field.getInt(editList)));
		}

		v = inflate(R.layout.myapp_list_item);
		expect(v, ImageView.class, R.id.icon);
		expect(v, TextView.class, R.id.label);
		v = inflate(R.layout.myapp_add_list_item);
		expectRoot(v, MyApplication.AddListItem.class);
		expect(v, ImageView.class, R.id.icon);
		expect(v, TextView.class, R.id.label);
		expect(v, CheckBox.class, R.id.checkbox);
		v = inflate(R.layout.myapp_edit_list_item);
		// Both the icon and the drag handle must be ImageViews, while remove may be any View.
		expect(v, ImageView.class, R.id.icon, R.id.dragndrop);
		expect(v, TextView.class, R.id.label);
		expect(v, View.class, R.id.remove);

		v = inflate(R.layout.popup_volume);
		expect(v, SeekBar.class, R.id.call_volume_seek, R.id.music_volume_seek);
		expect(v, Switch.class, R.id.switch_speakerphone);

		// The three consent dialogs share one text and one checkbox id, so one loop checks all of
		// them.
		for (int layout : new int[] { R.layout.rms_alertdialog_privacy, R.layout.rms_alertdialog_charge,
				R.layout.rms_alertdialog_vieweraudio }) {
			v = inflate(layout);
			expect(v, TextView.class, R.id.alert_text);
			expect(v, CheckBox.class, R.id.alert_cb1);
		}
		expect(inflate(R.layout.rms_alertdialog_close_topapps), TextView.class, R.id.alert_text);
		expect(inflate(R.layout.rms_alertdialog_addchannel), TextView.class, R.id.alert_text);
		v = inflate(R.layout.rms_alertdialog_agreement);
		// The agreement dialog carries three checkboxes and its own OK and Cancel buttons.
		expect(v, CheckBox.class, R.id.alert_cb1, R.id.alert_cb2, R.id.alert_cb3);
		expect(v, Button.class, R.id.btnOK, R.id.btnCancel);

		expect(inflate(R.layout.rms_toast), TextView.class, R.id.tvCustomToast);
		expect(inflate(R.layout.rms_camera_button), ImageButton.class, R.id.btn_switchCamera);
		// The help layout's web view must be a WebView.
		expect(inflate(R.layout.rms_help_web), WebView.class, R.id.help_webview);

		v = inflate(R.layout.rms_theme_preview);
		expect(v, View.class, R.id.theme_img_portrait, R.id.theme_img_landscape, R.id.theme_easymenu,
				R.id.theme_palette);
		expect(v, Button.class, R.id.theme_preview, R.id.theme_preview_land, R.id.type_ok);
		// The theme choices are grouped in a RadioGroup.
		expect(v, RadioGroup.class, R.id.theme_group);
	}

	/**
	 * PenSeekBarListener adds the level (0 to 5) to two fixed drawable ids.
	 */
	@Test
	public void penPreviewDrawablesKeepTheIdsTheCodeAddsTo() {
		Resources res = context.getResources();
		for (int level = 0; level <= 5; level++) {
			// The width set's ids start at 2130837754 and the alpha set's six ids later, at
			// 2130837760. For level 3, 2130837757 must be named sketch_pen_width_3 and 2130837763
			// sketch_pen_alpha_3.
			assertEquals("sketch_pen_width_" + level, res.getResourceEntryName(2130837754 + level));
			assertEquals("sketch_pen_alpha_" + level, res.getResourceEntryName(2130837760 + level));
			// A non-null drawable shows the id loads a resource, not only that its entry name
			// matches.
			assertNotNull(res.getDrawable(2130837754 + level, null));
			assertNotNull(res.getDrawable(2130837760 + level, null));
		}
	}
}
