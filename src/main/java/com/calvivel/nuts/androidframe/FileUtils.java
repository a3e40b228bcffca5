/*
 * Turns a content or file Uri into a local file path where one exists.
 */
package com.calvivel.nuts.androidframe;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class FileUtils
{
    static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    /**
     * A file Uri gives its path; a document of the external storage provider gives the file under
     * its volume; any other content Uri gives the _data column of the provider, or null.
     */
    public static String getPath(Context context, Uri uri)
    {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri) && EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority())) {
            return externalStoragePath(DocumentsContract.getDocumentId(uri));
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return column < 0 ? null : cursor.getString(column);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /** Maps a document id such as primary:Music/a.mp3 to its path on the volume. */
    static String externalStoragePath(String documentId)
    {
        int colon = documentId.indexOf(':');
        String volume = colon < 0 ? documentId : documentId.substring(0, colon);
        String relative = colon < 0 ? "" : documentId.substring(colon + 1);
        String root = "primary".equalsIgnoreCase(volume)
            ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + volume;
        return relative.isEmpty() ? root : root + "/" + relative;
    }
}
