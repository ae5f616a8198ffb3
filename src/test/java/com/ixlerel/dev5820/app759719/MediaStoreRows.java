/*
 * Keeps MediaStore rows in memory as a content provider. insert stores the given values under a
 * new, increasing id and returns the uri with that id appended. getType and openFile find the row
 * again by that id, and delete finds rows by their file path. query returns no cursor and update
 * changes nothing.
 */
package com.ixlerel.dev5820.app759719;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * The system's MediaStore, which Robolectric leaves out, as far as SetRingtoneService and
 * RingtoneManager use it: rows added for a file, deleted by their file, each row's type and file.
 * Host installs it for every run.
 */
public class MediaStoreRows extends ContentProvider {
    /**
     * Maps a row id to the values passed to insert; the very object passed in is stored. The field
     * is package-visible.
     */
    final Map<Long, ContentValues> rows = new HashMap<>();
    /**
     * The last id handed out. insert increments it before storing, so the first row is 1 and the
     * second is 2, and an id freed by delete is never given out again.
     */
    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.put(++lastId, values);
        return ContentUris.withAppendedId(uri, lastId);
    }

    /** Deletes the rows whose file is the one given for MediaColumns.DATA + "=?". */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int before = rows.size();
        // Only selectionArgs[0] is read; the selection text is not parsed. The count returned is
        // the drop in size, e.g. three rows with two on that path gives 2.
        rows.values().removeIf(row -> row.getAsString(MediaStore.MediaColumns.DATA).equals(selectionArgs[0]));
        return before - rows.size();
    }

    @Override
    public String getType(Uri uri) {
        // Reads the row id from the end of the uri, the way insert built it.
        return rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.DATA);
        // Opens the file read-only from the row's DATA path, whatever mode was asked for.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
