/*
 * Immutable event carrying one BTShot and a live flag, with the same fields and log format as
 * ShotEvent but a separate type. Bus subscribers can therefore handle it apart from ShotEvent.
 */
package com.nordetix.fwdsportscard;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Posted on the internal event bus.
 */
public class ShotInvalidEvent {

    private final BTShot btShot;
    private final boolean live;

    public ShotInvalidEvent(BTShot btShot, boolean live) {
        this.btShot = btShot;
        this.live = live;
    }

    public BTShot getBTShot() {
        return btShot;
    }

    public boolean getLive() {
        return live;
    }

    @Override
    public String toString() {

        // Each call builds its own formatter, because one SimpleDateFormat must not be shared
        // across threads.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        StringBuilder sb = new StringBuilder();
        // The timestamp is turned into milliseconds, and values in hundredths are shown as
        // decimals, so 250 prints as 2.5.
        sb.append("Shot Event : ")
                .append(df.format(btShot.timestamp() * 1000L)).append(" ")
                .append("velocity=").append((double)btShot.velocity() / 100.0).append(" ")
                .append("duration=").append(btShot.duration()).append(" ")
                .append("angle=").append((double)btShot.angle() / 100.0).append(" ")
                .append("puckVelocity=").append((double)btShot.puckVelocity() / 100.0).append(" ")
                .append("acceleration=").append((double)btShot.acceleration() / 100.0).append(" ")
                .append("angularRate=").append((double)btShot.angularRate() / 100.0);

        return sb.toString();

    }

}
