package com.nordetix.fwdsportscard;

/**
 * Carries no data; subscribers read MainActivity.batteryLevel when it arrives.
 */
public class BatteryLevelEvent {
	public BatteryLevelEvent() {

	}
}
