/*
 * Turns a folder tree Uri from the system folder picker into a directory path.
 */
package com.calvivel.nuts.androidframe;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

public class GetPathUtils
{
    /**
     * A tree of the external storage provider, such as primary:Music/Live, gives the folder under
     * that volume's root (/storage/emulated/0/Music/Live for primary, /storage/ID/... for others);
     * any other tree gives "", which NutsFilePicker passes on as a failure.
     */
    public static String getDirectoryPathFromUri(Context context, Uri treeUri)
    {
        if (!FileUtils.EXTERNAL_STORAGE_AUTHORITY.equals(treeUri.getAuthority())) {
            return "";
        }
        return FileUtils.externalStoragePath(DocumentsContract.getTreeDocumentId(treeUri));
    }
}
