/*
 * Finishes as soon as it is created, so starting it shows no screen; the isTaskRoot result is
 * unused.
 */
package kent.game.assistant;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTaskRoot();
        finish();
    }
}
