/*
 * Single-method abstraction that lets different device kinds expose their underlying Android
 * BluetoothDevice the same way.
 */
package solmevia.comandaeletronica.data;

import android.bluetooth.BluetoothDevice;

/**
 * A device reached over Bluetooth (the scale, or any paired device listed by
 * BluetoothSearchDevices). Returns null while the device is not known yet.
 */
public interface IBluetoothDevice {

    BluetoothDevice getBluetoothDevice();
}
