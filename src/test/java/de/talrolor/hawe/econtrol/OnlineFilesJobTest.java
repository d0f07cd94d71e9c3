/*
 * Checks the online file list on the write screen against a ParameterServer that serves files from
 * a temporary folder. Every test starts connected to one valve on tab 4 and stops the server
 * afterwards. The tests cover listing and download, no second download of a file already saved,
 * retry after a failed download, and the failure entry when the server is down.
 */
package de.talrolor.hawe.econtrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;

import de.talrolor.hawe.econtrol.Activities.BinaryWriteActivity;
import de.talrolor.hawe.econtrol.standin.ParameterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Online parameter files from the parameter server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class OnlineFilesJobTest {
    /**
     * A fresh folder for each test, deleted by JUnit afterwards, so a test that deletes or
     * rewrites a served file does not affect the others.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ParameterServer server;
    private AppDriver app;

    @Before
    public void serve() throws Exception {
        // Seeds 8 and 9 give the two served files different contents, so a download can be matched
        // to its source.
        Files.write(new File(folder.getRoot(), "EV2S_standard").toPath(), FilesJobsTest.pattern(4352, 8));
        Files.write(new File(folder.getRoot(), "EV2S_crane").toPath(), FilesJobsTest.pattern(4352, 9));
        server = ParameterServer.start(folder.getRoot(), "USERNAME:PASSWORD");
        // The app is pointed at this server before it starts.
        AppDriver.pointServerAt(server.address());
        app = new AppDriver().startWithValves();
        app.connectToOneValve();
        app.tab(4);
    }

    @After
    public void stop() {
        // Also runs after serverDownShowsTheFailureEntry, which has already stopped the server.
        server.stop();
    }

    /**
     * Each of at most 100 rounds sleeps 50 ms of real time and then idles 50 ms, so the server's
     * reply can arrive between rounds. The final assert fails the test if the condition never
     * holds within about five seconds of sleeping.
     */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            AppDriver.idle(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private BinaryWriteActivity openWrite() throws InterruptedException {
        BinaryWriteActivity write = AppDriver.launch(BinaryWriteActivity.class, app.tapRow("write"));
        RecyclerView online = write.findViewById(R.id.configuration_list_view_online);
        // Waits until the online list has at least one row, either files or the failure entry.
        until(() -> online.getChildCount() > 0);
        return write;
    }

    @Test
    public void onlineFilesAreListedDownloadedAndNotTwice() throws Exception {
        BinaryWriteActivity write = openWrite();
        FilesJobsTest.item(write, R.id.configuration_list_view_online, "EV2S_crane");
        FilesJobsTest.item(write, R.id.configuration_list_view_online, "EV2S_standard")
                .findViewById(R.id.configuration_name_view).performClick();
        assertEquals(write.getString(R.string.ALERT_DOWNLOAD_PARAMETER_TITLE), AppDriver.dialogTitle());
        AppDriver.press(Dialog.BUTTON_POSITIVE);
        // Confirming the download ends in the saved dialog. After that, the local file must equal
        // the served one and the file must appear in the local list.
        until(() -> write.getString(R.string.DOWNLOAD_SAVED_SUCCESSFUL).equals(AppDriver.dialogTitle()));
        assertArrayEquals(FilesJobsTest.pattern(4352, 8), Files.readAllBytes(FilesJobsTest.parameterFile("EV2S_standard").toPath()));
        AppDriver.idle(100);
        FilesJobsTest.item(write, R.id.configuration_list_view, "EV2S_standard");

        // Tapping the same online file again warns that the parameter file already exists.
        FilesJobsTest.item(write, R.id.configuration_list_view_online, "EV2S_standard")
                .findViewById(R.id.configuration_name_view).performClick();
        assertEquals(write.getString(R.string.ALERT_PARAMETER_EXISTS_TITLE), AppDriver.dialogTitle());
    }

    @Test
    public void failedDownloadOffersARetry() throws Exception {
        BinaryWriteActivity write = openWrite();
        // The bytes are kept before the served file is deleted, so the retry can serve them again
        // and they can be compared afterwards.
        File crane = new File(folder.getRoot(), "EV2S_crane");
        byte[] bytes = Files.readAllBytes(crane.toPath());
        crane.delete();
        FilesJobsTest.item(write, R.id.configuration_list_view_online, "EV2S_crane")
                .findViewById(R.id.configuration_name_view).performClick();
        AppDriver.press(Dialog.BUTTON_POSITIVE);
        // With the file missing on the server, the download ends in the network error dialog.
        until(() -> write.getString(R.string.NETWORK_ERROR_TITLE).equals(AppDriver.dialogTitle()));

        Files.write(crane.toPath(), bytes);
        // Pressing the positive button on that dialog retries, which now succeeds because the file
        // is back.
        AppDriver.press(Dialog.BUTTON_POSITIVE);
        until(() -> write.getString(R.string.DOWNLOAD_SAVED_SUCCESSFUL).equals(AppDriver.dialogTitle()));
        assertArrayEquals(bytes, Files.readAllBytes(FilesJobsTest.parameterFile("EV2S_crane").toPath()));
    }

    @Test
    public void serverDownShowsTheFailureEntry() throws Exception {
        // Stopped before the write screen opens, so the online list holds a single row titled with
        // SECTION_DOWNLOAD_PARAMETER_FAIL.
        server.stop();
        BinaryWriteActivity write = openWrite();
        FilesJobsTest.item(write, R.id.configuration_list_view_online, write.getString(R.string.SECTION_DOWNLOAD_PARAMETER_FAIL));
    }
}
