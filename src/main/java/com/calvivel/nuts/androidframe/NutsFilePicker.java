/*
 * Connects native code to Android's file pickers for opening a file, picking a folder, choosing a
 * save location and exporting a file to a user-chosen document. Each show or export method starts
 * an activity with its own request code; the host activity passes the result to onActivityResult,
 * which turns the returned Uri or path into a string and hands it to the native callbacks
 * nutsFileSelectPath or nutsFileSelectUri, with an empty string meaning cancel or failure. Static
 * fields hold shared state: mFileDialogOpened marks a pending picker and is cleared by
 * onActivityResult or onFocusChanged, and mExportSource carries the file to copy from exportFile
 * to its result. When a picked content Uri has no readable local path, a worker thread copies its
 * bytes into a downloads folder under the app's files directory, then delivers the path on the UI
 * thread.
 */
package com.calvivel.nuts.androidframe;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * All state is static and shared by every caller, so overlapping picker requests share one pending
 * flag and one export source.
 */
public class NutsFilePicker {

    private static final String TAG = "NUTS";

    /**
     * Names the subfolder of the files directory that receives copied content; it stays empty
     * until initialize is called.
     */
    private static String mAppName = "";

    /**
     * True from the moment a picker is launched until a result is handled or focus returns, as
     * tracked by onFocusChanged.
     */
    private static boolean mFileDialogOpened = false;

    /**
     * Each request code is matched by one branch of onActivityResult; the SAF codes come from
     * system document pickers, and the NUTS codes come from the NutsFileDialog activity.
     */
    private static final int FILE_SELECT_SAF = 245342;
    private static final int FILE_SELECT_NUTS = 245343;

    private static final int FOLDER_SELECT_NUTS = 245345;
    private static final int FOLDER_SELECT_SAF = 245347;

    private static final int FILE_SAVE_SAF = 300000;
    private static final int FILE_EXPORT_SAF = 300001;

    /**
     * Path of the local file awaiting export; the export result branch copies only when it is
     * non-empty, and it is cleared before the copy.
     */
    private static String mExportSource = "";

    /**
     * Sent to NutsFileDialog as the SELECTION_MODE extra: create for save dialogs, open for
     * picking.
     */
    public static final int MODE_CREATE = 0;
    public static final int MODE_OPEN = 1;

    private static final int LOG = 0;

    public static String getAppName() {
        return mAppName;
    }

    public static String getExportSource() {
        return mExportSource;
    }

    public static void clearExportSource() {
        mExportSource = "";
    }

    public static void resetFileDialogOpened() {
        mFileDialogOpened = false;
    }

    public static String getFilename(Uri uri) {
        return getFilenameFromUri(uri);
    }

    /**
     * Works only on API 29 and above; on older devices it returns without doing anything.
     */
    public static void exportFile(String source) {
        final NutsAndroidActivity activity = NutsActivityContainer.getActivity();
        if (activity == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/*");
                // Suggests the source's last path segment as the document name, e.g.
                // "/a/b/save.dat" gives "save.dat"; a source with no slash gives -1 + 1 = 0, so
                // the whole string is used.
                intent.putExtra(Intent.EXTRA_TITLE, source.substring(source.lastIndexOf("/") + 1));
                activity.startActivityForResult(Intent.createChooser(intent, "Export file"), FILE_EXPORT_SAF);
                // Set only after the chooser launched without throwing, so a failed launch leaves
                // the previous export source unchanged.
                mExportSource = source;
            } catch (Exception e) {
                final String message = e.getMessage();
                // The activity is fetched again inside the Runnable and the toast is skipped if
                // none is available by then.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NutsAndroidActivity activity = NutsActivityContainer.getActivity();
                        if (activity != null) {
                            Toast.makeText(activity, "Please install a File Manager\n" + message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }

    public static void selectPath(String path) {
        nutsFileSelectPath(path);
    }

    public static void showInternalFileChooser(String format[]) {
        showFileOpenChooserInternal(format);
    }

    /**
     * Reads in 4096-byte chunks until read returns -1; an empty stream yields a zero-length array,
     * and the stream is left open for the caller to close.
     */
    public static byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 4096;
        byte[] buffer = new byte[bufferSize];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Returns "" when there is no activity. For content Uris it asks the resolver for the display
     * name; for other schemes, or when no name is found, it takes the last path segment, e.g.
     * "/sdcard/a/b.txt" gives "b.txt".
     */
    private static String getFilenameFromUri(Uri uri) {
        String filename = null;
        Activity activity = NutsActivityContainer.getActivity();
        if (activity == null) {
            return "";
        }
        if (uri.getScheme().equals("content")) {
            Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                // Closing in finally releases the cursor even if reading the column throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (filename == null) {
            filename = uri.getPath();
            int cut = filename.lastIndexOf('/');
            if (cut != -1) {
                filename = filename.substring(cut + 1);
            }
        }
        return filename;
    }

    /**
     * Any path shorter than 6 characters is treated as unusable, e.g. "/data" (5) gives null, and
     * any exception also gives null, so callers fall back to copying the content or passing the
     * Uri on.
     */
    private static String getLocalPathFromUri(Uri uri) {
        try {
            String path = FileUtils.getPath(NutsActivityContainer.getActivity(), uri);
            if (path != null && path.length() < 6) {
                return null;
            } else {
                return path;
            }
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Must be called before a content copy; otherwise the copy folder becomes
     * ".../files//downloads/" with an empty app name.
     */
    public static void initialize(String appName) {
        mAppName = appName;
    }

    public static boolean isFileDialogOpened() {
        return mFileDialogOpened;
    }

    private static native void nutsFileSelectPath(String path);

    private static native void nutsFileSelectUri(String path, boolean isSaveOperation);

    /**
     * Returns true for most handled request codes; the folder-tree branch returns false even after
     * delivering a path, and false is also returned when there is no activity or the code is
     * unknown.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, final Intent result) {
        final NutsAndroidActivity activity = NutsActivityContainer.getActivity();
        if (activity == null) {
            return false;
        }
        if (requestCode == FILE_SELECT_SAF) {
            if (resultCode == Activity.RESULT_OK && result != null) {
                Uri uri = result.getData();
                // On API 30 and above, a persistable read grant is taken so the Uri stays readable
                // later; failures are only logged.
                if (Build.VERSION.SDK_INT >= 30) {
                    try {
                        activity.grantUriPermission(activity.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception e) {
                        Log.d(TAG, "Exception in uri permission: " + e.getMessage());
                    }
                }
                // A readable local path is delivered at once; otherwise the content has to be
                // copied.
                String localPath = getLocalPathFromUri(uri);
                if (localPath != null && (new File(localPath)).canRead()) {
                    nutsFileSelectPath(localPath);
                    mFileDialogOpened = false;
                }
                else {
                    // No readable local path: copy the content into the app's downloads folder
                    Thread thread = new Thread(new Runnable() {
                        // Runs off the UI thread so a large copy does not block it; path stays ""
                        // unless the whole copy completes.
                        public void run() {
                            String path = "";
                            try {
                                // Wrapping in File and taking getName drops any directory parts
                                // from the display name.
                                String filename = new File(getFilename(uri)).getName();
                                String folder = activity.getFilesDir() + "/" + getAppName() + "/downloads/";
                                File directory = new File(folder);
                                directory.mkdirs();
                                File targetFile = new File(directory, filename);
                                // Rejects names whose canonical path falls outside the downloads
                                // folder, e.g. ".." resolves to its parent and fails the prefix
                                // test; the thrown IOException leaves path empty.
                                if (!targetFile.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
                                    throw new IOException("Invalid file name: " + filename);
                                }
                                OutputStream targetStream = new FileOutputStream(targetFile);
                                InputStream srcStream = activity.getContentResolver().openInputStream(uri);
                                // Copies in 32 KB chunks until the source stream reports end of
                                // data.
                                int bufferSize = 1024 * 32;
                                byte[] buffer = new byte[bufferSize];
                                int bytesRead = 0;
                                while ((bytesRead = srcStream.read(buffer)) != -1) {
                                    targetStream.write(buffer, 0, bytesRead);
                                }
                                targetStream.flush();
                                targetStream.close();
                                srcStream.close();
                                // Built from the same folder string and file name used to create
                                // the target file.
                                path = folder + filename;
                            } catch (Exception e) {
                            }
                            final String selectedPath = path;
                            // The result, empty on any failure, is delivered on the UI thread like
                            // the other branches.
                            activity.runOnUiThread(() -> {
                                selectPath(selectedPath);
                                resetFileDialogOpened();
                            });
                        }
                    });
                    thread.start();
                }
            } else {
                // A cancelled or data-less result reports an empty path.
                nutsFileSelectPath("");
                mFileDialogOpened = false;
            }
            return true;
        } else if (requestCode == FILE_SELECT_NUTS) {
            if (resultCode == Activity.RESULT_OK) {
                // NutsFileDialog returns its choice in the RESULT_PATH extra; save dialogs use
                // this request code too, so saved paths also arrive here.
                nutsFileSelectPath(result.getStringExtra("RESULT_PATH"));
                mFileDialogOpened = false;
            } else {
                nutsFileSelectPath("");
                mFileDialogOpened = false;
            }
            return true;
        } else if (requestCode == FOLDER_SELECT_NUTS) {
            if (resultCode == Activity.RESULT_OK) {
                nutsFileSelectPath(result.getStringExtra("RESULT_PATH"));
                mFileDialogOpened = false;
            } else {
                nutsFileSelectPath("");
                mFileDialogOpened = false;
            }
            return true;
        } else if (requestCode == FOLDER_SELECT_SAF) {
            // The result code is not checked; a cancelled picker gives a null Intent or no data,
            // and either way path stays empty.
            String path = "";
            try {
                Uri selectedTree = result.getData();
                if (selectedTree != null) {
                    if (Build.VERSION.SDK_INT >= 30) {
                        try {
                            // Read and write grants are both taken, since a chosen folder may be
                            // written to later.
                            activity.grantUriPermission(activity.getPackageName(), selectedTree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            activity.getContentResolver().takePersistableUriPermission(selectedTree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        } catch (Exception e) {
                            Log.d(TAG, "Exception in uri permission: " + e.getMessage());
                        }
                    }
                    // GetPathUtils converts the tree Uri into a directory path string for native
                    // code.
                    path = GetPathUtils.getDirectoryPathFromUri(activity.getApplicationContext(), selectedTree);
                }
            } catch (Exception e) {
            }
            nutsFileSelectPath(path);
            mFileDialogOpened = false;
            return false;
        } else if (requestCode == FILE_SAVE_SAF) {
            // A null Uri, a failed grant or a failed conversion each report an empty Uri with the
            // save flag set.
            if (resultCode == Activity.RESULT_OK && result != null) {
                Uri selectedFile = result.getData();
                if (selectedFile == null) {
                    nutsFileSelectUri("", true);
                    mFileDialogOpened = false;
                    return true;
                }

                try {
                    // On API 29 and above, a persistable read/write grant is taken; an exception
                    // here goes to the catch below and reports an empty Uri.
                    if (Build.VERSION.SDK_INT >= 29) {
                        activity.grantUriPermission(activity.getPackageName(), selectedFile, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        activity.getContentResolver().takePersistableUriPermission(selectedFile, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    // A local path goes to nutsFileSelectPath; otherwise the Uri string is passed
                    // through nutsFileSelectUri for native code to handle.
                    String localPath = getLocalPathFromUri(selectedFile);
                    if (localPath != null) {
                        nutsFileSelectPath(localPath);
                        mFileDialogOpened = false;
                    } else {
                        nutsFileSelectUri(selectedFile.toString(), true);
                        mFileDialogOpened = false;
                    }
                }
                catch (Exception e) {
                    nutsFileSelectUri("", true);
                    mFileDialogOpened = false;
                }

            } else {
                // A cancelled save reports an empty Uri.
                nutsFileSelectUri("", true);
            }
            return true;
        } else if (requestCode == FILE_EXPORT_SAF) {
            // Copies only when there is a pending export source; a null document Uri returns
            // without copying and leaves the source set.
            if (resultCode == Activity.RESULT_OK && result != null && mExportSource.length() >= 1) {
                final Uri fileUri = result.getData();
                if (fileUri == null) {
                    return true;
                }
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        OutputStream targetStream;
                        try {
                            // The source path is read and then cleared before copying, so a later
                            // export result finds it empty and skips the copy.
                            File srcFile = new File(getExportSource());
                            clearExportSource();
                            InputStream srcStream = new FileInputStream(srcFile);
                            // Writes through the content resolver into the document the user
                            // created.
                            targetStream = activity.getContentResolver().openOutputStream(fileUri);
                            int bufferSize = 1024 * 32;
                            byte[] buffer = new byte[bufferSize];
                            int bytesRead = 0;
                            while ((bytesRead = srcStream.read(buffer)) != -1) {
                                targetStream.write(buffer, 0, bytesRead);
                            }
                            targetStream.flush();
                            targetStream.close();
                            srcStream.close();
                        } catch (Exception e) {
                        }
                    }
                });
                thread.start();
            }
            return true;
        }
        return false;
    }

    /**
     * While a picker is pending this returns true: losing focus keeps the flag, and regaining
     * focus clears it and returns true once. E.g. with the flag set, false gives true, then true
     * gives true and clears it, and a further true gives false.
     */
    public static boolean onFocusChanged(boolean isFocused) {
        if (isFocused && mFileDialogOpened) {
            mFileDialogOpened = false;
            return true;
        } else if (!isFocused && mFileDialogOpened) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The flag is set before launch. ACTION_GET_CONTENT accepts any MIME type; if no app can
     * handle it, a toast is shown and the in-app NutsFileDialog is opened with the same format
     * filter.
     */
    public static void showFileOpenChooser(final String[] format) {
        final Activity activity = NutsActivityContainer.getActivity();
        if (activity == null) {
            return;
        }
        mFileDialogOpened = true;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // setFlags replaces any flags already on the Intent with these read and persistable
        // grants.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            activity.startActivityForResult(Intent.createChooser(intent, "Select a File"), FILE_SELECT_SAF);
        } catch (ActivityNotFoundException ex) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NutsAndroidActivity activity = NutsActivityContainer.getActivity();
                    if (activity != null) {
                        Toast.makeText(activity, "Please install a File Manager", Toast.LENGTH_SHORT).show();
                        showInternalFileChooser(format);
                    }
                }
            });
        }
    }

    /**
     * Opens NutsFileDialog in open mode without directory selection; its result arrives under
     * FILE_SELECT_NUTS.
     */
    private static void showFileOpenChooserInternal(String[] format) {
        NutsAndroidActivity activity = NutsActivityContainer.getActivity();
        if (activity == null) {
            return;
        }
        Intent chooseFile = new Intent(activity.getBaseContext(), NutsFileDialog.class);
        String pickerInitialPath = null;
        if (Build.VERSION.SDK_INT >= 29) {
            // On API 29 and above, the dialog starts in the first entry returned by
            // getExternalFilesDirs.
            pickerInitialPath = activity.getApplicationContext().getExternalFilesDirs(null)[0].getAbsolutePath();
        }

        chooseFile.putExtra("CAN_SELECT_DIR", false);
        if (pickerInitialPath != null) {
            chooseFile.putExtra("START_PATH", pickerInitialPath);
        }
        // The filter extra is added only when at least one format is given.
        if (format.length > 0) {
            chooseFile.putExtra("FORMAT_FILTER", format);
        }
        chooseFile.putExtra("SELECTION_MODE", MODE_OPEN);
        activity.startActivityForResult(chooseFile, FILE_SELECT_NUTS);
    }

    /**
     * Tries the system tree picker first; if launching throws, the message is shown and
     * NutsFileDialog opens in directory mode at the caller's path, answering under
     * FOLDER_SELECT_NUTS.
     */
    public static void showFolderChooser(String path) {
        NutsAndroidActivity activity = NutsActivityContainer.getActivity();
        if (activity == null) {
            return;
        }
        mFileDialogOpened = true;
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // On API 26 and above, the tree request also carries the write-grant flag.
            if (Build.VERSION.SDK_INT >= 26) {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            activity.startActivityForResult(intent, FOLDER_SELECT_SAF);
        } catch (Exception e) {
            activity.showMessage2(e.getMessage());
            Intent chooseFile = new Intent(activity.getBaseContext(), NutsFileDialog.class);
            chooseFile.putExtra("CAN_SELECT_DIR", true);
            chooseFile.putExtra("START_PATH", path);
            chooseFile.putExtra("SELECTION_MODE", MODE_OPEN);
            activity.startActivityForResult(chooseFile, FOLDER_SELECT_NUTS);
        }
    }

    /**
     * Sets the pending flag, then always opens the in-app dialog rather than a system picker.
     */
    public static void showSaveFileChooser(String path, String[] format) {
        NutsAndroidActivity activity = NutsActivityContainer.getActivity();
        if (activity == null) {
            return;
        }
        mFileDialogOpened = true;
        showSaveFileChooserInternal(path, format);
    }

    /**
     * Opens NutsFileDialog in create mode at the given path with the format filter; the chosen
     * path comes back under FILE_SELECT_NUTS.
     */
    private static void showSaveFileChooserInternal(String path, String[] format) {
        NutsAndroidActivity activity = NutsActivityContainer.getActivity();
        if (activity == null) {
            return;
        }
        Intent chooseFile = new Intent(activity.getBaseContext(), NutsFileDialog.class);

        chooseFile.putExtra("CAN_SELECT_DIR", false);
        chooseFile.putExtra("START_PATH", path);
        chooseFile.putExtra("FORMAT_FILTER", format);
        chooseFile.putExtra("SELECTION_MODE", MODE_CREATE);
        activity.startActivityForResult(chooseFile, FILE_SELECT_NUTS);
    }

}
