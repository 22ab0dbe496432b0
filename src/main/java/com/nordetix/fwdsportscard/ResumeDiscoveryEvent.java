package com.nordetix.fwdsportscard;

/**
 * Asks MainActivity to scan for the paired sensor again.
 */
public class ResumeDiscoveryEvent {
}
