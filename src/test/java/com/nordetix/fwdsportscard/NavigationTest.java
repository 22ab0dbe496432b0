/*
 * Checks the drawer in MainActivity: for each row it checks the fragment class shown and the
 * action bar title, that rows 4 and 7 are disabled, and that the sensor LED menu icon switches
 * from off to on once the LE scan reports the paired address. A second test checks that the About
 * row shows the about text and that the text is visible.
 */
package com.nordetix.fwdsportscard;

import android.Manifest;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void drawerRowsOpenTheirScreensAndTheLedShowsTheSensor() throws Exception {
        TestSupport.newUser("Nav " + System.nanoTime());
        // The permission and the stored PairedSensorUUID let MainActivity start an LE scan at
        // setup, which the LED check relies on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        RuntimeEnvironment.getApplication().getSharedPreferences("NSUserDefaults", Context.MODE_PRIVATE)
                .edit().putString("PairedSensorUUID", "00:11:22:33:44:55").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        String[] titles = main.getResources().getStringArray(R.array.drawer_menu);
        // row, screen, title row: Live without stored shots or a PairedSensorName opens the Powershot screen as row 5
        Object[][] rows = {{0, CardFragment.class, 0}, {1, ActivityFragment.class, 1},
                {2, SensorPowershotFragment.class, 5}, {3, FriendsContainerFragment.class, 3},
                {5, SensorPowershotFragment.class, 5}, {6, SensorCalibrationFragment.class, 6},
                {8, ProfileFragment.class, 8}, {9, AboutFragment.class, 9}, {0, CardFragment.class, 0}};
        // The final row 0 entry checks that the card screen can be reached again after the other
        // screens have been opened.
        for (Object[] row : rows) {
            int position = (Integer) row[0];
            drawer.performItemClick(null, position, position);
            // The item click commits the fragment asynchronously, so the looper is idled before
            // content_frame is read.
            shadowOf(main.getMainLooper()).idle();
            Fragment shown = main.getFragmentManager().findFragmentById(R.id.content_frame);
            assertEquals(row[1], shown.getClass());
            assertEquals(titles[(Integer) row[2]], main.getActionBar().getTitle());
        }
        assertFalse(drawer.getAdapter().isEnabled(4));
        assertFalse(drawer.getAdapter().isEnabled(7));

        Menu menu = shadowOf(main).getOptionsMenu();
        assertEquals(R.drawable.sensorledoff, shadowOf(menu.findItem(R.id.action_sensor_status).getIcon()).getCreatedFromResId());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The first registered callback is the scan MainActivity started at setup for the stored
        // address.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // A result carrying the stored address counts as the sensor being found, which switches
        // the icon to sensorledon.
        scan.onScanResult(0, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, 0, 0));
        shadowOf(main.getMainLooper()).idle();
        assertEquals(R.drawable.sensorledon, shadowOf(menu.findItem(R.id.action_sensor_status).getIcon()).getCreatedFromResId());
    }

    @Test
    public void aboutRowShowsTheAboutText() throws Exception {
        TestSupport.newUser("About " + System.nanoTime());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 9, 9);
        shadowOf(main.getMainLooper()).idle();
        TextView about = (TextView) main.getFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.textView1);
        assertEquals(main.getString(R.string.about_text), about.getText().toString());
        // isShown checks that the view and all its ancestors are visible, not just that the text
        // is set.
        assertTrue(about.isShown());
    }
}
