/*
 * Sets the notch flag on window layout parameters through reflection, so this code builds and runs
 * without Huawei's classes being present.
 */
package kent.game.assistant.service.float_window.rom;

import android.util.Log;
import android.view.WindowManager;

public class HuaweiUtils {
    /**
     * Huawei's own flag that lets a window use the area beside the notch. Set through Huawei's
     * LayoutParamsEx, which only its ROM has: elsewhere nothing changes.
     */
    private static final int FLAG_NOTCH_SUPPORT = 0x00010000;

    public static void setFullScreenWindowLayoutInDisplayCutout(WindowManager.LayoutParams params) {
        try {
            Class<?> layoutParamsEx = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Object ex = layoutParamsEx.getConstructor(WindowManager.LayoutParams.class).newInstance(params);
            layoutParamsEx.getMethod("addHwFlags", int.class).invoke(ex, FLAG_NOTCH_SUPPORT);
        } catch (Exception e) {
            Log.e("HuaweiUtils", "setFullScreenWindowLayoutInDisplayCutout: " + e);
        }
    }
}
