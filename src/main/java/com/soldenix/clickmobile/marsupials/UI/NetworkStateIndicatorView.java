/*
 * Offline banner built in code, a warning icon beside the offline message on a red background,
 * that slides in from the left on setOffline and out to the right on setOnline. While shown it
 * swallows every touch on itself. When an activity was given through setActivity, both calls also
 * recolor its status bar, with the offline toast shown only on an actual color change; detaching
 * drops the activity, so later calls leave the status bar alone.
 */
package com.soldenix.clickmobile.marsupials.UI;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.soldenix.clickmobile.marsupials.R;

/**
 * Shows online/offline status view
 */

public class NetworkStateIndicatorView extends LinearLayout implements View.OnTouchListener {

    int onlineColor;
    int offlineColor;
    /**
     * Optional; null until setActivity, and again after the view is detached.
     */
    Activity activity;

    public NetworkStateIndicatorView(Context context) {
        super(context);
        init();
    }

    public NetworkStateIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NetworkStateIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    private void init() {
        onlineColor = ContextCompat.getColor(getContext(), R.color.colorPrimaryDark);
        offlineColor = ContextCompat.getColor(getContext(), R.color.offline_color);

        int h = (int) getResources().getDimension(R.dimen.network_state_indicator_height);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
        setLayoutParams(lp);
        int padding = (int) getResources().getDimension(R.dimen.network_state_indicator_padding);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER_VERTICAL);

        // The red background is fixed; the banner only ever appears in the offline state.
        setBackgroundResource(R.color.red);

        int iconSize = (int) getResources().getDimension(R.dimen.network_state_indicator_icon_size);
        AppCompatImageView imageView = new AppCompatImageView(getContext());
        LayoutParams ilp = new LayoutParams(iconSize, iconSize);
        ilp.setMarginEnd(padding);
        imageView.setLayoutParams(ilp);
        imageView.setImageResource(R.drawable.vec_warning_triangle);
        addView(imageView);

        TextView offlineMsgTextView = new TextView(getContext());
        offlineMsgTextView.setTextColor(Color.WHITE);
        offlineMsgTextView.setText(R.string.working_offline_message);
        offlineMsgTextView.setContentDescription("network_status_indicator");
        addView(offlineMsgTextView);
    }

    public void setOffline() {
        if (activity != null) {
            Window window = activity.getWindow();
            // Comparing colors first means the toast appears once per switch to offline, not on
            // every repeated call.
            if (window.getStatusBarColor() != offlineColor) {
                window.setStatusBarColor(offlineColor);
                Toast.makeText(getContext(), R.string.working_offline_message, Toast.LENGTH_LONG).show();
            }
        }

        // An already visible banner is not animated again.
        if (getVisibility() == VISIBLE)
            return;

        setVisibility(VISIBLE);
        Animation slide = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left);
        startAnimation(slide);

        // Touches landing on the banner go to onTouch, which consumes them.
        setOnTouchListener(this);
    }

    public void setOnline() {
        if (activity != null) {
            Window window = activity.getWindow();
            window.setStatusBarColor(onlineColor);
        }

        // A banner that is not visible has nothing to slide out, so only the status bar changes.
        if (getVisibility() != VISIBLE)
            return;

        Animation slide = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_out_right);
        startAnimation(slide);

        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE keeps the banner's space in the layout; since it is no longer VISIBLE,
                // the next setOffline slides it in again.
                setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Touches on the banner are no longer consumed here.
        setOnTouchListener(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the reference keeps the detached view from holding on to the activity.
        activity = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //consume all touches while the indicator is shown
        return true;
    }
}
