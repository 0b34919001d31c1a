/*
 * Extends the GOListAdapter rows with a timeline look, which is switched on only when the settings
 * sort by AssignmentStart. In that mode each row hides its divider and colors its goStatus text.
 * If a color change for that position is queued in the inherited colorAnimationInfoList, it is
 * animated once; otherwise the color comes from settingsTaskStatus for the text shown. Errors
 * while coloring are logged, and the row is still returned.
 */
package com.soldenix.clickmobile.marsupials.UI.Adapters;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldenix.clickmobile.marsupials.DAO.DAOArray;
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.Settings.Settings;

public class TasksAdapter extends GOListAdapter {

    private boolean drawTimeLine = false;
    private final static String TIME_PROPERTY = "AssignmentStart";
    private final static String TIME_PROPERTY_AUTO_NAME = "Start_time";
    private static final String TAG = "TasksAdapter";

    public TasksAdapter(Context context,String propertyName, boolean showTaskListStyle)
    {
        super(context,propertyName,showTaskListStyle);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
       final View v = super.getView(position,convertView,parent);
        if (drawTimeLine)
        {
            final DAOObject item = getItem(position);
            v.findViewById(R.id.divider).setVisibility(View.GONE);
            final TextView timeArrivalTv = (TextView)v.findViewById(R.id.goStatus);
            try
            {
                // Each queued change plays once. The entry is removed after the animation starts,
                // so the next bind of this position uses the status color.
                if (colorAnimationInfoList.containsKey(position))
                {
                    GOListAdapter.ColorAnimationInfo colorAnimationInfo = colorAnimationInfoList.get(position);
                    // Change color
                    ValueAnimator color = new ValueAnimator();
                    // Fades from the old color to the new one over 350 ms. ArgbEvaluator blends
                    // each color channel instead of interpolating the raw int.
                    color.setDuration(350L);
                    color.setIntValues(colorAnimationInfo.fromColor, colorAnimationInfo.toColor);
                    color.setEvaluator(new ArgbEvaluator());
                    color.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                    {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator)
                        {
                            int animatedValue = (int) animator.getAnimatedValue();
                            timeArrivalTv.setTextColor(animatedValue);
                        }
                    });

                    long startDelay = 0;
                    color.setStartDelay(startDelay);
                    color.start();

                    colorAnimationInfoList.remove(position);
                }
                else
                {
                    timeArrivalTv.setTextColor(settingsTaskStatus.getColor(String.valueOf(timeArrivalTv.getText())));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error,e);
            }
        }
        return v;
    }

    @Override
    public void setSettings(Settings settings) {
        super.setSettings(settings);

        String prop = settings.getPropertySortProperty();
        // The match ignores case, so a sort property of assignmentstart also enables the timeline.
        // A null or empty property disables it.
        drawTimeLine = (prop != null && !prop.isEmpty() && prop.equalsIgnoreCase(TIME_PROPERTY));
    }

    @Override
    public void setData(DAOArray daoArray)
    {
        super.setData(daoArray);
    }

    @Override
    public void clean()
    {
        super.clean();
        // Drops the status color settings on top of the base cleanup.
        settingsTaskStatus = null;
    }
}
