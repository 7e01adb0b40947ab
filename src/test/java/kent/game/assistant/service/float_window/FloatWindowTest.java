/*
 * Exercises the windows FloatWindowService adds through the WindowManager, reading them back from
 * Robolectric's window manager shadow. Most tests start MainActivity, wait for Host to create the
 * service, then call it through its FloatWindowCallback interface and the static
 * FloatWindowManager helpers. After each call 100 ms of virtual looper time pass, so posted work
 * lands before views are checked. The screen is fixed at 1920×1080 before every test, and the
 * sizes and positions asserted depend on it. The last test goes through WelcomeActivity with a
 * linked accessory so the RSSI line reads from a GATT.
 */
package kent.game.assistant.service.float_window;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kent.game.assistant.Fresh;
import kent.game.assistant.MainActivity;
import kent.game.assistant.R;
import kent.game.assistant.Utility;
import kent.game.assistant.WelcomeActivity;
import kent.game.assistant.service.accessory.AccessoryService;
import standin.Host;
import standin.StandInAccessory;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The float window as MainActivity starts FloatWindowService and the app calls it. */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Host host = new Host(AccessoryService.class, FloatWindowService.class);
    /**
     * The running FloatWindowService seen through its callback interface; set only by startWindow.
     */
    private FloatWindowCallback window;
    /**
     * Only the RSSI test creates a server, hence the null check in stop().
     */
    private StandInServer server;

    @Before
    public void fresh() throws Exception {
        Fresh.app();
        Utility.setSize(new Point(1920, 1080));
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /** MainActivity starts the service, which registers itself as the float window callback. */
    private void startWindow(String game) {
        // MainActivity asks for FloatWindowService, which Host creates on a later step; a non-null
        // game is then set so the game layers exist before the test goes on.
        Robolectric.buildActivity(MainActivity.class).setup();
        host.runUntil(() -> host.service(FloatWindowService.class) != null, 1000);
        window = host.service(FloatWindowService.class);
        if (game != null) {
            window.setGame(game);
            host.run(100);
        }
    }

    /** The view of that id on a float window that is shown. */
    private static View shown(int id) {
        // Takes only roots still attached to the window, so a view that was removed or replaced
        // yields null instead of a stale match; the first attached root holding the id wins.
        WindowManager manager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews()) {
            if (root.isAttachedToWindow() && root.findViewById(id) != null) {
                return root.findViewById(id);
            }
        }
        return null;
    }

    @Test
    public void mouseLayerShowsAtAPointFollowsAndHides() {
        startWindow(null);
        assertNull(shown(R.id.imageView_mouse));
        // show(x, y) puts the mouse image at that point; setPosition moves it at once, with no
        // looper step before the checks.
        window.show(100, 200);
        host.run(100);
        View mouse = shown(R.id.imageView_mouse);
        assertEquals(100, mouse.getX(), 0);
        assertEquals(200, mouse.getY(), 0);
        window.setPosition(300, 400);
        assertEquals(300, mouse.getX(), 0);
        assertEquals(400, mouse.getY(), 0);
        window.hide();
        host.run(100);
        assertNull(shown(R.id.imageView_mouse));
    }

    @Test
    public void setGameBuildsTheLayersAndShowsTheInformation() {
        startWindow(null);
        // The RSSI line is absent until setGame builds the layers.
        assertNull(shown(R.id.imformationRssi));
        window.setGame("PUBG");
        host.run(100);
        assertEquals(View.VISIBLE, shown(R.id.imformationRssi).getVisibility());
        // Layout 2 with the setting layer shown, the auxiliary fire picker and the colour
        // inversion image must all be attached after a single step.
        window.setLayout(2);
        window.show();
        FloatWindowManager.showAuxiliaryFireLayout(true);
        window.showColorInversionImage(null);
        host.run(100);
        assertTrue(FloatWindowManager.getSettingLayout().isAttachedToWindow());
        assertNotNull(shown(R.id.picker));
        assertNotNull(shown(R.id.imageViewColorInversion));
    }

    @Test
    public void gunIndicatorShowsTheImageOfEachAuxiliaryFire() {
        startWindow("PUBG");
        // Values and images pair by index; each value shows its own image with the indicator at
        // the given point's x.
        int[] values = {8, 20, 21, 26, 30, 31, 32, 33, 34, 35, 39};
        int[] images = {R.mipmap.auxiliary_fire_e, R.mipmap.auxiliary_fire_q, R.mipmap.auxiliary_fire_r, R.mipmap.auxiliary_fire_w,
                R.mipmap.auxiliary_fire_1x, R.mipmap.auxiliary_fire_2x, R.mipmap.auxiliary_fire_3x, R.mipmap.auxiliary_fire_4x,
                R.mipmap.auxiliary_fire_6x, R.mipmap.auxiliary_fire_8x, R.mipmap.auxiliary_fire_special};
        for (int i = 0; i < values.length; i++) {
            FloatWindowManager.showGunIndicate(new Point(10, 20), 0, values[i]);
            host.run(100);
            ImageView image = (ImageView) shown(R.id.imageView_gunIndicate);
            assertEquals("auxiliary fire " + values[i], images[i], shadowOf(image.getDrawable()).getCreatedFromResId());
            assertEquals(10, image.getX(), 0);
        }
        View first = shown(R.id.imageView_gunIndicate);
        // Showing again replaces the indicator instead of moving it: the first view is detached
        // and a new one sits at x 50; value 0 then removes it.
        FloatWindowManager.showGunIndicate(new Point(50, 60), 1, 8);
        host.run(100);
        View second = shown(R.id.imageView_gunIndicate);
        assertFalse(first.isAttachedToWindow());
        assertEquals(50, second.getX(), 0);
        FloatWindowManager.showGunIndicate(new Point(50, 60), 1, 0);
        host.run(100);
        assertNull(shown(R.id.imageView_gunIndicate));
    }

    @Test
    public void pickerShowsAutoFirstStepsAndStopsAtItsEnds() {
        startWindow("PUBG");
        FloatWindowManager.showAuxiliaryFireLayout(true);
        host.run(100);
        NumberPicker picker = (NumberPicker) shown(R.id.picker);
        // Starts on Auto. Eleven increases move 10 times, 8 through 35, then stay at 35 ("8x");
        // eleven decreases walk back to 8, then to 39, which is Auto, and stay there, so 39 sits
        // below 8 in the order.
        assertEquals("Auto", picker.getDisplayedValues()[picker.getValue()]);
        List<Integer> up = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            up.add(FloatWindowManager.increaseAuxiliaryFire());
        }
        assertEquals(Arrays.asList(8, 20, 21, 26, 30, 31, 32, 33, 34, 35, 35), up);
        assertEquals("8x", picker.getDisplayedValues()[picker.getValue()]);
        List<Integer> down = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            down.add(FloatWindowManager.decreaseAuxiliaryFire());
        }
        assertEquals(Arrays.asList(34, 33, 32, 31, 30, 26, 21, 20, 8, 39, 39), down);
        assertEquals("Auto", picker.getDisplayedValues()[picker.getValue()]);
    }

    @Test
    public void afAdjustValueShowsItsText() {
        startWindow("PUBG");
        // A second value updates the shown text; hideAFAdjustValue removes the view at once, with
        // no looper step.
        FloatWindowManager.showAFAdjustValue("5");
        host.run(100);
        assertEquals("5", ((TextView) shown(R.id.afAdjustValue)).getText().toString());
        FloatWindowManager.showAFAdjustValue("6");
        host.run(100);
        assertEquals("6", ((TextView) shown(R.id.afAdjustValue)).getText().toString());
        FloatWindowManager.hideAFAdjustValue();
        assertNull(shown(R.id.afAdjustValue));
    }

    @Test
    public void colorInversionImageShowsTheBitmap() {
        startWindow("PUBG");
        // A null bitmap leaves the image attached but invisible; a real bitmap makes it visible,
        // is kept as the same object and is laid out 540 wide on this 1920×1080 screen.
        window.showColorInversionImage(null);
        host.run(100);
        ImageView image = (ImageView) shown(R.id.imageViewColorInversion);
        assertEquals(View.INVISIBLE, image.getVisibility());
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        window.showColorInversionImage(bitmap);
        host.run(100);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertSame(bitmap, ((BitmapDrawable) image.getDrawable()).getBitmap());
        assertEquals(540, image.getWidth());
    }

    @Test
    public void savingAndTipsDialogsShow() {
        startWindow(null);
        // The saving dialog shows and hides directly, without looper steps.
        FloatWindowManager.showSavingDialog(host.service(FloatWindowService.class));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        FloatWindowManager.hideSavingDialog();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        boolean[] ok = new boolean[1];
        // The listener is wired to the negative button; the click's effect is checked after a
        // looper step.
        FloatWindowManager.showTipsDialog(host.service(FloatWindowService.class), "Tip", "Text", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ok[0] = true;
            }
        });
        AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tips.isShowing());
        assertEquals("Tip", shadowOf(tips).getTitle().toString());
        assertEquals("Text", shadowOf(tips).getMessage().toString());
        tips.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(100);
        assertTrue(ok[0]);
    }

    /** The app's own way there: the welcome flow links the accessory and ends in MainActivity. */
    @Test
    public void rssiLineShowsThePercentageWhileLinked() throws Exception {
        server = new StandInServer(StandInServer.CONTENT);
        // All three keys are stored so WelcomeActivity skips the key pages and starts MainActivity
        // once linked, and that intent is passed on.
        app.getSharedPreferences(app.getString(R.string.shared_preferences_setting), Context.MODE_PRIVATE).edit()
                .putInt(app.getString(R.string.key_show_tip), 5).putInt(app.getString(R.string.key_mapping), 6)
                .putInt(app.getString(R.string.key_mouse_mode), 7).commit();
        StandInAccessory accessory = new StandInAccessory(app, "BLE_MOUN2", 5, 7);
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent, since getNextStartedActivity
        // consumes it.
        host.runUntil(() -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null, 10000);
        Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        host.runUntil(() -> host.service(FloatWindowService.class) != null, 1000);
        host.service(FloatWindowService.class).setGame("PUBG");
        // RSSI comes from the accessory's GATT shadow; 2100 ms is allowed for the line to pick up
        // a new value, with -60 dBm shown as 80% and -90 dBm as 20%.
        ShadowBluetoothGatt gatt = Shadow.extract(accessory.gatt());
        gatt.setRssi(-60);
        host.run(2100);
        assertEquals("80%(-60dBm)", ((TextView) shown(R.id.imformationRssi)).getText().toString());
        gatt.setRssi(-90);
        host.run(2100);
        assertEquals("20%(-90dBm)", ((TextView) shown(R.id.imformationRssi)).getText().toString());
    }
}
