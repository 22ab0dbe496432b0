/*
 * Maintains one Bluetooth LE link to a paired sensor and turns its byte messages into app events.
 * The constructor starts an LE scan when a paired address is stored in preferences. The scan
 * callback connects on a matching address, and two seconds later a status query is sent. The
 * status reply sets battery, firmware and the stored-shot count, moves firmwareStatus to online,
 * and schedules the time, config and stored-shot requests. Shot messages are posted as ShotEvents
 * on FWDEventBus; this same object receives them and saves them. firmwareStatus gates which
 * message and command codes are accepted or sent.
 */
package com.nordetix.fwdsportscard;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.blueradios.Brsp;
import com.blueradios.BrspCallback;
import com.parse.ParseUser;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class BTManager {
	
	private final String TAG = "BTManager";
	
	// Singleton instance
	private static BTManager instance = null;
	
	// Managers and adapters
	private final MainActivity mainActivity;
	private final BluetoothAdapter bluetoothAdapter;
	/**
	 * Serial link over BLE: its input buffer is drained in onDataReceived, and every command is
	 * written through it.
	 */
	private final Brsp _brsp;
	
	// Paired Device
	private BluetoothDevice _selectedDevice;

	// Battery level
	public float batteryLevel;
	
	// Firmware version
	private int firmwareVersion;

	// Add the callback for the device discovery.
	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Scan results are used only while disconnected.
			if (_brsp.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
				// The paired address is read from preferences on each scan result, so a change in
				// pairing takes effect without restarting the scan.
				String sensorUUID = mainActivity.getSharedPreferences("NSUserDefaults", Context.MODE_PRIVATE).getString("PairedSensorUUID", null);
				if (sensorUUID != null)
				{
					// Matches on the device's hardware address. The scan is stopped before
					// connecting so no further results arrive during the connection attempt.
					if (sensorUUID.compareTo(device.getAddress()) == 0) {
						_selectedDevice = device;
						stopDiscovery();
						doConnect();
					}
				}
				else {
					// With nothing paired no result can match, so scanning ends.
					stopDiscovery();
				}
			}
		}
	};
	
	// Brsp callback
	private final BrspCallback _brspCallback = new BrspCallback() {
		@Override
		public void onConnectionStateChanged(Brsp brsp) {
			// With a selected device, any state other than disconnected stops the scan. Otherwise
			// battery and firmware reset to 0 and it scans again if an address is paired.
			if ((_selectedDevice != null) && (_brsp.getConnectionState() != BluetoothProfile.STATE_DISCONNECTED)) {				
				stopDiscovery(); // Stop the discovery when connected
			}
			else {
				batteryLevel = 0;
				firmwareVersion = 0;
				resumeDiscovery(); // Resume the discovery when disconnected
			}
		}
		
		@Override
		public void onSendingStateChanged(Brsp brsp) {
		}
		
		// Received from the BLE
		@Override
		public void onDataReceived(Brsp brsp) {
			
			if (firmwareStatus == FIRMWARE_STATUS_UPGRADE)
			{
				// If upgrading, do nothing
				return;
			}
			
			// Each pass reads one type byte and then a fixed 16-byte payload, so several messages
			// queued in the buffer are handled in one call.
			while (brsp.getInputBufferCount() > 0)
			{
				byte[] data = brsp.readBytes(1);
				final int msgType = data[0];
				
				// Until a status reply has set firmwareStatus to online, only DATA_STATUS passes.
				// Any other type discards everything left in the buffer, including messages queued
				// after it.
				if (!isCommandSupported(msgType))
				{
					Log.i(TAG, "**** NOT SUPPORTED - msgType:"+msgType);
					brsp.clearInputBuffer();
					return;
				}
	           	
				switch (msgType) {
					case DATA_STATUS:
						Log.i(TAG, "DATA_STATUS");
						
						data = brsp.readBytes(16);
						// Byte 3 is the firmware byte; the log prints its bits 7-6, 5-4 and 3-0 as
						// a dotted version.
						long Firmware = data[3] & 0xFF;
						long UnixTime = 0;
						
						// Bytes 4-7 form a little-endian timestamp in seconds: 0x10, 0x20, 0x30,
						// 0x40 gives 0x40302010.
						UnixTime |= data[4] & 0xFF;
						UnixTime |= (data[5] & 0xFF) << 8;
						UnixTime |= (data[6] & 0xFF) << 16;
						UnixTime |= (data[7] & 0xFF) << 24;
						
						// Byte 8 is read as a signed byte, so only 0 to 127 give a non-negative
						// percentage.
						int BatteryLevel = data[8];
						short ShotsInMemory = 0;
						// Bytes 9-10 are the little-endian count of shots stored on the sensor:
						// 0x05, 0x01 gives 261.
						ShotsInMemory |= data[9] & 0xFF;
						ShotsInMemory |= (data[10] & 0xFF) << 8;
						
						firmwareVersion = (int)Firmware;
						
						// The percentage is scaled to 0..1 and capped: 85 gives 0.85, and 120
						// gives 1.0.
						batteryLevel = BatteryLevel;
						batteryLevel = batteryLevel / 100;
						batteryLevel = Math.min(batteryLevel, 1);
						
						// The event carries no value; subscribers read batteryLevel, which is
						// already set at this point.
						FWDEventBus.getInstance().post(new BatteryLevelEvent());
						
						shotsInMemory = ShotsInMemory;		
						
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
						
						Log.i(TAG, String.format("READ STATUS - Firmware Ver: %d.%d.%d UNIX Time: %s (%x) Battery Level: %d Shots in memory: %d",
								((Firmware & 0xC0)>>6), ((Firmware & 0x30)>>4), (Firmware & 0x0F), formatter.format(UnixTime * 1000), UnixTime, BatteryLevel, ShotsInMemory));
						
						// Only firmware at or above NEW_FIRMWARE_VERSION moves the link online;
						// older firmware leaves firmwareStatus unchanged, so shot data stays
						// rejected.
						if (firmwareVersion >= NEW_FIRMWARE_VERSION) {
							
							firmwareStatus = FIRMWARE_STATUS_ONLINE;
							Log.i("BLE", "FIRMWARE_STATUS_ONLINE");
							
							// Time, config and the first stored-shot request run on separate
							// timers at 200, 400 and 600 ms, so they go out one after another. By
							// then firmwareStatus is online, which their support checks require.
							new Timer().schedule(new TimerTask() {
								
								@Override
								public void run() {
									setTime();
								}
							}, 200);
							new Timer().schedule(new TimerTask() {
								
								@Override
								public void run() {
									setConfig();
								}
							}, 200*2);
							
							if (shotsInMemory > 0) {
								new Timer().schedule(new TimerTask() {
									
									@Override
									public void run() {
										requestShotFromQueue();
									}
								}, 200*3);
							}
						}
						else if (upgrading) {
						}

												
						break;

					// The four shot types fall through to one parser; each case only logs its own
					// name.
					case DATA_LIVE_SHOT:
						Log.i(TAG, "DATA_LIVE_SHOT");
					case DATA_MEM_SHOT:
						if (msgType == DATA_MEM_SHOT) {
							Log.i(TAG, "DATA_MEM_SHOT");
						}
					case DATA_LIVE_PASS:
						if (msgType == DATA_LIVE_PASS) {
							Log.i(TAG, "DATA_LIVE_PASS");
						}
					case DATA_MEM_PASS:
						if (msgType == DATA_MEM_PASS) {
							Log.i(TAG, "DATA_MEM_PASS");
						}
						data = brsp.readBytes(16);
						BTShot shot = new BTShot();
						shot.raw = data;
						
						boolean isLiveData = ((msgType == DATA_LIVE_SHOT) || (msgType == DATA_LIVE_PASS)); // Live data
						
						boolean isMemShot = ((msgType == DATA_MEM_SHOT) || (msgType == DATA_MEM_PASS)); // Mem shot
						// With 3 stored shots, each memory shot lowers the count to 2, 1 and then
						// 0. The one that reaches 0 is posted as live, and the next shot is
						// requested only while the count stays above 0, so the chain stops itself.
						// Live shots leave the count unchanged.
						if (isMemShot && (shotsInMemory > 0)) {
							shotsInMemory--;
							
							isLiveData |= (shotsInMemory == 0); // Last Memory Shot, need to force to be live
						}
						
						// This object also subscribes to ShotEvent, so onShotEvent saves each
						// posted shot.
						FWDEventBus.getInstance().post(new ShotEvent(shot, isLiveData));
						
						// Fetch the next shot from the queue
						if (isMemShot && (shotsInMemory > 0)) {
							requestShotFromQueue();
						}
						
						break;
						
					case DATA_CONFIG:
						Log.i(TAG, "DATA_CONFIG");
						
						break;
					
					// A code that passes the support check but has no case here, such as a command
					// code, drains and logs the rest of the buffer.
					default:
					{	
						// not a valid command, read out the bytes and log them
						data = brsp.readBytes();
						for (byte b: data) {
							Log.i("**** NOT SUPPORTED - ", String.format("0x%X (%c)", b, b));
						}
						brsp.clearInputBuffer();
					} break;
				}
			}
			super.onDataReceived(brsp);
		}
		
		@Override
		public void onError(Brsp brsp, Exception e) {
			Log.i(TAG, "onError:"+e.getMessage()+" thread id:"+android.os.Process.myTid());
			super.onError(brsp, e);
		}

		@Override
		public void onBrspModeChanged(Brsp brsp) {
			Log.i(TAG, "onBrspModeChanged");
			super.onBrspModeChanged(brsp);
		}

		@Override
		public void onRssiUpdate(Brsp brsp) {
			super.onRssiUpdate(brsp);
		}

		@Override
		public void onBrspStateChanged(Brsp brsp) {
			Log.i(TAG, "onBrspStateChanged thread id:"+android.os.Process.myTid());
			super.onBrspStateChanged(brsp);
			brsp.readRssi();
		}
	};
	
	// Setup the BTManager
	private BTManager(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
		// batteryLevel starts at -1, which differs from the 0 set on disconnect. firmwareStatus
		// starts idle, so only the status exchange is allowed.
		this.batteryLevel = -1;
		this.firmwareStatus = FIRMWARE_STATUS_IDLE;
		
		// Initializes a Brsp.
		this._brsp = new Brsp(_brspCallback, 10000, 10000);
		
		// Initializes Bluetooth adapter.
		BluetoothManager bluetoothManager = (BluetoothManager) mainActivity.getSystemService(Context.BLUETOOTH_SERVICE);
		
		// _brsp is already built before resumeDiscovery runs, because the scan callback reads its
		// connection state.
		this.bluetoothAdapter = bluetoothManager.getAdapter();
		
		// Register the Subscriber
		FWDEventBus.getInstance().register(this);
		
		// Resume the discovery
		resumeDiscovery();
	}
	
	/**
	 * BTManager getter for the main activity
	 * 
	 * @param mainActivity the activity used to create the instance if none exists yet
	 * @return the BTManager instance, or null if none exists and mainActivity is null
	 */
	public static BTManager getDefaultManager(MainActivity mainActivity) {
		// The first call with a non-null activity creates the instance; later calls return that
		// instance and ignore their argument.
		if (instance == null && mainActivity != null) {
			instance = new BTManager(mainActivity);
			return instance;
		}
		return instance;
	}
	
	// Stops discovery and disconnects
	public void destroy() {
		// cancelDiscovery ends classic discovery and stopDiscovery ends the LE scan, both before
		// disconnecting.
		bluetoothAdapter.cancelDiscovery();
		stopDiscovery();
		
		doDisconnect();
	}
	
	// Pause Discover: stops the scan and disconnects
	public void pauseDiscovery() {
		stopDiscovery();
		
		doDisconnect(); // Do disconnect when pause
	}
	
	// Resume Discover use when disconnected
	public void resumeDiscovery() {
		// Without a stored address there is nothing to match, so no scan starts.
		String sensorUUID = mainActivity.getSharedPreferences("NSUserDefaults", Context.MODE_PRIVATE).getString("PairedSensorUUID", null);
		
		if (sensorUUID != null) { // If paired UUID is available
			startDiscovery();
		}
	}
	
	private void startDiscovery() {

		if (bluetoothAdapter != null)
		{
			// Ensures Bluetooth is enabled on the device.
			if (!bluetoothAdapter.isEnabled())
				bluetoothAdapter.enable();
			
			// Stops an LE scan already running with this callback, so the callback is not started
			// twice.
			if (!bluetoothAdapter.isDiscovering())
				bluetoothAdapter.stopLeScan(mLeScanCallback);
				 
			bluetoothAdapter.startLeScan(mLeScanCallback);
		}
	}
	
	private void stopDiscovery() {
		bluetoothAdapter.stopLeScan(mLeScanCallback);
	}
	
	/**
	 * Lowest firmware byte for which a status reply moves the link online.
	 */
	private static final int NEW_FIRMWARE_VERSION = 0x46;
	
	private final String NEW_FIRMWARE_NAME = "FWD_POWERSHOT_V1.0.6";


	// Brsp Protocol
	// Status Command from App to Sensor
	private static final int COMMAND_STATUS_QUERY = 0x10;
	
	/**
	 * Command codes run from 0x10 to 0x18 and sensor data codes from 0 to 8, so both share one int
	 * space without overlap.
	 */
	private static final int COMMAND_SET_TIME = 0x11;
	
	private static final int COMMAND_FORCE_SLEEP = 0x12;
	
	private static final int COMMAND_FORCE_RESET = 0x13;
	
	private static final int COMMAND_REQUEST_MEM_SHOT = 0x14;
	
	private static final int COMMAND_FIRMWARE_UPDATE_QUERY = 0x15;
	
	private static final int COMMAND_FIRMWARE_DATA = 0x16;
	
	private static final int COMMAND_CONFIG_QUERY = 0x18;
	
	private static final int COMMAND_SET_CONFIG = 0x17;
		
	// Data From the Sensor via the BLE
	private static final int DATA_STATUS = 0;
	
	private static final int DATA_LIVE_SHOT = 1; 
	
	private static final int DATA_MEM_SHOT = 2;
	
	private static final int DATA_LIVE_PASS = 3;
	
	private static final int DATA_MEM_PASS = 4;
	
	private static final int DATA_FIRMWARE_UPDATE_READY = 5;
	
	private static final int DATA_FIRMWARE_ACK = 6;
	
	private static final int DATA_FIRMWARE_NACK = 7;
	
	private static final int DATA_CONFIG = 8;
	
	// Firmware status
	private static final int FIRMWARE_STATUS_IDLE = 0;
	
	private static final int FIRMWARE_STATUS_ONLINE = 1;
	
	private static final int FIRMWARE_STATUS_UPGRADE = 99;
	
	/**
	 * Selects which codes isCommandSupported accepts; a status reply from new enough firmware sets
	 * it to online.
	 */
	private int firmwareStatus;
	
	private static final int FWVER = 2;
	
	private static final int UPGRADE_FIRMWARE = 34;
	
	/**
	 * Stored shots still to fetch: set from the last status reply and lowered by each memory shot.
	 */
	private short shotsInMemory;
	
	private boolean upgrading;
	
	/**
	 * Any status other than online or upgrade, idle included, takes the default branch, where only
	 * the status exchange passes. Online allows shots, config and normal commands; upgrade allows
	 * only firmware-transfer codes. An unlisted number returns false in every status.
	 */
	private boolean isCommandSupported(int number) {
		boolean result = false;
		switch (firmwareStatus) {
			default:
			{
				switch (number) {
					case DATA_STATUS:
					case COMMAND_STATUS_QUERY:
						result = true;
						break;
				}
			}
			break;
			
			case FIRMWARE_STATUS_ONLINE:
			{
				switch (number) {
				
					case DATA_STATUS:
					case DATA_LIVE_SHOT:
					case DATA_MEM_SHOT:
					case DATA_LIVE_PASS:
					case DATA_MEM_PASS:
					case DATA_CONFIG:
					
					case COMMAND_STATUS_QUERY:
					case COMMAND_SET_TIME:
					case COMMAND_FORCE_SLEEP:
					case COMMAND_FORCE_RESET:
					case COMMAND_REQUEST_MEM_SHOT:
					case COMMAND_SET_CONFIG:
					case COMMAND_CONFIG_QUERY:
						result = true;
						break;
				}
			}
			
			break;
			
			case FIRMWARE_STATUS_UPGRADE:
			{
				switch (number) {
					case DATA_FIRMWARE_UPDATE_READY:
					case DATA_FIRMWARE_ACK:
					case DATA_FIRMWARE_NACK:
					case COMMAND_FIRMWARE_UPDATE_QUERY:
					case COMMAND_FIRMWARE_DATA:
						result = true;
						break;
				}
			}
			
			break;
		}
	
		return result;
	}
	
	private void statusQuery() {
		if (!isCommandSupported(COMMAND_STATUS_QUERY))
		{
			Log.i(TAG, "* NOT SUPPORTED - " + (char) COMMAND_STATUS_QUERY);
			return;
		}
		
		Log.i(TAG, "STATUS QUERY");
		
		byte[] dataBytes = new byte[1];
		
        dataBytes[0] = COMMAND_STATUS_QUERY;
        
        try {
        	_brsp.writeBytes(dataBytes); // Status Query;
    		
        } catch (Exception e) {
				e.printStackTrace();
		}
	}
	
	private void configQuery() {
		if (!isCommandSupported(COMMAND_CONFIG_QUERY))
		{
			Log.i(TAG, "* NOT SUPPORTED - " + (char) COMMAND_CONFIG_QUERY);
			return;
		}
		
		Log.i(TAG, "CONFIG QUERY");
		
		byte[] dataBytes = new byte[1];
		
        dataBytes[0] = COMMAND_CONFIG_QUERY;
        
        try {
        	_brsp.writeBytes(dataBytes); // Config Query;
    		
        } catch (Exception e) {
				e.printStackTrace();
		}
	}
	
	private void setTime() {
		if (!isCommandSupported(COMMAND_SET_TIME))
		{
			Log.i(TAG, "* NOT SUPPORTED - " + (char) COMMAND_SET_TIME);
			return;
		}
		
		Log.i(TAG, "SET TIME");
		
		Date today = new Date();
		// Seconds since the epoch, written little-endian in the four bytes after the command; bits
		// above 32 are dropped. For example, 0x12345678 is sent as 0x78, 0x56, 0x34, 0x12.
		long UnixTime = TimeUnit.MILLISECONDS.toSeconds(today.getTime());
		
		byte[] dataBytes = new byte[5];
		
        dataBytes[0] = COMMAND_SET_TIME;
        dataBytes[1] = (byte)(UnixTime & 0xFF);
        dataBytes[2] = (byte)((UnixTime >> 8) & 0xFF);
        dataBytes[3] = (byte)((UnixTime >> 16) & 0xFF);
        dataBytes[4] = (byte)((UnixTime >> 24) & 0xFF);
        
        try {
        	_brsp.writeBytes(dataBytes); // Set time;
    		
        } catch (Exception e) {
				e.printStackTrace();
		}
	}
	
	private void forceSleep() {
		if (!isCommandSupported(COMMAND_FORCE_SLEEP))
		{
			Log.i(TAG, "* NOT SUPPORTED - " + (char) COMMAND_FORCE_SLEEP);
			return;
		}
		
		byte[] dataBytes = new byte[1];
		
        dataBytes[0] = COMMAND_FORCE_SLEEP;
        
        try {
        	_brsp.writeBytes(dataBytes); // Force sleep;
    		
        } catch (Exception e) {
				e.printStackTrace();
		}
	}
	
	private void forceReset() {
		if (!isCommandSupported(COMMAND_FORCE_RESET))
		{
			Log.i(TAG, "* NOT SUPPORTED - " + (char) COMMAND_FORCE_RESET);
			return;
		}
		
		byte[] dataBytes = new byte[1];
		
        dataBytes[0] = COMMAND_FORCE_RESET;
        
        try {
        	_brsp.writeBytes(dataBytes); // Force reset;
    		
        } catch (Exception e) {
				e.printStackTrace();
		}
	}
	
	private void setConfig() {
		if (!isCommandSupported(COMMAND_SET_CONFIG))
		{
			Log.i(TAG, "* NOT SUPPORTED - " + (char) COMMAND_SET_CONFIG);
			return;
		}
		
		Log.i(TAG, "WRITE CONFIG");
		
		SharedPreferences prefs = mainActivity.getSharedPreferences("NSUserDefaults", Context.MODE_PRIVATE);
		int game = prefs.getInt("calibrationGameType", 0);
		int stickLength = prefs.getInt("calibrationStickLength", 0);
		int stickFlex = prefs.getInt("calibrationStickFlex", 0);
		// Automatic threshold is assumed when the preference was never set.
		boolean automaticThreshold = prefs.getBoolean("calibrationAutomaticThreshold", true);
		int impactThreshold = prefs.getInt("calibrationImpactThreshold", 0);
		int shotThreshold = prefs.getInt("calibrationShotThreshold", 0);
		
		if(automaticThreshold)
		{
			// The logged-in Parse user's playerCategory picks both thresholds; any category
			// outside 1-8 gets 30 and 100.
			int category = ParseUser.getCurrentUser().getInt("playerCategory");
			switch(category)
			{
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
		
		// Packet layout: command, game, impact threshold and shot threshold as 16-bit
		// little-endian values, then flex and length as one byte each. Category 5 sends impact 150
		// as 0x96, 0x00 and shot 500 as 0xF4, 0x01.
		byte[] dataBytes = new byte[8];
		
        dataBytes[0] = COMMAND_SET_CONFIG;
        dataBytes[1] = (byte)(game);
        dataBytes[2] = (byte)(impactThreshold & 0xFF);
        dataBytes[3] = (byte)((impactThreshold >> 8) & 0xFF);
        dataBytes[4] = (byte)(shotThreshold & 0xFF);
        dataBytes[5] = (byte)((shotThreshold >> 8) & 0xFF);
        dataBytes[6] = (byte)(stickFlex & 0xFF);
        dataBytes[7] = (byte)(stickLength & 0xFF);
        
        try {
        	_brsp.writeBytes(dataBytes); // Set Config;
    		
        } catch (Exception e) {
				e.printStackTrace();
		}
	}
	
	private void requestShotFromQueue() {
		// The request is sent 10 ms later from a Timer thread, not from the caller's thread. The
		// timer is cancelled once it has sent, so its thread ends.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				sendRequestShotFromQueue();
				timer.cancel();
			}
		}, 10);
	}
	
	private void sendRequestShotFromQueue() {
		// The request is sent only while firmwareStatus is online.
		if (!isCommandSupported(COMMAND_REQUEST_MEM_SHOT))
		{
			Log.i(TAG, "* NOT SUPPORTED - " + (char) COMMAND_REQUEST_MEM_SHOT);
			return;
		}
		
		byte[] dataBytes = new byte[1];
		
        dataBytes[0] = COMMAND_REQUEST_MEM_SHOT;
        
        try {
        	_brsp.writeBytes(dataBytes); // Request Mem Shot From Queue;
    		
        } catch (Exception e) {
				e.printStackTrace();		
		}
	}

	@Subscribe
	public void onPairingEvent(PairingEvent pairingEvent) {
		Log.i(TAG, "onPairingEvent = "+pairingEvent);
	}
	
	@Subscribe
	public void onShotEvent(ShotEvent shotEvent) {
		// Saves every ShotEvent on the bus, including those this class posts from sensor data. A
		// new DatabaseHelper is created for each event.
		DatabaseHelper db = new DatabaseHelper(mainActivity);
		
		db.addLiveShot(shotEvent.getBTShot());
	}
	
	private void doConnect() {
		Log.i(TAG, "doConnect");
		// Connects only when a device is selected and the link is fully disconnected; either way,
		// the status query below is still scheduled.
		if (_selectedDevice != null) {
			if (_brsp.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "doConnect -1- "+"_selectedDevice:"+_selectedDevice);
				boolean result = _brsp.connect(mainActivity, _selectedDevice);
				Log.i(TAG, "Connect result:"+result);
			}
		}
		Log.i(TAG, "doConnect -2-");
		
		// Query the sensor status once the connection had time to settle
		new Timer().schedule(new TimerTask() {
			
			@Override
			public void run() {
				// The reply to this query is what moves firmwareStatus to online.
				Log.i(TAG, "----------------------  Do something after");
				statusQuery();	
			}
		}, 2000);
		
	}
	
	private void doDisconnect() {
		Log.i(TAG, "doDisconnect");
		
		if (_brsp.getConnectionState() != BluetoothProfile.STATE_DISCONNECTED) {
			_brsp.disconnect();
		}
	}
}
