/*
 * Drives the key-mapping editor on a FloatWindowService that Robolectric creates directly, without
 * Host or MainActivity, on a 1920×1080 screen. open() must come before each check: it sets a game,
 * chooses layout 2 and shows it, then fetches the setting layer and its MappingView, so calling it
 * again after hide() shows what was saved and reloaded. Touches go to the whole layer as down,
 * move, up; toolbar controls are found by tag and clicked, and setKey then gives a key to the
 * symbol being edited. Toasts are read only after idling the main looper.
 */
package kent.game.assistant.service.float_window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import kent.game.assistant.Fresh;
import kent.game.assistant.R;
import kent.game.assistant.Utility;

/**
 * The mapping editor as the accessory service drives it: setGame, setLayout(2), show, keys, hide;
 * the user's touches on the layer. Tip key F1 (58), mapping key F2 (59), mouse-mode key ` (53).
 */
@RunWith(RobolectricTestRunner.class)
public class MappingEditorTest {
    private FloatWindowService service;
    private SettingLayout layer;
    private MappingView map;

    @Before
    public void setUp() throws Exception {
        Fresh.app();
        Utility.setSize(new Point(1920, 1080));
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putInt(c.getString(R.string.key_show_tip), 58)
                .putInt(c.getString(R.string.key_mapping), 59).putInt(c.getString(R.string.key_mouse_mode), 53).commit();
        // Only create() runs, with no start command; the tests call the service's methods
        // directly.
        service = Robolectric.buildService(FloatWindowService.class).create().get();
    }

    private void open() {
        service.setGame("g");
        service.setLayout(2);
        service.show();
        layer = FloatWindowManager.getSettingLayout();
        map = layer.findViewById(R.id.mappingView);
    }

    /**
     * Equal start and end points act as a tap that selects the symbol there.
     */
    private void drag(int x, int y, int toX, int toY) {
        for (MotionEvent e : new MotionEvent[] {MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0),
                MotionEvent.obtain(0, 9, MotionEvent.ACTION_MOVE, toX, toY, 0), MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, toX, toY, 0)}) {
            layer.dispatchTouchEvent(e);
        }
    }

    private void control(String tag) {
        layer.findViewWithTag(tag).performClick();
    }

    private static void assertToast(String text) {
        // Toasts are posted to the main looper and appear only after it idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void presetIsEditedAndTheEditReloads() {
        open();
        assertEquals("COMPASS", map.findSymbol(300, 780).type);
        assertEquals("MOUSE", map.findSymbol(1500, 540).type);

        control("BUTTON");
        // A new button starts at the screen centre (960, 540) and is dragged to (700, 300) before
        // it gets key 5.
        drag(960, 540, 700, 300);
        service.setKey((byte) 5);
        // The left direction of the loaded compass, then a wider pad.
        drag(200, 780, 200, 780);
        service.setKey((byte) 20);
        View radius = layer.findViewById(R.id.compassRadius);
        assertEquals(View.VISIBLE, radius.getVisibility());
        // Add widens the compass radius, which reads 161 after the reload.
        radius.findViewById(R.id.Add).performClick();
        service.hide();

        open();
        assertEquals(5, ((MappingView.Button) map.findSymbol(700, 300)).key);
        MappingView.Compass compass = (MappingView.Compass) map.findSymbol(300, 780);
        assertEquals(20, compass.left);
        assertEquals(161, compass.radius);
    }

    @Test
    public void takenAndReservedKeysAndTheFixedSymbolsAreRefused() {
        open();
        control("BUTTON");
        service.setKey((byte) 26);
        assertToast("W is already used by another kind of symbol.");
        // Both refusals leave the button's key at 0.
        service.setKey((byte) 58);
        assertToast("F1 is reserved by the app.");
        assertEquals(0, ((MappingView.Button) map.mCursor).key);
        control("DELETE");
        assertNull(map.findSymbol(960, 540));

        // Tapping the preset compass and pressing DELETE is refused, and the compass stays.
        drag(300, 780, 300, 780);
        control("DELETE");
        assertToast("The direction pad cannot be deleted.");
        assertEquals("COMPASS", map.findSymbol(300, 780).type);
    }

    @Test
    public void aNewLeftCursorGetsItsOwnPartner() {
        open();
        control("BUTTON");
        drag(960, 540, 700, 300);
        // After CURSOR1, key 5 does not go to the dragged button, which keeps 0, but to a CURSOR2
        // symbol at the centre.
        control("CURSOR1");
        service.setKey((byte) 5);
        assertEquals(0, ((MappingView.Button) map.findSymbol(700, 300)).key);
        MappingView.Cursor right = (MappingView.Cursor) map.findSymbol(960, 540);
        assertEquals("CURSOR2", right.type);
        assertEquals(5, right.key);
    }

    @Test
    public void continuousClickPointsArePlacedMovedAndSaved() {
        open();
        control("CLICK");
        drag(960, 540, 1000, 200);
        // W (26) gets a different refusal here than for a button; F2 (59) is refused as the
        // mapping key, and 9 is accepted.
        service.setKey((byte) 26);
        assertToast("This key is already in use");
        service.setKey((byte) 59);
        assertToast("F2 is reserved by the app.");
        service.setKey((byte) 9);
        service.hide();

        open();
        ContinuteClickMappingView clicks = layer.findViewById(R.id.clickView);
        assertNotNull(clicks.findClick(1000, 200));
        assertNull(clicks.findClick(960, 540));
        // Drawn at the scaled size, 144 / 3 = 48, centred on the point.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        clicks.draw(canvas);
        assertTrue(shadowOf(canvas).getDescription().contains("at (976,176) with height=48 and width=48"));
        // Key 9 now belongs to the click point, so giving it to a compass direction is refused.
        drag(200, 780, 200, 780);
        service.setKey((byte) 9);
        assertToast("F is already used by the continuous click.");
    }

    @Test
    public void loadingGivesUpTheMouseModeKeyAndFitsThePresetToTheScreen() {
        open();
        control("BUTTON");
        // The mouse-mode key 53 is accepted on a button, but the reload sets that button's key
        // back to 0.
        service.setKey((byte) 53);
        service.hide();
        open();
        assertEquals(0, ((MappingView.Button) map.findSymbol(960, 540)).key);

        // At 1280×720 a new game's preset is fitted to the screen: compass radius 106 at (200,
        // 520) and the mouse symbol at (1000, 360).
        Utility.setSize(new Point(1280, 720));
        service.setGame("other");
        service.setLayout(2);
        map = FloatWindowManager.getSettingLayout().findViewById(R.id.mappingView);
        assertEquals(106, map.findSymbol(200, 520).radius);
        assertEquals("MOUSE", map.findSymbol(1000, 360).type);
    }
}
