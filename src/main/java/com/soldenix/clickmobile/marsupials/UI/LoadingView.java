/*
 * A full-size overlay with a centered icon that pulses while shown and absorbs every touch. show
 * makes it visible, fades it to full alpha and starts the pulse. hide cancels the pulse, fades to
 * zero and sets GONE when the fade ends. The overlay starts VISIBLE with its touch listener set,
 * but the pulse runs only after show.
 */
package com.soldenix.clickmobile.marsupials.UI;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.soldenix.clickmobile.marsupials.R;

public class LoadingView extends RelativeLayout implements View.OnTouchListener{

    AppCompatImageView mIcon;
    /**
     * The pulse started by the latest show; hide cancels it.
     */
    ObjectAnimator mLogoAnimation;
    private static final int ANIM_DURATION = 750;

    public LoadingView(Context context) {
        super(context);
        init();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        this.setBackgroundColor(Color.parseColor("#EEFFFFFF"));

        int iconSize = (int) getResources().getDimension(R.dimen.loading_view_icon_size);
        mIcon = new AppCompatImageView(getContext());
        LayoutParams lp = new LayoutParams(iconSize, iconSize);
        lp.addRule(CENTER_IN_PARENT);
        mIcon.setLayoutParams(lp);
        mIcon.setImageResource(R.drawable.service_edge_icon);
        addView(mIcon);

        this.setVisibility(VISIBLE);
        this.setOnTouchListener(this);
    }


    private void stopAnimation() {
        if(mLogoAnimation != null){
            mLogoAnimation.cancel();
        }
    }

    private void playAnimation() {
        // The icon's alpha goes from 0.4 to 1 and its scale from 0.8 to 1 over 750 ms, then back
        // again, repeating until cancelled.
        PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat(ALPHA,0.4f,1);
        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat(SCALE_X,0.8f,1);
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat(SCALE_Y,0.8f,1);
        mLogoAnimation = ObjectAnimator.ofPropertyValuesHolder(mIcon,pvhAlpha,pvhScaleX,pvhScaleY);
        mLogoAnimation.setRepeatCount(ValueAnimator.INFINITE);
        mLogoAnimation.setRepeatMode(ValueAnimator.REVERSE);
        mLogoAnimation.setDuration(ANIM_DURATION);
        mLogoAnimation.start();
    }

    public void show() {
        setVisibility(View.VISIBLE);
        // Clearing the listener first keeps a hide fade still in progress from setting the view
        // GONE after it has been shown again.
        animate().setListener(null).alpha(1).setDuration(ANIM_DURATION).start();
        playAnimation();
    }

    public void hide() {
        stopAnimation();
        animate().alpha(0).setDuration(ANIM_DURATION).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Removing the listener after use stops later animations through this animator
                // from hiding the view.
                setVisibility(View.GONE);
                animate().setListener(null);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // swallow the touch events so the views underneath don't receive them
        return true;
    }
}
