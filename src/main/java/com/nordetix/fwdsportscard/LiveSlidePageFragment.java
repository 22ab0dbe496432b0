/*
 * Hosts a swipeable pager of shot screens, with four image buttons that jump to a page and show
 * which one is selected. The arguments bundle decides the mode. For a card or an event the live
 * shot page is dropped, the adapter reports three pages and the first button is hidden. Both the
 * adapter and updateButtons then shift pager positions up by one, so one page numbering (live
 * shot, efficiency, shot type, score) serves both modes. A category label shows the event's
 * category, the current user's, or nothing for a card.
 */
package com.nordetix.fwdsportscard;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.parse.ParseUser;

public class LiveSlidePageFragment extends Fragment
        implements ViewPager.OnPageChangeListener {
    ViewPager mPager;
    MyAdapter mAdapter;

    /**
     * Copied from the arguments in onCreateView and handed to each chart page the adapter builds;
     * a non-null selectedEventId counts as event mode.
     */
    public Boolean isCard = false;
    public String selectedUserId = null;
    public String selectedEventId = null;

    ImageButton button1;
    ImageButton button2;
    ImageButton button3;
    ImageButton button4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without arguments all three fields keep their defaults, which gives the four-page view
        // for the current user.
        Bundle b = getArguments();
        if (b != null) {
            isCard = b.getBoolean("isCard", false);
            selectedUserId = b.getString("selectedUserId", null);
            selectedEventId = b.getString("selectedEventId", null);
        }

        // Inflate the layout containing the pager
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_pager2, container, false);

        // Cards and events don't show the live shot page
        mAdapter = new MyAdapter(getFragmentManager());
        // Set before setAdapter below, so the pager never sees four pages in card or event mode.
        if(isCard || selectedEventId != null)
            mAdapter.numItems = 3;

        // Locate the ViewPager in fragment_pager2.xml
        mPager = (ViewPager) rootView.findViewById(R.id.pager2);

        mPager.setAdapter(mAdapter);
        // Page changes reach onPageSelected, which refreshes the button images.
        mPager.setOnPageChangeListener(this);

        button1 = (ImageButton) rootView.findViewById(R.id.goto_1);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPager.setCurrentItem(0, true);
            }
        });
        // In three-page mode pager position 0 is the efficiency page, so each remaining button
        // targets one position lower than in four-page mode.
        button2 = (ImageButton) rootView.findViewById(R.id.goto_2);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isCard || selectedEventId != null) {
                    mPager.setCurrentItem(0, true);
                } else {
                    mPager.setCurrentItem(1, true);
                }
            }
        });
        button3 = (ImageButton) rootView.findViewById(R.id.goto_3);
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isCard || selectedEventId != null) {
                    mPager.setCurrentItem(1, true);
                } else {
                    mPager.setCurrentItem(2, true);
                }
            }
        });
        button4 = (ImageButton) rootView.findViewById(R.id.goto_4);
        button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isCard || selectedEventId != null) {
                    mPager.setCurrentItem(2, true);
                } else {
                    mPager.setCurrentItem(3, true);
                }
            }
        });

        if (isCard || selectedEventId != null) {
            // The live shot page does not exist in this mode, so its button is hidden rather than
            // left pointing at another page.
            button1.setVisibility(View.GONE);
        }

        // Needs mPager and all four buttons assigned above; sets the initial highlight.
        updateButtons();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs on the main thread, so runOnUiThread runs the update at once, and the
        // label shows the category as it stands at each resume.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateInterface(false);
            }
        });
    }

    private void updateInterface(boolean animated) {
        TextView categoryValueLabel = (TextView)getView().findViewById(R.id.categoryValueLabel);
        int playerCategory;

        // Event mode is checked before card mode, so a card with an event id still shows the
        // event's category. It is read from the static EventDetailsFragment.selectedEvent, which
        // must already hold that event.
        if(selectedEventId != null) {
            playerCategory = EventDetailsFragment.selectedEvent.getInt("profileCategory");
            categoryValueLabel.setText(Utility.descriptionForCategory(getActivity(), playerCategory));

        }
        else if(isCard) {
            // For a card both the caption and the value are hidden, so no category is shown.
            TextView categoryLabel = (TextView)getView().findViewById(R.id.categoryLabel);
            categoryLabel.setVisibility(View.GONE);

            categoryValueLabel.setVisibility(View.GONE);
        }
        else {
            ParseUser currentUser = ParseUser.getCurrentUser();
            playerCategory = currentUser.getInt("playerCategory");
            categoryValueLabel.setText(Utility.descriptionForCategory(getActivity(), playerCategory));
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        updateButtons();
    }

    private void updateButtons() {
        int selectedPage = mPager.getCurrentItem();
        // Turns the pager position into the page number the switch uses: in card or event mode
        // position 0 becomes 1, which highlights the efficiency button.
        if(isCard || selectedEventId != null)
            selectedPage+=1;

        switch (selectedPage) {
            case 0:
            // Any value outside 0 to 3 also highlights the first button.
            default:
                button1.setImageDrawable(getResources().getDrawable(R.drawable.pagedataselected));
                button2.setImageDrawable(getResources().getDrawable(R.drawable.pageefficiency));
                button3.setImageDrawable(getResources().getDrawable(R.drawable.pageshottype));
                button4.setImageDrawable(getResources().getDrawable(R.drawable.pagescore));
                break;
            case 1:
                button1.setImageDrawable(getResources().getDrawable(R.drawable.pagedata));
                button2.setImageDrawable(getResources().getDrawable(R.drawable.pageefficiencyselected));
                button3.setImageDrawable(getResources().getDrawable(R.drawable.pageshottype));
                button4.setImageDrawable(getResources().getDrawable(R.drawable.pagescore));
                break;
            case 2:
                button1.setImageDrawable(getResources().getDrawable(R.drawable.pagedata));
                button2.setImageDrawable(getResources().getDrawable(R.drawable.pageefficiency));
                button3.setImageDrawable(getResources().getDrawable(R.drawable.pageshottypeselected));
                button4.setImageDrawable(getResources().getDrawable(R.drawable.pagescore));
                break;
            case 3:
                button1.setImageDrawable(getResources().getDrawable(R.drawable.pagedata));
                button2.setImageDrawable(getResources().getDrawable(R.drawable.pageefficiency));
                button3.setImageDrawable(getResources().getDrawable(R.drawable.pageshottype));
                button4.setImageDrawable(getResources().getDrawable(R.drawable.pagescoreselected));
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    /**
     * numItems is 4 by default. The host sets it to 3 to drop the live shot page.
     */
    public class MyAdapter extends FragmentStatePagerAdapter {


        /**
         * Read by getCount and getItem; the host changes it before attaching the adapter to the
         * pager.
         */
        int numItems = 4;

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return numItems;
        }

        @Override
        public Fragment getItem(int position) {
            int adjustedPosition = position;
            // With three pages position 0 maps to case 1, so the live shot page (case 0) is never
            // built in that mode.
            if(numItems==3)
                adjustedPosition+=1;

            switch (adjustedPosition) {
                case 0:
                    return new LiveShotFragment();

                case 1:
                    final ChartEfficiencyFragment chartEfficiencyFragment = new ChartEfficiencyFragment();
                    // Mode and selection are copied into public fields of each chart page when it
                    // is built, so a page reflects this fragment's values at the moment getItem
                    // runs.
                    chartEfficiencyFragment.isCard = isCard;
                    chartEfficiencyFragment.selectedUserId = selectedUserId;
                    chartEfficiencyFragment.selectedEventId = selectedEventId;
                    return chartEfficiencyFragment;

                case 2:
                    final ChartShotTypeFragment chartShotTypeFragment = new ChartShotTypeFragment();
                    chartShotTypeFragment.isCard = isCard;
                    chartShotTypeFragment.selectedUserId = selectedUserId;
                    chartShotTypeFragment.selectedEventId = selectedEventId;
                    return chartShotTypeFragment;

                case 3:
                    final ChartShotScoreFragment chartShotScoreFragment = new ChartShotScoreFragment();
                    chartShotScoreFragment.isCard = isCard;
                    chartShotScoreFragment.selectedUserId = selectedUserId;
                    chartShotScoreFragment.selectedEventId = selectedEventId;
                    return chartShotScoreFragment;

                default:
                    return new LiveShotFragment();
            }
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the adapter hands the pager no saved page state to restore.
            return null;
        }
    }

}
