/*
 * Drives NutsFilePicker's open, folder, save and export choosers inside a Robolectric
 * NutsAndroidActivity, and reads EngineLog to see which nutsFileSelectPath call reaches the engine
 * for each answer. A test first triggers a chooser, then takes the request started for result with
 * nextRequest, then feeds a result back with answer. answer polls the log while idling the main
 * looper, because copies finish on a worker thread. playDialog handles requests aimed at the
 * internal NutsFileDialog: it builds that activity from the request intent, lets the test click in
 * it and relays its result. Every test uses the external files folder from setUp as the chooser
 * folder.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {
    private NutsAndroidActivity activity;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // The static NutsFilePicker calls take no activity argument, so each test first builds an
        // activity and runs it up to resumed and visible with setup().
        activity = Robolectric.buildActivity(NutsAndroidActivity.class).setup().get();
        // The internal open dialog starts here.
        dir = activity.getExternalFilesDirs(null)[0];
    }

    private ShadowActivity.IntentForResult nextRequest() {
        // Removes and returns the oldest request not yet taken, so each chooser call must be
        // matched by exactly one nextRequest; with none pending this gives null.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Answers the request as the chooser would and returns the engine calls that followed. */
    private String answer(ShadowActivity.IntentForResult request, int resultCode, Intent data, String awaited) throws Exception {
        // The mark is taken before the result is delivered, so the returned text holds only the
        // calls that this answer caused.
        long mark = EngineLog.mark();
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        // Copies run on a worker thread and deliver on the main looper.
        for (int i = 0; i < 200 && !EngineLog.since(mark).contains(awaited); i++) {
            Thread.sleep(10);
            // Idling runs the work that the copy thread posted to the main looper; without it the
            // delivery would stay queued and the awaited call would never be logged.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On timeout the log is still returned, so the caller's assertion prints what did arrive.
        return EngineLog.since(mark);
    }

    /** Runs NutsFileDialog on the request, lets pick act on it and answers with its result. */
    private String playDialog(ShadowActivity.IntentForResult request, Consumer<NutsFileDialog> pick) throws Exception {
        // The request must name NutsFileDialog as its component; otherwise building it below would
        // start the wrong activity.
        assertEquals(NutsFileDialog.class.getName(), request.intent.getComponent().getClassName());
        // Building from the request's own intent gives the dialog the folder and extensions that
        // the picker put in its extras.
        NutsFileDialog dialog = Robolectric.buildActivity(NutsFileDialog.class, request.intent).setup().get();
        pick.accept(dialog);
        // Only a finished dialog has set its result; the pick callback must end in a file tap or a
        // select click.
        assertTrue(dialog.isFinishing());
        // The dialog's own result code and intent are handed back as if the system had returned
        // them from the request.
        return answer(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent(), "nutsFileSelectPath");
    }

    @Test
    public void openChooserDeliversThePickedFilePath() throws Exception {
        File file = new File(dir, "dash.xml");
        // One byte is written so the file exists with content before it is offered.
        Files.write(file.toPath(), new byte[] {1});
        NutsFilePicker.showFileOpenChooser(new String[] {"xml"});
        assertTrue(NutsFilePicker.isFileDialogOpened());
        ShadowActivity.IntentForResult request = nextRequest();
        // The request is a wrapper intent; the ACTION_GET_CONTENT intent rides inside it as
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) request.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // A file: Uri already carries a local path, so the engine must get the file's own absolute
        // path and no copy is made.
        String calls = answer(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)), "nutsFileSelectPath");
        assertTrue(calls, calls.contains("nutsFileSelectPath path=\"" + file.getAbsolutePath() + "\""));
        assertFalse(NutsFilePicker.isFileDialogOpened());
    }

    @Test
    public void cancelledChoosersReportEmptyPath() throws Exception {
        // Both chooser kinds are answered with RESULT_CANCELED and no data, and each must still
        // report a path, empty this time. The awaited string is empty because the call is logged
        // while the result is received.
        NutsFilePicker.showFileOpenChooser(new String[0]);
        assertTrue(answer(nextRequest(), Activity.RESULT_CANCELED, null, "").contains("nutsFileSelectPath path=\"\""));
        NutsFilePicker.showFolderChooser(dir.getPath());
        assertTrue(answer(nextRequest(), Activity.RESULT_CANCELED, null, "").contains("nutsFileSelectPath path=\"\""));
        assertFalse(NutsFilePicker.isFileDialogOpened());
    }

    /**
     * The chooser is left unanswered. Focus loss returns true, and so does the first return of
     * focus. A second return of focus gives false, so the first return ended the pending state.
     */
    @Test
    public void pendingPickerKeepsFocusLossUntilFocusReturns() {
        NutsFilePicker.showFileOpenChooser(new String[0]);
        assertTrue(NutsActivityContainer.onFocusChanged(false));
        assertTrue(NutsActivityContainer.onFocusChanged(true));
        assertFalse(NutsActivityContainer.onFocusChanged(true));
    }

    @Test
    public void contentWithoutLocalPathIsCopiedAndEscapingNameRejected() throws Exception {
        Uri uri = Uri.parse("content://media.example/files/track.mp3");
        // The resolver shadow serves the five bytes "music" for this Uri; the Uri names no file on
        // disk.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("music".getBytes(StandardCharsets.UTF_8)));
        NutsFilePicker.showFileOpenChooser(new String[0]);
        String calls = answer(nextRequest(), Activity.RESULT_OK, new Intent().setData(uri), "nutsFileSelectPath");
        // The copy is named after the Uri's last segment, track.mp3, inside the RealDash/downloads
        // folder of the internal files folder.
        String copy = activity.getFilesDir() + "/RealDash/downloads/track.mp3";
        assertTrue(calls, calls.contains("nutsFileSelectPath path=\"" + copy + "\""));
        // The copy's contents are checked, not only the path that reached the engine.
        assertEquals("music", new String(Files.readAllBytes(new File(copy).toPath()), StandardCharsets.UTF_8));

        // A last segment of ".." would name the parent of the downloads folder; the expected
        // answer is an empty path instead of a copy.
        Uri escaping = Uri.parse("content://media.example/files/..");
        shadowOf(activity.getContentResolver()).registerInputStream(escaping, new ByteArrayInputStream(new byte[] {1}));
        NutsFilePicker.showFileOpenChooser(new String[0]);
        calls = answer(nextRequest(), Activity.RESULT_OK, new Intent().setData(escaping), "nutsFileSelectPath");
        assertTrue(calls, calls.contains("nutsFileSelectPath path=\"\""));
    }

    @Test
    public void folderChooserDeliversTheTreeFolderPath() throws Exception {
        NutsFilePicker.showFolderChooser(dir.getPath());
        ShadowActivity.IntentForResult request = nextRequest();
        // The folder chooser starts ACTION_OPEN_DOCUMENT_TREE directly, without the wrapper that
        // the open chooser uses.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        // An external storage document id of "primary:Music/Live" maps to external storage root
        // plus "/Music/Live".
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Music/Live");
        String calls = answer(request, Activity.RESULT_OK, new Intent().setData(tree), "nutsFileSelectPath");
        assertTrue(calls, calls.contains("path=\"" + Environment.getExternalStorageDirectory().getPath() + "/Music/Live\""));

        NutsFilePicker.showFolderChooser(dir.getPath());
        // A tree from another authority has no local folder to map to, so the expected path is
        // empty.
        tree = DocumentsContract.buildTreeDocumentUri("com.example.cloud", "root:Live");
        calls = answer(nextRequest(), Activity.RESULT_OK, new Intent().setData(tree), "nutsFileSelectPath");
        assertTrue(calls, calls.contains("nutsFileSelectPath path=\"\""));
    }

    @Test
    public void saveChooserDeliversTypedNameInFolderAndEmptyNameCancels() throws Exception {
        NutsFilePicker.showSaveFileChooser(dir.getPath(), new String[] {"xml"});
        String calls = playDialog(nextRequest(), dialog -> {
            ((EditText) dialog.findViewById(R.id.file_name)).setText("new.xml");
            // The typed name is joined to the folder that was passed to showSaveFileChooser; here
            // it gives dir/new.xml.
            dialog.findViewById(R.id.select).performClick();
        });
        assertTrue(calls, calls.contains("nutsFileSelectPath path=\"" + new File(dir, "new.xml").getAbsolutePath() + "\""));

        NutsFilePicker.showSaveFileChooser(dir.getPath(), new String[] {"xml"});
        // Select with the name field left empty gives an empty path, the same as a cancel.
        calls = playDialog(nextRequest(), dialog -> dialog.findViewById(R.id.select).performClick());
        assertTrue(calls, calls.contains("nutsFileSelectPath path=\"\""));
    }

    @Test
    public void withoutFileManagerTheInternalDialogsPickFilesAndFolders() throws Exception {
        // With activity checking on, Robolectric refuses to start an intent that no installed
        // activity handles. The system chooser then cannot open, so the picker shows the toast and
        // falls back to NutsFileDialog.
        shadowOf(activity.getApplication()).checkActivities(true);
        Files.write(new File(dir, "a.xml").toPath(), new byte[] {1});
        Files.write(new File(dir, "b.txt").toPath(), new byte[] {1});
        new File(dir, "sub").mkdir();

        NutsFilePicker.showFileOpenChooser(new String[] {"xml"});
        assertEquals("Please install a File Manager", ShadowToast.getTextOfLatestToast());
        String calls = playDialog(nextRequest(), dialog -> {
            ListView list = dialog.findViewById(R.id.list);
            // The "xml" filter hides b.txt but keeps the folder; ".." always comes first.
            assertEquals("[.., a.xml, sub]", entries(list));
            // Item 1 is a.xml; in open mode a tap on a file ends the dialog with that file.
            shadowOf(list).performItemClick(1);
        });
        assertTrue(calls, calls.contains("nutsFileSelectPath path=\"" + new File(dir, "a.xml").getAbsolutePath() + "\""));

        NutsFilePicker.showFolderChooser(dir.getPath());
        calls = playDialog(nextRequest(), dialog -> {
            shadowOf((ListView) dialog.findViewById(R.id.list)).performItemClick(1);
            // In folder mode a tap alone does not finish the dialog; only the select button does.
            assertFalse(dialog.isFinishing());
            shadowOf((ListView) dialog.findViewById(R.id.list)).performItemClick(3);
            dialog.findViewById(R.id.select).performClick();
        });
        // The result is dir/sub, so the tap on item 3 is what the select button acted on.
        assertTrue(calls, calls.contains("nutsFileSelectPath path=\"" + new File(dir, "sub").getAbsolutePath() + "\""));
    }

    /**
     * Formats the adapter's items like a List's toString, using each item's toString. An empty
     * adapter gives just "]", because the opening bracket is written with item 0.
     */
    private static String entries(ListView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            text.append(i == 0 ? "[" : ", ").append(list.getAdapter().getItem(i));
        }
        return text.append("]").toString();
    }

    @Test
    public void exportCopiesTheFileIntoTheCreatedDocument() throws Exception {
        File source = new File(dir, "log.csv");
        Files.write(source.toPath(), "a,b".getBytes(StandardCharsets.UTF_8));
        NutsFilePicker.exportFile(source.getPath());
        ShadowActivity.IntentForResult request = nextRequest();
        // As with the open chooser, the ACTION_CREATE_DOCUMENT intent travels inside the request
        // as EXTRA_INTENT.
        Intent create = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The suggested document title is the source's file name, taken from the path given to
        // exportFile.
        assertEquals("log.csv", create.getStringExtra(Intent.EXTRA_TITLE));

        Uri target = Uri.parse("content://docs.example/document/7");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, written);
        // Nothing is awaited in the log; the check is on the written bytes below.
        answer(request, Activity.RESULT_OK, new Intent().setData(target), "");
        // The copy runs on another thread and the main looper is not idled here. The loop waits up
        // to about two seconds for the three bytes of "a,b".
        for (int i = 0; i < 200 && written.size() < 3; i++) {
            Thread.sleep(10);
        }
        assertArrayEquals("a,b".getBytes(StandardCharsets.UTF_8), written.toByteArray());
    }
}
