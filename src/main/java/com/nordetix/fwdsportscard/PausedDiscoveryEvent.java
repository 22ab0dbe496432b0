package com.nordetix.fwdsportscard;

/**
 * MainActivity's answer to PauseDiscoveryEvent: its scan is stopped and the sensor disconnected.
 */
public class PausedDiscoveryEvent {
}
