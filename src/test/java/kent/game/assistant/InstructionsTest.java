/*
 * Each test clears the app and starts the content server. It then builds InstructionsActivity
 * directly or reaches it from WelcomeActivity, and waits for the WebView's first load before
 * checking which URL was loaded. The page follows Build.BRAND: a page named after the brand, and
 * default.html for the brand acme.
 */
package kent.game.assistant;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWebView;

import kent.game.assistant.service.accessory.AccessoryService;
import kent.game.assistant.service.float_window.FloatWindowService;
import standin.Host;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The instructions screen, with the stand-in server's pages: default.html and one for the brand "robolectric". */
@RunWith(RobolectricTestRunner.class)
public class InstructionsTest {
    private static final String PAGES = "http://localhost:18659/instructions/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host(AccessoryService.class, FloatWindowService.class);
    private StandInServer server;

    @Before
    public void start() throws Exception {
        Fresh.app();
        server = new StandInServer(StandInServer.CONTENT);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * The page URL is set only after host time passes, so the wait must come before reading it; it
     * allows up to 5000 ms.
     */
    private ShadowWebView page(Activity instructions) {
        ShadowWebView web = shadowOf((WebView) instructions.findViewById(R.id.webview));
        host.runUntil(() -> web.getLastLoadedUrl() != null, 5000);
        return web;
    }

    @Test
    public void noAccessoryOpensInstructionsWithTheBrandsPage() {
        // With Bluetooth LE reported present but no accessory bonded, the welcome screen sends the
        // user to the instructions.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // peek leaves the intent in place so that the get below can take it.
        host.runUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null, 5000);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(InstructionsActivity.class.getName(), next.getComponent().getClassName());
        Activity instructions = Robolectric.buildActivity(InstructionsActivity.class, next).setup().get();
        // Robolectric's default brand is robolectric, so that brand's own page is chosen.
        assertEquals(PAGES + "robolectric.html", page(instructions).getLastLoadedUrl());
    }

    @Test
    public void otherBrandGetsTheDefaultPage() {
        // Robolectric resets Build values after each test, so this brand does not carry into the
        // others.
        ShadowBuild.setBrand("acme");
        Activity instructions = Robolectric.buildActivity(InstructionsActivity.class).setup().get();
        assertEquals(PAGES + "default.html", page(instructions).getLastLoadedUrl());
    }

    @Test
    public void backStepsBackThroughThePagesBeforeLeaving() {
        Activity instructions = Robolectric.buildActivity(InstructionsActivity.class).setup().get();
        ShadowWebView web = page(instructions);
        // The pushes give the WebView a history to step back through, with robolectric.html as the
        // earlier entry.
        web.pushEntryToHistory(PAGES + "robolectric.html");
        web.pushEntryToHistory(PAGES + "next.html");
        back(instructions);
        assertEquals(PAGES + "robolectric.html", ((WebView) instructions.findViewById(R.id.webview)).getOriginalUrl());
        assertFalse(instructions.isFinishing());
        back(instructions);
        // With no history left, back finishes the activity instead.
        assertTrue(instructions.isFinishing());
    }

    private static void back(Activity activity) {
        // Both halves of the press are sent, so the app sees the back key whether it acts on down
        // or on up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
