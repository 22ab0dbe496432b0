/*
 * Stand-in for the BlueRadios BRSP serial link to the sensor (a device), which no registry serves.
 * Written from the app's calls: it keeps the connection state, BRSP state and mode, an input buffer
 * that the app reads and what the app writes. connect() connects at once and reports connection
 * state 2, then BRSP state 1; disconnect() reports state 0. The sensor side has one way in,
 * sensorSends(), whose bytes land in the input buffer before onDataReceived runs: that is how
 * tests and the start play the sensor.
 */
package com.blueradios;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Brsp {

    /** The stand-in's own service id, used by the app's scan filters. */
    public static final UUID BRSP_SERVICE_UUID = UUID.fromString("0000b250-0000-1000-8000-00805f9b34fb");

    private final BrspCallback callback;
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private final List<byte[]> written = new ArrayList<byte[]>();
    private BluetoothDevice device;
    private int connectionState;
    private int brspState;
    private int brspMode;

    public Brsp(BrspCallback callback, int inputBufferSize, int outputBufferSize) {
        this.callback = callback;
    }

    public boolean connect(Context context, BluetoothDevice device) {
        this.device = device;
        connectionState = BluetoothProfile.STATE_CONNECTED;
        callback.onConnectionStateChanged(this);
        brspState = 1;
        callback.onBrspStateChanged(this);
        return true;
    }

    public void disconnect() {
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        brspState = 0;
        callback.onConnectionStateChanged(this);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public int getBrspState() {
        return brspState;
    }

    public int getBrspMode() {
        return brspMode;
    }

    public boolean setBrspMode(int mode) {
        brspMode = mode;
        callback.onBrspModeChanged(this);
        return true;
    }

    /** No radio here, so there is no signal strength to report. */
    public void readRssi() {
    }

    public synchronized int getInputBufferCount() {
        return input.size();
    }

    /** Takes up to count bytes from the input buffer, or null when it is empty. */
    public synchronized byte[] readBytes(int count) {
        byte[] all = input.toByteArray();
        if (all.length == 0) {
            return null;
        }
        int n = Math.min(count, all.length);
        input.reset();
        input.write(all, n, all.length - n);
        return Arrays.copyOf(all, n);
    }

    public synchronized byte[] readBytes() {
        return readBytes(input.size());
    }

    public synchronized void clearInputBuffer() {
        input.reset();
    }

    public synchronized void writeBytes(byte[] bytes) {
        if (brspState != 1) {
            throw new IllegalStateException("BRSP is not ready");
        }
        written.add(bytes.clone());
    }

    /** What the app has written so far, one entry per writeBytes call. */
    public synchronized List<byte[]> getWrittenBytes() {
        return new ArrayList<byte[]>(written);
    }

    /** The sensor side: its bytes land in the input buffer, then onDataReceived runs. */
    public void sensorSends(byte[] bytes) {
        synchronized (this) {
            input.write(bytes, 0, bytes.length);
        }
        callback.onDataReceived(this);
    }
}
