/*
 * Pins down Utility's scoring and display rules under Robolectric: shot-speed checks against the
 * player category, score bands, the LED colour each kind of value maps to, category names from the
 * player_categories array and relative timestamps. Expected strings are read from the app's own
 * resources, so the tests follow the translations rather than literal text.
 */
package com.nordetix.fwdsportscard;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Robolectric runner supplies the application and resources that the R.color, R.array and
 * R.string ids resolve against.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void shotSpeedIsValidOnlyUpToWhatTheCategoryCanCause() {
        // A speed the category cannot cause is rejected outright rather than capped: 150 stays 150
        // for category 5 but becomes 0 for category 1, and a zero speed or category 0 also gives
        // 0.
        assertEquals(150f, Utility.validatedShotSpeed(150f, 5), 0);
        assertEquals(0f, Utility.validatedShotSpeed(150f, 1), 0);
        assertEquals(0f, Utility.validatedShotSpeed(0f, 5), 0);
        assertEquals(0f, Utility.validatedShotSpeed(400f, 0), 0);
        // The average is capped instead: 150 in category 1 comes back as 100, while 90 is under
        // that cap and passes unchanged.
        assertEquals(100f, Utility.adjustedAveragePuckVelocity(150f, 1), 0);
        assertEquals(90f, Utility.adjustedAveragePuckVelocity(90f, 1), 0);
    }

    @Test
    public void scoreBandsRiseWithTheCategory() {
        // Categories 0 to 8 are all checked: green must sit strictly above yellow and at most
        // 8000.
        for (int category = 0; category <= 8; category++) {
            assertTrue(Utility.greenScoreForCategory(category) > Utility.yellowScoreForCategory(category));
            assertTrue(Utility.greenScoreForCategory(category) <= 8000);
        }
        assertTrue(Utility.greenScoreForCategory(5) > Utility.greenScoreForCategory(1));
        int green = Utility.greenScoreForCategory(4);
        int yellow = Utility.yellowScoreForCategory(4);
        // Category 4's thresholds are inclusive: its green score gives green, its yellow score
        // gives yellow, one below yellow gives red, and a score of 0 gives the disabled colour.
        assertEquals(R.color.kColorGreen, Utility.ledColorForScore(green, 4));
        assertEquals(R.color.kColorYellow, Utility.ledColorForScore(yellow, 4));
        assertEquals(R.color.kColorRed, Utility.ledColorForScore(yellow - 1, 4));
        assertEquals(R.color.kColorDisabled, Utility.ledColorForScore(0, 4));
    }

    @Test
    public void ledColoursForHigherAndLowerIsBetter() {
        // Higher is better for speed: in category 0, 90 is green, 60 yellow and 30 red, yet 45 is
        // already green in category 1, so the bands depend on the category.
        assertEquals(R.color.kColorGreen, Utility.ledColorForShotSpeed(90f, 0));
        assertEquals(R.color.kColorYellow, Utility.ledColorForShotSpeed(60f, 0));
        assertEquals(R.color.kColorRed, Utility.ledColorForShotSpeed(30f, 0));
        assertEquals(R.color.kColorGreen, Utility.ledColorForShotSpeed(45f, 1));
        // Lower is better for time: 150 is green, 500 yellow, 800 red, and 0 counts as no reading
        // and gives disabled.
        assertEquals(R.color.kColorGreen, Utility.ledColorForTime(150f, 0));
        assertEquals(R.color.kColorYellow, Utility.ledColorForTime(500f, 0));
        assertEquals(R.color.kColorRed, Utility.ledColorForTime(800f, 0));
        assertEquals(R.color.kColorDisabled, Utility.ledColorForTime(0f, 0));
        assertEquals(R.color.kColorGreen, Utility.ledColorForAngle(30, 0));
        assertEquals(R.color.kColorRed, Utility.ledColorForAngle(90, 0));
        // For flex, 0 is yellow rather than disabled, and a negative value is red.
        assertEquals(R.color.kColorGreen, Utility.ledColorForFlex(10f, 0));
        assertEquals(R.color.kColorYellow, Utility.ledColorForFlex(0f, 0));
        assertEquals(R.color.kColorRed, Utility.ledColorForFlex(-3f, 0));
    }

    @Test
    public void categoryNamesFollowTheProfileListOrder() {
        Context context = RuntimeEnvironment.getApplication();
        String[] names = context.getResources().getStringArray(R.array.player_categories);
        // Category numbers do not index the array directly: 1 maps to index 0 and 8 to index 2,
        // while 3 and 7 keep their own index; 0 has no name and gives an empty string.
        assertEquals(names[0], Utility.descriptionForCategory(context, 1));
        assertEquals(names[2], Utility.descriptionForCategory(context, 8));
        assertEquals(names[3], Utility.descriptionForCategory(context, 3));
        assertEquals(names[7], Utility.descriptionForCategory(context, 7));
        assertEquals("", Utility.descriptionForCategory(context, 0));
    }

    @Test
    public void timestampsAreRelativeAndSensorTimeIsInSeconds() {
        Context context = RuntimeEnvironment.getApplication();
        // Every expected date below is an offset from this one reading.
        long now = System.currentTimeMillis();
        assertEquals(context.getString(R.string.now), Utility.timestampStringFromDate(context, new Date(now)));
        assertEquals("5" + context.getString(R.string.m_ago), Utility.timestampStringFromDate(context, new Date(now - 5 * 60000)));
        assertEquals("3" + context.getString(R.string.h_ago), Utility.timestampStringFromDate(context, new Date(now - 3 * 3600000)));
        // 30 hours back is more than a day but reads as yesterday; only 4 days back gets the
        // days_ago suffix.
        assertEquals(context.getString(R.string.yesterday), Utility.timestampStringFromDate(context, new Date(now - 30 * 3600000L)));
        assertEquals("4" + context.getString(R.string.days_ago), Utility.timestampStringFromDate(context, new Date(now - 4 * 86400000L)));
        // The long overload takes sensor time in seconds, so now / 1000 minus 300 reads as 5
        // minutes ago, the same as the Date above.
        assertEquals("5" + context.getString(R.string.m_ago), Utility.timestampStringFromDate(context, now / 1000 - 5 * 60));
    }
}
