/*
 * An ArrayAdapter that shows AppEntry rows (label and icon) and keeps a parallel list of Boolean
 * check flags in the same order as the rows. insertItem and removeItem change both lists at the
 * same index and then notify the list view. setChecked, toggleChecked and isChecked read or write
 * a flag by position and do not trigger a redraw. getView fills a recycled row when one is given.
 */
package com.priralio.rms.launcher;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priralio.rms.R;

import java.util.ArrayList;
import java.util.List;

final class CheckableListAdapter extends ArrayAdapter {
	private final LayoutInflater inflater;
	private int layoutRes;
	/**
	 * The same list object that was passed to the constructor and to the superclass, so edits made
	 * through this adapter change the caller's list too.
	 */
	private final List items;
	/**
	 * Holds one Boolean per row, and index i always belongs to items.get(i).
	 */
	private final List checked;

	public CheckableListAdapter(Context paramContext, int resource, List paramList) {
		super(paramContext, resource, 0, paramList);
		this.layoutRes = resource;
		this.inflater = LayoutInflater.from(paramContext);
		this.items = paramList;
		// Flags are sized to the list at construction and all start unchecked; insertItem and
		// removeItem keep them beside their rows.
		this.checked = new ArrayList(paramList.size());
		for (int i = 0; i < paramList.size(); i++) {
			this.checked.add(i, Boolean.valueOf(false));
		}
	}

	/**
	 * Only sets the flag and does not call notifyDataSetChanged; an index outside 0..size-1 throws
	 * IndexOutOfBoundsException.
	 */
	final void setChecked(int i) {
		this.checked.set(i, Boolean.valueOf(true));
	}

	final void insertItem(int i, AppEntry paramAppEntry) {
		this.items.add(i, paramAppEntry);
		this.checked.add(i, Boolean.valueOf(false));
		notifyDataSetChanged();
	}

	/**
	 * Reads the current flag and stores its negation, so false becomes true and true becomes
	 * false.
	 */
	final void toggleChecked(int position) {
		Boolean localBoolean = Boolean.valueOf(!((Boolean) this.checked.get(position)).booleanValue());
		this.checked.set(position, localBoolean);
	}

	final boolean isChecked(int index) {
		return ((Boolean) this.checked.get(index)).booleanValue();
	}

	/**
	 * Removing at the same position in both lists keeps the later flags aligned: removing row 1 of
	 * [a,b,c] moves c's flag to index 1 along with c.
	 */
	final void removeItem(int position) {
		this.items.remove(position);
		this.checked.remove(position);
		notifyDataSetChanged();
	}

	public final View getView(int position, View paramView, ViewGroup paramViewGroup) {
		TextView localTextView;
		ImageView localImageView;
		ImageView dragndropView;

		// A row is inflated only when no recycled view is given, and with a null parent the
		// layout's root params are not applied.
		if (paramView == null) {
			paramView = this.inflater.inflate(layoutRes, null);
		}
		localTextView 	= (TextView) paramView.findViewById(R.id.label);
		localImageView 	= (ImageView) paramView.findViewById(R.id.icon);
		dragndropView = (ImageView) paramView.findViewById(R.id.dragndrop);
		
		// The first row hides its drag handle while every other row shows it; INVISIBLE keeps the
		// space so labels still line up, and layouts without a dragndrop view skip this.
		if (position == 0) {
			if(dragndropView != null) dragndropView.setVisibility(View.INVISIBLE);
		}
		else {
			if(dragndropView != null) dragndropView.setVisibility(View.VISIBLE);
		}

		AppEntry localAppEntry = (AppEntry) this.items.get(position);

		localTextView.setText(localAppEntry.label);
		localImageView.setImageDrawable(localAppEntry.icon);
		return paramView;
	}

	static void init() {
	}
}
