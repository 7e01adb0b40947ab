/*
 * Each test serves an update document and two firmware files from a temporary folder. It then
 * opens the welcome screen, waits up to 60 seconds of host time for the firmware dialog, and
 * answers it. Progress texts are gathered by a broadcast receiver, the accessory object records
 * what was written to it and what its flash holds, and DfuService starts are read from
 * host.started. DFU progress and errors are broadcast by the test itself.
 */
package kent.game.assistant;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import kent.game.assistant.service.ActionController;
import kent.game.assistant.service.accessory.AccessoryService;
import kent.game.assistant.service.accessory.DfuService;
import no.nordicsemi.android.dfu.DfuBaseService;
import standin.Host;
import standin.StandInAccessory;
import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The firmware update offered on the welcome screen when the server has newer accessory firmware. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host(AccessoryService.class);
    /**
     * Every progress description broadcast under ACTION_SET_PROGRESS_DECR, in order, so tests can
     * check the sequence and not only the last text.
     */
    private final List<String> texts = new ArrayList<>();
    /**
     * Firmware bodies of 600 and 300 bytes, filled from seeded Random objects so every run serves
     * the same content.
     */
    private final byte[] image = new byte[600];
    private final byte[] zip = new byte[300];
    private StandInServer server;
    private StandInAccessory accessory;
    private ActivityController<WelcomeActivity> welcome;
    private WelcomeActivity activity;

    @Before
    public void setUp() throws Exception {
        Fresh.app();
        // Granting and mounting storage up front keeps the tests on the update path rather than a
        // permission or no-storage dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                texts.add(intent.getStringExtra("extra_progress_decr"));
            }
        }, new IntentFilter(WelcomeActivity.ACTION_SET_PROGRESS_DECR));
        new Random(1).nextBytes(image);
        new Random(2).nextBytes(zip);
        accessory = new StandInAccessory(app, "BLE_MOUN2", 5, 7);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Serves firmware of these versions, then opens the welcome screen and waits for the firmware dialog. */
    private AlertDialog offer(int ch559, int nrf) throws Exception {
        // newFolder fails if the folder already exists, so offer can be called only once per test.
        File firmware = folder.newFolder("firmware");
        Files.write(new File(firmware, "ch559.bin").toPath(), image);
        Files.write(new File(firmware, "nrf.zip").toPath(), zip);
        String url = "http://localhost:18659/firmware/";
        // The JSON uses single quotes and bare keys, so the app's parser has to accept that form.
        // The app fields carry an empty url. The two firmware version codes choose the path:
        // offer(6, 7) leads to the CH559 write alone, and offer(6, 8) leads to the DFU step after
        // it.
        Files.write(folder.newFile("update.json").toPath(), ("{versionName:'3.2.58',versionCode:'280',url:'',"
                + "firmwareVerName_BLE_MOUN2:'Firmware 9',firmwareUrl_BLE_MOUN2:'" + url + "ch559.bin',"
                + "firmwareVerCode_BLE_MOUN2:'" + ch559 + "',nrfUrl_BLE_MOUN2:'" + url + "nrf.zip',"
                + "nrfVerCode_BLE_MOUN2:'" + nrf + "'}").getBytes());
        server = new StandInServer(folder.getRoot());
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        activity = welcome.get();
        // The wait ends at the first dialog of any kind, so an app-update dialog would be caught
        // here and then fail the message check.
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 60000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Firmware 9", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private String text() {
        return ((TextView) activity.findViewById(R.id.progressDecr)).getText().toString();
    }

    private int page() {
        return ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem();
    }

    /**
     * Only starts of DfuService count among the intents the host recorded.
     */
    private List<Intent> dfuStarts() {
        return host.started.stream().filter(i -> i.getComponent().getClassName().equals(DfuService.class.getName()))
                .collect(Collectors.toList());
    }

    /** Nordic's DFU needs a real device: its reports are sent here as DfuService sends them. */
    private void dfuReports(String action, int data) {
        // The extras carry the value in EXTRA_DATA, a communication error type, and the
        // accessory's address.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action).putExtra(DfuBaseService.EXTRA_DATA, data)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_COMMUNICATION_STATE)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, StandInAccessory.ADDRESS));
    }

    private void dfuEnds() {
        // Progress 100 is sent first and PROGRESS_COMPLETED second, in that order.
        dfuReports(DfuBaseService.BROADCAST_PROGRESS, 100);
        dfuReports(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED);
    }

    @Test
    public void ch559FirmwareIsWrittenToTheAccessoryThenTheFlowGoesOn() throws Exception {
        offer(6, 7).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The flow goes on to page 1 of the pager once the update is done.
        host.runUntil(() -> page() == 1, 60000);
        assertArrayEquals(image, accessory.flash.toByteArray());
        assertTrue(accessory.reset);
        // Erasing must be reported before writing; indexOf gives -1 for a missing text, which the
        // >= 0 check catches.
        int erasing = texts.indexOf(app.getString(R.string.string_firmware_erasing));
        assertTrue(erasing >= 0 && texts.indexOf(app.getString(R.string.string_firmware_writing)) > erasing);
        assertEquals(app.getString(R.string.string_firmware_updated), text());
    }

    /** Each write takes its time, so keep-alive pings fall due while the image is written. */
    @Test
    public void aSlowCh559UpdateIsNotBrokenByPingsWhichComeBackAfterIt() throws Exception {
        accessory.writeTime = 100;
        offer(6, 7).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> page() == 1, 60000);
        assertArrayEquals(image, accessory.flash.toByteArray());
        // The extra 2100 ms gives the pings time to resume after the update ends.
        host.run(2100);
        List<String> writes = accessory.written.stream().map(String::new).collect(Collectors.toList());
        int reset = writes.indexOf("RESET");
        // No "." may be written from ERASE up to RESET, since subList leaves RESET out, and at
        // least one must come after RESET.
        assertFalse(writes.subList(writes.indexOf("ERASE"), reset).contains("."));
        assertTrue(writes.lastIndexOf(".") > reset);
    }

    @Test
    public void nrfPartRunsNordicsDfuAfterTheCh559PartOnce() throws Exception {
        offer(6, 8).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The DFU start is awaited first; the CH559 image must already be complete in flash by
        // then.
        host.runUntil(() -> !dfuStarts().isEmpty(), 60000);
        assertArrayEquals(image, accessory.flash.toByteArray());
        Intent dfu = dfuStarts().get(0);
        assertEquals(StandInAccessory.ADDRESS, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        String path = dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH);
        // The zip is copied to updateFile/nrf.zip in external storage and handed to the DFU
        // service by its path.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "updateFile/nrf.zip").getPath(), path);
        assertArrayEquals(zip, Files.readAllBytes(new File(path).toPath()));

        dfuEnds();
        host.runUntil(() -> page() == 1, 60000);
        assertEquals(app.getString(R.string.string_firmware_updated), text());
        // Ending the DFU must not start it a second time.
        assertEquals(1, dfuStarts().size());
    }

    /** A lost link ends Nordic's DFU with a disconnect, then the error. */
    @Test
    public void anNrfUpdateWhichFailsIsReportedAndNotStartedAgain() throws Exception {
        offer(6, 8).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> !dfuStarts().isEmpty(), 60000);
        dfuReports(DfuBaseService.BROADCAST_ERROR, DfuBaseService.ERROR_DEVICE_DISCONNECTED);
        host.run(1000);
        assertEquals(app.getString(R.string.string_firmware_upgrade_fail), text());
        // The failure text stays, and no retry starts within the 1000 ms run.
        assertEquals(1, dfuStarts().size());
    }

    /**
     * The accessory still reports its old versions, so the app offers the update again: opened
     * from the launcher (the same screen and link), then opened anew.
     */
    @Test
    public void theUpdateRunsAgainWhenTheAppIsOpenedAgain() throws Exception {
        offer(6, 8);
        // Three runs: the first on the first launch, the second after a new intent to the same
        // activity, and the third after the activity is destroyed and built again.
        for (int run = 1; run <= 3; run++) {
            host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 60000);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            final int starts = run;
            host.runUntil(() -> dfuStarts().size() == starts, 60000);
            // Each run must add exactly one erase, so run n has seen n ERASE writes in total.
            assertEquals(run, accessory.written.stream().filter(w -> new String(w).equals("ERASE")).count());
            assertArrayEquals(image, accessory.flash.toByteArray());
            dfuEnds();
            host.runUntil(() -> app.getString(R.string.string_firmware_updated).equals(text()), 60000);
            // Clearing the recorded dialogs makes the next wait see only a newly shown dialog.
            ShadowAlertDialog.reset();
            if (run == 1) {
                welcome.newIntent(new Intent());
            } else if (run == 2) {
                welcome.pause().stop().destroy();
                // Running 1000 ms after destroy lets the work posted during teardown run before
                // the new screen is built.
                host.run(1000);
                welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
                activity = welcome.get();
            }
        }
    }

    @Test
    public void aGarbledSegmentIsSentAgainFromItsStart() throws Exception {
        // The accessory garbles segment 1; the image in flash must still match byte for byte.
        accessory.garbledSegment = 1;
        offer(6, 7).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> page() == 1, 60000);
        assertArrayEquals(image, accessory.flash.toByteArray());
    }

    @Test
    public void cancelOnTheFirmwareDialogClosesTheApp() throws Exception {
        // Cancel stops the accessory service as well as finishing the screen.
        offer(6, 7).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.run(300);
        assertNull(host.service(AccessoryService.class));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMissingFirmwareFileIsReportedAndNothingIsErased() throws Exception {
        // There is no offer here: the content folder serves no firmware for this test, and
        // updateFirmware is called directly once the link is up.
        server = new StandInServer(StandInServer.CONTENT);
        activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        host.runUntil(() -> ActionController.getInstance().connected(), 60000);
        ActionController.getInstance().updateFirmware(UpdateManager.UPDATE_MODE_CH559);
        host.run(300);
        assertEquals(app.getString(R.string.string_firmware_file_not_found), text());
        // The file check has to fail before anything is erased.
        assertFalse(accessory.wasWritten("ERASE"));
    }
}
