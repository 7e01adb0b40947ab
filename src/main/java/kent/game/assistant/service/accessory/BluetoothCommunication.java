/*
 * Talks to a bonded BLE accessory over GATT. checkConnect finds the bonded device and tryConnect
 * opens the GATT. The callback chain then discovers services, enables notifications, reports
 * success through Callback.onTryConnected and starts a two-second keep-alive. Outgoing bytes pass
 * through write, which queues them so only one characteristic write is in flight;
 * onCharacteristicWrite starts the next one. Incoming notifications carry a length byte: short
 * ones are delivered at once, and longer messages are rebuilt from several packets, each requested
 * with a "NEXT" write. BleHandler runs the keep-alive and RSSI polling, and close releases the
 * GATT either at once or after notifications are disabled.
 */
package kent.game.assistant.service.accessory;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Set;
import java.util.UUID;

import kent.game.assistant.R;
import kent.game.assistant.Utility;

public class BluetoothCommunication {
    /**
     * Receives connection results and whole notification payloads; it is called from the GATT
     * callbacks and from tryConnect.
     */
    private Callback mCallback;

    /**
     * Set to null whenever the GATT is released; if it is an AccessoryService, that release also
     * calls its closeAccessory(true).
     */
    private Context mContext;
    /**
     * Found by checkConnect; tryConnect needs it to be set.
     */
    private BluetoothDevice mBluetoothDevice;
    private BluetoothGatt mBluetoothGatt;
    /**
     * The notification source, and also the write target when no separate write characteristic
     * exists. It is null once the GATT is released, which makes close(false) do nothing.
     */
    private BluetoothGattCharacteristic mBluetoothGattReadWriteCharacteristic;
    /**
     * Looked up again by every writeBase call.
     */
    private BluetoothGattCharacteristic mBluetoothGattWriteCharacteristic;

    /**
     * True between a started disable-notification descriptor write and its callback;
     * onDescriptorWrite then releases the GATT instead of reporting a connection.
     */
    private boolean mClosing;
    /**
     * Packet size in bytes: byte 0 is a length, which leaves 19 payload bytes. A first byte below
     * 20 marks a single-packet message; 20 or more gives the total length of a multi-packet
     * message.
     */
    private static final int MAX_EVENT_BUFFER_LENGTH = 20;

    private static final String TAG = "BluetoothCommunication";

    private static final String CUSTOM_SERVICE_READ_WRITE_UUID = "00005555-0000-1000-8000-00805F9B34FB";

    private static final String CUSTOM_SERVICE_READ_WRITE_CHARACTORISTIC_UUID = "00005556-0000-1000-8000-00805F9B34FB";
    private static final String CUSTOM_SERVICE_WRITE_UUID = "00005557-0000-1000-8000-00805F9B34FB";

    private static final String CUSTOM_SERVICE_WRITE_CHARACTORISTIC_UUID = "00005558-0000-1000-8000-00805F9B34FB";

    /**
     * Standard HID-over-GATT service UUID, used to pick the accessory among the bonded devices.
     */
    private static final String HID_UUID = "00001812-0000-1000-8000-00805F9B34FB";
    /**
     * Standard Client Characteristic Configuration descriptor, written to turn notifications on or
     * off.
     */
    private static final String CLIENT_CHARACTERISTIC_CONFIGURATION_UUID = "00002902-0000-1000-8000-00805F9B34FB";

    /**
     * The head is the write currently in flight. It is removed when onCharacteristicWrite
     * reports success, or when it cannot be started. Every access synchronizes on the queue itself.
     */
    ArrayDeque<SendObject> queue = new ArrayDeque<>();
    /**
     * BleHandler bound to the constructing thread's Looper, because Handler() takes the current
     * Looper.
     */
    private Handler mHandler;

    /**
     * Holds its owner through a SoftReference, so queued messages do not keep the owner strongly
     * reachable.
     */
    private static class BleHandler extends Handler{
        SoftReference<BluetoothCommunication> mCommunicationSoftReference;
        BleHandler(SoftReference<BluetoothCommunication> mCommunicationSoftReference) {
            this.mCommunicationSoftReference = mCommunicationSoftReference;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // Keep-alive: writes a single '.' without response every APP_CONNECT_PING_TIMEOUT
                // ms. It stops rescheduling once the GATT has been released, and pauses while a
                // firmware updater counts the writes on the write handler.
                case MSG_APP_CONNECT_PING:
                    if (mCommunicationSoftReference.get().mBluetoothGatt!=null){
                        if (mCommunicationSoftReference.get().mWriteHandler == null)
                            mCommunicationSoftReference.get().write(new byte[]{'.'},BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        sendEmptyMessageDelayed(MSG_APP_CONNECT_PING,APP_CONNECT_PING_TIMEOUT);
                    }
                    break;
                // RSSI polling reads only while a GATT exists and the interval is non-zero, and it
                // reschedules itself with the current interval. The value comes back through
                // onReadRemoteRssi as MSG_SET_RSSI.
                case MSG_GET_RSSI:
                    if (mCommunicationSoftReference.get().mBluetoothGatt!=null&&mCommunicationSoftReference.get().mReadRssiInterval!=0){
                        mCommunicationSoftReference.get().mBluetoothGatt.readRemoteRssi();
                    }
                    sendEmptyMessageDelayed(MSG_GET_RSSI,mCommunicationSoftReference.get().mReadRssiInterval);
                    break;
                // arg1 carries the RSSI; the value is dropped when stopRssi has already cleared
                // the listener.
                case MSG_SET_RSSI:
                    if (mCommunicationSoftReference.get().mOnRssiReadListner!=null){
                        mCommunicationSoftReference.get().mOnRssiReadListner.onReadRssi(msg.arg1);
                    }
                    break;

            }
        }
    }
    private OnRssiReadListner mOnRssiReadListner;

    // 设备已连接
    public static final int STATE_ASSISTANT_CONNECTED = 1;
    // 有蓝牙，无设备
    public static final int STATE_ASSISTANT_DISCONNECTED = 2;
    // 没蓝牙
    public static final int STATE_NO_FEATURE_BLUETOOTH_LE = 3;
    // 蓝牙状态未开启
    public static final int STATE_BLUETOOTH_CLOSE = 0;

    /**
     * The queue is touched both here and by callers of write, which is why every access is
     * synchronized.
     */
    private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            Log.d(TAG, "onPhyUpdate");
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyRead(gatt, txPhy, rxPhy, status);
            Log.d(TAG, "onPhyRead");
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d(TAG, "onConnectionStateChange");
            Log.d(TAG, gatt.toString());

            // An empty queue after any state change lets the next write() start at once instead of
            // waiting behind writes from before the change.
            synchronized (queue) {
                queue.clear();
            }
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                Log.d(TAG, "STATE_CONNECTED");
                // Service discovery continues in onServicesDiscovered, where notifications are
                // enabled.
                gatt.discoverServices();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                Log.d(TAG, "STATE_DISCONNECTED");
                close(true);
                gatt.connect();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "Services Discovered Success");
                Log.d(TAG, gatt.toString());
                // The service and characteristic must both exist here. Notification is enabled
                // both locally and on the device, and only the descriptor write's callback reports
                // the connection as ready.
                BluetoothGattService bluetoothGattService = gatt.getService(UUID.fromString(CUSTOM_SERVICE_READ_WRITE_UUID));
                mBluetoothGattReadWriteCharacteristic = bluetoothGattService.getCharacteristic(UUID.fromString(CUSTOM_SERVICE_READ_WRITE_CHARACTORISTIC_UUID));
                gatt.setCharacteristicNotification(mBluetoothGattReadWriteCharacteristic, true);

                BluetoothGattDescriptor descriptor = mBluetoothGattReadWriteCharacteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            } else {
                Log.d(TAG, "Services Discovered Failed: Error Status " + status);
                mCallback.onTryConnected(false);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.d(TAG, "onCharacteristicRead");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // The completed head is removed and the next queued write is started; one that cannot
            // be started is dropped, as write() drops it. The write handler receives message 119
            // after every successful write.
            if (status == BluetoothGatt.GATT_SUCCESS) {    // 如果写入成功
                Utility.Log("TX", characteristic.getValue());
                synchronized (queue){
                    Log.d(TAG, "queue 1 size:" + queue.size());
                    queue.poll();
                    Log.d(TAG, "queue 2 size:" + queue.size());
                    // For example, with A, B and C queued and A just acknowledged: A is polled and
                    // B is started; if B cannot start, it is dropped and C is tried.
                    while (!queue.isEmpty()&&queue.getFirst() != null && !writeBase( queue.getFirst().buf,  queue.getFirst().writeType)) {
                        queue.poll();
                    }
                }
                if(mWriteHandler!=null){
                    mWriteHandler.sendEmptyMessage(119);
                }
            } else {
                // On failure the head stays queued and is sent again, so a write that keeps
                // failing is retried on every callback; one that cannot be started is dropped.
                synchronized (queue){
                    while (!queue.isEmpty()&&queue.getFirst() != null && !writeBase(queue.getFirst().buf, queue.getFirst().writeType)) {
                        queue.poll();
                    }
                }

                Log.d(TAG, "Characteristic Write Failed");
            }
        }
        // Reassembly state for multi-packet notifications, kept on this callback object between
        // notifications; point counts the bytes already copied into receiveBuffer.
        private boolean subcontractReceive = false;
        private int point = 0;
        private byte[] receiveBuffer;

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (mBluetoothGatt == gatt) {
                Utility.Log("RX", characteristic.getValue());
                byte[] value = characteristic.getValue();
                if (value == null || value.length == 0) {
                    return;
                }
                // value[0] is a signed byte, so any length above 127 reads as negative and the
                // packet is ignored.
                int bufferLength = value[0];
                if (bufferLength < 0) {
                    return;
                }
                // Single packet: [5, a, b, c, d, e, ...] delivers the five bytes a to e. A length
                // larger than the bytes actually present drops the packet.
                if (bufferLength < MAX_EVENT_BUFFER_LENGTH && !subcontractReceive) {
                    if (bufferLength > value.length - 1) {
                        return;
                    }
                    byte[] result = new byte[bufferLength];
                    System.arraycopy(value, 1, result, 0,
                            bufferLength);
                    mCallback.onBluetoothNotification(result, bufferLength);
                } else if (subcontractReceive){
                    if (receiveBuffer == null || bufferLength > value.length - 1
                            || bufferLength > receiveBuffer.length - point) {
                        subcontractReceive = false;
                        point = 0;
                        return;
                    }
                    System.arraycopy(value, 1, receiveBuffer, point,bufferLength);
                    point+=bufferLength;
                    // For a 45-byte message, the first packet fills 19 bytes, a 19-byte chunk
                    // brings point to 38 and a 7-byte chunk brings it to 45, which delivers the
                    // buffer; each step that falls short is followed by a NEXT write.
                    if (point>=receiveBuffer.length){
                        subcontractReceive = false;
                        point = 0;
                        mCallback.onBluetoothNotification(receiveBuffer, receiveBuffer.length);
                    }else{
                        // NEXT asks the device for its following chunk and goes through the write
                        // queue like any other write.
                        write("NEXT".getBytes());
                    }
                }else{
                    // First packet of a long message: byte 0 is the total length (20 to 127), and
                    // the packet must be a full 20 bytes so that its 19 payload bytes can be
                    // copied.
                    if (value.length < MAX_EVENT_BUFFER_LENGTH) {
                        return;
                    }
                    subcontractReceive = true;
                    point = 0;
                    receiveBuffer = new byte[bufferLength];
                    System.arraycopy(value, 1, receiveBuffer, point,MAX_EVENT_BUFFER_LENGTH -1);
                    point += MAX_EVENT_BUFFER_LENGTH -1;
                    write("NEXT".getBytes());
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.d(TAG, "onDescriptorRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "Descriptor Write Success");
                Log.d(TAG, gatt.toString());
                // This is the callback for the disable write started by close(false), so the GATT
                // is released here the same way close(true) does it.
                if (mClosing) {
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                    mBluetoothGattReadWriteCharacteristic = null;
                    mClosing = false;
                    if(mContext instanceof AccessoryService) {
                        ((AccessoryService) mContext).closeAccessory(true);
                    }
                    mContext = null;
                } else {
                    // Only the descriptor write on the read/write characteristic, started in
                    // onServicesDiscovered, completes the connection by scheduling the keep-alive
                    // and reporting success. UUIDs are compared as lowercase strings because
                    // UUID.toString gives lowercase while the constants are upper case.
                    if (descriptor.getCharacteristic().getUuid().toString().toLowerCase().equals(CUSTOM_SERVICE_READ_WRITE_CHARACTORISTIC_UUID.toLowerCase())
                            && descriptor.getUuid().toString().toLowerCase().equals(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID.toLowerCase())) {
                        mHandler.sendEmptyMessageDelayed(MSG_APP_CONNECT_PING, APP_CONNECT_PING_TIMEOUT);
                        mCallback.onTryConnected(true);
                    }
                }
            } else {
                // While closing, a failed write is not reported as a connection failure.
                if (mClosing) {
                    return;
                }
                if (descriptor.getCharacteristic().getUuid().equals(UUID.fromString(CUSTOM_SERVICE_READ_WRITE_CHARACTORISTIC_UUID)) &&
                        descriptor.getUuid().equals(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID))) {
                    mCallback.onTryConnected(false);
                }
                Log.d(TAG, "Descriptor Write Failed: Error Status " + status);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            Log.d(TAG, "onReliableWriteCompleted");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            // Failed reads are dropped; a successful one goes to mHandler, so the listener runs on
            // the handler's thread.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Message message = Message.obtain();
                message.arg1 = rssi;
                message.what = MSG_SET_RSSI;
                mHandler.sendMessage(message);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.d(TAG, "onMtuChanged");
        }
    };

    /**
     * The handler is created here, so the constructing thread must have a Looper.
     */
    BluetoothCommunication(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
        mHandler = new BleHandler(new SoftReference<>(this));
    }

    public BluetoothDevice getDevice() {
        return mBluetoothDevice;
    }


    /**
     * Returns one of the STATE_ codes. The adapter's getConnectionState is called by reflection,
     * and any exception counts as disconnected. A bonded device matches when it lists the HID
     * service and its name contains the ble_name string; the match is stored in mBluetoothDevice
     * for tryConnect.
     */
    int checkConnect() {
        if(!checkBluetoothFeature()) {
            return STATE_NO_FEATURE_BLUETOOTH_LE;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        try {
            Method method = BluetoothAdapter.class.getDeclaredMethod("getConnectionState", (Class[]) null);
            method.setAccessible(true);
            int state = (int) method.invoke(bluetoothAdapter, (Object[]) null);
            if (state != BluetoothAdapter.STATE_CONNECTED) {
                return STATE_ASSISTANT_DISCONNECTED;
            }
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : bondedDevices) {
                // A bonded device whose services are not cached yet has no UUIDs.
                if (device.getUuids() == null) {
                    continue;
                }
                for (ParcelUuid uuid : device.getUuids()) {
                    if (uuid.getUuid().toString().toLowerCase().equals(HID_UUID.toLowerCase())
                            && device.getName().contains(mContext.getString(R.string.ble_name))) {
                        Method isConnected = BluetoothDevice.class.getDeclaredMethod("isConnected");
                        method.setAccessible(true);
                        // Defaults to connected, so an isConnected call that throws does not
                        // reject the device.
                        boolean connectState = true;
                        try {
                            connectState = (boolean) isConnected.invoke(device);
                        } catch (Exception e) {
                        }
                        if (!connectState) {
                            return STATE_ASSISTANT_DISCONNECTED;
                        }
                        mBluetoothDevice = device;
                        break;
                    }
                }
                if (mBluetoothDevice != null) {
                    break;
                }
            }
            if (mBluetoothDevice == null) {
                return STATE_ASSISTANT_DISCONNECTED;
            }
            return STATE_ASSISTANT_CONNECTED;
        } catch (Exception e) {
            e.printStackTrace();
            return STATE_ASSISTANT_DISCONNECTED;
        }
    }

    private boolean checkBluetoothFeature(){
        if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return true;
        }
        return false;
    }

    /**
     * Needs mBluetoothDevice from a successful checkConnect. The GATT is created once, as a direct
     * connection, and then reused. If connect() refuses to start, failure is reported at once;
     * otherwise the result arrives through the callback chain.
     */
    void tryConnect() {

        if (mBluetoothGatt == null) {
            mBluetoothGatt = mBluetoothDevice.connectGatt(mContext,false,mBluetoothGattCallback);
        }
        Log.d(TAG, "checkConnect: " + mBluetoothGatt.toString());
        if (!mBluetoothGatt.connect()) {
            mCallback.onTryConnected(false);
        }
    }

    /**
     * With force, the GATT is released at once and must be non-null; RSSI polling stops. Without
     * force, release waits for the disable write, or comes at once if that write cannot start;
     * nothing happens if there is no GATT or characteristic.
     */
    void close(boolean force) {
        Log.d(TAG, "close gatt");
        if (force) {
            mHandler.removeMessages(MSG_GET_RSSI);
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            mBluetoothGattReadWriteCharacteristic = null;
            mClosing = false;
            if(mContext instanceof AccessoryService) {
                ((AccessoryService) mContext).closeAccessory(true);
            }
            mContext = null;
        } else {
            if (mBluetoothGatt != null && mBluetoothGattReadWriteCharacteristic != null) {
                mBluetoothGatt.setCharacteristicNotification(mBluetoothGattReadWriteCharacteristic, false);

                BluetoothGattDescriptor descriptor = mBluetoothGattReadWriteCharacteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID));
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                // Without the disable write, no callback would come to release the GATT.
                if (mBluetoothGatt.writeDescriptor(descriptor)) {
                    mClosing = true;
                } else {
                    close(true);
                }
            }
        }
    }

    /**
     * Returns whether Android accepted the write for sending, not whether it completed; completion
     * arrives in onCharacteristicWrite. Returns false when there is no GATT or no characteristic
     * to write to.
     */
    boolean writeBase(byte[] buffer, int writeType) {
        if (mBluetoothGatt == null) {
            return false;
        }
        BluetoothGattService bluetoothGattService = mBluetoothGatt.getService(UUID.fromString(CUSTOM_SERVICE_READ_WRITE_UUID));
        mBluetoothGattReadWriteCharacteristic = bluetoothGattService.getCharacteristic(UUID.fromString(CUSTOM_SERVICE_READ_WRITE_CHARACTORISTIC_UUID));
        bluetoothGattService = mBluetoothGatt.getService(UUID.fromString(CUSTOM_SERVICE_WRITE_UUID));
        if (bluetoothGattService != null) {
            mBluetoothGattWriteCharacteristic = bluetoothGattService.getCharacteristic(UUID.fromString(CUSTOM_SERVICE_WRITE_CHARACTORISTIC_UUID));
        }
        // 没有独立的写服务时使用读写特征值
        if (bluetoothGattService == null || mBluetoothGattWriteCharacteristic == null) {
            mBluetoothGattWriteCharacteristic = mBluetoothGattReadWriteCharacteristic;
        }
        if (mBluetoothGattWriteCharacteristic == null) {
            return false;
        }
        mBluetoothGattWriteCharacteristic.setWriteType(writeType);
        Utility.Log("WriteBase", buffer);
        mBluetoothGattWriteCharacteristic.setValue(buffer);
        return mBluetoothGatt.writeCharacteristic(mBluetoothGattWriteCharacteristic);
    }

    /**
     * An empty queue means nothing is in flight, so the write starts now and is removed again if
     * it cannot start, returning false. Otherwise it waits behind the head and true means queued,
     * not sent. For example, three quick writes start the first, queue the other two and all
     * return true.
     */
    boolean write(byte[] buffer, int writeType) {
        Utility.Log("Write", buffer);
        synchronized (queue){
            SendObject sendObject = new SendObject();
            sendObject.buf = buffer;
            sendObject.writeType = writeType;
            boolean started = true;
            if (queue.isEmpty()){
                queue.add(sendObject);
                started = writeBase(sendObject.buf,sendObject.writeType);
                if (!started){
                    queue.poll();
                }
            }else{
                queue.add(sendObject);
            }
            return started;
        }
    }

    /**
     * Uses the default write type, so each write is acknowledged by the device.
     */
    boolean write(byte[] buffer) {
        return write(buffer, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    /**
     * Needs a live GATT and returns whether the request was accepted.
     */
    public boolean requestHighConnectionPriority(){
        return mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
    }

    /**
     * One pending write: its bytes and the write type applied when it reaches the head of the
     * queue.
     */
    class SendObject{
        byte[] buf;
        int writeType;
    }

    /**
     * Zero means RSSI polling is off.
     */
    private int mReadRssiInterval = 0;
    private static final int MSG_APP_CONNECT_PING = 0x65;
    private static final int MSG_GET_RSSI = 0x66;
    private static final int MSG_SET_RSSI = 0x67;

    /**
     * Keep-alive period in milliseconds.
     */
    private static final int APP_CONNECT_PING_TIMEOUT = 2000;
    /**
     * onTryConnected(false) comes from failed service discovery, a refused connect() or a failed
     * notification enable, and true comes once notifications are on. onBluetoothNotification
     * receives payloads without the length byte.
     */
    public interface Callback {
        void onTryConnected(boolean success);
        void onBluetoothNotification(byte[] bytes, int length);
        void onDisconnect();
    }

    /**
     * Passing null brings back the keep-alive writes and stops the messages sent after each write.
     */
    private Handler mWriteHandler;
    public void setWriteHandler(Handler mWriteHandler) {
        this.mWriteHandler = mWriteHandler;
    }

    /**
     * The first poll comes after one interval; calling this again without stopRssi adds a second
     * polling chain beside the first.
     */
    public void readRssi(OnRssiReadListner onRssiReadListner,int readRssiInterval) {
        mOnRssiReadListner = onRssiReadListner;
        mReadRssiInterval = readRssiInterval;
        mHandler.sendEmptyMessageDelayed(MSG_GET_RSSI,mReadRssiInterval);
    }

    /**
     * Clearing the listener also drops an RSSI value that has already been posted.
     */
    public void stopRssi(){
        mOnRssiReadListner = null;
        mReadRssiInterval = 0;
        mHandler.removeMessages(MSG_GET_RSSI);
    }

    public interface OnRssiReadListner{
        void onReadRssi(int rssi);
    }
}
