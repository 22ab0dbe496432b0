/*
 * Runs the app's main screen, which has two jobs: a navigation drawer whose row positions choose
 * the fragment shown in the content frame, and a Bluetooth LE link to one paired sensor. Scanning
 * starts on create and resume only when the "PairedSensorUUID" preference is set. Scan results go
 * through messageHandler, which connects through Brsp when the device address matches that
 * preference. The Brsp callbacks then run a small byte protocol: a status query, then a status
 * reply that sets firmwareStatus (which gates every command in isCommandSupported), then timed
 * time, config and stored-shot requests. Decoded shots go out on FWDEventBus as ShotEvent or
 * ShotInvalidEvent, and this activity also subscribes to ShotEvent to store them.
 */
package com.nordetix.fwdsportscard;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.blueradios.Brsp;
import com.blueradios.BrspCallback;
import com.parse.ParseInstallation;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * firmwareStatus and shotsInMemory are written in the Brsp data callback and read again by the
 * java.util.Timer tasks scheduled from it, and those tasks run on each Timer's own thread.
 */
public class MainActivity extends Activity {

    private final String TAG = "MainActivity";

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private String[] mDrawerItemTitles;

    /**
     * Indexed in step with the R.array.drawer_menu strings in onCreate, so it needs at least as
     * many entries as that array or the loop throws ArrayIndexOutOfBoundsException. The 0 entries
     * sit at rows 4 and 7, which selectItem has no case for.
     */
    private final int[] mDrawerItemIcons =  {
            R.drawable.tabcard,
            R.drawable.tabevents,
            R.drawable.tablive,
            R.drawable.tabfriends,
            0,
            R.drawable.tabpowershot,
            R.drawable.tabcalibration,
            0,
            R.drawable.tabsettings,
            R.drawable.tababout,
            R.drawable.tabsignout,
    };

    /**
     * Starts at -1, which is not a drawer row, so the first selectItem(0) from onCreate always
     * builds a fragment.
     */
    private int currentPosition = -1;

    /**
     * Holds -1 while no status has been read or after a disconnect; otherwise it holds the status
     * byte divided by 100 and capped at 1. It is public static, so it can be read without a
     * reference to this activity once a BatteryLevelEvent is posted.
     */
    public static float batteryLevel;

    /**
     * Command codes are written as the first byte of each outgoing packet and fall in 0x10–0x18.
     */
    private static final int COMMAND_STATUS_QUERY = 0x10;
    private static final int COMMAND_SET_TIME = 0x11;
    private static final int COMMAND_FORCE_SLEEP = 0x12;
    private static final int COMMAND_FORCE_RESET = 0x13;
    private static final int COMMAND_REQUEST_MEM_SHOT = 0x14;
    private static final int COMMAND_FIRMWARE_UPDATE_QUERY = 0x15;
    private static final int COMMAND_FIRMWARE_DATA = 0x16;
    private static final int COMMAND_SET_CONFIG = 0x17;
    private static final int COMMAND_CONFIG_QUERY = 0x18;

    /**
     * Data types arrive as the first byte of each incoming message and fall in 0x00–0x08. Because
     * they do not overlap the command codes, isCommandSupported can check both kinds in one
     * switch.
     */
    private static final int DATA_STATUS = 0x00;
    private static final int DATA_LIVE_SHOT = 0x01;
    private static final int DATA_MEM_SHOT = 0x02;
    private static final int DATA_LIVE_PASS = 0x03;
    private static final int DATA_MEM_PASS = 0x04;
    private static final int DATA_FIRMWARE_UPDATE_READY = 0x05;
    private static final int DATA_FIRMWARE_ACK = 0x06;
    private static final int DATA_FIRMWARE_NACK = 0x07;
    private static final int DATA_CONFIG = 0x08;

    /**
     * Chooses which set of codes isCommandSupported accepts. In the code shown, only onCreate
     * (IDLE) and the status reply (ONLINE) assign it.
     */
    private static final int FIRMWARE_STATUS_IDLE = 0x00;
    private static final int FIRMWARE_STATUS_ONLINE = 0x01;
    private static final int FIRMWARE_STATUS_UPGRADE = 0x63;

    private static final int UPGRADE_FIRMWARE = 0x22;
    /**
     * A status reply whose firmware byte is at least this value switches firmwareStatus to ONLINE.
     */
    private static final int NEW_FIRMWARE_VERSION = 0x46;
    private final String NEW_FIRMWARE_NAME = "FWD_POWERSHOT_V1.0.6";

    /**
     * Unsigned firmware byte from the last status reply; it is reset to 0 on disconnect.
     */
    private int firmwareVersion;
    private int firmwareStatus;
    /**
     * Stored-shot count from the last status reply, decremented as each memory shot or pass
     * arrives.
     */
    private short shotsInMemory;

    private boolean upgrading;

    private static final int FWVER = 2;

    // Bluetooth handler
    private Brsp _brsp;

    // Various Android objects
    private BluetoothAdapter bluetoothAdapter;

    // BT object keepers
    private BluetoothDevice _selectedDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        setContentView(R.layout.activity_main);

        ActionBar actionBar = this.getActionBar();
        Drawable d = getResources().getDrawable(R.drawable.uinavigationbarbackground);
        actionBar.setBackgroundDrawable(d);
        actionBar.setDisplayShowTitleEnabled(false);

        final Drawable barlogo = getResources().getDrawable(R.drawable.barlogo);
        actionBar.setLogo(barlogo);

        // mDrawerTitle is shown while the drawer is open; mTitle holds the current page title that
        // onDrawerClosed restores.
        mTitle = mDrawerTitle = getTitle();

        mDrawerItemTitles = getResources().getStringArray(R.array.drawer_menu);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        mDrawerList.setBackground(getResources().getDrawable(R.drawable.smallhalfzone_old));

        List<HashMap<String,String>> listinfo = new ArrayList<HashMap<String,String>>();

        listinfo.clear();
        // Builds one map per drawer row. The icon is stored as the decimal string of its resource
        // id, so rows 4 and 7 carry "0".
        for (int i = 0; i < mDrawerItemTitles.length; i++) {
            HashMap<String, String> hm = new HashMap<String, String>();
            hm.put("name", mDrawerItemTitles[i]);
            hm.put("image", Integer.toString(mDrawerItemIcons[i]));
            listinfo.add(hm);
        }

        // Keys used in Hashmap
        String[] from = { "image","name"  };

        // Ids of views in drawer_list_item
        int[] to = {R.id.drawerIcon, R.id.drawerLabel };

        // Instantiating an adapter to store each items
        DrawerAdapter adapter = new DrawerAdapter(getBaseContext(), listinfo, R.layout.drawer_list_item, from, to);

        mDrawerList.setAdapter(adapter);

        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // enable ActionBar app icon to behave as action to toggle nav drawer
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // The toggle's open and close hooks swap the action bar title and invalidate the menu, so
        // the sensor LED icon is redrawn each time.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            public void onDrawerClosed(View view) {
                getActionBar().setTitle(mTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            public void onDrawerOpened(View drawerView) {
                getActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Setup connectivity variables
        batteryLevel = -1;
        firmwareStatus = FIRMWARE_STATUS_IDLE;
        Log.i("BLE", "FIRMWARE_STATUS_IDLE");

        // _brsp must exist before anything asks for its connection state, which
        // onPrepareOptionsMenu, onResume and resumeDiscovery's later steps all do.
        _brsp = new Brsp(_brspCallback, 10000, 10000);

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Registers before discovery starts, so bus events posted as a result of connecting reach
        // the @Subscribe methods here.
        FWDEventBus.getInstance().register(this);

        // Scans only if a sensor is paired; selectItem(0) then shows the card fragment and sets
        // the title from drawer_menu[0].
        resumeDiscovery();
        selectItem(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The sensor LED icon reflects the connection state whenever the menu is invalidated.
        boolean sensorConnected = (_brsp.getConnectionState() == BluetoothProfile.STATE_CONNECTED);

        // Get the Sensor leds
        MenuItem sensorStatusButton = menu.findItem(R.id.action_sensor_status);

        // Deal with power indicators
        if (sensorConnected) {
            sensorStatusButton.setIcon(R.drawable.sensorledon);
        } else {
            sensorStatusButton.setIcon(R.drawable.sensorledoff);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // The sensor-status item returns true so it never reaches the superclass handler.
        switch (item.getItemId()) {
            case R.id.action_sensor_status:
                System.gc(); // request GC
                if (_brsp.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                } else {
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Passes the list position straight to selectItem, so list rows and selectItem's switch cases
     * use the same numbering.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /**
     * Clears the installation's push channels by saving an empty list, then signs the user out and
     * drops cached query results.
     */
    private void logout() {
        // Clear the push registration on Parse
        List<String> channels = new LinkedList<String>();
        ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();

        parseInstallation.put("channels", "");
        parseInstallation.put("channels", channels);
        // saveInBackground returns at once, so the save may still be running when logOut and the
        // LoginActivity switch happen.
        parseInstallation.saveInBackground();

        // Logout user
        ParseUser.logOut();
        ParseQuery.clearAllCachedResults();
    }

    /** Swaps fragments in the main content view */
    private void selectItem(int position) {
        // Trying not to recreate the same fragment
        if (position != currentPosition) {
            Fragment fragment = null;
            boolean showError = false;
            int errorNumber = -1;
            switch (position) {
                case 0:
                    fragment = new CardFragment();
                    break;
                case 1:
                    fragment = new ActivityFragment();
                    break;
                case 2:
                    // Counts shots already stored locally. Having any stored shot is enough to
                    // skip the paired-sensor check below.
                    DatabaseHelper db = new DatabaseHelper(this);
                    int totalShots = db.getShotCount();

                    // Do we have we a sensor?
                    SharedPreferences sharedPref = getSharedPreferences("NSUserDefaults", Context.MODE_PRIVATE);
                    String _pairedSensorName = sharedPref.getString("PairedSensorName", null);

                    // Both conditions must hold to redirect; a paired sensor with no shots yet
                    // goes on to the calibration check.
                    if (totalShots == 0 && _pairedSensorName == null) {
                        fragment = new SensorPowershotFragment();
                        position = 5;
                        showError = true;
                        errorNumber = 0;

                        break;
                    }

                    // Do we have calibration?
                    ParseUser user = ParseUser.getCurrentUser();
                    int userStickLength = user.getInt("calibrationStickLength");
                    int userStickFlex = user.getInt("calibrationStickFlex");
                    String userStickBrand = user.getString("calibrationStickBrand");
                    String userStickModel = user.getString("calibrationStickModel");

                    // A zero stick length, zero flex, or a missing or empty brand or model each
                    // redirect to calibration at row 6 with error 1.
                    if (userStickLength == 0 || userStickFlex == 0 ||
                            userStickBrand == null || userStickBrand.length() == 0 ||
                            userStickModel == null || userStickModel.length() == 0) {
                        fragment = new SensorCalibrationFragment();
                        position = 6;
                        showError = true;
                        errorNumber = 1;
                    } else {
                        fragment = new LiveContainerFragment();
                    }

                    break;
                case 3:
                    fragment = new FriendsContainerFragment();
                    break;
                case 5:
                    fragment = new SensorPowershotFragment();
                    break;
                case 6:
                    fragment = new SensorCalibrationFragment();
                    break;
                case 8:
                    fragment = new ProfileFragment();
                    break;
                case 9:
                    fragment = new AboutFragment();
                    break;
                case 10:
                    // Sign-out builds no fragment, so currentPosition stays as it was and tapping
                    // this row again reopens the dialog.
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.logout_title)
                            .setMessage(R.string.logout_message)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    logout();

                                    // This makes new Activity start but clears existing activities from the stack.
                                    Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                                    // NEW_TASK together with CLEAR_TASK empties the back stack, so
                                    // Back from the login screen cannot return to this activity;
                                    // finish() also ends this instance.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                    break;
                default:
                    break;
            }

            // currentPosition changes only when a fragment was built, so rows that only open a
            // dialog never block a later reselect.
            if (fragment != null) {
                currentPosition = position;
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, fragment)
                        .commit();
            }

            if (showError) {
                int errorTitle = 0;
                int errorMessage = 0;
                // Maps the redirect reason to its title and message: 0 means no sensor and 1 means
                // missing calibration.
                switch (errorNumber) {
                    case 0:
                        errorTitle = R.string.nosensor_title;
                        errorMessage = R.string.nosensor_message;
                        break;
                    case 1:
                        errorTitle = R.string.missingcalibration_title;
                        errorMessage = R.string.missingcalibration_message;
                        break;
                    default:
                }

                new AlertDialog.Builder(this)
                        .setTitle(errorTitle)
                        .setMessage(errorMessage)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }

        // Highlight the selected item, update the title, and close the drawer
        mDrawerList.setItemChecked(position, true);

        // Goes through the setTitle override below, which also stores the title as mTitle for
        // onDrawerClosed.
        setTitle(mDrawerItemTitles[position]);
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Storing the title in mTitle lets onDrawerClosed put it back after the open-drawer title
        // has replaced it.
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tears down scanning and the connection before unregistering from the bus.
        btDestroy();
        FWDEventBus.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rescans only while not connected; resumeDiscovery also needs a paired sensor.
        if (_brsp.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
            resumeDiscovery();
        }
    }

    @Override
    public void onPause() {
        // Scanning and the connection are not stopped here. Only onDestroy, PauseDiscoveryEvent
        // and an un-pairing stop them.
        super.onPause();
    }

    @Subscribe
    public void onPauseDiscoveryEvent(PauseDiscoveryEvent event) {
        pauseDiscovery();
        FWDEventBus.getInstance().post(new PausedDiscoveryEvent());
    }

    @Subscribe
    public void onResumeDiscoveryEvent(ResumeDiscoveryEvent event) {
        resumeDiscovery();
    }

    /**
     * Runs on the caller's thread; pauseDiscovery does the same LE stop and disconnect through
     * runOnUiThread.
     */
    public void btDestroy() {
        bluetoothAdapter.cancelDiscovery();
        stopDiscovery();
        doDisconnect();
    }

    public void pauseDiscovery() {
        runOnUiThread(new Runnable() {
            public void run() {
                //Process the result
                stopDiscovery();
                doDisconnect();
            }
        });
    }

    /**
     * Without the "PairedSensorUUID" preference nothing is scanned, which also keeps the handler's
     * auto-connect from ever matching.
     */
    public void resumeDiscovery() {
        SharedPreferences sharedPref = getSharedPreferences("NSUserDefaults", Context.MODE_PRIVATE);
        String _pairedSensorUUID = sharedPref.getString("PairedSensorUUID", null);

        if (_pairedSensorUUID != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    //Process the result
                    startDiscovery();
                }
            });
        }
    }

    // Final check for location permissions
    final private static int REQUEST_CODE_ASK_PERMISSIONS = Constants.REQUEST_COARSE_LOCATION_PERMISSIONS;
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only one granted result restarts the scan. After a denial, the next startDiscovery call,
        // for example from onResume, asks again.
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    continueDoDiscovery();
                }
                break;
            default:
                break;
        }
    }

    private void continueDoDiscovery() {
        startDiscovery();
    }

    /**
     * On API 23 and later the scan is deferred until coarse location is granted, and
     * onRequestPermissionsResult resumes it through continueDoDiscovery.
     */
    private void startDiscovery() {
        Log.v(TAG, "++++++++++ startDiscovery");

        // NEEDED FOR Android 6.0 (API 23) and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android needs a location permission on these versions for BLE scans to return
            // results.
            int hasPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_CODE_ASK_PERMISSIONS);
                return;
            }
        }

        if(bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                // enable() returns before the radio is on, so getBluetoothLeScanner can still
                // return null below.
                bluetoothAdapter.enable();
            }

            if (!bluetoothAdapter.isDiscovering()) {
                stopDiscovery();
            }

            // Cancels any classic discovery before the LE scan starts.
            bluetoothAdapter.cancelDiscovery();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                initCallbackLollipop();
                List<ScanFilter> filters = new ArrayList<ScanFilter>();
                // Filters on the BRSP service UUID, so only devices advertising that service reach
                // the callbacks.
                ScanFilter filter = new ScanFilter.Builder()
                        .setServiceUuid(new ParcelUuid(Brsp.BRSP_SERVICE_UUID))
                        .build();

                filters.add(filter);
                ScanSettings settings = new ScanSettings.Builder().build();
                BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                // There is no scanner until Bluetooth is on; the next resume scans then.
                if (scanner != null) {
                    scanner.startScan(filters, settings, scanCallback);
                }
            } else {
                Log.d(TAG, "Starting scan on thread id:" + android.os.Process.myTid());

                // The same service-UUID filter through the pre-Lollipop scan API, with results
                // sent to mLeScanCallback.
                UUID[] uuids = new UUID[] {Brsp.BRSP_SERVICE_UUID};
                bluetoothAdapter.startLeScan(uuids, mLeScanCallback);
            }
        } else {
            Log.e(TAG, "Bluetooth adapter is null");
        }
    }

    private void stopDiscovery() {
        Log.v(TAG, "++++++++++ stopDiscovery");
        // stopScan must receive the same callback object that startScan got. initCallbackLollipop
        // creates it only once, so both calls share one instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initCallbackLollipop();
            // Uses the same cached callback object passed to startScan. With Bluetooth off there
            // is no scanner, and no scan to stop.
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        } else {
            bluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Created lazily so that older API levels never load ScanCallback, which needs API 21.
     */
    private ScanCallback scanCallback;
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initCallbackLollipop() {
        if (scanCallback == null) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    Log.d(TAG, "onScanResult");
                    processResult(result);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    Log.d(TAG, "onBatchScanResults: " + results.size() + " results");
                    for (ScanResult result : results) {
                        processResult(result);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    Log.w(TAG, "LE Scan Failed: " + errorCode);
                }

                private void processResult(ScanResult result) {
                    Log.i(TAG, "New LE Device: " + result.getDevice().getName() + " @ " + result.getRssi());
                    // Hands the device to messageHandler in Message.obj, so the rest of the
                    // handling runs on that handler's thread.
                    messageHandler.sendMessage(Message.obtain(null, 0, result.getDevice()));
                }
            };
        }
    }

    /**
     * Pre-Lollipop route into the same messageHandler path as the Lollipop callback.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            messageHandler.sendMessage(Message.obtain(null, 0, device));
        }
    };

    /**
     * Handler() binds to the looper of the thread that constructs the activity, the main thread,
     * so handleMessage runs there whichever thread reported the scan.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // 'msg' now contains your result object
            BluetoothDevice device = (BluetoothDevice) msg.obj;
            Log.v(TAG, "***** Scan found device" + device.getAddress());
            Log.v(TAG, "----- A:" + _selectedDevice + " B:" + _brsp.getConnectionState());
            // Acts only while fully disconnected, so repeated scan results during connecting or
            // while connected are ignored.
            if (_brsp.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                SharedPreferences sharedPref = getSharedPreferences("NSUserDefaults", Context.MODE_PRIVATE);
                String _pairedSensorUUID = sharedPref.getString("PairedSensorUUID", null);

                if (_pairedSensorUUID != null) {
                    // The stored value is compared with the device's address string as an exact,
                    // case-sensitive match. Only the device whose address equals the stored value
                    // gets connected.
                    if (_pairedSensorUUID.compareTo(device.getAddress()) == 0) {
                        _selectedDevice = device;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                stopDiscovery();
                                doConnect();
                            }
                        });
                    }
                } else {
                    // With no pairing left, the scan is stopped instead of connecting.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            //Process the result
                            stopDiscovery();
                        }
                    });
                }

            }
        }
    };

    private final BrspCallback _brspCallback = new BrspCallback() {
        @Override
        public void onDataReceived(Brsp obj) {
            // While firmwareStatus is UPGRADE, incoming data is neither read nor passed to the
            // superclass.
            if (firmwareStatus != FIRMWARE_STATUS_UPGRADE) {
                // Each pass reads one type byte and then that type's payload, until the input
                // buffer is empty.
                while (obj.getInputBufferCount() > 0) {
                    byte msgType = obj.readBytes(1)[0];
                    // Example: in IDLE, a DATA_LIVE_SHOT (0x01) is refused, the whole buffer is
                    // cleared, and the method returns without calling super.
                    if (!isCommandSupported(msgType)) {
                        Log.i("MainActivity", "**** NOT SUPPORTED - " + "msgType:" + msgType);
                        obj.clearInputBuffer();
                        return;
                    } else {
                        switch (msgType) {
                            case DATA_CONFIG:
                                Log.i("MainActivity", "DATA_CONFIG");
                                break;
                            case DATA_STATUS:
                                Log.i("MainActivity", "DATA_STATUS");
                                // The status payload is 16 bytes: byte 3 is firmware, bytes 4–7
                                // are seconds in little-endian order, byte 8 is the battery
                                // percent, and bytes 9–10 are the stored-shot count in
                                // little-endian order.
                                byte[] dataReceived = obj.readBytes(0x10);
                                byte firmwareVer = dataReceived[3];
                                // Each byte is masked after shifting so a negative byte cannot
                                // spread sign bits into the other bytes. Bytes 0x10, 0x32, 0x54,
                                // 0x76 give 0x76543210.
                                long unixTime = dataReceived[4] & 0x0FF;
                                unixTime |= ((dataReceived[5] << 8) & 0x0FF00);
                                unixTime |= ((dataReceived[6] << 16) & 0x0FF0000);
                                unixTime |= ((dataReceived[7] << 24) & 0x0FF000000);
                                byte batteryLevelTmp = dataReceived[8];
                                short shotsInMemoryTmp = (short) (dataReceived[9] & 0xFF);
                                // Low byte plus high byte times 256: bytes 0x2C and 0x01 give 44 +
                                // 256 = 300 stored shots.
                                shotsInMemoryTmp = (short) (shotsInMemoryTmp + ((dataReceived[10] & 0xFF) << 8));

                                firmwareVersion = firmwareVer & 0xFF;
                                batteryLevel = batteryLevelTmp;
                                // A percent byte of 85 gives 0.85; 120 gives 1.2, which the min
                                // cuts to 1.0.
                                batteryLevel = batteryLevel / 100;
                                batteryLevel = Math.min(batteryLevel, 1);

                                // Notify listeners of the new battery level
                                FWDEventBus.getInstance().post(new BatteryLevelEvent());

                                shotsInMemory = shotsInMemoryTmp;

                                // convert seconds to milliseconds
                                Date dateVerbose = new Date(1000 * unixTime);
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
                                String dateFormatted = sdf.format(dateVerbose);

                                Log.i("MainActivity",
                                        String.format("READ STATUS - Firmware Ver: %d.%d.%d (%x) UNIX Time: %s (%x) Battery Level: %d Shots in memory: %d",
                                                ((firmwareVer & 0xC0) >> 6), ((firmwareVer & 0x30) >> 4), (firmwareVer & 0x0F), firmwareVer,
                                                dateFormatted, unixTime,
                                                batteryLevelTmp,
                                                shotsInMemory));
                                Log.i("MainActivity",
                                        String.format("firmwareVersion: %x NEW_FIRMWARE_VERSION: %x if: %b",
                                                firmwareVersion, NEW_FIRMWARE_VERSION, firmwareVersion >= NEW_FIRMWARE_VERSION));
                                if (firmwareVersion >= NEW_FIRMWARE_VERSION) {
                                    // Must be set before the timers fire, because setTime,
                                    // setConfig and sendRequestShotFromQueue each check
                                    // isCommandSupported against this status.
                                    firmwareStatus = FIRMWARE_STATUS_ONLINE;
                                    Log.i("BLE", "FIRMWARE_STATUS_ONLINE");

                                    // Send Set Time command
                                    new Timer().schedule(new TimerTask() {
                                        public void run() {
                                            setTime();
                                        }
                                    }, 200);

                                    // Send Set Calibration Config query for the PowerShot
                                    new Timer().schedule(new TimerTask() {
                                        public void run() {
                                            setConfig();
                                        }
                                    }, 400);

                                    // Stored shots are requested only when the status reports any;
                                    // each reply then asks for the next one.
                                    if (shotsInMemory > 0) {
                                        new Timer().schedule(new TimerTask() {
                                            public void run() {
                                                requestShotFromQueue();
                                            }
                                        }, 600);
                                    }

                                } else {
                                    if (!upgrading) {
                                    }
                                }
                                break;
                            case DATA_LIVE_SHOT:
                            case DATA_MEM_SHOT:
                            case DATA_LIVE_PASS:
                            case DATA_MEM_PASS:
                                switch (msgType) {
                                    case DATA_LIVE_SHOT:
                                        Log.i("MainActivity", "DATA_LIVE_SHOT");
                                        break;
                                    case DATA_MEM_SHOT:
                                        Log.i("MainActivity", "DATA_MEM_SHOT");
                                        break;
                                    case DATA_LIVE_PASS:
                                        Log.i("MainActivity", "DATA_LIVE_PASS");
                                        break;
                                    case DATA_MEM_PASS:
                                        Log.i("MainActivity", "DATA_MEM_PASS");
                                        break;
                                }

                                // Every shot or pass payload is 16 bytes, kept whole in BTShot.raw
                                // for its velocity accessors.
                                byte[] dataReceived2 = obj.readBytes(0x10);

                                BTShot btShot = new BTShot();
                                btShot.raw = dataReceived2;

                                // Do we have to update the interface?
                                boolean updateLiveInterface = false;
                                if (msgType == DATA_LIVE_SHOT || msgType == DATA_LIVE_PASS) {
                                    updateLiveInterface = true;
                                }

                                // Memory messages refresh the interface only on the last stored
                                // shot. With shotsInMemory 3, three memory shots count it down to
                                // 2, 1 and 0, and only the third sets the flag.
                                if (msgType == DATA_MEM_SHOT || msgType == DATA_MEM_PASS) {
                                    if (shotsInMemory > 0) {
                                        shotsInMemory--;
                                        if (shotsInMemory == 0) {
                                            updateLiveInterface = true;
                                        }
                                    }
                                }

                                // Filter out any speeds a human can't cause
                                ParseUser user = ParseUser.getCurrentUser();
                                int playerCategory = user.getInt("playerCategory");
                                // Raw speeds are in hundredths. Example: velocity 4500 and
                                // puckVelocity 9000 give 45.0 and 90.0, so the flex difference is
                                // 45.0.
                                float xcheckedCalibratedVelocity = Utility.validatedShotSpeed((float) (btShot.velocity()/100.0), playerCategory);
                                float stickFlexVelocity = (float) (btShot.puckVelocity()/100.0 - btShot.velocity()/100.0);

                                // A shot counts as normal only if the validated speed is positive
                                // and the flex difference is at most 56; otherwise it goes out as
                                // ShotInvalidEvent with the same flag.
                                if (xcheckedCalibratedVelocity > 0 && stickFlexVelocity <= 56) {
                                    // Normal shot
                                    FWDEventBus.getInstance().post(new ShotEvent(btShot, updateLiveInterface));
                                } else {
                                    // Invalid shot
                                    FWDEventBus.getInstance().post(new ShotInvalidEvent(btShot, updateLiveInterface));
                                }

                                // Chains the download: each memory shot processed asks for the
                                // next one until the count reaches zero.
                                if ((msgType == DATA_MEM_SHOT || msgType == DATA_MEM_PASS) && shotsInMemory > 0) {
                                    requestShotFromQueue();
                                }
                                break;
                            default:
                                // Hey, some unknown code of data
                                byte[] texttoprint;
                                // Codes that isCommandSupported accepts but this switch does not
                                // handle land here, for example an incoming 0x10 while ONLINE. The
                                // remaining bytes are logged and the buffer is cleared.
                                texttoprint = obj.readBytes();
                                for (byte i : texttoprint) {
                                    Log.i("**** NOT SUPPORTED - ", String.format("0x%X (%c)", i,i));
                                }
                                obj.clearInputBuffer();
                        }
                    }
                }
                // The superclass hook runs only after the buffer has been drained by the loop.
                super.onDataReceived(obj);
            }
        }

        @Override
        public void onSendingStateChanged(Brsp obj) {

        }

        @Override
        public void onConnectionStateChanged(final Brsp obj) {
            Log.i(TAG, "onConnectionStateChanged state:" + obj.getConnectionState() + " thread id:" + android.os.Process.myTid());

            // Menu changes must run on the UI thread; the invalidation redraws the sensor LED for
            // the new state.
            runOnUiThread(new Runnable() {
                public void run() {
                    //Process the result
                    invalidateOptionsMenu();

                    BluetoothDevice device = obj.getDevice();
                    if (device != null && obj.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                    }
                }
            });

            // On disconnect the battery and firmware version return to their unknown values and
            // scanning restarts for the paired sensor.
            if (_selectedDevice == null || _brsp.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                batteryLevel = -1;
                firmwareVersion = 0;

                // Restart discovery
                resumeDiscovery();
            }
        }

        @Override
        public void onError(Brsp obj, Exception cause) {
            Log.i("MainActivity", "onError:" + cause.getMessage() + " thread id:" + android.os.Process.myTid());
            super.onError(obj, cause);
        }

        @Override
        public void onBrspModeChanged(Brsp obj) {
            Log.i("MainActivity", "onBrspModeChanged obj.getBrspMode()=" + obj.getBrspMode());

            super.onBrspModeChanged(obj);

            // Refreshes the LED icon on the UI thread after a mode change.
            runOnUiThread(new Runnable() {
                public void run() {
                    //Process the result
                    invalidateOptionsMenu();
                }
            });
        }

        @Override
        public void onBrspStateChanged(Brsp obj) {
            Log.i("MainActivity", "onBrspStateChanged obj.getBrspState()=" + obj.getBrspState());
            super.onBrspStateChanged(obj);
            obj.readRssi();
            // When getBrspState() returns 1, the mode is set to 1 and a status query follows 2 s
            // later. The status reply is what moves firmwareStatus to ONLINE.
            if (obj.getBrspState() == 1) {
                _brsp.setBrspMode(1);
                new Timer().schedule(new TimerTask() {
                    public void run() {
                        Log.i(TAG, "----------------------  Do something after");

                        // Send the status query to make sure we are connected
                        statusQuery();
                    }
                }, 2000);
            }
        }

        @Override
        public void onRssiUpdate(Brsp obj) {
            // Don't care
            super.onRssiUpdate(obj);
        }
    };

    private void doConnect() {
        Log.i(TAG, "doConnect");
        // The guard keeps a second scan hit or call from starting another connect while one is in
        // progress or established.
        if (_selectedDevice != null && _brsp.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
            Log.i(TAG, "doConnect -1- _selectedDevice:"+_selectedDevice);
            bluetoothAdapter.cancelDiscovery();
            boolean result = _brsp.connect(getApplicationContext(), _selectedDevice);
            Log.i(TAG, "Connect result:" + result);
        }
        Log.i(TAG, "doConnect -2-");
    }

    private void doDisconnect() {
        Log.i(TAG, "doDisconnect");
        // Skips the call when already disconnected, so repeated teardown requests from pause,
        // destroy and un-pair do nothing extra.
        if(_brsp.getConnectionState() != BluetoothProfile.STATE_DISCONNECTED) {
            _brsp.disconnect();
        }
    }

    /**
     * Both outgoing commands and incoming data types are checked here. Example: in IDLE only 0x10
     * and 0x00 pass, so setTime (0x11) is refused until a status reply sets ONLINE.
     */
    private boolean isCommandSupported(int command) {
        boolean result;
        switch (firmwareStatus) {
            case FIRMWARE_STATUS_IDLE:
                switch (command) {
                    case COMMAND_STATUS_QUERY:
                    case DATA_STATUS:
                        result = true;
                        break;
                    default:
                        result = false;
                }
                break;
            case FIRMWARE_STATUS_ONLINE:
                switch (command) {
                    case DATA_CONFIG:
                    case DATA_STATUS:
                    case DATA_LIVE_SHOT:
                    case DATA_MEM_SHOT:
                    case DATA_LIVE_PASS:
                    case DATA_MEM_PASS:
                    case COMMAND_STATUS_QUERY:
                    case COMMAND_SET_TIME:
                    case COMMAND_FORCE_SLEEP:
                    case COMMAND_FORCE_RESET:
                    case COMMAND_REQUEST_MEM_SHOT:
                    case COMMAND_CONFIG_QUERY:
                    case COMMAND_SET_CONFIG:
                        result = true;
                        break;
                    default:
                        result = false;
                }
                break;
            case FIRMWARE_STATUS_UPGRADE:
                switch (command) {
                    case DATA_FIRMWARE_UPDATE_READY:
                    case DATA_FIRMWARE_ACK:
                    case DATA_FIRMWARE_NACK:
                    case COMMAND_FIRMWARE_UPDATE_QUERY:
                    case COMMAND_FIRMWARE_DATA:
                        result = true;
                        break;
                    default:
                        result = false;
                }
                break;
            default:
                result = false;
        }
        return result;
    }

    private void statusQuery() {
        // The char constant widens to int for the check and narrows to one byte for the packet.
        char command = COMMAND_STATUS_QUERY;
        if (!isCommandSupported(command)) {
            Log.i("MainActivity", "* NOT SUPPORTED - " + command);
        } else {
            Log.i("MainActivity", "STATUS QUERY");
            byte data[] = new byte[1];
            data[0] = (byte) command;
            try {
                // A failed write is only printed; nothing retries it.
                _brsp.writeBytes(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void configQuery() {
        char command = COMMAND_CONFIG_QUERY;
        if (!isCommandSupported(command)) {
            Log.i("MainActivity", "* NOT SUPPORTED - " + command);
        } else {
            Log.i("MainActivity", "CONFIG QUERY");
            byte data[] = new byte[1];
            data[0] = (byte) command;
            try {
                _brsp.writeBytes(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Example: unixTime 0x12345678 is sent as 0x11, 0x78, 0x56, 0x34, 0x12, low byte first.
     */
    private void setTime() {
        char command = COMMAND_SET_TIME;
        if (!isCommandSupported(command)) {
            Log.i("MainActivity", "* NOT SUPPORTED - " + command);
        } else {
            Log.i("MainActivity", "SET TIME");

            // Get the current time stamp
            Date date = new Date();
            // The sensor gets whole seconds since the epoch, the same unit the status reply
            // reports.
            long unixTime = TimeUnit.MILLISECONDS.toSeconds(date.getTime());

            byte[] data = new byte[5];
            data[0] = (byte) command;
            data[1] = (byte) (unixTime & 0xFF);
            data[2] = (byte) ((unixTime >> 8) & 0xFF);
            data[3] = (byte) ((unixTime >> 16) & 0xFF);
            data[4] = (byte) ((unixTime >> 24) & 0xFF);

            try {
                _brsp.writeBytes(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Single-byte command, sent only while ONLINE.
     */
    private void forceSleep() {
        char command = COMMAND_FORCE_SLEEP;
        if (!isCommandSupported(command)) {
            Log.i("MainActivity", "* NOT SUPPORTED - " + command);
        } else {
            byte data[] = new byte[1];
            data[0] = (byte) command;
            try {
                _brsp.writeBytes(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Single-byte command, sent only while ONLINE.
     */
    private void forceReset() {
        char command = COMMAND_FORCE_RESET;
        if (!isCommandSupported(command)) {
            Log.i("MainActivity", "* NOT SUPPORTED - " + command);
        } else {
            byte data[] = new byte[1];
            data[0] = (byte) command;
            try {
                _brsp.writeBytes(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setConfig() {
        char command = COMMAND_SET_CONFIG;
        if (!isCommandSupported(command)) {
            Log.i("MainActivity", "* NOT SUPPORTED - " + command);
        } else {
            Log.i("MainActivity", "WRITE CONFIG");

            // The calibration that SensorCalibrationFragment saves on the user
            ParseUser user = ParseUser.getCurrentUser();
            int gameType = user.getInt("calibrationGameType");
            int stickLength = user.getInt("calibrationStickLength");
            int stickFlex = user.getInt("calibrationStickFlex");

            // Automatic Threshold, on while the field is unset
            boolean automaticThreshold = user.get("calibrationAutomaticThreshold") == null || user.getBoolean("calibrationAutomaticThreshold");

            int impactThreshold = user.getInt("calibrationImpactThreshold");
            int shotThreshold = user.getInt("calibrationShotThreshold");

            // In automatic mode the stored thresholds are replaced by a pair chosen by player
            // category. Example: category 4 gives impact 100 and shot 200, and an unlisted
            // category gives 30 and 100.
            if (automaticThreshold) {
                int playerCategory = user.getInt("playerCategory");

                switch (playerCategory) {
                    case 1:
                        impactThreshold = 30;
                        shotThreshold = 50;
                        break;
                    case 2:
                        impactThreshold = 50;
                        shotThreshold = 100;
                        break;
                    case 3:
                        impactThreshold = 50;
                        shotThreshold = 150;
                        break;
                    case 4:
                        impactThreshold = 100;
                        shotThreshold = 200;
                        break;
                    case 5:
                        impactThreshold = 150;
                        shotThreshold = 500;
                        break;
                    case 6:
                        impactThreshold = 100;
                        shotThreshold = 250;
                        break;
                    case 7:
                        impactThreshold = 50;
                        shotThreshold = 100;
                        break;
                    case 8:
                        impactThreshold = 50;
                        shotThreshold = 100;
                        break;
                    default:
                        impactThreshold = 30;
                        shotThreshold = 100;
                        break;
                }
            }

            // Layout: command, game type, impact threshold as 2 bytes low first, shot threshold as
            // 2 bytes low first, flex, length. Impact 150 goes out as 0x96, 0x00 and shot 500 as
            // 0xF4, 0x01; one-byte fields keep only their low 8 bits.
            byte[] data = new byte[8];
            data[0] = (byte) command;
            data[1] = (byte) gameType;
            data[2] = (byte) (impactThreshold & 0xFF);
            data[3] = (byte) ((impactThreshold >> 8) & 0xFF);
            data[4] = (byte) (shotThreshold & 0xFF);
            data[5] = (byte) ((shotThreshold >> 8) & 0xFF);
            data[6] = (byte) (stickFlex & 0xFF);
            data[7] = (byte) (stickLength & 0xFF);

            try {
                _brsp.writeBytes(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the request 10 ms later from a timer thread rather than from the calling Brsp
     * callback.
     */
    private void requestShotFromQueue() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                sendRequestShotFromQueue();
                // Cancelling from inside the task ends this one-shot timer's thread.
                timer.cancel(); // so the timer's thread ends
            }
        }, 10);
    }

    private void sendRequestShotFromQueue() {
        char command = COMMAND_REQUEST_MEM_SHOT;
        // Refused unless ONLINE, which the status reply sets before any stored shot is requested.
        if (!isCommandSupported(command)) {
            Log.i("MainActivity", "* NOT SUPPORTED - " + command);
        } else {
            byte data[] = new byte[1];
            data[0] = (byte) command;
            try {
                _brsp.writeBytes(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe
    public void onPairingEvent(PairingEvent event) {
        Log.i("MainActivity", "onPairingEvent = " + event);

        // Disconnect if the user un-paired the sensor
        SharedPreferences sharedPref = getSharedPreferences("NSUserDefaults", Context.MODE_PRIVATE);
        String _pairedSensorUUID = sharedPref.getString("PairedSensorUUID", null);

        // A missing preference is treated as un-pairing. Pairing a new sensor does not start a
        // scan here; resumeDiscovery or ResumeDiscoveryEvent does that.
        if (_pairedSensorUUID == null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    stopDiscovery();
                    doDisconnect();
                }
            });
        }
    }

    @Subscribe
    public void onShotEvent(ShotEvent event) {
        // This activity also receives the ShotEvents it posts itself, so every normal shot, live
        // or from memory, is saved here. ShotInvalidEvent is not stored by this class.
        if (event.getBTShot() != null) {
            DatabaseHelper db = new DatabaseHelper(this);
            db.addLiveShot(event.getBTShot());
        }
    }
}
