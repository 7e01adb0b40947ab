/*
 * Drives WelcomeActivity under Robolectric against the StandInAccessory and StandInServer classes,
 * with Host advancing the main looper in virtual time and creating AccessoryService and
 * FloatWindowService when the app starts them. Each test begins from Fresh.app() and a new content
 * server, launches the activity, then waits on the ViewPager page, the next started activity or
 * the latest toast. On each key page a key is pressed twice: the first press must show the "again"
 * tip and the second moves on. The chosen codes end up in the "setting" preferences that a later
 * launch reads to skip the pages.
 */
package kent.game.assistant;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.LinkedHashSet;

import kent.game.assistant.service.ActionController;
import kent.game.assistant.service.accessory.AccessoryService;
import kent.game.assistant.service.float_window.FloatWindowService;
import standin.Host;
import standin.StandInAccessory;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The welcome flow as a user meets it, with the stand-in accessory and server (no newer app or firmware). */
@RunWith(RobolectricTestRunner.class)
public class WelcomeFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only these two service classes are created when the app starts them; any other service start
     * is just recorded by Host.
     */
    private final Host host = new Host(AccessoryService.class, FloatWindowService.class);
    private StandInServer server;
    private StandInAccessory accessory;
    private ActivityController<WelcomeActivity> welcome;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Fresh.app();
        server = new StandInServer(StandInServer.CONTENT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void launch() {
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        activity = welcome.get();
    }

    /**
     * Current page of the welcome pager; the tests wait for 1 once the accessory answers, then 2
     * and 3 as each key is confirmed.
     */
    private int page() {
        return ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem();
    }

    /**
     * getNextStartedActivity consumes the intent, so calling this twice gives the following start
     * or null, and null means nothing was started.
     */
    private String next() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Depth-first search for a TextView whose text equals the string exactly; the loop re-checks
     * instanceof, so a leaf that is not a ViewGroup simply yields false.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets 200 ms pass so the key report reaches the activity, then requires the string_tip_again
     * tip formatted with the key's name, e.g. "A" for code 0x04.
     */
    private void pressed(String key) {
        host.run(200);
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.string_tip_again, key)));
    }

    @Test
    public void choosesTheThreeKeysOnTheAccessoryThenOpensMain() {
        accessory = new StandInAccessory(app, "BLE_MOUN2", 5, 7);
        launch();
        // Up to 60 s of virtual time for the search and link; VERSION must have been written to
        // the accessory by then.
        host.runUntil(() -> page() == 1, 60000);
        assertTrue(accessory.wasWritten("VERSION"));

        accessory.pressKey(0, 0x04);
        pressed("A");
        accessory.pressKey(0, 0x04);
        host.runUntil(() -> page() == 2, 1000);

        // A again on the second page is refused with string_key_exists because the first page
        // already holds it, so 0x36, shown as ",", is used instead.
        accessory.pressKey(0, 0x04);
        host.run(200);
        assertEquals(activity.getString(R.string.string_key_exists), ShadowToast.getTextOfLatestToast());
        accessory.pressKey(0, 0x36);
        pressed(",");
        accessory.pressKey(0, 0x36);
        host.runUntil(() -> page() == 3, 1000);

        // pressKey(1, 0) shows as CTRL, but the middle mouse button pressed next replaces it, and
        // that button's second press confirms and starts MainActivity.
        accessory.pressKey(1, 0);
        pressed("CTRL");
        accessory.pressMouse(4);
        pressed(activity.getString(R.string.string_middle_mouse));
        accessory.pressMouse(4);
        host.run(200);
        assertEquals(MainActivity.class.getName(), next());
        SharedPreferences settings = app.getSharedPreferences("setting", 0);
        assertEquals(0x04, settings.getInt("key_show_tip", 0));
        assertEquals(0x36, settings.getInt("key_mapping", 0));
        // (byte) 0x84 is -124, so the preference holds the sign-extended byte, not 132.
        assertEquals((byte) 0x84, settings.getInt("key_mouse_mode", 0));
    }

    @Test
    public void keysAlreadyStoredGoStraightToMain() {
        // With all three keys already stored, the key pages are skipped and MainActivity starts
        // once the accessory is linked.
        app.getSharedPreferences("setting", 0).edit().putInt("key_show_tip", 4).putInt("key_mapping", 5)
                .putInt("key_mouse_mode", 0x71).commit();
        accessory = new StandInAccessory(app, "BLE_MOUN2", 5, 7);
        launch();
        host.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 60000);
        assertEquals(MainActivity.class.getName(), next());
    }

    @Test
    public void theAccessoryIsFoundBesideABondedDeviceWhoseServicesAreNotKnown() {
        accessory = new StandInAccessory(app, "BLE_MOUN2", 5, 7);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A bonded device listed ahead of the accessory, with no services known for it, must not
        // keep the app from reaching the first key page.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(adapter.getRemoteDevice("00:11:22:33:44:55"), accessory.device)));
        launch();
        host.runUntil(() -> page() == 1, 60000);
    }

    @Test
    public void theLinkIsClosedWhenSetupEnds() {
        keysAlreadyStoredGoStraightToMain();
        welcome.pause().stop().destroy();
        host.run(500);
        // Writes are counted once 500 ms have passed after destroy; 5 s later the GATT must be
        // closed and no further write made.
        int writes = accessory.written.size();
        host.run(5000);
        assertTrue(shadowOf(accessory.gatt()).isClosed());
        assertEquals(writes, accessory.written.size());
    }

    /** The link is lost on key page 1, after a first press, and the app is started again from the launcher. */
    @Test
    public void reopeningTheLinkKeepsTheKeyPage() {
        accessory = new StandInAccessory(app, "BLE_MOUN2", 5, 7);
        launch();
        host.runUntil(() -> page() == 1, 60000);
        accessory.pressKey(0, 0x04);
        pressed("A");
        // After the link drops, the launcher intent reaches the same activity through newIntent;
        // it must reconnect, stay on page 1 and keep the first press, so one more A confirms.
        accessory.dropLink();
        host.run(200);
        welcome.newIntent(new Intent(app, WelcomeActivity.class));
        host.runUntil(() -> ActionController.getInstance().connected(), 1000);
        host.run(3000);
        assertEquals(1, page());

        accessory.pressKey(0, 0x04);
        host.runUntil(() -> page() == 2, 1000);
        // B shows its tip but is pressed only once, so page 2 holds and key_mapping is still 0.
        accessory.pressKey(0, 0x05);
        pressed("B");
        assertEquals(2, page());
        assertEquals(0, app.getSharedPreferences("setting", 0).getInt("key_mapping", 0));
    }

    @Test
    public void noAccessoryShowsTheInstructions() {
        // BLE is reported present but no accessory exists, so the search ends in
        // InstructionsActivity.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        launch();
        host.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 60000);
        assertEquals(InstructionsActivity.class.getName(), next());
    }

    @Test
    public void aPhoneWithoutBluetoothLeIsToldSo() {
        // FEATURE_BLUETOOTH_LE is left unset here, so the app must toast string_no_bluetooth_le by
        // the time it starts its next activity.
        launch();
        host.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 60000);
        assertEquals(app.getString(R.string.string_no_bluetooth_le), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingTheAppNameTouchesTheAccessory() {
        accessory = new StandInAccessory(app, "BLE_MOUN2", 5, 7);
        launch();
        host.runUntil(() -> accessory.wasWritten("VERSION"), 60000);
        // Clicking the app name must send TOUCH, checked only after VERSION shows the link is up.
        activity.findViewById(R.id.textView_AppName).performClick();
        host.run(200);
        assertTrue(accessory.wasWritten("TOUCH"));
    }
}
