/*
 * A lazily created singleton that lets screens and services reach each other through three shared
 * fields: the handler of the screen that last started the accessory service, the running service
 * itself, and the float window callback. Either side can arrive first. startService hands the
 * handler to a service that is already registered, and registerAccessoryService hands the stored
 * handler to a service that registers later. Every forwarding method does nothing, or returns
 * false, while its target is missing.
 */
package kent.game.assistant.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import kent.game.assistant.service.accessory.AccessoryService;
import kent.game.assistant.service.float_window.FloatWindowCallback;

/**
 * The app's one way to the accessory service and the float window. The screen that starts the
 * service gets its messages on its handler.
 */
public class ActionController {
    private static ActionController mActionController;

    private Handler mHandler;
    private AccessoryService mAccessoryService;
    private FloatWindowCallback mFloatWindowCallback;

    public static ActionController getInstance() {
        if (mActionController == null) {
            mActionController = new ActionController();
        }
        return mActionController;
    }

    public void startService(Context context, Handler handler) {
        mHandler = handler;
        if (mAccessoryService != null) {
            mAccessoryService.registerHandler(handler);
        }
        context.startService(new Intent(context, AccessoryService.class));
    }

    public void stopService(Context context) {
        context.stopService(new Intent(context, AccessoryService.class));
    }

    /**
     * The service comes and goes with its start and stop; it hands itself in here.
     */
    public void registerAccessoryService(AccessoryService service) {
        mAccessoryService = service;
        // Null arrives when the service is destroyed; it clears the reference so that later calls
        // fall through.
        if (service != null) {
            service.registerHandler(mHandler);
        }
    }

    public void openAccessory() {
        if (mAccessoryService != null) {
            mAccessoryService.openAccessory();
        }
    }

    public boolean connected() {
        return mAccessoryService != null && mAccessoryService.connected();
    }

    public boolean write(byte[] buf) {
        // False both when no service is registered and when the service's own write fails.
        return mAccessoryService != null && mAccessoryService.write(buf);
    }

    public void removeErrorTips() {
        if (mAccessoryService != null) {
            mAccessoryService.removeErrorTips();
        }
    }

    /**
     * Called when the firmware download ends, on its thread: the update runs on the main thread.
     */
    public void updateFirmware(final int mode) {
        // The service check runs inside the posted task, so a service destroyed before the task
        // runs is skipped rather than called.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAccessoryService != null) {
                    mAccessoryService.updateFirmware(mode);
                }
            }
        });
    }

    public void registerFloatWindowCallback(FloatWindowCallback callback) {
        mFloatWindowCallback = callback;
    }

    public void setAuxiliaryFireDisplay(boolean visible) {
        if (mFloatWindowCallback != null) {
            mFloatWindowCallback.setAuxiliaryFireDisplay(visible);
        }
    }
}
