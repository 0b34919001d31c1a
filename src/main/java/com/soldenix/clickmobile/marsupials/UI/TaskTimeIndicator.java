/*
 * A timeline marker for a task: a circle tinted by status, a formatted time and an end line. init
 * inflates the task_time_indicator layout, keeps the three child views and adds the layout as this
 * view's only child; the setters then update those children.
 */
package com.soldenix.clickmobile.marsupials.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatImageView;

import com.soldenix.clickmobile.marsupials.Device.TimeUtils;
import com.soldenix.clickmobile.marsupials.R;

public class TaskTimeIndicator extends RelativeLayout {
    AppCompatImageView mImageView;
    TextView mTimeTV;
    View mEndLine;
    public TaskTimeIndicator(Context context) {
        super(context);
        init();
    }

    public TaskTimeIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TaskTimeIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init(){
        // Inflated with no root, so the layout's own root layout attributes are not applied;
        // addView then gives it default params.
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.task_time_indicator,null);

        mImageView = (AppCompatImageView) layout.findViewById(R.id.task_time_circle);
        mTimeTV = (TextView) layout.findViewById(R.id.task_time_textview);
        mEndLine = layout.findViewById(R.id.task_time_end_line);

        addView(layout);

    }

    public void setStatusColor(@ColorInt int color){
        // Tints the circle image with the given color.
        mImageView.setColorFilter(color);
    }

    public void setTime(long time){
        // The long time is rendered with the local time format TimeUtils returns for this context.
        mTimeTV.setText(TimeUtils.getLocalTimeFormat(getContext()).format(time));

    }

    public void setIsLast(boolean isLast){
        // The end line shows only on the last item and is GONE otherwise.
        mEndLine.setVisibility(isLast?VISIBLE:GONE);
    }

    public View getTimeView() {
        return mTimeTV;
    }
}
