/*
 * A horizontal bar of cancel and save buttons packed to the end, forwarding clicks to an optional
 * SubActionBarListener. Each button can be relabelled, and disabling one also removes it from the
 * layout. show and hide slide the bar by animating its top margin by its measured height over 300
 * ms. Because the margin is written into the layout params on every frame, the end position stays
 * after the animation finishes.
 */
package com.soldenix.clickmobile.marsupials.UI;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.LinearLayout;

import com.soldenix.clickmobile.marsupials.R;

public class SubActionBar extends LinearLayout {

    SubActionBarListener listener;
    Button mNegativeBtn;
    Button mPositiveBtn;

    public SubActionBar(Context context) {
        super(context);
        init();
    }

    public SubActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SubActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setListener(SubActionBarListener listener) {
        this.listener = listener;
    }
    private void init(){

        // The same padding on all four sides.
        int padding = (int)getResources().getDimension(R.dimen.sub_action_bar_padding);

        setPadding(padding,padding,padding,padding);
        setBackgroundResource(R.color.colorPrimary);
        // Children are packed to the end, with cancel added before save.
        setGravity(Gravity.END);

        // negative button
        mNegativeBtn = createActionButton(R.string.cancel, new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });
        // Fixed English descriptions, independent of the localized button text.
        mNegativeBtn.setContentDescription("cancel");
        this.addView(mNegativeBtn);

        // positive button
        mPositiveBtn = createActionButton(R.string.save, new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });
        mPositiveBtn.setContentDescription("save");
        this.addView(mPositiveBtn);

    }


    /**
     * Builds a white-text button on a transparent ripple background that calls the given listener.
     */
    private Button createActionButton(int textId, OnClickListener listener){
        Button btn = new Button(getContext());
        btn.setText(textId);
        btn.setTextColor(Color.WHITE);
        btn.setBackgroundResource(R.drawable.ripple_transparent);
        btn.setOnClickListener(listener);
        return btn;
    }


    public void setPositiveButtonText(int textId){
        mPositiveBtn.setText(textId);
    }

    public void setPositiveButtonEnabled(boolean enabled){
        mPositiveBtn.setEnabled(enabled);
        // A disabled button is also GONE, so it takes no space and the other button moves to the
        // end.
        mPositiveBtn.setVisibility(enabled?VISIBLE: GONE);
    }
    public void setNegativeButtonText(int textId){
        mNegativeBtn.setText(textId);
    }

    public void setNegativeButtonEnabled(boolean enabled){
        mNegativeBtn.setEnabled(enabled);
        mNegativeBtn.setVisibility(enabled?VISIBLE:GONE);
    }


    private void onCancelClicked(){
        // With no listener set, clicks are ignored.
        if(listener!=null){
            listener.onCancelClicked();
        }
    }

    private void onSaveClicked(){
        if(listener!=null){
            listener.onSaveClicked();
        }
    }


    public void show(){
        // The cast requires the parent to supply MarginLayoutParams.
        final ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) getLayoutParams();

        // Captured once at the start; if the bar has not been measured yet this is 0 and the
        // margin does not move.
        final int initialHeight=getMeasuredHeight();
        final float initialTopMargin=lp.topMargin;
        android.view.animation.Animation a = new android.view.animation.Animation(){

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                // Moves the margin from its start value up by the full height: start -120 with
                // height 120 ends at 0.
                lp.topMargin=(int)(initialTopMargin+(initialHeight*interpolatedTime));
                // Needed on each frame because changing the params object alone does not re-layout
                // the bar.
                requestLayout();
            }
        };


        a.setDuration(300);

        startAnimation(a);

    }

    public void hide(){
        final ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) getLayoutParams();

        final int initialHeight=getMeasuredHeight();

        android.view.animation.Animation a = new android.view.animation.Animation(){

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                // Always runs from 0 to minus the height, whatever the current margin: height 120
                // ends at -120, the start point that show expects.
                lp.topMargin=(int)-(initialHeight*interpolatedTime);
                requestLayout();
            }
        };


        a.setDuration(300);

        startAnimation(a);
    }

    public boolean isPositiveButtonEnabled() {
        // Reports enabled state, which setPositiveButtonEnabled keeps in step with visibility.
        return mPositiveBtn.isEnabled();
    }

    public View getPositiveButton() {

        return mPositiveBtn;
    }
    public View getNegativeButton() {
        return mNegativeBtn;
    }

    public interface SubActionBarListener{
        void onSaveClicked();
        void onCancelClicked();

    }
}
