package com.nordetix.fwdsportscard;

/**
 * Tells the pie charts that the shared number format (percent or count) changed.
 */
public class NumberFormatChangedEvent {
}
