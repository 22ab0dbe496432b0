/*
 * Handles a cloud function result that reports whether a user is followed, and styles the follow
 * button inside the view given through setView. setView must be called before the result arrives.
 * On an error nothing changes.
 */
package com.nordetix.fwdsportscard;

import android.view.View;
import android.widget.Button;

import com.parse.FunctionCallback;
import com.parse.ParseException;

import java.util.HashMap;

public class FunctionCallbackWithView implements FunctionCallback<Object> {

    private View view = null;

    @Override
    public void done(Object object, ParseException parseException) {

        try {
            if (parseException == null) {
                HashMap<String, Object> map = (HashMap<String, Object>) object;
                // A value of 1 shows a gray Unfollow button; any other value shows an orange
                // Follow button. If the key is missing, the view is unset or the result is not a
                // map, the exception is caught and the button is left as it was.
                int isFollowingUser = (Integer)map.get("isFollowingUser");
                Button followButton =
                        (Button) view.findViewById(R.id.followButton);
                if (isFollowingUser == 1) {
                    followButton.setBackground(view.getResources().getDrawable(R.drawable.graybarbutton));
                    followButton.setVisibility(View.VISIBLE);
                    followButton.setText(view.getResources().getString(R.string.button_unfollow));
                    followButton.setTextColor(view.getResources().getColor(R.color.kColorLightGray));
                } else {
                    followButton.setBackground(view.getResources().getDrawable(R.drawable.orangebarbutton));
                    followButton.setVisibility(View.VISIBLE);
                    followButton.setText(view.getResources().getString(R.string.button_follow));
                    followButton.setTextColor(view.getResources().getColor(R.color.kColorOrange));
                }

            }
        } catch (Exception ex) {
        }
    }

    public void setView(View aView) {
        view = aView;
    }
}
