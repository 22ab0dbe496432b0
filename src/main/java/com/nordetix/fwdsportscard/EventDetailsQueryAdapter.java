/*
 * Feeds the comment list of EventDetailsFragment with Activity rows of type "comment" for the
 * event held in EventDetailsFragment.selectedEvent, newest first, 20 per page, always fetched from
 * the network. Each row gets one of two layouts, depending on whether the commenter is the event's
 * owner. The commenter's name and comment text are HTML-encoded.
 */
package com.nordetix.fwdsportscard;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.Date;

public class EventDetailsQueryAdapter extends ParseQueryAdapter<ParseObject> {
    public EventDetailsQueryAdapter(final Context context){
        // Use the QueryFactory to construct a PQA that pulls the comments
        // of the selected event
        super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
            public ParseQuery<ParseObject> create() {
                ParseQuery<ParseObject> query =
                  ParseQuery.getQuery("Activity");
                // The static is read each time the factory builds a query, so every reload and
                // every next-page request uses whatever event is selected at that moment.
                query.whereEqualTo("event", EventDetailsFragment.selectedEvent);
                // Including fromUser lets each row read the commenter's name and picture without a
                // separate fetch.
                query.include("fromUser");
                query.whereEqualTo("type", "comment");
                query.orderByDescending("createdAt");
		query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
                return query;
            }
        });
        // Rows arrive in pages of 20; getNextPageView supplies the row that requests the next
        // page.
        this.setObjectsPerPage(20);
    }
    // Override to customize the look of each activity item
    @Override
    public View getItemView(ParseObject activity, View v, ViewGroup parent) {	
	ParseUser commentUser = activity.getParseUser("fromUser");
        ParseUser eventUser = EventDetailsFragment.selectedEvent.getParseUser("user");

	// Compares objectIds: the owner's own comments use the commentme layout and all others use the
	// normal comment layout.
	if (commentUser.getObjectId().equals(eventUser.getObjectId())) {
        	// A new view is inflated every time rather than reusing v, because the recycled view
        	// may have the other layout.
        	v = View.inflate(getContext(),
                	      R.layout.event_details_commentme_item, null);
	} else {
		v = View.inflate(getContext(), R.layout.event_details_comment_item, null);
	}
	
	TextView displayNameView =
              (TextView) v.findViewById(R.id.displayNameLabel);
	TextView timestampView =
              (TextView) v.findViewById(R.id.timestampLabel);
        TextView commentView =
              (TextView) v.findViewById(R.id.commentLabel);
	displayNameView.setTextColor(Color.LTGRAY);
        timestampView.setTextColor(Color.LTGRAY);
        commentView.setTextColor(Color.LTGRAY);

	Date timestamp = activity.getCreatedAt();
	String timestampString = Utility.timestampStringFromDate(getContext(), timestamp);
	timestampView.setText(timestampString);

	String text = "<font color=#F04E29><b>" + TextUtils.htmlEncode(String.valueOf(commentUser.getString("displayName"))) + "</b></font>"; 
	displayNameView.setText(Html.fromHtml(text));
	// The text is encoded first and newlines are then turned into breaks, so user markup stays
	// literal while line breaks survive. For example, "a<b" followed by a newline and "c" becomes
	// "a&lt;b<br>c".
	String comment = TextUtils.htmlEncode(activity.getString("content")).replace("\n", "<br>");
	commentView.setText(Html.fromHtml("<font color=#FFFFFF>" + comment + "</font>"));
	ParseImageView imageView = (ParseImageView) v.findViewById(R.id.profileImage);
	ParseFile imageFile = (ParseFile)commentUser.get("profilePictureSmall");
        if (imageFile != null) {
	        imageView.setParseFile(imageFile);
		imageView.loadInBackground();
	}

	return v;
    }

    @Override
    public View getNextPageView(View v, ViewGroup parent) {
	// A recycled load-more view is returned as it is; a new one is inflated only when none is
	// given.
	if (v == null) {
		v = View.inflate(getContext(), R.layout.activity_load_more, null);       
    	}
    	return v;    
    }
}
