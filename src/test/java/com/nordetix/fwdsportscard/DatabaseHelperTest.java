/*
 * Exercises the local shot store in Robolectric's application context. An empty store first yields
 * zero statistics. Three shots are then added, and every count, ordering and aggregate is checked
 * against values worked out from their inputs. Finally, clearing the store is checked.
 */
package com.nordetix.fwdsportscard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * Only timestamp, angle, puck velocity and stick velocity vary between shots, so the duration
     * and acceleration averages come out the same for each shot.
     */
    private static BTShot shot(long timestamp, int angle, int puckVelocity, int stickVelocity) {
        BTShot shot = new BTShot();
        shot.raw = TestSupport.shotRecord(timestamp, 300, angle, puckVelocity, 9807, stickVelocity, 1745);
        return shot;
    }

    @Test
    public void statisticsOfStoredShots() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        assertEquals(0, db.getPowerScore());
        assertEquals(0, db.getAverageFlexGain(), 0);

        BTShot snap1 = shot(100, 50, 2500, 2000);
        BTShot slap = shot(300, 120, 3000, 2000);
        // Added last but timestamped between the others, so the newest-first order and the latest
        // shot must follow timestamps rather than insertion order.
        BTShot snap2 = shot(200, 50, 2000, 2500);
        db.addLiveShot(snap1);
        db.addLiveShot(slap);
        db.addLiveShot(snap2);

        assertEquals(3, db.getShotCount());
        assertEquals(2, db.getSnapshotCount());
        assertEquals(1, db.getSlapshotCount());
        List<BTShot> newestFirst = db.getAllLiveShots();
        assertEquals(300, newestFirst.get(0).timestamp());
        assertEquals(200, newestFirst.get(1).timestamp());
        assertEquals(100, newestFirst.get(2).timestamp());
        assertEquals(300, db.getLatestShot().timestamp());

        // The expected average uses integer division, matching the int the store returns.
        int sum = snap1.powerScore() + slap.powerScore() + snap2.powerScore();
        assertEquals(sum / 3, db.getPowerScore());
        assertEquals(Math.max(snap1.powerScore(), Math.max(slap.powerScore(), snap2.powerScore())), db.getMaximumPowerScore());
        // Columns hold the display values divided by 100: km/h, G.
        assertEquals((90.0 + 108.0 + 72.0) / 3, db.getAveragePuckVelocity(), 0.01);
        assertEquals(108.0, db.getMaximumPuckVelocity(), 0.01);
        assertEquals((90.0 + 72.0) / 2, db.getSnapshotAverageSpeed(), 0.01);
        assertEquals(108.0, db.getSlapshotMaximumSpeed(), 0.01);
        // Flex gain is puck minus stick velocity: 2500-2000, 3000-2000 and 2000-2500 give 18, 36
        // and -18 km/h.
        assertEquals((18.0 + 36.0 - 18.0) / 3, db.getAverageFlexGain(), 0.01);
        assertEquals(10.0, db.getAverageAcceleration(), 0.01);
        assertEquals(300, db.getAverageShotDuration(), 0.01);

        db.deleteAllLiveShots();
        assertEquals(0, db.getShotCount());
    }
}
