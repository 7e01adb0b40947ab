/*
 * Each test clears the app and reports Bluetooth LE present with no accessory bonded. It serves an
 * update document and a 5000-byte package from a temporary folder, launches WelcomeActivity, and
 * waits for the first dialog. The tests then answer that dialog and check what follows: the
 * download, the permission request and its outcomes, the move on to the instructions, and the
 * dialogs for a server that is down or a document that is not valid JSON.
 */
package kent.game.assistant;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import kent.game.assistant.service.accessory.AccessoryService;
import kent.game.assistant.service.float_window.FloatWindowService;
import kent.game.assistant.service.float_window.PermissionManager;
import standin.Host;
import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update check and the app update, from WelcomeActivity on a phone with no accessory about. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host(AccessoryService.class, FloatWindowService.class);
    private StandInServer server;
    private Activity welcome;

    @Before
    public void fresh() throws Exception {
        Fresh.app();
        // With no accessory bonded, the app goes on to InstructionsActivity once the update check
        // has been answered.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /** Serves this update document, and a package, then runs the app until a dialog shows. */
    private AlertDialog launch(String json) throws Exception {
        Files.write(new File(folder.getRoot(), "update.json").toPath(), json.getBytes());
        // The package is 5000 zero bytes, so the saved file can be compared byte for byte.
        Files.write(new File(folder.getRoot(), "app.apk").toPath(), new byte[5000]);
        server = new StandInServer(folder.getRoot());
        return launch();
    }

    /**
     * Called alone when no server runs, so the update request fails; it waits up to 20000 ms of
     * host time for a dialog.
     */
    private AlertDialog launch() {
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private AlertDialog newer() throws Exception {
        // The version name and code are higher than the app's, and the package URL points at the
        // same server.
        return launch("{\"versionName\":\"3.3.0\",\"versionCode\":\"281\",\"url\":\"http://localhost:18659/app.apk\"}");
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Starts the download and gives it 1000 ms, enough for the permission request to be made.
     */
    private void download(AlertDialog update) {
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(1000);
    }

    @Test
    public void newerAppDownloadsAndInstalls() throws Exception {
        // Granted and mounted beforehand, so the download goes straight through.
        shadowOf(app).grantPermissions(STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AlertDialog update = newer();
        assertTrue(message(), message().contains("3.2.58") && message().contains("3.3.0"));
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling shows the progress dialog, which then becomes the latest dialog looked up next.
        shadowOf(Looper.getMainLooper()).idle();
        ProgressBar progress = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.progressBar_download);
        host.runUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null, 20000);

        assertEquals(100, progress.getProgress());
        // The file is saved under the name 3.2.58, not under the new version 3.3.0.
        File file = new File(Environment.getExternalStorageDirectory(), "updateFile/3.2.58");
        assertArrayEquals(new byte[5000], Files.readAllBytes(file.toPath()));
        Intent install = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install URI is queried with no projection; columns 0 and 1 hold the file's name and
        // size, checked together as one string.
        try (Cursor cursor = app.getContentResolver().query(install.getData(), null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("3.2.58 5000", cursor.getString(0) + " " + cursor.getLong(1));
        }
        // The welcome screen finishes once the installer is started.
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void refusedPermissionShowsTheFailureDialog() throws Exception {
        download(newer());
        // With no permission granted, the click asks for storage with PermissionManager's request
        // code; the answer is then fed back by hand.
        assertEquals(PermissionManager.REQUEST_PERMISSION_CODE, shadowOf(welcome).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{STORAGE}, shadowOf(welcome).getLastRequestedPermission().requestedPermissions);
        welcome.onRequestPermissionsResult(PermissionManager.REQUEST_PERMISSION_CODE, new String[]{STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial ends in the download-failed dialog.
        assertEquals(app.getString(R.string.string_download_fail), message());
    }

    /** Storage is asked for, granted, and then found missing. */
    @Test
    public void grantedOnAskingGoesOnToTheNoStorageDialog() throws Exception {
        // Storage is removed, so the grant leads to the no-storage dialog instead of a download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        download(newer());
        shadowOf(app).grantPermissions(STORAGE);
        welcome.onRequestPermissionsResult(PermissionManager.REQUEST_PERMISSION_CODE, new String[]{STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run(1000);
        assertEquals(app.getString(R.string.string_no_storage_device), message());
    }

    @Test
    public void cancelGoesOnWithTheConnectionCheck() throws Exception {
        // Cancel skips the update; with no accessory bonded, the next screen is the instructions.
        newer().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.runUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null, 5000);
        assertEquals(InstructionsActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverDownShowsTheNetworkDialogOnce() {
        // No server is started here, so the request to localhost fails.
        launch();
        host.run(1000);
        assertEquals(app.getString(R.string.string_network_unavailable), message());
        // Another second of host time must not show the dialog a second time.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void malformedDocumentShowsTheJsonErrorDialog() throws Exception {
        // The document stops after its first field, so parsing fails.
        launch("{\"versionName\":\"3.3.0\",");
        assertEquals(app.getString(R.string.string_json_error), message());
    }
}
