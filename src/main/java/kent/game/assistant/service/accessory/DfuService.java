/*
 * Subclasses Nordic's DFU service only to name the activity that its notification opens when
 * tapped.
 */
package kent.game.assistant.service.accessory;

import android.app.Activity;

import kent.game.assistant.NotificationActivity;
import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic's DFU service, which UpdateNRFFirmware starts for the NRF part of a firmware update.
 */
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }
}
