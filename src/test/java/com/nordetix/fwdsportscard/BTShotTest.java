package com.nordetix.fwdsportscard;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BTShotTest {

    private static BTShot shot(byte[] raw) {
        BTShot shot = new BTShot();
        shot.raw = raw;
        return shot;
    }

    @Test
    public void decodesASixteenByteRecordInDisplayUnits() {
        BTShot shot = shot(TestSupport.shotRecord(0x6B000001L, 300, 50, 2500, 9807, 2000, 1745));
        assertEquals(0x6B000001L, shot.timestamp());
        assertEquals(300, shot.duration());
        assertEquals(2864, shot.angle());          // radians x100 to degrees x100
        assertEquals(9000, shot.puckVelocity());   // m/s x100 to km/h x100
        assertEquals(1000, shot.acceleration());   // m/s2 x100 to G x100
        assertEquals(7200, shot.velocity());
        assertEquals(99981, shot.angularRate());
        assertEquals(1800, shot.flexGainValue(), 0);
        assertEquals(0, shot.type());
        assertEquals(1, shot(TestSupport.shotRecord(1, 300, 120, 0, 0, 0, 0)).type());
    }

    @Test
    public void legacyTenByteRecordKeepsRawValuesAndHasNoLaterFields() {
        byte[] legacy = new byte[10];
        System.arraycopy(TestSupport.shotRecord(5, 300, 2, 10, 99, 99, 99), 0, legacy, 0, 10);
        BTShot shot = shot(legacy);
        assertEquals(2, shot.angle());
        assertEquals(10, shot.puckVelocity());
        assertEquals(0, shot.acceleration());
        assertEquals(0, shot.velocity());
        assertEquals(0, shot.angularRate());
    }

    @Test
    public void powerScoreAddsBandsAndWeightedTerms() {
        // 400 (300 ms) + 400 (28.64 deg) + 559 (puck) + 500 (10 G) + 447 (stick) + 1000 (rate) + 559 (flex)
        assertEquals(3865, shot(TestSupport.shotRecord(1, 300, 50, 2500, 9807, 2000, 1745)).powerScore());
        // No band for 1200 ms or 183 deg, no flex term when the puck is slower than the stick.
        assertEquals(224 + 336, shot(TestSupport.shotRecord(1, 1200, 320, 1000, 0, 1500, 0)).powerScore());
        // A worse angle band never scores more: 34 deg (good) against 86 deg (bad), all else equal.
        assertTrue(shot(TestSupport.shotRecord(1, 1200, 60, 0, 0, 0, 0)).powerScore()
                > shot(TestSupport.shotRecord(1, 1200, 150, 0, 0, 0, 0)).powerScore());
    }
}
