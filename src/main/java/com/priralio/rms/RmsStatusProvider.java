/*
 * Keeps one in-memory row of session status strings behind a single content URI. onCreate seeds
 * six keys with "0". update overwrites or adds keys from ContentValues and notifies observers, and
 * query returns the requested columns as a one-row cursor. Both are synchronized on the provider,
 * so a read never sees half an update. Nothing is persisted, so a new provider process starts
 * again from the seeded zeros.
 */
package com.priralio.rms;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * content://com.priralio.rms/service: the session status that RmsUi writes with update, read by
 * other apps with query as one row.
 */
public class RmsStatusProvider extends ContentProvider {
	/**
	 * Code 1 is the only match, so any other URI makes query return null and update return 0.
	 */
	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Insertion order is kept, so a null projection lists the six seeded keys first and then any
	 * keys added later by update.
	 */
	private final Map<String, String> status = new LinkedHashMap<String, String>();

	static {
		matcher.addURI("com.priralio.rms", "service", 1);
	}

	@Override
	public boolean onCreate() {
		for (String key : new String[] { "connected", "sketch", "host", "video", "audio", "camera" }) {
			status.put(key, "0");
		}
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (matcher.match(uri) != 1) {
			return null;
		}
		// A requested column that is not in the map reads as null; for example, projection
		// {"host", "foo"} gives the row {"0", null}.
		String[] columns = projection != null ? projection : status.keySet().toArray(new String[0]);
		Object[] row = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) {
			row[i] = status.get(columns[i]);
		}
		MatrixCursor cursor = new MatrixCursor(columns, 1);
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (matcher.match(uri) != 1 || values == null) {
			return 0;
		}
		for (String key : values.keySet()) {
			// Every value is stored as its string form, and an unknown key becomes a new column.
			status.put(key, values.getAsString(key));
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return 1;
	}

	@Override
	public String getType(Uri uri) {
		return matcher.match(uri) == 1 ? "vnd.android.cursor.item/vnd.com.priralio.rms.service" : null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Delegates to update and returns the same URI whether or not anything was stored.
		update(uri, values, null, null);
		return uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
