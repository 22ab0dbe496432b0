package com.nordetix.fwdsportscard;

import android.content.Context;

import java.util.Date;

/**
 * Rules shared by the screens: what each player category can reach, the LED colour of each shot
 * value (an R.color id), the score bands and relative timestamps.
 *
 * Player categories are stored as 1 to 8, 0 when unset. Each has a reference stick speed in km/h,
 * and the speed, acceleration, rotation and score limits scale with it.
 */
public class Utility {

    private static final float[] REFERENCE_STICK_SPEED = {80, 40, 55, 70, 85, 110, 90, 70, 60};

    /**
     * The position in R.array.player_categories of each stored category, as ProfileFragment lists
     * them.
     */
    private static final int[] CATEGORY_POSITION = {-1, 0, 1, 3, 4, 5, 6, 7, 2};

    private static float reference(int playerCategory) {
        if (playerCategory < 1 || playerCategory > 8) {
            playerCategory = 0;
        }
        return REFERENCE_STICK_SPEED[playerCategory];
    }

    /** The fastest stick speed a player of the category can cause. */
    private static float maximumStickSpeed(int playerCategory) {
        return 2.5f * reference(playerCategory);
    }

    /** The stick speed when a player of the category can cause it, else 0. */
    public static float validatedShotSpeed(float stickSpeed, int playerCategory) {
        if (stickSpeed > 0 && stickSpeed <= maximumStickSpeed(playerCategory)) {
            return stickSpeed;
        }
        return 0;
    }

    /** The average puck speed, bounded by what a player of the category can cause. */
    public static float adjustedAveragePuckVelocity(float averagePuckVelocity, int playerCategory) {
        return Math.min(averagePuckVelocity, maximumStickSpeed(playerCategory));
    }

    public static String descriptionForCategory(Context context, int playerCategory) {
        if (playerCategory < 1 || playerCategory > 8) {
            return "";
        }
        return context.getResources().getStringArray(R.array.player_categories)[CATEGORY_POSITION[playerCategory]];
    }

    public static int yellowScoreForCategory(int playerCategory) {
        return Math.round(37.5f * reference(playerCategory));
    }

    public static int greenScoreForCategory(int playerCategory) {
        return Math.round(50 * reference(playerCategory));
    }

    /** Green at or above green, yellow at or above yellow, red above 0; nothing measured is grey. */
    private static int ledColor(float value, float yellow, float green) {
        if (value <= 0) {
            return R.color.kColorDisabled;
        } else if (value >= green) {
            return R.color.kColorGreen;
        } else if (value >= yellow) {
            return R.color.kColorYellow;
        }
        return R.color.kColorRed;
    }

    /** Green under green, yellow under yellow, else red, for values where less is better. */
    private static int ledColorBelow(float value, float green, float yellow) {
        if (value <= 0) {
            return R.color.kColorDisabled;
        } else if (value < green) {
            return R.color.kColorGreen;
        } else if (value < yellow) {
            return R.color.kColorYellow;
        }
        return R.color.kColorRed;
    }

    public static int ledColorForShotSpeed(float stickSpeed, int playerCategory) {
        float reference = reference(playerCategory);
        return ledColor(stickSpeed, 0.75f * reference, reference);
    }

    /** Flex gain is puck speed minus stick speed and may be below 0, which is red. */
    public static int ledColorForFlex(float flexGain, int playerCategory) {
        float green = 0.1f * reference(playerCategory);
        if (flexGain >= green) {
            return R.color.kColorGreen;
        } else if (flexGain >= 0) {
            return R.color.kColorYellow;
        }
        return R.color.kColorRed;
    }

    /** Shot time in ms: under 400 is green, under 750 yellow. */
    public static int ledColorForTime(float duration, int playerCategory) {
        return ledColorBelow(duration, 400, 750);
    }

    /** Angle of the shooting motion in degrees: under 45 is green, under 70 yellow. */
    public static int ledColorForAngle(int angle, int playerCategory) {
        return ledColorBelow(angle, 45, 70);
    }

    public static int ledColorForAcceleration(float acceleration, int playerCategory) {
        float reference = reference(playerCategory);
        return ledColor(acceleration, reference * 7 / 80, reference / 8);
    }

    public static int ledColorForAngularRate(int angularRate, int playerCategory) {
        float reference = reference(playerCategory);
        return ledColor(angularRate, 9 * reference, 12 * reference);
    }

    public static int ledColorForScore(int score, int playerCategory) {
        return ledColor(score, yellowScoreForCategory(playerCategory), greenScoreForCategory(playerCategory));
    }

    public static String timestampStringFromDate(Context context, Date date) {
        long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
        if (minutes < 1) {
            return context.getString(R.string.now);
        } else if (minutes < 60) {
            return minutes + context.getString(R.string.m_ago);
        } else if (minutes < 24 * 60) {
            return minutes / 60 + context.getString(R.string.h_ago);
        } else if (minutes < 48 * 60) {
            return context.getString(R.string.yesterday);
        }
        return minutes / (24 * 60) + context.getString(R.string.days_ago);
    }

    /** A sensor timestamp, in Unix seconds. */
    public static String timestampStringFromDate(Context context, long seconds) {
        return timestampStringFromDate(context, new Date(seconds * 1000));
    }
}
