package com.nordetix.fwdsportscard;

/**
 * Asks MainActivity to stop scanning and let go of the sensor while another screen scans.
 */
public class PauseDiscoveryEvent {
}
