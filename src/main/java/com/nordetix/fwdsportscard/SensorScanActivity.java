/*
 * Scans for Bluetooth LE devices that advertise the BRSP service, lists them, and stores the one
 * the user taps as the paired sensor. From API 21 it uses BluetoothLeScanner with a ScanCallback,
 * and below that the older startLeScan. Both feed addDeviceItem, which updates the list shown
 * through an ArrayAdapter. While visible, it asks other bus listeners to pause their discovery
 * with a PauseDiscoveryEvent and starts scanning when a PausedDiscoveryEvent comes back. On pause
 * it posts a ResumeDiscoveryEvent. A tap saves the name and address to shared preferences, posts a
 * PairingEvent and finishes.
 */
package com.nordetix.fwdsportscard;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.blueradios.Brsp;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SensorScanActivity extends ListActivity {
    /**
     * Request code sent with the enable-Bluetooth prompt in init.
     */
    public final static int REQUEST_ENABLE_BT = 1;

    // Debugging
    private static final String TAG = "SensorScanActivity";

    /**
     * Backs _deviceAdapter, so a list position in onListItemClick indexes straight into it. It is
     * replaced with a new empty list on every init.
     */
    private ArrayList<DeviceItem> _deviceList;
    /**
     * Filled by address in addDeviceItem, next to _deviceList.
     */
    private final Map<String, DeviceItem> _deviceMap = new HashMap<>();

    private BluetoothAdapter _bluetoothAdapter;
    private ArrayAdapter<DeviceItem> _deviceAdapter;

    /**
     * Created once by initCallbackLollipop and kept, because stopScan must receive the same
     * instance that startScan did.
     */
    private ScanCallback scanCallback;
    /**
     * Set in init, and used by stopDiscovery to stop the scan.
     */
    private BluetoothLeScanner bluetoothLeScanner;




    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * onResume runs after onStart, so init and the device list are rebuilt a second time here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        FWDEventBus.getInstance().register(this);

        init();

        // Scanning starts again in onPausedDiscoveryEvent once the other side answers this
        // request.
        FWDEventBus.getInstance().post(new PauseDiscoveryEvent() );
    }

    @Subscribe public void onPausedDiscoveryEvent(PausedDiscoveryEvent event)
    {
        startDiscovery();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopDiscovery();
        // Posted after the scan is stopped, so the two scans do not run at once. Unregistering
        // comes last, so no PausedDiscoveryEvent restarts the scan after this.
        FWDEventBus.getInstance().post(new ResumeDiscoveryEvent() );
        FWDEventBus.getInstance().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Starts a scan directly, without waiting for the pause handshake done in onResume.
     */
    @Override
    protected void onStart() {
        super.onStart();

        init();
        startDiscovery();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopDiscovery();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Recreates an empty device list and adapter, fetches the Bluetooth adapter and asks to enable
     * Bluetooth if it is missing or off. It then fetches, from API 21, the LE scanner.
     */
    private void init() {
        // List of discovered devices
        _deviceList = new ArrayList<>();
        _deviceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, _deviceList);


        // Fetches the adapter only once. Later calls keep the adapter they already have.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);

        if (_bluetoothAdapter == null) {
            _bluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Bluetooth init
        if (_bluetoothAdapter == null || !_bluetoothAdapter.isEnabled()) {
            // Shows the system prompt both when the device has no adapter and when Bluetooth is
            // switched off.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (_bluetoothAdapter != null)
                bluetoothLeScanner = _bluetoothAdapter.getBluetoothLeScanner();
        }

        // It will simply populate what ever data you pass it
        this.setListAdapter(_deviceAdapter);
    }

    // Scanning
    private static final int SCAN_PERMISSION_REQUEST_CODE = Constants.REQUEST_COARSE_LOCATION_PERMISSIONS;

    private void continueDoDiscovery() {
        startDiscovery();
    }

    /**
     * Only a single granted result for the coarse-location request restarts discovery. A denial
     * leaves the list empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,  String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SCAN_PERMISSION_REQUEST_CODE:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // All good! Start scanning.
                    continueDoDiscovery();
                }
                break;
            default:
                break;
        }
    }


    /**
     * From Android 6.0 on, LE scan results need location permission. Without it this method only
     * requests it and returns, and discovery resumes in onRequestPermissionsResult.
     */
    private void startDiscovery() {
        // In ANDROID 6.0: request scan permission first
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
                        SCAN_PERMISSION_REQUEST_CODE);
                // Continue in onRequestPermissionsResult
                return;
            }
        }

        // Below ANDROID 6.0, continue scanning directly

        if (_bluetoothAdapter != null) {
            // Bluetooth is switched on without asking if it is off.
            if (!_bluetoothAdapter.isEnabled()) _bluetoothAdapter.enable();

            if (!_bluetoothAdapter.isDiscovering()) stopDiscovery();

            // Cancels any classic discovery before the LE scan starts.
            _bluetoothAdapter.cancelDiscovery();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                initCallbackLollipop();
                List<ScanFilter> filters = new ArrayList<>();
                // Filters on the BRSP service UUID, so only devices advertising that service reach
                // the callback.
                ScanFilter filter = new ScanFilter.Builder().setServiceUuid( new ParcelUuid(Brsp.BRSP_SERVICE_UUID) ).build();
                filters.add(filter);
                ScanSettings settings = new ScanSettings.Builder().build();

                // scanCallback is created lazily and reused, so stopScan receives the same
                // instance that startScan did.
                // There is no scanner until Bluetooth is on; the next start scans then.
                BluetoothLeScanner scanner = _bluetoothAdapter.getBluetoothLeScanner();
                if (scanner != null) scanner.startScan(filters, settings, scanCallback);
            } else {
                UUID[] uuids = new UUID[1];
                uuids[0] = Brsp.BRSP_SERVICE_UUID;
                // On older APIs, the same service filter is passed as a one-element UUID array.
                _bluetoothAdapter.startLeScan(uuids, mLeScanCallback);
            }
        } else {
            Log.e(TAG, "Bluetooth adapter is null");
        }
    }

    /**
     * Creates the callback first if needed, so stopScan always gets a non-null callback, even when
     * no scan was started.
     */
    private void stopDiscovery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initCallbackLollipop();
            if (bluetoothLeScanner != null)
                bluetoothLeScanner.stopScan(scanCallback);
        } else if (_bluetoothAdapter != null) {
            _bluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    // LE Scannner
    private final BluetoothAdapter.LeScanCallback mLeScanCallback =   new BluetoothAdapter.LeScanCallback() {
        // Feeds devices found by the pre-Lollipop scan.
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // The list and adapter are changed on the UI thread, which is where the adapter is
            // drawn.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addDeviceItem(device, rssi);
                    _deviceAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initCallbackLollipop() {
        // Lazy creation means every start and stop shares this one instance.
        if (scanCallback == null) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(final int callbackType, final ScanResult result) {
                    Log.d(TAG, "onScanResult");
                    processResult(result);
                }

                @Override
                public void onBatchScanResults(final List<ScanResult> results) {
                    // Batch results are handled one at a time, just like single results.
                    Log.d(TAG, "onBatchScanResults: " + results.size() + " results");
                    for (final ScanResult result : results) {
                        processResult(result);
                    }
                }

                @Override
                public void onScanFailed(final int errorCode) {
                    // A failed scan is only logged, and the list keeps what it already has.
                    Log.w(TAG, "LE Scan Failed: " + errorCode);
                }

                private void processResult(final ScanResult result) {
                    Log.i(TAG, "New LE Device: " + result.getDevice().getName() + " @ " + result.getRssi());
                    addDeviceItem(result.getDevice(), result.getRssi());
                    _deviceAdapter.notifyDataSetChanged();
                }
            };
        }
    }



    /**
     * Removes duplicates by hardware address. A device seen again keeps its list position, and
     * only its name and RSSI are refreshed. The caller must call notifyDataSetChanged afterwards.
     */
    private void addDeviceItem(BluetoothDevice device, int rssi) {
        DeviceItem deviceItem = getDeviceItem(device.getAddress());

        if (deviceItem == null) {
            // New Device
            deviceItem = new DeviceItem(device);
            deviceItem.rssi = rssi;

            _deviceList.add(deviceItem);
            _deviceMap.put(deviceItem.id, deviceItem);

            Log.i(TAG, "Scan found new device: " + deviceItem.toString() + " (" + device.getAddress() + ")");
        } else {
            // The name is read again, because a device can be listed before its name is known.
            deviceItem.name = device.getName();
            deviceItem.rssi = rssi;
        }
    }

    /**
     * Returns null when no listed device has this address. It searches the list in order.
     */
    private DeviceItem getDeviceItem(String address) {
        DeviceItem deviceItem = null;

        for (DeviceItem i : _deviceList) {
            if (i.id.equals(address)) {
                deviceItem = i;
                break;
            }
        }

        return deviceItem;
    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Scanning stops before the choice is stored, so no late result changes _deviceList while
        // the selected item is read.
        stopDiscovery();

        // Retrieve the selected sensor
        DeviceItem selectedDeviceItem = _deviceList.get(position);

        String sensorName = selectedDeviceItem.name;
        String sensorUUID = selectedDeviceItem.id;

        // Store the sensor in persistent storage
        SharedPreferences prefs = getSharedPreferences("NSUserDefaults", Context.MODE_PRIVATE);
        // Written under the same keys that SensorPowershotFragment reads and removes.
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("PairedSensorName", sensorName);
        ed.putString("PairedSensorUUID", sensorUUID);
        ed.commit();

        // The sensor name is attached to the Parse installation only for a logged-in user and a
        // non-empty name. saveEventually queues the save when the network is unavailable.
        if (ParseUser.getCurrentUser() != null && sensorName != null && sensorName.length()>0 )
        {
            // Associate the sensor with the installation
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            installation.put("sensors", sensorName);
            installation.saveEventually();
        }

        // Notify the pairing
        FWDEventBus.getInstance().post(new PairingEvent(selectedDeviceItem.name, selectedDeviceItem.id, selectedDeviceItem.bluetoothDevice));

        // Returning here sends the user back to the fragment, whose onResume shows the new
        // pairing.
        finish();
    }


    /**
     * Only sets up the action bar. The list and scanning are set up in init from onStart and
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the action bar
        ActionBar actionBar = getActionBar();

        // Set the background
        Drawable d = getResources().getDrawable(R.drawable.uinavigationbarbackground);
        actionBar.setBackgroundDrawable(d);

        // Update action bar text
        actionBar.setTitle(R.string.select_sensor);

        // Show back button on the action bar
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Customize the default action bar
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clear the list adapter
        this.setListAdapter(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
            // The up button detaches the list adapter and closes the screen without pairing
            // anything.
            case android.R.id.home:

                // Clear the list adapter
                this.setListAdapter(null);

                finish();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * One row of the scan list. It is keyed by the device's hardware address, which is stored in
     * id.
     */
    private static class DeviceItem {

        public String name;
        public String id;
        public BluetoothDevice bluetoothDevice;
        /**
         * Signal strength from the latest scan result for this device. It is updated on every
         * sighting.
         */
        public int rssi;


        public DeviceItem(BluetoothDevice device) {
            id = device.getAddress();
            name = device.getName();
            bluetoothDevice = device;
        }

        /**
         * ArrayAdapter with simple_list_item_1 uses this as the row text. A null or empty name
         * shows as Powershot "", and "Puck_7" shows as Powershot "Puck 7".
         */
        @Override
        public String toString() {
            String s = "";
            if (name != null && name.length() > 0)
                s = name.replace("_", " ");

            return "Powershot \"" + s + "\"";
        }
    }
}
