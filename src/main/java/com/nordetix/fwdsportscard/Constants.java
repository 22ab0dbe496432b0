/*
 * Holds app-wide fixed values: thresholds, image sizes, a unit conversion factor, integer codes
 * for units, shot types and event types, and a permission request code. Most entries are the class
 * and field names used when reading and writing Parse objects for users, activities, events and
 * installations. Keeping them in one place lets every reader and writer of a field agree on its
 * spelling.
 */
package com.nordetix.fwdsportscard;

public class Constants
{
	/**
	 * The smallest number of shots for an average; where it is enforced lies outside this class.
	 */
	public static final int kMinimumShotsForAverage = 10;
    public static final int kMediumThumbnailImageSize = 384;
    public static final int kSmallThumbnailImageSize = 68;
    /**
     * Multiplies kilometres to get miles, so 100 km/h becomes about 62.1 mph.
     */
    public static final double kMetricToImperialRatio = 0.621371;
    /**
     * Codes stored under kPAPUserUnitsKey to choose between imperial and metric display.
     */
    public static final int kUserUnitsImperial = 0;
    public static final int kUserUnitsMetric = 1;
    /**
     * Shot type codes put snapshot at 0, while the pie chart's arrays put slapshot first, so a
     * type code cannot be used directly as a chart index.
     */
    public static final int kShotTypeSnapshot = 0;
    public static final int kShotTypeSlapshot = 1;
    /**
     * Event type codes start at 1, so 0 matches neither kind.
     */
    public static final int kEventTypeGame = 1;
    public static final int kEventTypeTraining = 2;

    /**
     * Identifies the coarse-location permission request when its result comes back to
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_COARSE_LOCATION_PERMISSIONS = 100;

    public static final String kPAPUserPrivateChannelKey = "channel";

    /**
     * Field names on the Parse user object; changing a string here changes which stored column is
     * read or written.
     */
    public static final String kPAPUserDisplayNameKey             = "displayName";
    public static final String kPAPUserDisplayNameForSearchKey    = "displayNameForSearch";
    public static final String kPAPUserFacebookIDKey              = "facebookId";
    public static final String kPAPUserProfilePicSmallKey         = "profilePictureSmall";
    public static final String kPAPUserProfilePicMediumKey        = "profilePictureMedium";
    public static final String kPAPUserFacebookEmailKey           = "facebookEmail";

    public static final String kPAPUserBirthdayKey                = "birthday";
    public static final String kPAPUserGenderKey                  = "gender";
    public static final String kPAPUserHeightKey                  = "height";
    public static final String kPAPUserWeightKey                  = "weight";
    public static final String kPAPUserUnitsKey                   = "units";

    public static final String kPAPUserPlayerNumberKey            = "playerNumber";
    public static final String kPAPUserPlayerPositionKey          = "playerPosition";
    public static final String kPAPUserPlayerShootsKey            = "playerShoots";
    public static final String kPAPUserPlayerCategoryKey          = "playerCategory";

    /**
     * The event calibration keys below repeat these same strings, so calibration fields share one
     * name on both user and event objects.
     */
    public static final String kPAPUserCalibrationGameTypeKey           = "calibrationGameType";
    public static final String kPAPUserCalibrationImpactThresholdKey    = "calibrationImpactThreshold";
    public static final String kPAPUserCalibrationAutomaticThresholdKey = "calibrationAutomaticThreshold";
    public static final String kPAPUserCalibrationShotThresholdKey      = "calibrationShotThreshold";
    public static final String kPAPUserCalibrationStickBrandKey         = "calibrationStickBrand";
    public static final String kPAPUserCalibrationStickLengthKey        = "calibrationStickLength";
    public static final String kPAPUserCalibrationStickFlexKey          = "calibrationStickFlex";
    public static final String kPAPUserCalibrationStickModelKey         = "calibrationStickModel";

    public static final String kPAPUserLocationKey                = "location";

    /**
     * Parse class name for activity records; the keys below name its fields.
     */
    public static final String kPAPActivityClassKey               = "Activity";

    public static final String kPAPActivityTypeKey                = "type";
    public static final String kPAPActivityFromUserKey            = "fromUser";
    public static final String kPAPActivityToUserKey              = "toUser";
    public static final String kPAPActivityContentKey             = "content";
    public static final String kPAPActivityEventKey               = "event";

    /**
     * Values stored in the activity's type field; "event" is both a type value here and, through
     * kPAPActivityEventKey, a field name.
     */
    public static final String kPAPActivityTypeLike               = "like";
    public static final String kPAPActivityTypeFollow             = "follow";
    public static final String kPAPActivityTypeComment            = "comment";
    public static final String kPAPActivityTypeJoined             = "joined";
    public static final String kPAPActivityTypeEvent              = "event";

    /**
     * Parse class name for events; its type field shares the name "type" with activities.
     */
    public static final String kPAPEventClassKey                 = "Event";
    public static final String kPAPEventTypeKey                  = "type";
    public static final String kPAPEventUserKey                  = "user";
    /**
     * The chart's card mode reads these same slap and snap count names from a user object, not
     * only from events.
     */
    public static final String kPAPEventSlapCountKey             = "slapCount";
    public static final String kPAPEventSlapAverageSpeedKey      = "slapAverageSpeed";
    public static final String kPAPEventSlapMaximumSpeedKey      = "slapMaximumSpeed";
    public static final String kPAPEventSnapCountKey             = "snapCount";
    public static final String kPAPEventSnapAverageSpeedKey      = "snapAverageSpeed";
    public static final String kPAPEventSnapMaximumSpeedKey      = "snapMaximumSpeed";
    public static final String kPAPEventAveragePuckVelocityKey   = "averagePuckVelocity";
    public static final String kPAPEventMaximumPuckVelocityKey   = "maximumPuckVelocity";
    public static final String kPAPEventEfficiencyRedKey         = "efficiencyRed";
    public static final String kPAPEventEfficiencyYellowKey      = "efficiencyYellow";
    public static final String kPAPEventEfficiencyGreenKey       = "efficiencyGreen";
    public static final String kPAPEventAverageScoreKey          = "averageScore";
    public static final String kPAPEventMaximumScoreKey          = "maximumScore";
    public static final String kPAPEventCommentsCountKey         = "commentsCount";
    public static final String kPAPEventLikesCountKey            = "likesCount";
    public static final String kPAPEventAssistCountKey           = "assistCount";
    public static final String kPAPEventGoalCountKey             = "goalCount";
    /**
     * Field holding an event's shots.
     */
    public static final String kPAPEventShotsKey                 = "shots";

    public static final String kPAPEventLocationKey                   = "location";

    /**
     * Calibration settings stored on an event alongside its results.
     */
    public static final String kPAPEventCalibrationGameTypeKey           = "calibrationGameType";
    public static final String kPAPEventCalibrationImpactThresholdKey    = "calibrationImpactThreshold";
    public static final String kPAPEventCalibrationAutomaticThresholdKey = "calibrationAutomaticThreshold";
    public static final String kPAPEventCalibrationShotThresholdKey      = "calibrationShotThreshold";
    public static final String kPAPEventCalibrationStickBrandKey         = "calibrationStickBrand";
    public static final String kPAPEventCalibrationStickLengthKey        = "calibrationStickLength";
    public static final String kPAPEventCalibrationStickFlexKey          = "calibrationStickFlex";
    public static final String kPAPEventCalibrationStickModelKey         = "calibrationStickModel";

    /**
     * Profile fields copied onto an event use a "profile" prefix, and some names are shortened:
     * the player number is stored as "profileNumber", not "profilePlayerNumber".
     */
    public static final String kPAPEventProfileGenderKey          = "profileGender";
    public static final String kPAPEventProfileHeightKey          = "profileHeight";
    public static final String kPAPEventProfileWeightKey          = "profileWeight";
    public static final String kPAPEventProfilePlayerNumberKey    = "profileNumber";
    public static final String kPAPEventProfilePlayerPositionKey  = "profilePosition";
    public static final String kPAPEventProfilePlayerShootsKey    = "profileShoots";
    public static final String kPAPEventProfilePlayerCategoryKey  = "profileCategory";

    /**
     * Field names on the Parse installation object, which links a device to a user and to push
     * channels.
     */
    public static final String kPAPInstallationUserKey            = "user";
    public static final String kPAPInstallationChannelsKey        = "channels";

    public static final String kPAPInstallationSensorsKey         = "sensors";

    /**
     * Installation fields named for each kind of push notification: likes, followers, comments and
     * events.
     */
    public static final String kPAPInstallationPushLikesKey       = "pushLikes";
    public static final String kPAPInstallationPushFollowersKey   = "pushFollowers";
    public static final String kPAPInstallationPushCommentsKey    = "pushComments";
    public static final String kPAPInstallationPushEventsKey      = "pushEvents";
}
