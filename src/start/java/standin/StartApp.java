/*
 * Drives the app without a device. host.run advances time in 500 ms steps, and each newly started
 * activity is built from its intent and becomes the one watched. Once nothing new has started for
 * five seconds, the last window is drawn into a bitmap. The view tree is then walked for visible
 * text, which is printed with the activity's name, and the bitmap is saved as a PNG. mServer is
 * opened in start and closed by stop afterwards.
 */
package standin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import kent.game.assistant.WelcomeActivity;
import kent.game.assistant.service.accessory.AccessoryService;
import kent.game.assistant.service.float_window.FloatWindowService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches WelcomeActivity in Robolectric, with the stand-in accessory bonded and the
 * stand-in server serving stubs/server, follows the screens that the app opens until the flow
 * settles, prints the screen it reached with the text shown on it, and writes a PNG of it to
 * target/screen.png. Run it with the README's start command; the plain test run leaves it out.
 * -Dstart.accessory=none starts with no accessory bonded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private StandInServer mServer;

    @After
    public void stop() {
        mServer.stop();
    }

    @Test
    public void start() throws Exception {
        mServer = new StandInServer(StandInServer.CONTENT);
        // A missing property counts as bonded: only the exact value none skips the accessory.
        if (!"none".equals(System.getProperty("start.accessory"))) {
            // The object is dropped at once; the run relies only on what its construction sets up.
            new StandInAccessory(RuntimeEnvironment.getApplication(), "BLE_MOUN2", 5, 7);
        }
        Host host = new Host(AccessoryService.class, FloatWindowService.class);
        Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // quiet counts milliseconds since the last new screen. Each pass runs 500 ms, and a new
        // screen sets quiet to -500 so that the increment brings it back to 0. With no further
        // screens the loop ends after ten passes, 5000 ms after the last start.
        for (long quiet = 0; quiet < 5000; quiet += 500) {
            host.run(500);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                // The class is found by name from the started intent's component, and the intent
                // itself is passed to the builder so the new screen gets its extras.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                quiet = -500;
            }
        }

        // Drawing also ends the pager's scroll, so the text is read after it.
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the whole window is captured in full
        // colour.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        StringBuilder text = new StringBuilder();
        // The bounds are the whole window, in the same window coordinates that getLocationInWindow
        // gives.
        collectText(screen, new Rect(0, 0, screen.getWidth(), screen.getHeight()), text);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("Text:" + text);
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 does not change the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /** The text of the views shown within the screen's bounds, pages scrolled off it left out. */
    private static void collectText(View view, Rect bounds, StringBuilder text) {
        // at receives the view's left and top edges in window coordinates.
        int[] at = new int[2];
        // In the test below && binds before ||. A hidden view is always dropped together with its
        // subtree. A shown view is kept if its rectangle meets the bounds or if its top-left
        // corner lies inside them. On an 800-wide window, a page at x 800 that is 800 wide fails
        // both checks, because both Rect methods treat the right edge as outside. A zero-size view
        // at 0,0 passes the corner check.
        view.getLocationInWindow(at);
        // Robolectric gives a WebView no size: its corner tells where it is.
        if (!view.isShown() || !Rect.intersects(bounds, new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()))
                && !bounds.contains(at[0], at[1])) {
            return;
        }
        // Views with empty text add nothing; each kept text starts its own indented line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof WebView) {
            text.append("\n  [page ").append(((WebView) view).getUrl()).append("]");
        }
        // Children are visited in index order, depth first, so the text comes out in the order the
        // tree holds it.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), bounds, text);
            }
        }
    }
}
