package com.nordetix.fwdsportscard;

import android.bluetooth.BluetoothDevice;

/**
 * Posted when a sensor is paired. All fields are null when the pairing is removed.
 */
public class PairingEvent {

    private final String name;
    private final String address;
    private final BluetoothDevice device;

    public PairingEvent(String name, String address, BluetoothDevice device) {
        this.name = name;
        this.address = address;
        this.device = device;
    }

    @Override
    public String toString() {
        return "PairingEvent name=" + name + " address=" + address + " device=" + device;
    }
}
