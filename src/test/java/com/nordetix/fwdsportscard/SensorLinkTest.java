/*
 * Builds raw sensor frames, a type byte followed by a payload, and feeds them to MainActivity
 * through its Brsp link to check shot storage, the bytes written to the sensor, the decoding of
 * status replies and the command filter for each firmware state. The static helpers, including
 * connect, are shared with the Live and setup tests. Reflection reads and replaces MainActivity's
 * private link, callbacks and state so frames can be injected without a real device.
 */
package com.nordetix.fwdsportscard;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import com.blueradios.Brsp;
import com.blueradios.BrspCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SensorLinkTest {

    /**
     * The one address used both for the stored pairing and for the scan results.
     */
    static final String ADDRESS = "00:11:22:33:44:55";

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, so the field must be declared
        // there and not in a superclass.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static byte[] frame(int type, byte[] payload) {
        // frame(0x00, a 16-byte payload) gives 17 bytes, with 0x00 at index 0.
        byte[] bytes = new byte[payload.length + 1];
        bytes[0] = (byte) type;
        System.arraycopy(payload, 0, bytes, 1, payload.length);
        return bytes;
    }

    /** A status reply: firmware byte, battery percent and the stored shot count (little-endian). */
    static byte[] status(int firmware, int battery, int shots) {
        byte[] payload = new byte[16];
        // Only offsets 3 and 8 through 10 are set; the rest stay zero. For shots = 300, byte 9 is
        // 44 and byte 10 is 1.
        payload[3] = (byte) firmware;
        payload[8] = (byte) battery;
        payload[9] = (byte) shots;
        payload[10] = (byte) (shots >> 8);
        return frame(0x00, payload);
    }

    /**
     * Incremented by each shot call and shared by every test in the JVM, so each record gets a
     * distinct time.
     */
    static int shotTime = 1700000000;

    static byte[] shot(int type, int puckVelocity, int stickVelocity) {
        // Only the puck and stick velocities vary; the record's other arguments are fixed.
        return frame(type, TestSupport.shotRecord(shotTime++, 300, 50, puckVelocity, 9807, stickVelocity, 1745));
    }

    /** Two frames in one buffer. */
    static byte[] join(byte[] first, byte[] second) {
        // copyOf pads the copy with zeros to the joined length, and the second frame then
        // overwrites that tail.
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    /** What the scan reports for a sensor advertising its name. */
    static ScanResult result(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return new ScanResult(device, null, -50, 0);
    }

    /** MainActivity with the sensor paired, location granted and Bluetooth off, after the scan found the sensor. */
    static Brsp connect(ActivityController<MainActivity> controller) throws Exception {
        // Both PairedSensorName and PairedSensorUUID are stored, and LiveSessionTest later removes
        // the name to test the no-sensor path.
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("NSUserDefaults", Context.MODE_PRIVATE).edit()
                .putString("PairedSensorName", "FWD_002000").putString("PairedSensorUUID", ADDRESS).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Bluetooth off, where the adapter has no LE scanner: MainActivity turns it on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = controller.setup().get();
        ((ScanCallback) field(main, "scanCallback")).onScanResult(1, result(ADDRESS, "FWD_002000"));
        Brsp brsp = (Brsp) field(main, "_brsp");
        // The connection is complete once the single 0x10 status query has been written.
        TestSupport.waitFor("the status query", () -> brsp.getWrittenBytes().size() == 1);
        assertArrayEquals(new byte[]{0x10}, brsp.getWrittenBytes().get(0));
        return brsp;
    }

    @Test
    public void storedAndLiveShotsAreCheckedAndStored() throws Exception {
        TestSupport.newUser("Sensor Player");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        Brsp brsp = connect(controller);
        // A battery byte of 87 becomes batteryLevel 0.87, and a shot count of 2 makes the activity
        // request stored shots.
        brsp.sensorSends(status(0x46, 87, 2));
        assertEquals(0.87f, MainActivity.batteryLevel, 0.001);
        // The four writes are the status query, the time frame, the config and the first 0x14
        // request.
        TestSupport.waitFor("the first stored-shot request", () -> brsp.getWrittenBytes().size() == 4);
        brsp.sensorSends(shot(0x02, 2500, 2000));
        // Each stored-shot reply triggers the next request; after the second reply the write count
        // stays at 5.
        TestSupport.waitFor("the second stored-shot request", () -> brsp.getWrittenBytes().size() == 5);
        brsp.sensorSends(shot(0x02, 2000, 2500));
        // Two live shots in one buffer: the first one's puck is 108 km/h faster than the stick.
        brsp.sensorSends(join(shot(0x01, 5000, 2000), shot(0x01, 3000, 2000)));

        DatabaseHelper db = new DatabaseHelper(controller.get());
        // Three shots are stored: the two stored ones and the 3000/2000 live shot. The 5000/2000
        // frame is the one the Live screen marks invalid, and 10800 is 3000 × 3.6 × 100.
        assertEquals(3, db.getShotCount());
        assertEquals(10800, db.getLatestShot().puckVelocity());
        List<byte[]> sent = brsp.getWrittenBytes();
        assertEquals(5, sent.size());
        assertEquals(0x11, sent.get(1)[0]);
        // Bytes 1 to 4 of the time frame are Unix seconds in little-endian order; a 30-second
        // tolerance allows for test delay.
        long time = ByteBuffer.wrap(sent.get(1), 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        assertEquals(System.currentTimeMillis() / 1000, time, 30);
        assertEquals(0x17, sent.get(2)[0]);
        assertArrayEquals(new byte[]{0x14}, sent.get(3));
        assertArrayEquals(new byte[]{0x14}, sent.get(4));

        brsp.disconnect();
        // Disconnecting resets the battery level to -1, and the idle below lets the activity
        // register its scan again.
        assertEquals(-1f, MainActivity.batteryLevel, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()
                .contains((ScanCallback) field(controller.get(), "scanCallback")));
        // Destroying the activity removes its scan callback from the LE scanner.
        controller.destroy();
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()
                .contains((ScanCallback) field(controller.get(), "scanCallback")));
    }

    @Test
    public void withBluetoothOffTheScanScreensPauseStopsNoScan() throws Exception {
        TestSupport.newUser("Unpaired Player");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false); // no LE scanner
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        FWDEventBus.getInstance().post(new PauseDiscoveryEvent()); // what the scan screen posts
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
    }

    @Test
    public void statusFrameIsDecodedAndOlderFirmwareStaysIdle() throws Exception {
        // The activity is built but not set up, and a hand-made Brsp is swapped in through
        // reflection.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        Brsp brsp = new Brsp((BrspCallback) field(main, "_brspCallback"), 0, 0);
        Field link = MainActivity.class.getDeclaredField("_brsp");
        link.setAccessible(true);
        link.set(main, brsp);
        // A battery byte of 120 is clamped to 1.0, and the count bytes 44 and 1 decode to 300.
        brsp.sensorSends(join(status(0x45, 120, 300), shot(0x01, 2500, 2000)));
        assertEquals(1f, MainActivity.batteryLevel, 0);
        assertEquals((short) 300, field(main, "shotsInMemory"));
        assertEquals(0x45, field(main, "firmwareVersion"));
        assertEquals(0, field(main, "firmwareStatus"));
        // With firmware 0x45 the status stays 0, and the joined shot frame is consumed without
        // being kept in the input buffer.
        assertEquals(0, brsp.getInputBufferCount()); // the shot is dropped while idle
    }

    @Test
    public void commandsAreAllowedByFirmwareState() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        Method supported = MainActivity.class.getDeclaredMethod("isCommandSupported", int.class);
        supported.setAccessible(true);
        Field status = MainActivity.class.getDeclaredField("firmwareStatus");
        status.setAccessible(true);
        int[] states = {0x00, 0x01, 0x63, 0x02};
        // status query, status, set time, stored shot request, live shot, config, firmware data,
        // update ready, a type byte above 0x7F
        int[] codes = {0x10, 0x00, 0x11, 0x14, 0x01, 0x17, 0x16, 0x05, (byte) 0x81};
        // Each string gives one character per code, in the order above: status 0 allows only the
        // query and the status reply, 1 allows the first six codes, 0x63 allows only the two
        // firmware codes, and 2 allows none. 0x81 is refused in every state.
        String[] expected = {"110000000", "111111000", "000000110", "000000000"};
        for (int i = 0; i < states.length; i++) {
            status.set(main, states[i]);
            StringBuilder allowed = new StringBuilder();
            for (int code : codes) {
                allowed.append((Boolean) supported.invoke(main, code) ? '1' : '0');
            }
            assertEquals("firmware status " + states[i], expected[i], allowed.toString());
        }
    }
}
