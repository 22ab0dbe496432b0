package com.nordetix.fwdsportscard;

/**
 * Carries no data; subscribers read BTManager.batteryLevel when it arrives.
 */
public class BatteryLevelEvent {
	public BatteryLevelEvent() {

	}
}
