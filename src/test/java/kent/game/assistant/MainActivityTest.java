/*
 * Checks screens and views that need no accessory: the settings list with its sensitivity bar and
 * float-window switches, the MCU log overlay, the test key view and the stepper bar. Float windows
 * are found among the views held by Robolectric's window manager. LEGACY graphics mode lets
 * drawing be checked as recorded text events and descriptions. Each test clears static state first
 * and fixes the size Utility reports.
 */
package kent.game.assistant;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import kent.game.assistant.service.float_window.FloatWindowManager;
import kent.game.assistant.service.float_window.FloatWindowService;
import kent.game.assistant.service.float_window.SeekBarView;
import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() throws Exception {
        Fresh.app();
        Utility.setSize(new Point(1920, 1080));
    }

    private static void touch(View view, int action, float x) {
        // Each event is a single pointer at the view's vertical middle; down and up at the same x
        // make a tap, not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, view.getHeight() / 2f, 0));
    }

    /** The view of that id on a float window. */
    private View overlay(int id) {
        // Searches every root view added to the window manager, where float windows live, and
        // returns the first view with the id, or null if none has it.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (root.findViewById(id) != null) {
                return root.findViewById(id);
            }
        }
        return null;
    }

    private static void click(ListView list, int position) {
        // getChildAt returns only laid-out rows, so the position must be on screen; all three rows
        // here are.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void settingsShowStoreTheSensitivityAndTellTheFloatWindow() {
        Host host = new Host(FloatWindowService.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.run(100);
        // Building the settings screen is enough to start FloatWindowService.
        assertNotNull(host.service(FloatWindowService.class));
        ListView list = activity.findViewById(android.R.id.list);
        // Rows 1 and 2 must be the two switches in this order, since the clicks below go by
        // position.
        assertEquals(3, list.getChildCount());
        assertEquals(app.getString(R.string.setting_title_auxiliary_fire), ((TextView) list.getChildAt(1).findViewById(android.R.id.title)).getText());
        assertEquals(app.getString(R.string.setting_title_display_auxiliary_fire), ((TextView) list.getChildAt(2).findViewById(android.R.id.title)).getText());

        // The user taps the bar at its right end.
        SeekBar bar = list.findViewById(R.id.seekbar);
        // After the tap the label reads 20 and 20 is stored under the sensitivity key, so the
        // right end gives 20.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth());
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth());
        assertEquals("Soft mouse sensitivity: 20", ((TextView) list.findViewById(R.id.title_and_value)).getText().toString());
        assertEquals(20, app.getSharedPreferences(app.getString(R.string.shared_preferences_setting), Context.MODE_PRIVATE)
                .getInt(app.getString(R.string.setting_soft_mouse_sensitivity), 0));

        host.service(FloatWindowService.class).setGame("PUBG");
        // The host must run before the indicator is found attached to its window.
        FloatWindowManager.showGunIndicate(new Point(10, 20), 0, 30);
        host.run(100);
        View indicator = overlay(R.id.imageView_gunIndicate);
        assertTrue(indicator.isAttachedToWindow());
        // Turning off the display of auxiliary fire detaches the indicator and stores false.
        click(list, 2);
        host.run(100);
        assertFalse(indicator.isAttachedToWindow());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.setting_display_auxiliary_fire), true));
        // Both settings must be on: auxiliary fire off and on again leaves the indicator off.
        click(list, 1);
        click(list, 1);
        FloatWindowManager.showGunIndicate(new Point(10, 20), 0, 30);
        host.run(100);
        assertFalse(indicator.isAttachedToWindow());
    }

    @Test
    public void mcuLogShowsTimedLinesAndKeepsTheNewestInView() {
        // The log window is added to the window manager, so its views are found through overlay.
        FloatMCULog log = FloatMCULog.newInstance(app);
        // Null and empty entries add no line, so the 40 lines counted below are only the numbered
        // ones.
        log.Log(null);
        log.Log("");
        for (int i = 0; i < 40; i++) {
            log.Log("line " + i);
        }
        // Runs what the log posted to the main looper, including the scroll to the end.
        ShadowLooper.idleMainLooper();
        TextView text = (TextView) overlay(R.id.logTextView);
        ScrollView scroll = (ScrollView) overlay(R.id.logScrollView);
        String[] lines = text.getText().toString().split("\n");
        assertEquals(40, lines.length);
        // Each line starts with a two-digit hours, minutes and seconds time.
        assertTrue(lines[0], lines[0].matches("\\d\\d:\\d\\d:\\d\\d line 0"));
        assertTrue(lines[39], lines[39].matches("\\d\\d:\\d\\d:\\d\\d line 39"));
        assertTrue(text.getHeight() > scroll.getHeight());
        // Fully scrolled down: the scroll offset equals how much taller the text is than its
        // window.
        assertEquals(text.getHeight() - scroll.getHeight(), scroll.getScrollY());
    }

    @Test
    public void mapTestKeyViewDrawsItsKeyAndTurnsPressed() {
        MapTestKeyView key = new MapTestKeyView(app, (byte) 0x04);
        // A fresh canvas is used for each draw so that its records describe that one draw only.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        key.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // The shadow canvas records bitmaps by resource name and text with its paint, so the
        // drawable and the label are checked as records.
        assertTrue(drawn.getDescription().contains("btn_test_normal"));
        assertEquals("A", drawn.getDrawnTextEvent(0).text);
        assertEquals(Color.WHITE, drawn.getDrawnTextEvent(0).paint.getColor());
        // Pressing swaps the drawable and turns the label from white to black.
        key.setPress();
        canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        key.draw(canvas);
        drawn = shadowOf(canvas);
        assertTrue(drawn.getDescription().contains("btn_test_press"));
        assertEquals("A", drawn.getDrawnTextEvent(0).text);
        assertEquals(Color.BLACK, drawn.getDrawnTextEvent(0).paint.getColor());
    }

    @Test
    public void seekBarViewStepsWithItsButtonsAndStopsAtItsBounds() {
        // Worked through with max 2 and progress 1: add gives 2 and disables add, and a second add
        // changes nothing. Subtract gives 1 and enables add again; subtract gives 0 and disables
        // subtract; one more subtract keeps 0.
        SeekBarView view = new SeekBarView(app);
        view.setMax(2);
        view.setProgress(1);
        Button add = view.findViewById(R.id.Add);
        Button subtract = view.findViewById(R.id.Subtract);
        TextView value = view.findViewById(R.id.Percentage);
        add.performClick();
        assertEquals("2", value.getText().toString());
        assertFalse(add.isEnabled());
        add.performClick();
        assertEquals("2", value.getText().toString());
        subtract.performClick();
        assertTrue(add.isEnabled());
        subtract.performClick();
        assertEquals("0", value.getText().toString());
        assertFalse(subtract.isEnabled());
        subtract.performClick();
        assertEquals("0", value.getText().toString());
    }
}
