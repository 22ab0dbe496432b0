/*
 * Supplies the rows of the activity feed from a Parse query. The query factory ORs two Activity
 * queries. One returns like, comment and event rows from users the current user follows, and the
 * other returns the same types from the current user. The query loads the fromUser, toUser and
 * event pointers with each row, so getItemView can read them without further fetches. getItemView
 * picks one of two layouts by the row's type: an event card with statistics, or a single HTML
 * sentence built by textWithActivity. getNextPageView supplies the "load more" row that Parse
 * shows between pages of 20.
 */
package com.nordetix.fwdsportscard;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ActivityQueryAdapter extends ParseQueryAdapter<ParseObject>
        implements View.OnClickListener
{
    public ActivityQueryAdapter(Context context)
    {
        // The factory runs on every load, so the current user is read when the query is built, not
        // when the adapter is created.
        super(context, new QueryFactory<ParseObject>() {
            public ParseQuery<ParseObject> create() {
                ParseUser user = ParseUser.getCurrentUser();

                // Query for the follow activities of the current user.
                ParseQuery<ParseObject> followingActivitiesQuery =
                        new ParseQuery<ParseObject>("Activity");
                // Collects the follow rows the current user created. Their toUser values are the
                // followed users. The limit of 1000 caps how many follows the subquery takes into
                // account.
                followingActivitiesQuery.whereEqualTo("type", "follow");
                followingActivitiesQuery.whereEqualTo("fromUser", user);
                followingActivitiesQuery.setCachePolicy(
                        ParseQuery.CachePolicy.NETWORK_ONLY);
                followingActivitiesQuery.setLimit(1000);

                // Viewing your own activities
                ParseQuery<ParseObject> activitiesFromCurrentUserQuery =
                        new ParseQuery<ParseObject>("Activity");

                // Activities from people you follow
                ParseQuery<ParseObject> activitiesFromFollowedUsersQuery =
                        new ParseQuery<ParseObject>("Activity");
                // Keeps rows whose fromUser equals the toUser of some matching follow row. For
                // example, if the current user follows B, then B's likes, comments and events
                // match.
                activitiesFromFollowedUsersQuery.whereMatchesKeyInQuery(
                        "fromUser", "toUser", followingActivitiesQuery);

                // The same type list is applied to both branches, so rows of other types, such as
                // follow, are not returned by this query.
                String[] types = {"like", "comment", "event"};
                activitiesFromFollowedUsersQuery.whereContainedIn("type", Arrays.asList(types));

                activitiesFromCurrentUserQuery.whereEqualTo("fromUser", user);
                activitiesFromCurrentUserQuery.whereContainedIn("type", Arrays.asList(types));

                List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
                queries.add(activitiesFromFollowedUsersQuery);
                queries.add(activitiesFromCurrentUserQuery);

                // include makes the pointed-to users and event come back filled in, which
                // getItemView and textWithActivity depend on when they read fields such as
                // displayName.
                ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);
                mainQuery.include("fromUser");
                mainQuery.include("toUser");
                mainQuery.include("event");
                mainQuery.orderByDescending("createdAt");

                mainQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);

                return mainQuery;
            }
        });
        // Each page holds 20 rows. Later pages are requested through the view from
        // getNextPageView.
        setObjectsPerPage(20);
    }

    @Override
    public View getItemView(ParseObject object, View v, ViewGroup parent)
    {
        // The recycled view v is not used here; every call inflates a new layout.
        View itemView = null;
        String type = object.getString("type");

        if (type.equals("event"))
        {
            itemView = View.inflate(getContext(), R.layout.activity_event_item, null);

            // display name
            TextView displayNameView = (TextView) itemView.findViewById(R.id.displayNameLabel);

            // timestamp
            TextView timestampView = (TextView) itemView.findViewById(R.id.timestamp);

            // game location
            TextView locationView = (TextView) itemView.findViewById(R.id.location);

            // shots and avg score
            TextView detail1View = (TextView) itemView.findViewById(R.id.detail1);

            // game type and score
            TextView detail2View = (TextView) itemView.findViewById(R.id.detail2);

            displayNameView.setTextColor(Color.LTGRAY);
            timestampView.setTextColor(Color.LTGRAY);
            locationView.setTextColor(Color.LTGRAY);

            // get the user who captured the event
            ParseUser fromUser = object.getParseUser("fromUser");
            ParseObject event = object.getParseObject("event");

            String locationName = event.getString("location");
            // A null or empty location shows an italic dark-gray placeholder instead of a bold
            // white name.
            if (locationName == null || locationName.length() == 0)
            {
                locationView.setTextColor(Color.DKGRAY);

                String nowhere = "<i>" + itemView.getResources().getString(R.string.somewhere) + "</i>";
                locationView.setText(Html.fromHtml(nowhere));
            }
            else
            {
                locationView.setTextColor(Color.WHITE);
                // htmlEncode runs before the bold tags are added, so characters such as < in the
                // location show as text instead of being parsed by Html.fromHtml.
                locationView.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(locationName) + "</b>"));
            }

            // get event data
            int shotCount = event.getInt("snapCount");
            // The shot total is the sum of both counters: snapCount 12 plus slapCount 5 shows 17.
            shotCount += event.getInt("slapCount");

            int averageScore = event.getInt("averageScore");
            Date dateCaptured = event.getCreatedAt();

            String timestampString = Utility.timestampStringFromDate(getContext(), dateCaptured);
            timestampView.setText(timestampString);

            // see if the event is type game
            int eventType = event.getInt("type");
            // Game events show goals and assists on the second line. Every other event type shows
            // a blue TRAINING label there.
            if (eventType == Constants.kEventTypeGame)
            {
                int goalCount = event.getInt("goalCount");
                int assistsCount = event.getInt("assistCount");

                detail2View.setTextColor(Color.LTGRAY);

                // With 3 goals and 1 assist this gives "GOALS  3  -  ASSISTS  1", with the numbers
                // in bold white and the labels in light gray.
                String details = (itemView.getResources().getString(R.string.goals)).toUpperCase() + "  <font color=#FFFFFF><b>" + goalCount + "</b></font>  -  " +
                        (itemView.getResources().getString(R.string.assists)).toUpperCase() + "  <font color=#FFFFFF><b>" + assistsCount + "</b></font>";

                detail2View.setText(Html.fromHtml(details));
            }
            else
            {
                detail2View.setText(Html.fromHtml("<font color=#58A5CC>" + (itemView.getResources().getString(R.string.training)).toUpperCase() + "</font>"));
            }

            // String.valueOf turns a missing displayName into the text "null", so htmlEncode
            // always receives a string.
            displayNameView.setText(Html.fromHtml("<font color=#F04E29><b>" + TextUtils.htmlEncode(String.valueOf(fromUser.getString("displayName"))) +"</b></font>"));

            // construct the detail labels
            detail1View.setTextColor(Color.LTGRAY);

            String details = (itemView.getResources().getString(R.string.shots)).toUpperCase() + "  <font color=#FFFFFF><b>" + shotCount + "</b></font>  -  " +
                    (itemView.getResources().getString(R.string.avg_score)).toUpperCase() + "  <font color=#FFFFFF><b>" + averageScore + "</b></font>";

            detail1View.setText(Html.fromHtml(details));

            // show the profile image
            RoundedParseImageView profileImageView =
                    (RoundedParseImageView) itemView.findViewById(R.id.profileImage);

            // The default avatar stays visible until the user's small profile picture loads, and
            // stays permanently when the user has none.
            profileImageView.setPlaceholder(itemView.getResources().getDrawable(R.drawable.defaultavatar));

            ParseFile profileImage;
            profileImage = (ParseFile) fromUser.get("profilePictureSmall");
            if(profileImage != null)
            {
                profileImageView.setParseFile(profileImage);
                profileImageView.loadInBackground();
            }

            // populate the likes and comments count
            int likeCount = event.getInt("likesCount");
            int commentCount = event.getInt("commentsCount");

            // like icon
            ImageView likeImageView = (ImageView) itemView.findViewById(R.id.likeIcon);
            TextView likeCountLabel = (TextView) itemView.findViewById(R.id.likeValueLabel);

            // The count text is set even when the label ends up hidden.
            likeCountLabel.setText("" + likeCount);

            if (likeCount > 0)
            {
                likeImageView.setVisibility(View.VISIBLE);
                likeCountLabel.setVisibility(View.VISIBLE);
            }
            else
            {
                // INVISIBLE, not GONE, keeps the icon's space so the row layout does not shift
                // when there are no likes.
                likeImageView.setVisibility(View.INVISIBLE);
                likeCountLabel.setVisibility(View.INVISIBLE);
            }

            // comment icon
            ImageView commentImageView = (ImageView) itemView.findViewById(R.id.commentIcon);
            TextView commentCountLabel = (TextView) itemView.findViewById(R.id.commentValueLabel);

            commentCountLabel.setText("" + commentCount);
            if (commentCount > 0)
            {
                commentImageView.setVisibility(View.VISIBLE);
                commentCountLabel.setVisibility(View.VISIBLE);
            }
            else
            {
                commentImageView.setVisibility(View.INVISIBLE);
                commentCountLabel.setVisibility(View.INVISIBLE);
            }

        }
        else
        {
            ParseUser fromUser = object.getParseUser("fromUser");

            itemView = View.inflate(getContext(), R.layout.activity_comment_item, null);

            // activity description
            TextView textLabel = (TextView) itemView.findViewById(R.id.cellShotIndexLabel);

            textLabel.setTextColor(Color.LTGRAY);

            // textWithActivity returns HTML, and it returns an empty string for types it does not
            // handle, which leaves the label blank.
            String text = textWithActivity(object);
            textLabel.setText(Html.fromHtml(text));

            // profile image
            ParseImageView profileImageView = (ParseImageView) itemView.findViewById(R.id.profileImage);
            ParseFile profileImage;
            profileImage = (ParseFile) fromUser.get("profilePictureSmall");
            if (profileImage != null)
            {
                profileImageView.setParseFile(profileImage);
                profileImageView.loadInBackground();
            }
        }
        return itemView;
    }

    @Override
    public void onClick(View view)
    {
    }

    @Override
    public View getNextPageView(View v, ViewGroup parent)
    {
        // A view passed in for reuse is returned unchanged, so the layout is inflated only once
        // per recycled view.
        if (v == null) {
            // Inflated only when no view is passed in to reuse.
            v = View.inflate(getContext(), R.layout.activity_load_more, null);
        }
        return v;
    }

    /**
     * Builds the HTML sentence for a non-event row. It chooses the wording from the type and from
     * whether the receiving user, the acting user, or both are the current user, comparing
     * objectIds rather than object references.
     */
    private String textWithActivity(ParseObject activity)
    {
        ParseUser currentUser = ParseUser.getCurrentUser();
        ParseUser user = activity.getParseUser("fromUser");
        ParseUser toUser = activity.getParseUser("toUser");

        String fromUserString = "<font color=#F04E29><b>" + TextUtils.htmlEncode(String.valueOf(user.getString("displayName"))) +"</b></font>";
        String toUserString = "<font color=#F04E29><b>" + TextUtils.htmlEncode(String.valueOf(toUser.getString("displayName"))) +"</b></font>";

        String text = "";
        String type = activity.getString("type");

        if(type.equals("like"))
        {
            // A like on the current user's own content reads "you like your own" when they liked
            // it themselves, and "X liked your" otherwise.
            if(toUser.getObjectId().equals(currentUser.getObjectId()))
            {
                if(user.getObjectId().equals(toUser.getObjectId()))
                {
                    text = getContext().getResources().getString(R.string.you_like_own);
                }
                else
                {
                    text = fromUserString + " " +  getContext().getResources().getString(R.string.liked_your);
                }
            }
            else
            {
                // On someone else's content, a self-like reads "X liked own event", and any other
                // like names both users.
                if(user.getObjectId().equals(toUser.getObjectId()))
                {
                    text = fromUserString + " " +  getContext().getResources().getString(R.string.liked_own_event);
                }
                else
                {
                    text = fromUserString + " " +  getContext().getResources().getString(R.string.liked_event) + " " + toUserString;
                }
            }
        }
        else if(type.equals("comment"))
        {
            // The text is encoded first and newlines are turned into <br> afterwards. Reversing
            // the order would escape the <br> tags, and without the replacement Html.fromHtml
            // would fold the line breaks into spaces.
            String comment = TextUtils.htmlEncode(activity.getString("content"));
            comment = comment.replace("\n", "<br>");

            // Which comment phrase is used depends only on whether the event belongs to the
            // current user.
            if(toUser.getObjectId().equals(currentUser.getObjectId()))
            {
                text = fromUserString + " " + getContext().getResources().getString(R.string.commented_event) + "<br> <font color=#FFFFFF>" + comment + "</font>";
            }
            else
            {
                text = fromUserString + " " + getContext().getResources().getString(R.string.wrote_comment) + "<br> <font color=#FFFFFF>" + comment + "</font>";
            }
        }
        else if(type.equals("joined"))
        {
            text = fromUserString + " joined";
        }
        else if(type.equals("follow"))
        {
            // A follow of the current user reads "X is following you", and any other follow names
            // both users.
            if(toUser.getObjectId().equals(currentUser.getObjectId()))
            {
                text = fromUserString + " " + getContext().getResources().getString(R.string.is_following_you);
            }
            else
            {
                text = fromUserString + " " + getContext().getResources().getString(R.string.is_following) + " " + toUserString;
            }
        }
        else if(type.equals("event"))
        {
            text = fromUserString + " " + getContext().getResources().getString(R.string.added_event);
        }

        return text;
    }
}
