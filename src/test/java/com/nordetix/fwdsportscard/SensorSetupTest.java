/*
 * Covers the sensor setup screens. In the first test, row 5 leads into SensorScanActivity, where
 * repeated scan results are merged and the picked sensor is stored in preferences and on the
 * installation; MainActivity then connects, and tapping the pairing button again unpairs. Another
 * test checks that the scan screen asks to turn Bluetooth on and still registers its scan. The
 * calibration test shows row 6 choices being saved to the user, shown again after leaving the
 * screen, and written to the sensor in the 0x17 config frame, in both manual and automatic
 * threshold modes.
 */
package com.nordetix.fwdsportscard;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.blueradios.Brsp;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.nordetix.fwdsportscard.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SensorSetupTest {

    private static void openRow(MainActivity main, int row) {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the button's dialog and picks a list item, or types the text and presses Ok. */
    private static void choose(MainActivity main, int button, Object choice) {
        // The click must open its dialog synchronously for getLatestAlertDialog to return it.
        main.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // An Integer picks a list item by index; any other choice is typed into the dialog's
        // EditText and confirmed with Ok.
        if (choice instanceof Integer) {
            shadowOf(dialog).clickOnItem((Integer) choice);
        } else {
            ((EditText) shadowOf(dialog).getView()).setText((String) choice);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aScannedSensorIsPairedConnectedAndRemoved() throws Exception {
        TestSupport.newUser("Pairing Player");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = controller.setup().get();
        openRow(main, 5);
        assertEquals(main.getString(R.string.not_paired), text(main, R.id.sensorTextView));
        main.findViewById(R.id.textViewBuyButton).performClick();
        assertEquals("shop.example", shadowOf(main).getNextStartedActivity().getData().getHost());

        main.findViewById(R.id.pairingButton).performClick();
        ActivityController<SensorScanActivity> scanController =
                Robolectric.buildActivity(SensorScanActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        SensorScanActivity scan = scanController.get();
        // With Bluetooth already enabled the scan screen starts no enable-request activity.
        assertNull(shadowOf(scan).getNextStartedActivity()); // Bluetooth is on: no request to turn it on
        ScanCallback scanCallback = (ScanCallback) SensorLinkTest.field(scan, "scanCallback");
        scanCallback.onScanResult(1, SensorLinkTest.result(SensorLinkTest.ADDRESS, "FWD_002000"));
        scanCallback.onScanResult(1, SensorLinkTest.result("00:11:22:33:44:66", "FWD_002001"));
        // A repeat of the first sensor adds no row, so the two distinct addresses give two
        // entries.
        scanCallback.onScanResult(1, SensorLinkTest.result(SensorLinkTest.ADDRESS, "FWD_002000"));
        ListView list = scan.getListView();
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Picking a sensor finishes the scan screen, which then goes through pause, stop and
        // destroy so its scan is stopped.
        assertTrue(scan.isFinishing());
        scanController.pause().stop().destroy();

        SharedPreferences prefs = main.getSharedPreferences("NSUserDefaults", Context.MODE_PRIVATE);
        assertEquals(SensorLinkTest.ADDRESS, prefs.getString("PairedSensorUUID", null));
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        assertEquals("FWD_002000", installation.getString("sensors"));
        TestSupport.waitFor("the installation saved", () -> installation.getObjectId() != null);
        // The stored name FWD_002000 is shown with its underscore replaced by a space.
        assertEquals("Powershot \"FWD 002000\"", text(main, R.id.sensorTextView));

        // MainActivity connects to the sensor it now scans for.
        ((ScanCallback) SensorLinkTest.field(main, "scanCallback")).onScanResult(1, SensorLinkTest.result(SensorLinkTest.ADDRESS, "FWD_002000"));
        Brsp brsp = (Brsp) SensorLinkTest.field(main, "_brsp");
        TestSupport.waitFor("the status query", () -> brsp.getWrittenBytes().size() == 1);
        brsp.sensorSends(SensorLinkTest.status(0x46, 87, 0));
        assertEquals("87%", text(main, R.id.textViewBatteryLabel));
        // The status reply leads to the time frame and the config, for three writes in all.
        TestSupport.waitFor("the config", () -> brsp.getWrittenBytes().size() == 3);

        // With a sensor paired, the same button unpairs: it disconnects the link to state 0 and
        // clears both the preference and the installation field.
        main.findViewById(R.id.pairingButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, brsp.getConnectionState());
        assertNull(prefs.getString("PairedSensorUUID", null));
        assertNull(installation.getString("sensors"));
        assertEquals(main.getString(R.string.not_paired), text(main, R.id.sensorTextView));
        controller.destroy();
    }

    @Test
    public void theScanScreenTurnsBluetoothOnAndScans() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Without BLE scan always available and Bluetooth off, the adapter has no LE scanner at
        // first.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false); // off: no LE scanner
        ActivityController<SensorScanActivity> controller = Robolectric.buildActivity(SensorScanActivity.class).setup();
        SensorScanActivity scan = controller.get();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(scan).getNextStartedActivity().getAction());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()
                .contains(SensorLinkTest.field(scan, "scanCallback")));
        controller.pause().stop().destroy();
    }

    @Test
    public void calibrationIsSavedShownAgainAndSentToTheSensor() throws Exception {
        ParseUser user = TestSupport.newUser("Calibrating Player");
        // Category 5 supplies the preset thresholds that the automatic mode applies later.
        user.put("playerCategory", 5);
        user.save();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        Brsp brsp = SensorLinkTest.connect(controller);
        MainActivity main = controller.get();
        openRow(main, 6);
        choose(main, R.id.buttonGameType, 1);
        // Stick length item 19 shows as 60" (152cm) and becomes the config's last byte, 152.
        choose(main, R.id.buttonStickLength, 19);
        choose(main, R.id.buttonStickFlex, "85");
        choose(main, R.id.buttonStickBrand, "Bauer");
        choose(main, R.id.buttonStickModel, "Vapor");
        // Turns automatic thresholds off, so the manual impact and shot values below are used.
        main.findViewById(R.id.switchAutomaticThreshold).performClick();
        choose(main, R.id.buttonImpactThreshold, "120");
        choose(main, R.id.buttonShotThreshold, "300");

        brsp.sensorSends(SensorLinkTest.status(0x46, 80, 0));
        TestSupport.waitFor("the config", () -> brsp.getWrittenBytes().size() == 3);
        // The config holds game type 1, impact 120 as little-endian bytes 120,0, shot threshold
        // 300 as 44,1 (44 + 256), flex 85 and length 152.
        assertArrayEquals(new byte[]{0x17, 1, 120, 0, 44, 1, 85, (byte) 152}, brsp.getWrittenBytes().get(2));

        TestSupport.waitFor("the user saved", () -> ParseUser.getQuery().get(user.getObjectId()).getInt("calibrationShotThreshold") == 300);
        ParseUser saved = ParseUser.getQuery().get(user.getObjectId());
        assertEquals("Vapor", saved.getString("calibrationStickModel"));
        assertFalse(saved.getBoolean("calibrationAutomaticThreshold"));

        openRow(main, 5);
        // Leaving and reopening the screen shows that the values come back from the saved user.
        openRow(main, 6);
        assertEquals("Roller hockey", text(main, R.id.textViewGameType));
        assertEquals("60\" (152cm)", text(main, R.id.textViewStickLength));
        assertEquals("85", text(main, R.id.textViewStickFlex));
        assertEquals("Bauer", text(main, R.id.textViewStickBrand));
        assertEquals("Vapor", text(main, R.id.textViewStickModel));
        assertEquals("120", text(main, R.id.textViewImpactThreshold));
        assertEquals("300", text(main, R.id.textViewShotThreshold));

        // Automatic again: the sensor gets the category's presets.
        main.findViewById(R.id.switchAutomaticThreshold).performClick();
        assertTrue(((Switch) main.findViewById(R.id.switchAutomaticThreshold)).isChecked());
        // Turning automatic back on replaces the manual 120 with category 5's impact preset of
        // 150.
        assertEquals("150", text(main, R.id.textViewImpactThreshold));
        brsp.sensorSends(SensorLinkTest.status(0x46, 80, 0));
        TestSupport.waitFor("the second config", () -> brsp.getWrittenBytes().size() == 5);
        // A new status reply causes two more writes, the last being a config with the preset
        // values: impact 150,0 and shot threshold 0xF4,1 = 500.
        assertArrayEquals(new byte[]{0x17, 1, (byte) 150, 0, (byte) 0xF4, 1, 85, (byte) 152}, brsp.getWrittenBytes().get(4));
        controller.destroy();
    }
}
