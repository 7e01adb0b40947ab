/*
 * Each test starts from a cleared app and bonds an accessory object. It then starts the service
 * through the controller with a main-looper handler that records every message, and waits for the
 * messages with what 102 and then 116 before acting. The tests then drive the accessory, advance
 * time with the host, and check what the app received, wrote or showed.
 */
package kent.game.assistant;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import kent.game.assistant.service.ActionController;
import kent.game.assistant.service.accessory.AccessoryService;
import standin.Host;
import standin.StandInAccessory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The link to the accessory, as the app's screens use it through ActionController. */
@RunWith(RobolectricTestRunner.class)
public class AccessoryLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host(AccessoryService.class);
    private final ActionController controller = ActionController.getInstance();
    /**
     * Copies are stored because the looper recycles a Message once handleMessage returns.
     */
    private final List<Message> messages = new ArrayList<>();
    private StandInAccessory accessory;

    @Before
    public void setUp() throws Exception {
        // Clearing comes first so the singleton controller carries no state from an earlier test
        // into startService.
        Fresh.app();
        accessory = new StandInAccessory(app, "BLE_MOUN2", 5, 7);
        controller.startService(app, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        });
        host.runUntil(() -> last(102) != null, 1000);
        controller.openAccessory();
        host.runUntil(() -> last(116) != null, 1000);
    }

    /**
     * Scans the whole list and keeps the latest match, so a repeated what gives its newest
     * message; null if none came.
     */
    private Message last(int what) {
        Message found = null;
        for (Message message : messages) {
            found = message.what == what ? message : found;
        }
        return found;
    }

    @Test
    public void aLongMessageIsJoinedThroughNext() {
        // Fifty bytes that cycle through the alphabet: a to z, then a to x.
        byte[] message = new byte[50];
        for (int i = 0; i < message.length; i++) {
            message[i] = (byte) ('a' + i % 26);
        }
        accessory.notifyApp(message);
        host.run(200);
        // The 50 bytes must arrive as one array under ACCESSORY_DATA, and the app must have
        // written NEXT while gathering them.
        assertArrayEquals(message, last(104).getData().getByteArray("ACCESSORY_DATA"));
        assertTrue(accessory.wasWritten("NEXT"));
    }

    @Test
    public void theLinkIsKeptAliveByPings() {
        // A little over two seconds with no traffic must bring at least one "." write.
        host.run(2100);
        assertTrue(accessory.wasWritten("."));
    }

    @Test
    public void aLostLinkShowsAnErrorTipUntilRemovedAndOpensAgain() {
        accessory.dropLink();
        host.run(200);
        assertFalse(controller.connected());
        assertEquals(app.getString(R.string.string_accessory_disconnected), ShadowToast.getTextOfLatestToast());
        controller.removeErrorTips();
        host.run(200);
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
        // The link opens again after the drop without the service being restarted.
        controller.openAccessory();
        host.run(200);
        assertTrue(controller.connected());
    }
}
