/*
 * Wraps the BluetoothDevice given at construction and hands back that same instance, so any paired
 * device can be used wherever an IBluetoothDevice is expected.
 */
package solmevia.comandaeletronica.data;

import android.bluetooth.BluetoothDevice;

/**
 * A paired device with no behaviour of its own, as listed by BluetoothSearchDevices.
 */
public class GenericBluetoothDevice implements IBluetoothDevice {

    private BluetoothDevice _btDevice;

    public GenericBluetoothDevice(BluetoothDevice device) {
        this._btDevice = device;
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        return this._btDevice;
    }
}
