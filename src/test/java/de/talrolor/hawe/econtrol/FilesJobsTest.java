/*
 * Drives the app through AppDriver against a ValveStandIn valve and checks files on disk byte for
 * byte. The tests cover reading the valve's parameter file and saving it, writing a saved file
 * back, sending firmware, sharing, renaming and deleting saved files, and importing files offered
 * through OtherAppFiles. Expected contents come from pattern(). Paths are resolved with the same
 * manager classes the app uses, through parameterFile() or getTargetFile(). An activity started by
 * a tap is launched by hand from the recorded Intent, and its result code is passed back with
 * app.result before the follow-up dialog is checked.
 */
package de.talrolor.hawe.econtrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import de.talrolor.hawe.econtrol.Activities.BinaryReadActivity;
import de.talrolor.hawe.econtrol.Activities.BinaryWriteActivity;
import de.talrolor.hawe.econtrol.Activities.BinaryWriteActivity_fw;
import de.talrolor.hawe.econtrol.Activities.ConfigSendActivity;
import de.talrolor.hawe.econtrol.Activities.ReceivedConfigActivity;
import de.talrolor.hawe.econtrol.standin.ValveStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Parameter and firmware files: read, write, firmware update, saved files and import. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class FilesJobsTest {

    /**
     * Byte i is (i * 7 + seed + i / 256) cut to 8 bits. With seed 3, bytes 0 and 1 are 3 and 10,
     * and byte 256 is 1792 + 3 + 1 = 1796, which becomes 4. Because i * 7 alone repeats every 256
     * bytes, the i / 256 term shifts each 256-byte block by one, so a block moved by a multiple of
     * 256 bytes no longer matches. Different seeds give different files of the same length.
     */
    static byte[] pattern(int length, int seed) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (i * 7 + seed + i / 256);
        }
        return bytes;
    }

    /**
     * Wraps the bytes as an unsigned-byte list in a ValveConfiguration and stores it through the
     * given manager. Callers pass DiskValveConfigurationManager for parameter files and
     * DiskValveConfigurationManager_fw for firmware, so the manager decides where the file ends
     * up.
     */
    static void save(ValveConfigurationManager manager, String name, byte[] bytes) throws IOException {
        manager.save(new ValveConfiguration(name, Arrays.asList(Utils.transformToUByteArray(bytes))));
    }

    /**
     * Builds a manager on the application context only to resolve the path. The file need not
     * exist, and tests also use it to assert that a file is gone.
     */
    static File parameterFile(String name) {
        return new DiskValveConfigurationManager(RuntimeEnvironment.getApplication()).getTargetFile(name);
    }

    /**
     * The valve comes back through the one-slot array because the method already returns the
     * driver. The server address is set before startWithValves. Tab 4 is the one whose rows
     * tapRow("read"), ("write") and ("firm") are tapped afterwards.
     */
    private AppDriver connected(ValveStandIn.SimulatedValve[] valve) {
        AppDriver.pointServerAt("https://127.0.0.1:9");
        AppDriver app = new AppDriver().startWithValves();
        valve[0] = app.connectToOneValve();
        app.tab(4);
        return app;
    }

    /**
     * A RecyclerView only has children for rows it has laid out, so a row below the screen would
     * not be found. The h1600dp qualifier on the test classes gives the list room for every row.
     */
    static View item(Activity activity, int list, String name) {
        RecyclerView view = activity.findViewById(list);
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView text = view.getChildAt(i).findViewById(R.id.configuration_name_view);
            if (text.getText().toString().equals(name)) {
                return view.getChildAt(i);
            }
        }
        // Fails the test and names the missing row instead of returning null.
        throw new AssertionError("no " + name);
    }

    @Test
    public void readSavesTheValvesParameterFile() throws Exception {
        ValveStandIn.SimulatedValve[] valve = new ValveStandIn.SimulatedValve[1];
        AppDriver app = connected(valve);
        // Each register gets a different value, i * 31, so a swapped or skipped register shows up
        // when the saved file is compared with the valve's parameterFile().
        for (int i = 0; i < 2176; i++) {
            valve[0].setRegister(ValveStandIn.PARAMETER_FILE_BASE + i, i * 31);
        }
        Intent started = app.tapRow("read");
        BinaryReadActivity read = AppDriver.launch(BinaryReadActivity.class, started);
        AppDriver.idle(5000);
        assertEquals(read.getString(R.string.DID_READ_DATA_KEY), ((TextView) read.findViewById(R.id.binary_status_view)).getText().toString());
        TextView name = read.findViewById(R.id.filename_val_view);
        // The suggested file name starts with the valve's name and a space.
        assertTrue(name.getText().toString().startsWith("Press1 "));

        // Clearing the name and saving must raise the empty-name dialog before anything is
        // written.
        read.onClickClearFilename(null);
        read.findViewById(R.id.save_config_button).performClick();
        assertEquals(read.getString(R.string.dialog_file_name_empty_title), AppDriver.dialogTitle());
        // A name with a slash gets the general error dialog, and the activity stays open so the
        // name can be corrected.
        name.setText("Lift/A");
        read.findViewById(R.id.save_config_button).performClick();
        assertEquals(read.getString(R.string.GLOB_ERR), AppDriver.dialogTitle());
        assertFalse(read.isFinishing());
        name.setText("Lift A");
        read.findViewById(R.id.save_config_button).performClick();
        // Only a valid, new name finishes the activity, and the file on disk must equal the
        // valve's parameter file.
        assertTrue(read.isFinishing());
        assertArrayEquals(valve[0].parameterFile(), Files.readAllBytes(parameterFile("Lift A").toPath()));
        // Hands the read activity's result code to the navigation screen, with no data Intent,
        // which then shows the saved dialog.
        app.result(started, shadowOf(read).getResultCode(), null);
        assertEquals(app.navigation.getString(R.string.DATA_SAVED_SUCCESSFUL), AppDriver.dialogTitle());

        // A second read saved under the existing name "Lift A" is refused with FILE_EXISTS and
        // stays open.
        BinaryReadActivity again = AppDriver.launch(BinaryReadActivity.class, app.tapRow("read"));
        AppDriver.idle(5000);
        ((TextView) again.findViewById(R.id.filename_val_view)).setText("Lift A");
        again.findViewById(R.id.save_config_button).performClick();
        assertEquals(again.getString(R.string.FILE_EXISTS), AppDriver.dialogTitle());
        assertFalse(again.isFinishing());

        // A deaf valve no longer answers, so after 5.5 s of waiting the read must end in the
        // failed status.
        valve[0].setDeaf(true);
        BinaryReadActivity unanswered = AppDriver.launch(BinaryReadActivity.class, app.tapRow("read"));
        AppDriver.waitReal(5500);
        assertEquals(unanswered.getString(R.string.READ_DATA_FAILED_KEY),
                ((TextView) unanswered.findViewById(R.id.binary_status_view)).getText().toString());
    }

    @Test
    public void writeSendsASavedFileAfterEnteringParameterMode() throws Exception {
        ValveStandIn.SimulatedValve[] valve = new ValveStandIn.SimulatedValve[1];
        AppDriver app = connected(valve);
        // 4352 bytes with seed 3, saved as "Setup B" before the write screen opens so it shows in
        // the local list.
        byte[] file = pattern(4352, 3);
        save(new DiskValveConfigurationManager(app.navigation), "Setup B", file);
        Intent started = app.tapRow("write");
        // The online list stays unloaded: its result, landing during setup() on its thread's timing, adds a layout, and
        // each layout moves Robolectric's clock on by a frame, so the valve's answer could come before the first tap.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        BinaryWriteActivity write = Robolectric.buildActivity(BinaryWriteActivity.class, started).setup().get();
        // The first tap does not send. It shows the binary_mode_disabled toast, and after the idle
        // the valve's register 400 holds 11, as asserted next.
        item(write, R.id.configuration_list_view, "Setup B").findViewById(R.id.configuration_name_view).performClick();
        assertEquals(write.getString(R.string.binary_mode_disabled), ShadowToast.getTextOfLatestToast());
        AppDriver.idle(1000);
        assertEquals(11, valve[0].register(400));

        // With that register set, a second tap on the same row asks for confirmation instead.
        item(write, R.id.configuration_list_view, "Setup B").findViewById(R.id.configuration_name_view).performClick();
        assertEquals(write.getString(R.string.ALERT_WRITE_SETTINGS_TITLE), AppDriver.dialogTitle());
        AppDriver.press(Dialog.BUTTON_POSITIVE);
        // The progress layout must show right after confirming, before any time passes.
        assertEquals(View.VISIBLE, write.findViewById(R.id.sending_progress_layout).getVisibility());
        AppDriver.idle(8000);
        assertArrayEquals(file, valve[0].parameterFile());
        assertTrue(write.isFinishing());
        // After the valve holds the whole file and the activity has finished, its result makes the
        // navigation screen show END_PARAMETER_WRITE_TITLE.
        app.result(started, shadowOf(write).getResultCode(), null);
        assertEquals(app.navigation.getString(R.string.END_PARAMETER_WRITE_TITLE), AppDriver.dialogTitle());
    }

    @Test
    public void firmwareUpdateSendsTheFileAfterTheBootloaderStart() throws Exception {
        ValveStandIn.SimulatedValve[] valve = new ValveStandIn.SimulatedValve[1];
        AppDriver app = connected(valve);
        // 300 * 128 = 38400 bytes of firmware, saved through the firmware manager so the firmware
        // screen lists it.
        byte[] firmware = pattern(300 * 128, 5);
        save(new DiskValveConfigurationManager_fw(app.navigation), "fw 2.1", firmware);
        Intent started = app.tapRow("firm");
        BinaryWriteActivity_fw update = AppDriver.launch(BinaryWriteActivity_fw.class, started);
        item(update, R.id.configuration_list_view, "fw 2.1").findViewById(R.id.configuration_name_view).performClick();
        AppDriver.press(Dialog.BUTTON_POSITIVE);
        // The long idle covers the whole transfer. The update activity must then have finished
        // with result code 2.
        AppDriver.idle(60000);
        assertArrayEquals(firmware, valve[0].firmware());
        assertTrue(update.isFinishing());
        assertEquals(2, shadowOf(update).getResultCode());
    }

    /**
     * Sharing starts a chooser. This asserts the chooser action and returns the wrapped Intent
     * that carries the actual send.
     */
    private static Intent shared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void savedFilesAreSharedRenamedAndDeleted() throws Exception {
        // Opened before any file is saved in this test, so the empty list shows the NO_DATA_SAVED
        // dialog.
        ConfigSendActivity empty = Robolectric.setupActivity(ConfigSendActivity.class);
        assertEquals(empty.getString(R.string.NO_DATA_SAVED_TITLE), AppDriver.dialogTitle());

        DiskValveConfigurationManager manager = new DiskValveConfigurationManager(RuntimeEnvironment.getApplication());
        save(manager, "A", pattern(4352, 1));
        save(manager, "B", pattern(4352, 2));
        AppDriver app = new AppDriver().start();
        app.navigation.findViewById(R.id.configs_button).performClick();
        ConfigSendActivity files = AppDriver.launch(ConfigSendActivity.class, shadowOf(app.navigation).getNextStartedActivity());

        // Tapping a file's name shares it just as the row's share button does further down.
        item(files, R.id.configuration_list_view, "A").findViewById(R.id.configuration_name_view).performClick();
        Intent send = shared(shadowOf(files).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/octet-stream", send.getType());
        // The file goes out as a content Uri on the app's config provider authority, with the
        // .ev2sbt extension added to the saved name.
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("de.talrolor.hawe.econtrol.configprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/A.ev2sbt"));
        item(files, R.id.configuration_list_view, "B").findViewById(R.id.share_email_button).performClick();
        Uri second = shared(shadowOf(files).getNextStartedActivity()).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(second.getPath().endsWith("/B.ev2sbt"));

        // The edit button switches edit mode on and then, on the next click, off again, which
        // applies the typed names. Each idle lets the list rebind.
        files.findViewById(R.id.edit_configs_button).performClick();
        AppDriver.idle(100);
        ((TextView) item(files, R.id.configuration_list_view, "A").findViewById(R.id.configuration_name_view)).setText("C/D");
        files.findViewById(R.id.edit_configs_button).performClick();
        AppDriver.idle(100);
        assertArrayEquals(pattern(4352, 1), Files.readAllBytes(parameterFile("A").toPath()));
        item(files, R.id.configuration_list_view, "A");

        files.findViewById(R.id.edit_configs_button).performClick();
        AppDriver.idle(100);
        ((TextView) item(files, R.id.configuration_list_view, "A").findViewById(R.id.configuration_name_view)).setText("C");
        files.findViewById(R.id.edit_configs_button).performClick();
        AppDriver.idle(100);
        assertFalse(parameterFile("A").exists());
        assertArrayEquals(pattern(4352, 1), Files.readAllBytes(parameterFile("C").toPath()));

        files.findViewById(R.id.edit_configs_button).performClick();
        AppDriver.idle(100);
        // Delete first asks for confirmation, so B still exists until the positive button is
        // pressed.
        item(files, R.id.configuration_list_view, "B").findViewById(R.id.delete_config_button).performClick();
        assertTrue(parameterFile("B").exists());
        AppDriver.press(Dialog.BUTTON_POSITIVE);
        assertFalse(parameterFile("B").exists());
        // Only C remains as a row in the list.
        assertEquals(1, ((RecyclerView) files.findViewById(R.id.configuration_list_view)).getAdapter().getItemCount());
    }

    /** Another app's files, offered through a content Uri with a display name. */
    public static class OtherAppFiles extends ContentProvider {
        /**
         * Shared by receive() and the provider instance Robolectric creates, keyed by the Uri's
         * last path segment. Entries stay across calls, and putting the same name again replaces
         * its bytes.
         */
        static final Map<String, byte[]> FILES = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Returns one row with the display name and byte size. The name must already be a key
            // in FILES.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), FILES.get(uri.getLastPathSegment()).length});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            try {
                // Each call writes the bytes to a new temporary file and hands it out read-only.
                File file = File.createTempFile("shared", ".bin");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(FILES.get(uri.getLastPathSegment()));
                }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                // openFile may only throw FileNotFoundException, so the IOException is wrapped in
                // one with the same message.
                throw new java.io.FileNotFoundException(e.getMessage());
            }
        }

        @Override
        public String getType(Uri uri) {
            return "application/octet-stream";
        }

        /**
         * Nothing can be written through this provider: insert returns null, and delete and update
         * report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Puts the bytes under the name and opens the import screen with ACTION_VIEW on a content Uri
     * of the other.app.files authority. The provider must already be created, as the import test
     * does first.
     */
    private static ReceivedConfigActivity receive(String name, byte[] bytes) {
        OtherAppFiles.FILES.put(name, bytes);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("content://other.app.files/" + name));
        return AppDriver.launch(ReceivedConfigActivity.class, view);
    }

    /**
     * Reads the text of the design library's snackbar from the activity's own view tree.
     */
    private static String snackbar(Activity activity) {
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void importSavesParameterAndFirmwareFilesAndRefusesOthers() throws Exception {
        // Creates the provider under the authority that receive() builds its Uris with.
        Robolectric.buildContentProvider(OtherAppFiles.class).create("other.app.files");
        ReceivedConfigActivity parameters = receive("press.bin", pattern(4352, 4));
        // The name field is left as received, so the file is saved under the display name
        // "press.bin".
        parameters.onClickSave(null);
        assertArrayEquals(pattern(4352, 4), Files.readAllBytes(parameterFile("press.bin").toPath()));
        assertEquals(parameters.getString(R.string.config_save_successful), ShadowToast.getTextOfLatestToast());

        // The same name again is refused with a snackbar. After clearing the name, the no-filename
        // snackbar shows instead.
        ReceivedConfigActivity again = receive("press.bin", pattern(4352, 5));
        again.onClickSave(null);
        AppDriver.idle(100);
        assertEquals(again.getString(R.string.snackbar_file_already_exists), snackbar(again));
        again.onClickClearFilename(null);
        again.onClickSave(null);
        AppDriver.idle(100);
        assertEquals(again.getString(R.string.snackbar_no_filename), snackbar(again));

        // A .s19 file is stored through the firmware manager under the typed name "fw 3".
        ReceivedConfigActivity firmware = receive("fw.s19", pattern(256, 6));
        ((TextView) firmware.findViewById(R.id.new_config_file_name)).setText("fw 3");
        firmware.onClickSave(null);
        assertArrayEquals(pattern(256, 6), Files.readAllBytes(
                new DiskValveConfigurationManager_fw(firmware).getTargetFile("fw 3").toPath()));

        // A .txt file is refused as soon as the screen opens, with no save call: the INVALID_FILE
        // toast shows and the activity finishes.
        ReceivedConfigActivity other = receive("notes.txt", pattern(100, 7));
        assertEquals(other.getString(R.string.INVALID_FILE), ShadowToast.getTextOfLatestToast());
        assertTrue(other.isFinishing());

        // A VIEW Intent without a Uri ends in the import-failed toast and finishes.
        ReceivedConfigActivity nothing = AppDriver.launch(ReceivedConfigActivity.class, new Intent(Intent.ACTION_VIEW));
        assertEquals(nothing.getString(R.string.toast_import_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(nothing.isFinishing());
    }
}
