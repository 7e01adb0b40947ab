/*
 * Keeps the live activity in a static field that each new screen replaces.
 */
package kent.game.assistant;

import android.app.Application;

/**
 * The application. The screens keep the one live activity here, and each finishes the one before it.
 */
public class GameAssistantApplication extends Application {
    public static android.app.Activity Activity;
}
