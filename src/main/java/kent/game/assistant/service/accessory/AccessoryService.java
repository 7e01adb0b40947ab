/*
 * An unbound started service that owns the Bluetooth link to the accessory and reports through
 * whatever handler ActionController gives it. A start command only checks for the accessory;
 * openAccessory connects, and on success the service reads the signal strength at intervals and
 * asks for the firmware versions. Notifications from the accessory go to the CH559 updater while
 * it is active, and to the handler otherwise. A firmware update is a small state machine:
 * mUpdateMode holds the parts left, each onFinish clears one bit and runs the next part, and an
 * empty mode reports success.
 */
package kent.game.assistant.service.accessory;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import kent.game.assistant.R;
import kent.game.assistant.UpdateManager;
import kent.game.assistant.WelcomeActivity;
import kent.game.assistant.service.ActionController;
import kent.game.assistant.service.float_window.FloatWindowManager;

/**
 * Holds the link to the accessory. It tells the registered handler what it finds (101 no
 * accessory, 102 accessory found, 104 accessory data, 105 service ended, 116 firmware versions)
 * and runs the firmware updates.
 */
public class AccessoryService extends Service implements Communication.CommandSender, BluetoothCommunication.Callback, UpdateFirmware.Listner {
    /**
     * Asks the accessory for its firmware versions. It answers 'V', the CH559 version and the NRF
     * version.
     */
    private static final String CMD_VERSION = "VERSION";
    /**
     * Passed to readRssi with its listener as the repeat interval.
     */
    private static final int RSSI_INTERVAL = 2000;

    private BluetoothCommunication mBluetoothCommunication;
    private Handler mHandler;
    /**
     * Toasts are made and cancelled on the main looper through this, whatever thread the caller is
     * on.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when a connection succeeds and cleared in closeAccessory; onDestroy closes the link only
     * while it is set.
     */
    private boolean mConnected;
    /**
     * Set at the start of onDestroy; once it is set, closeAccessory shows no disconnection tip.
     */
    private boolean mStopping;
    private Toast mErrorTip;
    /**
     * The parts of the firmware update still to run, as UpdateManager's UPDATE_MODE_ bits. While
     * the CH559 part runs, the accessory's notifications go to its updater.
     */
    private int mUpdateMode;
    /**
     * Non-null only while the CH559 part runs; it receives the notifications and tells onFinish
     * which part ended.
     */
    private Communication.CommandExecutor mCommandExecutor;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBluetoothCommunication = new BluetoothCommunication(this, this);
        // Registers at once, so that ActionController can forward calls and hand over its stored
        // handler.
        ActionController.getInstance().registerAccessoryService(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        switch (mBluetoothCommunication.checkConnect()) {
            case BluetoothCommunication.STATE_ASSISTANT_CONNECTED:
                sendMessage(102);
                break;
            case BluetoothCommunication.STATE_NO_FEATURE_BLUETOOTH_LE:
                showErrorTip(R.string.string_no_bluetooth_le);
                sendMessage(101);
                break;
            default:
                sendMessage(101);
                break;
        }
        // The system does not restart it after killing it; a screen has to start it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mStopping = true;
        if (mConnected) {
            mBluetoothCommunication.close(false);
        }
        removeErrorTips();
        // This breaks the path by which later handlers arrive, but mHandler is still held, so 105
        // below still reaches the screen.
        ActionController.getInstance().registerAccessoryService(null);
        sendMessage(105);
    }

    public void registerHandler(Handler handler) {
        mHandler = handler;
    }

    public void openAccessory() {
        mBluetoothCommunication.tryConnect();
    }

    /**
     * The link has ended. BluetoothCommunication has let go of this service by then, so a new
     * one finds the accessory again for the next link.
     */
    public void closeAccessory(boolean isError) {
        mConnected = false;
        mBluetoothCommunication = new BluetoothCommunication(this, this);
        mBluetoothCommunication.checkConnect();
        if (isError && !mStopping) {
            showErrorTip(R.string.string_accessory_disconnected);
        }
    }

    public boolean connected() {
        return mConnected;
    }

    public boolean write(byte[] buf) {
        return mBluetoothCommunication.write(buf);
    }

    public void removeErrorTips() {
        // Posted like showErrorTip, so the two run in order on the main thread and never race on
        // mErrorTip.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mErrorTip != null) {
                    mErrorTip.cancel();
                    mErrorTip = null;
                }
            }
        });
    }

    private void showErrorTip(final int resId) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only one tip shows at a time: a new one cancels the previous one before taking
                // its place.
                if (mErrorTip != null) {
                    mErrorTip.cancel();
                }
                mErrorTip = Toast.makeText(AccessoryService.this, resId, Toast.LENGTH_LONG);
                mErrorTip.show();
            }
        });
    }

    private void sendMessage(int what) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(what);
        }
    }

    @Override
    public void onTryConnected(boolean success) {
        if (!success) {
            sendMessage(101);
            return;
        }
        mConnected = true;
        UpdateManager.getInstance().setManufacturer(mBluetoothCommunication.getDevice().getName());
        mBluetoothCommunication.readRssi(new BluetoothCommunication.OnRssiReadListner() {
            @Override
            public void onReadRssi(int rssi) {
                FloatWindowManager.setInformationRssi(rssi);
            }
        }, RSSI_INTERVAL);
        // The reply comes back as a notification and becomes message 116.
        mBluetoothCommunication.write(CMD_VERSION.getBytes());
    }

    @Override
    public void onBluetoothNotification(byte[] bytes, int length) {
        // While the CH559 updater runs it takes every notification, so nothing reaches the
        // handler.
        if (mCommandExecutor != null) {
            mCommandExecutor.received(bytes);
            return;
        }
        // & 0xff turns the signed bytes into 0 to 255, e.g. byte -2 becomes 254. The reply is also
        // sent on below as 104.
        if (bytes.length == 3 && bytes[0] == 'V' && mHandler != null) {
            mHandler.obtainMessage(116, bytes[1] & 0xff, bytes[2] & 0xff).sendToTarget();
        }
        if (mHandler != null) {
            Message message = mHandler.obtainMessage(104);
            Bundle data = new Bundle();
            data.putByteArray("ACCESSORY_DATA", bytes);
            message.setData(data);
            message.sendToTarget();
        }
    }

    @Override
    public void onDisconnect() {
    }

    /**
     * Runs the CH559 part, then the NRF part, of those that mode asks for.
     */
    public void updateFirmware(int mode) {
        mUpdateMode = mode;
        runNextFirmwareUpdate();
    }

    private void runNextFirmwareUpdate() {
        // CH559 goes first whatever bits are set. With both bits set, CH559 runs; then onFinish
        // clears its bit and NRF runs.
        if ((mUpdateMode & UpdateManager.UPDATE_MODE_CH559) != 0) {
            UpdateCH559Firmware updater = UpdateCH559Firmware.getInstance(this, this);
            mCommandExecutor = updater;
            updater.start();
        } else if ((mUpdateMode & UpdateManager.UPDATE_MODE_NRF) != 0) {
            // The NRF updater never becomes mCommandExecutor, which is how onFinish later knows
            // that the NRF part ended.
            UpdateNRFFirmware.getInstance(this, mBluetoothCommunication.getDevice(), this).start();
        } else {
            WelcomeActivity.setProgressDecr(this, getString(R.string.string_firmware_updated));
            sendMessage(102);
        }
    }

    /**
     * Each part reports its end here.
     */
    @Override
    public void onFinish() {
        // A finish report with no update in progress is ignored.
        if (mUpdateMode == 0) {
            return;
        }
        // Worked example: with both bits set and CH559 running, mCommandExecutor is set, so the
        // CH559 bit is cleared and NRF is left. At the next finish it is null, NRF is cleared, and
        // the mode becomes 0.
        mUpdateMode &= mCommandExecutor != null ? ~UpdateManager.UPDATE_MODE_CH559 : ~UpdateManager.UPDATE_MODE_NRF;
        mCommandExecutor = null;
        runNextFirmwareUpdate();
    }

    @Override
    public void send(byte[] data, int writeType) {
        mBluetoothCommunication.write(data, writeType);
    }

    @Override
    public void send(byte[] data) {
        mBluetoothCommunication.write(data);
    }

    /**
     * Shows the firmware updater's state on the welcome screen.
     */
    @Override
    public void alert(int code) {
        int text;
        switch (code) {
            case UpdateFirmware.FILE_NOT_FOUND: text = R.string.string_firmware_file_not_found; break;
            case UpdateFirmware.COMMUNICATION_ERROR: text = R.string.string_firmware_communication_error; break;
            case UpdateFirmware.UPGRADE_FAIL: text = R.string.string_firmware_upgrade_fail; break;
            case UpdateFirmware.ERASING: text = R.string.string_firmware_erasing; break;
            case UpdateFirmware.ERASE_FAIL: text = R.string.string_firmware_erase_fail; break;
            case UpdateFirmware.WRITING: text = R.string.string_firmware_writing; break;
            case UpdateFirmware.WRITE_FAIL: text = R.string.string_firmware_write_fail; break;
            case UpdateFirmware.RESETING: text = R.string.string_firmware_resetting; break;
            default: text = R.string.string_firmware_reset_fail; break;
        }
        WelcomeActivity.setProgressDecr(this, getString(text));
    }

    @Override
    public void requestHighConnectionPriority() {
        mBluetoothCommunication.requestHighConnectionPriority();
    }

    @Override
    public void setWriteHandler(Handler handler) {
        mBluetoothCommunication.setWriteHandler(handler);
    }
}
