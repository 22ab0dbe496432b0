/*
 * Supplies the rows of the profile card's event list. The query factory fetches one user's Event
 * records from the network, newest first, 20 per page. getItemView fills a recycled row with
 * location, timestamp, shot and score details, a game or training line, and like and comment
 * counts. Every row takes its name and small picture from the user given to the constructor, not
 * from the event. isEmpty always reports false.
 */
package com.nordetix.fwdsportscard;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.Date;

public class CardQueryAdapter extends ParseQueryAdapter<ParseObject> implements View.OnClickListener 
{
    private ParseUser selectedUser = null;

    public CardQueryAdapter(Context context, final ParseUser aUser)
    {
        // The factory is called on each load and captures aUser, so every page queries the same
        // user.
        super(context, new ParseQueryAdapter.QueryFactory<ParseObject>()
        {
            @Override
            public ParseQuery<ParseObject> create()
            {
                ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Event");
                query.whereEqualTo("user", aUser);
                // Including the user means event.getParseUser returns a fetched object, which
                // CardFragment passes on to the event details screen.
                query.include("user");
                query.orderByDescending("createdAt");

                query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);

                return query;
            }
        });

        // With 20 objects per page, a further load-more row is drawn by getNextPageView.
        setObjectsPerPage(20);
        selectedUser  = aUser;
    }

    @Override
    public View getItemView(ParseObject object, View v, ViewGroup parent)
    {
        if (v == null)
        {
            v = View.inflate(getContext(), R.layout.activity_event_item, null);
        }

        TextView displayNameLabel = (TextView) v.findViewById(R.id.displayNameLabel);

        TextView timestampLabel = (TextView) v.findViewById(R.id.timestamp);
        TextView locationLabel = (TextView) v.findViewById(R.id.location);
        TextView eventDetails1 = (TextView) v.findViewById(R.id.detail1);
        TextView eventDetails2 = (TextView) v.findViewById(R.id.detail2);

        // Colors are reset on every bind, because a recycled row may still carry the location
        // color set for a different event.
        displayNameLabel.setTextColor(0xffcccccc);

        timestampLabel.setTextColor(0xffcccccc);

        locationLabel.setTextColor(0xffcccccc);

        final ParseObject event = object; 

        String locationString = event.getString("location");

        // A null or empty location shows the dim, italic "somewhere" text.
        if (locationString == null || locationString.length() == 0)
        {
            locationLabel.setTextColor(0xff444444);

            String location = "<i>" + v.getResources().getString(R.string.somewhere) + "</i>";
            locationLabel.setText(Html.fromHtml(location));
        }
        else
        {                            
            locationLabel.setTextColor(0xffffffff);
            locationLabel.setText(Html.fromHtml("<b>" + locationString + "</b>"));
        }

        // getInt returns 0 for a missing field, so a missing count shows as 0 here rather than
        // failing.
        int shotCount = event.getInt("snapCount") + event.getInt("slapCount");
        int averageScore = event.getInt("averageScore");

        Date timestamp = event.getCreatedAt();
        String timestampString = Utility.timestampStringFromDate(getContext(), timestamp);
        timestampLabel.setText(timestampString);

        int gameType = event.getInt("type");
        // Any type other than a game is shown as training.
        if (gameType == Constants.kEventTypeGame)
        {
            int goalCount = event.getInt("goalCount");
            int assistsCount = event.getInt("assistCount");

            eventDetails2.setTextColor(0xffcccccc);
            eventDetails2.setText(Html.fromHtml(v.getResources().getString(R.string.goals).toUpperCase() + "  <font color=#FFFFFF><b>" +  goalCount + "</b></font>  -  " + v.getResources().getString(R.string.assists).toUpperCase() + "  <font color=#FFFFFF><b>" + assistsCount + "</b></font>"));
        }
        else
        {
            eventDetails2.setText(Html.fromHtml("<font color=#58A5CC>" + v.getResources().getString(R.string.training).toUpperCase() + "</font>"));
        }

        // Every row uses selectedUser's name, since the query returns only that user's events.
        displayNameLabel.setText(Html.fromHtml("<font color=#F04E29><b>" + selectedUser.getString("displayName") + "</b></font>"));

        eventDetails1.setTextColor(0xffcccccc);
        eventDetails1.setText(Html.fromHtml(v.getResources().getString(R.string.shots).toUpperCase() +  "  <font color=#FFFFFF><b>" + shotCount + "</b></font>  -  " + v.getResources().getString(R.string.avg_score).toUpperCase() + "  <font color=#FFFFFF><b>" + averageScore + "</b></font>"));

        RoundedParseImageView imageView = (RoundedParseImageView)v.findViewById(R.id.profileImage);
        imageView.setPlaceholder(v.getResources().getDrawable(R.drawable.defaultavatar));

        ParseFile imageFile = (ParseFile)selectedUser.get("profilePictureSmall");
        if (imageFile != null)
        {
            imageView.setParseFile(imageFile);
            imageView.loadInBackground();
        }

        int likersCount = event.getInt("likesCount");
        int commentersCount = event.getInt("commentsCount");

        ImageView likeIcon = (ImageView)v.findViewById(R.id.likeIcon);
        TextView likeValueLabel = (TextView)v.findViewById(R.id.likeValueLabel);
        likeValueLabel.setText("" + likersCount);

        // INVISIBLE instead of GONE keeps the row's layout the same whether or not there are
        // likes.
        if (likersCount > 0)
        {
            likeIcon.setVisibility(View.VISIBLE);
            likeValueLabel.setVisibility(View.VISIBLE);
        }
        else
        {
            likeIcon.setVisibility(View.INVISIBLE);
            likeValueLabel.setVisibility(View.INVISIBLE);
        }

        ImageView commentIcon =  (ImageView)v.findViewById(R.id.commentIcon);
        TextView commentValueLabel = (TextView)v.findViewById(R.id.commentValueLabel);
        commentValueLabel.setText("" + commentersCount);

        if (commentersCount > 0)
        {
            commentIcon.setVisibility(View.VISIBLE);
            commentValueLabel.setVisibility(View.VISIBLE);
        }
        else
        {
            commentIcon.setVisibility(View.INVISIBLE);
            commentValueLabel.setVisibility(View.INVISIBLE);
        }

        return v;
    }

    @Override
    public boolean isEmpty()
    {
        // Always false, so the ListView never replaces the list with the fragment's empty text
        // while this adapter is set.
        return false;
    }

    @Override
    public View getNextPageView(View v, ViewGroup parent)
    {
        // A recycled load-more view is returned as it is, because it has no data to bind.
        if (v == null)
        {
            v = View.inflate(getContext(), R.layout.activity_load_more, null);
        }

        return v;
    }

    @Override
    public void onClick(View v) 
    {

    }
}
