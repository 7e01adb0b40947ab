/*
 * Reports connected when any bonded device is connected, otherwise disconnected.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Stand-in part of the phone's Bluetooth: Robolectric's adapter, plus the hidden
 * getConnectionState that BluetoothCommunication asks by reflection, which Robolectric lacks. The
 * adapter is connected while a bonded device is.
 */
@Implements(BluetoothAdapter.class)
public class AccessoryAdapterShadow extends ShadowBluetoothAdapter {
    @Implementation
    protected int getConnectionState() {
        for (BluetoothDevice device : getBondedDevices()) {
            if (device.isConnected()) {
                return BluetoothAdapter.STATE_CONNECTED;
            }
        }
        return BluetoothAdapter.STATE_DISCONNECTED;
    }
}
