/*
 * Reads only Build.MANUFACTURER, lower-cased so case is ignored; a substring match on either name
 * gives true, and anything else gives false.
 */
package kent.game.assistant.service.float_window.rom;

import android.os.Build;

public class RomUtils {
    /**
     * True on a Huawei (or Honor) phone, whose display cutout needs its own window flag.
     */
    public static boolean checkIsHuaweiRom() {
        return Build.MANUFACTURER.toLowerCase().contains("huawei") || Build.MANUFACTURER.toLowerCase().contains("honor");
    }
}
