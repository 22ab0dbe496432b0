/*
 * Shows a user's profile card: a header with name, bio, category, picture and career stats above a
 * paged list of that user's Event records from CardQueryAdapter. onActivityCreated picks the user:
 * the signed-in user when selectedUserId is null, or otherwise one fetched by objectId in the
 * background. Then loadUserInfo fills the header, and postCreate attaches the header and the
 * adapter. The static isDirty flag asks for the event list to be reloaded on the next onResume.
 * Taps on the header's sections open other screens, and taps on list rows open event details.
 */
package com.nordetix.fwdsportscard;

import android.app.ListFragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardFragment extends ListFragment implements View.OnClickListener
{
    /**
     * Static, so one flag is shared by every instance. In this class only onResume reads it, and
     * it clears it after reloading the adapter.
     */
    public static Boolean isDirty = false;

    private CardQueryAdapter adapter;

    /**
     * Inflated in onCreateView and added as a list header in postCreate. loadUserInfo and its
     * callbacks look up every label inside it.
     */
    View headerView;

    private ParseUser selectedUser = null;
    /**
     * Null means the signed-in user's own card. onClick forwards the value unchanged to the
     * followers, following and chart screens.
     */
    protected String selectedUserId = null; 

    /**
     * Kept as a field so onDestroyView can detach the same listener instance from the adapter.
     */
    private ParseQueryAdapter.OnQueryLoadListener<ParseObject> listener = null;

    private RelativeLayout relativeLayout1 = null;
    private RelativeLayout relativeLayout2 = null;
    private RelativeLayout relativeLayout3 = null;
    private RelativeLayout relativeLayout4 = null;

    public CardFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        
        // Inflated with no parent, because the ListView takes it as a header later in postCreate.
        headerView = inflater.inflate(R.layout.fragment_card, null);

        relativeLayout1 = (RelativeLayout)headerView.findViewById(R.id.relativeLayout1);
        relativeLayout1.setOnClickListener(this);

        relativeLayout2 = (RelativeLayout)headerView.findViewById(R.id.relativeLayout2);
        relativeLayout2.setOnClickListener(this);
        
        relativeLayout3 = (RelativeLayout)headerView.findViewById(R.id.relativeLayout3);
        relativeLayout3.setOnClickListener(this);
        
        relativeLayout4 = (RelativeLayout)headerView.findViewById(R.id.relativeLayout4);
        relativeLayout4.setOnClickListener(this);

        // The ListFragment's default view holds the list together with its progress spinner, and
        // the background goes on that whole view.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        rootView.setBackgroundResource(R.drawable.uiviewbackground);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        setListShown(false);

        // The own card can be filled at once from the cached current user. Any other card needs a
        // background query first.
        if (selectedUserId == null)
        {
            selectedUser = ParseUser.getCurrentUser();

            loadUserInfo();

            // The list is hidden again at the end of this method. It stays hidden until the
            // adapter's load listener shows it.
            setListShown(true);

            // postCreate must run after selectedUser is set, because the adapter's query is built
            // from that user.
            postCreate();
        }
        else
        {            
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            // Matching on objectId gives at most one user, so only the first element is used.
            query.whereEqualTo("objectId", selectedUserId);
            query.findInBackground(new FindCallback<ParseUser>()
            {
                public void done(List<ParseUser> objects, ParseException e)
                {
                    try
                    {
                        // An empty result or a null list throws here. The catch then leaves the
                        // header unfilled and no adapter is created, and shows the empty list in
                        // place of the spinner while the view is still there.
                        selectedUser = objects.get(0);
                        loadUserInfo();

                        postCreate();                    
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        // The callback can arrive after the view is destroyed, and setListShown
                        // needs the view to exist.
                        if (getView() != null) {
                            setListShown(true);
                        }
                    }
                }
            });
        }

        // The adapter's isEmpty always returns false, so this text only appears when no adapter
        // has been set, as in the failed lookup.
        setEmptyText(this.getResources().getString(R.string.no_events));

        setHasOptionsMenu(true);

        setListShown(false);
        // A transparent selector keeps the header and the rows from flashing a highlight when
        // tapped.
        getListView().setSelector(android.R.color.transparent);

        getListView().setDivider(new ColorDrawable(getResources().getColor(R.color.kColorDisabled)));
        getListView().setDividerHeight(1);
    }

    /**
     * Called once per view, after selectedUser is known. That is either synchronously in
     * onActivityCreated or from the user query callback.
     */
    private void postCreate()
    {
        adapter = new CardQueryAdapter(getActivity(), selectedUser);
        
        listener = new ParseQueryAdapter.OnQueryLoadListener<ParseObject>()
        {
            public void onLoading()
            {
                setListShown(false);
            }

            public void onLoaded(List<ParseObject> objects, Exception e)
            {
                setListShown(true);                
            }
        };

        adapter.addOnQueryLoadListener(listener);

        // The header is added before setListAdapter, because ListView on older platform versions
        // rejects headers added after an adapter is set.
        if (headerView != null)
        {
            // The header is not selectable and takes list position 0, which is why onListItemClick
            // subtracts one.
            getListView().addHeaderView(headerView, null, false);
        }

        setListAdapter(adapter);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        
        setListAdapter(null);

        // The adapter stays null if the user lookup failed or has not finished yet.
        if (adapter != null && listener != null)
        {
            adapter.removeOnQueryLoadListener(listener);
        }

        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Before postCreate has run there is no list to refresh. In that case the header fill is
        // left to the startup path.
        if (adapter != null)
        {
            // The header is re-read from the already loaded selectedUser object, which is not
            // refetched. The follower and event count requests are sent again.
            loadUserInfo();

            if (isDirty == true)
            {
                adapter.loadObjects();
                isDirty = false;
            }

            // Redraws the rows even without a reload, so changes made to the cached event objects
            // show up.
            adapter.notifyDataSetChanged();        
        }    
    }

    /**
     * Fills every header view from selectedUser and starts two background requests. Everything
     * sits in one try that swallows exceptions. A missing stat field fails its unboxing cast,
     * which stops the fill at that point: later labels keep their old text and neither request is
     * sent.
     */
    protected void loadUserInfo()
    {
        try
        {
            final ParseUser user = selectedUser;

            final TextView displayNameLabel = (TextView) headerView.findViewById(R.id.displayNameLabel);
            displayNameLabel.setText(user.getString("displayName"));

            final TextView locationLabel = (TextView) headerView.findViewById(R.id.locationLabel);
            locationLabel.setText(user.getString("location"));      

            TextView bioLabel = (TextView) headerView.findViewById(R.id.bioLabel);        
            String playerBio = "";

            TextView categoryLabel = (TextView) headerView.findViewById(R.id.categoryLabel);        

            int playerCategory = user.getInt("playerCategory");          
            int playerNumber = user.getInt("playerNumber");      
            int playerPosition = user.getInt("playerPosition");

            String[] playerPositionArray = this.getResources().getStringArray(R.array.player_positions);

            // Example: number 12 and position 2 give "#12 " followed by the second entry of
            // player_positions and a space.
            if (playerNumber > 0)
            {
                playerBio = playerBio + "#" + playerNumber + " ";
            }

            // Positions are 1-based. A value of 0 or one past the array's length adds nothing.
            if (playerPosition > 0 && playerPosition <= playerPositionArray.length)
            {
                playerBio = playerBio + playerPositionArray[playerPosition - 1] + " ";
            }

            bioLabel.setText(playerBio);

            String playerCategoryString = "";
            // A category of 0 or below means none, so the label is left empty.
            if (playerCategory > 0)
            {
                playerCategoryString = Utility.descriptionForCategory(getActivity(), playerCategory);
            }

            categoryLabel.setText(playerCategoryString);

            final RoundedParseImageView imageView = (RoundedParseImageView)headerView.findViewById(R.id.profileImage);
            imageView.setPlaceholder(getResources().getDrawable(R.drawable.defaultavatar));

            ParseFile imageFile = (ParseFile)user.get("profilePictureMedium");
            if (imageFile != null)
            {
                imageView.setParseFile(imageFile);
                imageView.loadInBackground();
            }

            int goalCount = (Integer)user.get("goalCount");
            int assistCount = (Integer)user.get("assistCount");
            
            TextView goalsLabel = (TextView) headerView.findViewById(R.id.goalsLabel);
            goalsLabel.setText("" + goalCount);

            TextView assistsLabel = (TextView) headerView.findViewById(R.id.assistsLabel);
            assistsLabel.setText("" + assistCount);

            int totalShotCount = (Integer)user.get("snapCount") + (Integer)user.get("slapCount");
            int maximumScore = (Integer)user.get("maximumScore");
            
            // Going through toString accepts the stored value whether Parse returns it as an
            // integer or a floating-point number.
            float averagePuckVelocity = Float.valueOf(user.get("averagePuckVelocity").toString());
            
            int shotEfficiencyGreen = (Integer)user.get("efficiencyGreen");
            int shotEfficiencyYellow = (Integer)user.get("efficiencyYellow");
            int shotEfficiencyRed = (Integer)user.get("efficiencyRed");

            ShotStatisticsView snapshotStatsView = (ShotStatisticsView)headerView.findViewById(R.id.snapshotStatsView);
            snapshotStatsView.setMaximumScore(maximumScore);

            // With fewer shots than the minimum, -1.0f is passed in place of an average.
            if (totalShotCount >= Constants.kMinimumShotsForAverage)
            {
                snapshotStatsView.setAveragePuckVelocity(Utility.adjustedAveragePuckVelocity(averagePuckVelocity, playerCategory));
            }
            else
            {
                snapshotStatsView.setAveragePuckVelocity(-1.0f);
            }

            ShotStatistics2View slapshotStatsView = (ShotStatistics2View)headerView.findViewById(R.id.slapshotStatsView);
            slapshotStatsView.setCount(shotEfficiencyGreen, shotEfficiencyYellow, shotEfficiencyRed);

            int averageScore = (Integer)user.get("averageScore");
            TextView scoreLabel = (TextView) headerView.findViewById(R.id.scoreLabel);
            // Zero-padded to four digits, so an average of 87 shows as "0087".
            scoreLabel.setText(String.format("%04d", averageScore));

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("user", user.getObjectId());

            // The cloud function is keyed by the user's objectId and must return a map holding
            // both counts as integers. Any error or other shape leaves the two labels unchanged.
            ParseCloud.callFunctionInBackground("userFriendsInfo", params, new FunctionCallback<Object>()
            {
                @Override
                public void done(Object object, ParseException e)
                {
                    if (e == null)
                    {
                        try
                        {
                            HashMap<String, Object> responseMap = (HashMap<String, Object>)object;
                            int followersCount = (Integer)responseMap.get("followersCount");
                            int followingCount = (Integer)responseMap.get("followingCount");

                            TextView followersLabel = (TextView) headerView.findViewById(R.id.followersLabel);
                            followersLabel.setText("" + followersCount);

                            TextView followingLabel = (TextView) headerView.findViewById(R.id.followingLabel);
                            followingLabel.setText("" + followingCount);
                        }
                        catch(Exception ex) {}
                    }        
                }
            });

            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Event");
            query.whereEqualTo("user", user);
            // NETWORK_ONLY keeps the event count from being served out of a cached result.
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);

            query.countInBackground(new CountCallback()
            {
                @Override
                public void done(int count, ParseException e)
                {
                    try
                    {
                        TextView eventsLabel = (TextView) headerView.findViewById(R.id.eventsLabel);

                        if (e == null)
                        {
                            eventsLabel.setText("" + count);
                        }
                        else
                        {
                            // The label is cleared on failure so it does not keep a count from an
                            // earlier user or an earlier resume.
                            eventsLabel.setText("");
                        }
                    }
                    catch (Exception ex) {}
                }
            });
        }
        catch(Exception ex) {}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // No menu item is handled here.
        switch (item.getItemId())
        {
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        // One is subtracted because the header sits at list position 0, so row 1 is the adapter's
        // first event. A null item is ignored.
        ParseObject object = adapter.getItem(position - 1);
        if (object != null)
        {
            ParseObject event = object;
            ParseUser toUser = object.getParseUser("user");

            // The event and its owner are handed over through static fields, not intent extras.
            // They must be set before the activity starts.
            EventDetailsFragment.selectedEvent = event;
            EventDetailsFragment.selectedToUser = toUser;

            Intent intent = new Intent(getActivity(), EventDetailsActivity.class);
            getActivity().startActivity(intent);         
        }
    }

    @Override
    public void onClick(View v) 
    {
        // The leaderboard opens only when the card shown belongs to the signed-in user.
        if (TextUtils.equals(selectedUser.getObjectId(), ParseUser.getCurrentUser().getObjectId()) && v == relativeLayout1)
        {
            Intent intent = new Intent(getActivity(), LeaderboardActivity.class);
            getActivity().startActivity(intent);
        }

        if (v == relativeLayout2)
        {
            Intent intent = new Intent(getActivity(), FollowersActivity.class);
            // The value is null for the own card, and it is passed on as is.
            intent.putExtra("selectedUserId", selectedUserId);
            getActivity().startActivity(intent);
        }
        else if (v == relativeLayout3)
        {
            Intent intent = new Intent(getActivity(), FollowingActivity.class);
            intent.putExtra("selectedUserId", selectedUserId);
            getActivity().startActivity(intent);
        }
        else if (v == relativeLayout4)
        {
            Intent intent = new Intent(getActivity(), CardChartActivity.class);
            intent.putExtra("selectedUserId", selectedUserId);
            getActivity().startActivity(intent);
        }
    }
}
