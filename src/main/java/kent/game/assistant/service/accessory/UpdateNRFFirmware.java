/*
 * Updates nRF firmware by handing a zip image from external storage to the Nordic DFU library and
 * turning its progress events into alerts and a finish callback. start registers
 * mDfuProgressListener, checks the file, configures a DfuServiceInitiator for the target device
 * and starts DfuService. Everything after that arrives through the listener: the process start is
 * reported as ERASING, each progress step as WRITING and any error as UPGRADE_FAIL. mFinish makes
 * sure Listner.onFinish runs once per run, whether the end is seen at 100 percent or on
 * completion.
 */
package kent.game.assistant.service.accessory;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import kent.game.assistant.R;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class UpdateNRFFirmware implements UpdateFirmware{

    private static UpdateNRFFirmware mUpdateFirmware;

    private String mFilePath;

    private DfuServiceInitiator mStarter;

    /**
     * Also serves as the Context for the DFU library and resource lookups, so it must be a
     * Context.
     */
    private Communication.CommandSender mAlerter;    // 提示使用

    private BluetoothDevice mBluetoothDevice;    // 固件升级目标设备

    /**
     * Set once onFinish has been called for the current run; cleared by start.
     */
    private boolean mFinish;

    private UpdateFirmware.Listner mListner;

    private final DfuProgressListener mDfuProgressListener = new DfuProgressListener() {

        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            Log.e("DFU", "onDeviceConnecting");
        }

        @Override
        public void onDeviceConnected(final String deviceAddress) {
            Log.e("DFU", "onDeviceConnected");
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            Log.e("DFU", "onDfuProcessStarting");
        }

        @Override
        public void onDfuProcessStarted(final String deviceAddress) {
            if(mAlerter != null){
                mAlerter.alert(ERASING);
            }
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            Log.e("DFU", "onEnablingDfuMode");
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            if(mAlerter != null){
                mAlerter.alert(WRITING);
            }

            // The first event at 100 percent ends the run for the listener, and onDfuCompleted
            // then finds mFinish set and does not call it again.
            if(percent == 100 && mListner != null){
                mFinish = true;
                mListner.onFinish();
            }
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            Log.e("DFU", "onFirmwareValidating");
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            Log.e("DFU", "onDeviceDisconnecting");
        }

        @Override
        public void onDeviceDisconnected(final String deviceAddress) {
            // Nordic's DFU reports the disconnect just before its end: completed, aborted or an error.
            Log.e("DFU", "onDeviceDisconnected");
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            // The end was already reported when the progress reached 100.
            if(!mFinish && mListner != null){
                mListner.onFinish();
            }
            mFinish = true;
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            Log.e("DFU", "onDfuAborted");
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            // Every library error is reported as UPGRADE_FAIL; the error code and message are not
            // passed on.
            if(mAlerter != null){
                mAlerter.alert(UPGRADE_FAIL);
            }
        }
    };

    /**
     * A new instance is built when the alerter, device or listener differs by reference from the
     * current one; otherwise the existing one and its state are reused.
     */
    public static UpdateNRFFirmware getInstance(Communication.CommandSender alerter, BluetoothDevice device, UpdateFirmware.Listner listner){
        if(mUpdateFirmware == null || mUpdateFirmware.mAlerter != alerter || mUpdateFirmware.mBluetoothDevice != device || mUpdateFirmware.mListner != listner){
            mUpdateFirmware = new UpdateNRFFirmware(alerter, device, listner);
        }
        return mUpdateFirmware;
    }

    public static UpdateNRFFirmware getInstance(){
        return mUpdateFirmware;
    }

    private UpdateNRFFirmware(Communication.CommandSender alerter, BluetoothDevice device, UpdateFirmware.Listner listner){
        mAlerter = alerter;
        mBluetoothDevice = device;
        mListner = listner;
    }

    @Override
    public void start(){
        mFinish = false;

        // Registration comes before the service is started, so the listener sees the run from its
        // first event.
        DfuServiceListenerHelper.registerProgressListener((Context)mAlerter, mDfuProgressListener);

        if(checkAndLoadFile()) {
            //android Oreo
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8.0 and later need a notification channel for the DFU service's
                // notification.
                DfuServiceInitiator.createDfuNotificationChannel((Context) mAlerter);
            }

            // Targets the device by address; bond information is not kept, DFU is not forced,
            // packet receipt notifications are off, and the buttonless entry into the bootloader
            // through the experimental Secure DFU service is allowed.
            mStarter = new DfuServiceInitiator(mBluetoothDevice.getAddress())
                    .setDeviceName(mBluetoothDevice.getName())
                    .setKeepBond(false)
                    .setForceDfu(false)
                    .setPacketsReceiptNotificationsEnabled(false)
                    .setPacketsReceiptNotificationsValue(12)
                    .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

            // The zip is given by file path, with no URI.
            mStarter.setZip(null, mFilePath);
            mStarter.start((Context) mAlerter, DfuService.class);
        }
    }

    private void restart(){
        mStarter.start((Context) mAlerter, DfuService.class);
    }


    /**
     * Only checks that the file exists and is a readable regular file, then stores its path; the
     * library reads the file itself.
     */
    private boolean checkAndLoadFile(){
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/updateFile/"
                + ((Context)mAlerter).getString(R.string.nrf_firmware_file_name)
        );
        if(!(file.exists()
                &&file.canRead()
                &&file.isFile())){
            mAlerter.alert(FILE_NOT_FOUND);
            return false;
        }

        mFilePath = file.getPath();
        return true;
    }
}
