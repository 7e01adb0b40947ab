/*
 * Plays the accessory on Robolectric's Bluetooth shadows. The constructor bonds a named device and
 * hooks link into its GATT connect. link builds the custom service and wraps the app's callback so
 * that each event reaches the app later, on the main looper. Every write is logged in written and
 * then passed to receive, which answers through notifyApp. mPending holds the unsent rest of a
 * long message between NEXT requests, and mSegment with its length and sum gathers one CH559
 * segment across writes.
 */
package standin;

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
import android.os.Looper;
import android.os.ParcelUuid;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the accessory, a Bluetooth keyboard-and-mouse device, on Robolectric's Bluetooth
 * shadows. It is bonded to the phone under a name that holds R.string.ble_name, lists the HID
 * service and is connected; its custom GATT service has the read-write characteristic, with its
 * notification descriptor, that BluetoothCommunication links to. It keeps what the app writes and
 * answers as the app expects: "VERSION" with 'V', the CH559 version and the NRF version; "NEXT"
 * with the next part of a long message; the CH559 update (ERASE, segments of at most 236 bytes
 * each opened by a 4-byte header of length and checksum, RESET) with 0 once a segment has come
 * whole and its checksum holds, keeping the bytes, else with 1 to have it sent again. Its key and
 * mouse notifications are sent when its caller asks.
 */
public class StandInAccessory {
    public static final String ADDRESS = "C0:FF:EE:00:55:55";
    private static final UUID HID = UUID.fromString("00001812-0000-1000-8000-00805F9B34FB");
    private static final UUID SERVICE = UUID.fromString("00005555-0000-1000-8000-00805F9B34FB");
    private static final UUID CHARACTERISTIC = UUID.fromString("00005556-0000-1000-8000-00805F9B34FB");
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static final int PACKET = 20;
    private static final int SEGMENT = 236;

    public final BluetoothDevice device;
    public int ch559Version;
    public int nrfVersion;
    /** Every write from the app, in order. */
    public final List<byte[]> written = Collections.synchronizedList(new ArrayList<byte[]>());
    /** The CH559 image as the accessory has taken it. */
    public final ByteArrayOutputStream flash = new ByteArrayOutputStream();
    public boolean reset;
    /** How long, in ms, each write takes. */
    public long writeTime;
    /** The CH559 segment, counted from 0, that arrives garbled once, as on a noisy link; -1 for none. */
    public int garbledSegment = -1;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mApp;
    private BluetoothGattCharacteristic mCharacteristic;
    private byte[] mPending = new byte[0];
    private boolean mErased;
    private ByteArrayOutputStream mSegment;
    private int mSegmentLength;
    private int mSegmentSum;
    private int mSegments;

    /**
     * Bonds the accessory to the phone, HID-connected, with its GATT link not yet open.
     */
    public StandInAccessory(Context context, String name, int ch559Version, int nrfVersion) {
        this.ch559Version = ch559Version;
        this.nrfVersion = nrfVersion;
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(device).setUuids(new ParcelUuid[]{new ParcelUuid(HID)});
        shadowOf(device).setConnected(true);
        shadowOf(device).setGattConnectionInterceptor(this::link);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    /** The GATT link that the app opened, or null. */
    public BluetoothGatt gatt() {
        return mGatt;
    }

    private void link(BluetoothGatt gatt) {
        mGatt = gatt;
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        mApp = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mCharacteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        mCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(mCharacteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(mCharacteristic);
        final BluetoothGattCallback app = mApp;
        shadow.setGattCallback(new BluetoothGattCallback() {
            // As a device does, each answer comes a moment later, on the main looper, to the
            // callback of its own link; a closed link calls back no more, as close() lets go of it.
            private void later(long delay, Runnable answer) {
                mMain.postDelayed(() -> {
                    if (!shadow.isClosed()) {
                        answer.run();
                    }
                }, delay);
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                later(0, () -> app.onConnectionStateChange(gatt, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                later(0, () -> app.onServicesDiscovered(gatt, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                later(0, () -> app.onDescriptorWrite(gatt, descriptor, status));
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                later(0, () -> app.onReadRemoteRssi(gatt, rssi, status));
            }

            // The write is done for the app first; then the accessory answers.
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                final byte[] value = characteristic.getValue().clone();
                later(writeTime, () -> {
                    written.add(value);
                    app.onCharacteristicWrite(gatt, characteristic, status);
                    later(0, () -> receive(value));
                });
            }
        });
    }

    /** True once the app has written these bytes. */
    public boolean wasWritten(String command) {
        synchronized (written) {
            for (byte[] value : written) {
                if (Arrays.equals(value, command.getBytes())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A key report: 'K', the modifier bits, 0, the key code. */
    public void pressKey(int modifier, int keyCode) {
        notifyApp(new byte[]{'K', (byte) modifier, 0, (byte) keyCode});
    }

    /** A mouse report: 'M', the button bits. */
    public void pressMouse(int buttons) {
        notifyApp(new byte[]{'M', (byte) buttons});
    }

    /**
     * Sends a message: one packet below 20 bytes, else a first packet of 19 bytes whose length
     * byte is the whole length, and the rest as the app asks with "NEXT".
     */
    public void notifyApp(byte[] message) {
        if (message.length < PACKET) {
            packet(message.length, message, 0, message.length);
        } else {
            // A 50-byte message sends bytes 0 to 18 now, with 50 as the length byte, and keeps
            // bytes 19 to 49 for the NEXT requests; each request sends up to 19 more bytes, with
            // that count as the length byte.
            mPending = Arrays.copyOfRange(message, PACKET - 1, message.length);
            packet(message.length, message, 0, PACKET - 1);
        }
    }

    /** The link drops, as when the accessory restarts or goes out of range. */
    public void dropLink() {
        // Unlike the other events, this one goes to the app's callback directly and at once, not
        // through the main looper.
        mApp.onConnectionStateChange(mGatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
    }

    private void packet(int length, byte[] data, int from, int count) {
        byte[] value = new byte[count + 1];
        value[0] = (byte) length;
        System.arraycopy(data, from, value, 1, count);
        mCharacteristic.setValue(value);
        mApp.onCharacteristicChanged(mGatt, mCharacteristic);
    }

    private void receive(byte[] value) {
        String command = new String(value);
        if (mSegment != null) {
            segment(value, 0);
        } else if (command.equals("VERSION")) {
            notifyApp(new byte[]{'V', (byte) ch559Version, (byte) nrfVersion});
        } else if (command.equals("NEXT")) {
            int count = Math.min(mPending.length, PACKET - 1);
            byte[] part = mPending;
            mPending = Arrays.copyOfRange(part, count, part.length);
            packet(count, part, 0, count);
        } else if (command.equals("ERASE")) {
            flash.reset();
            mErased = true;
            notifyApp(new byte[]{0});
        } else if (command.equals("RESET")) {
            mErased = false;
            reset = true;
        } else if (mErased && value.length > 4) {
            mSegmentLength = (value[0] & 0xff) << 8 | (value[1] & 0xff);
            mSegmentSum = (value[2] & 0xff) << 8 | (value[3] & 0xff);
            // mSegments counts headers from construction and ERASE does not reset it, so
            // garbledSegment matches only once; the inverted expected sum never equals the masked
            // sum, so that segment is answered with 1.
            if (mSegments++ == garbledSegment) {
                mSegmentSum = ~mSegmentSum;
            }
            mSegment = new ByteArrayOutputStream();
            segment(value, 4);
        }
    }

    private void segment(byte[] value, int from) {
        mSegment.write(value, from, value.length - from);
        if (mSegment.size() < mSegmentLength) {
            return;
        }
        byte[] bytes = mSegment.toByteArray();
        mSegment = null;
        int sum = 0;
        for (byte b : bytes) {
            sum += b & 0xff;
        }
        if (bytes.length == mSegmentLength && mSegmentLength <= SEGMENT && (sum & 0xffff) == mSegmentSum) {
            flash.write(bytes, 0, bytes.length);
            notifyApp(new byte[]{0});
        } else {
            notifyApp(new byte[]{1});
        }
    }
}
