/*
 * A scrolling list of colored, stacked section rows built from FormTab and tag pairs. setSections
 * creates one TextView per visible tab, shaded along a blue gradient and placed by Y. show opens
 * the list from an anchor view: the matching row moves from the anchor's screen position into its
 * slot while the others slide in. Tapping a row slides the rest away and then reports its text and
 * tag to SectionsViewListener. Tapping the container hides everything. isAnimating lets only one
 * show or hide run at a time. mItemHeight is cached by getItemHeight(int), so setSections or
 * onSizeChanged must run before show or hide.
 */
package com.soldenix.clickmobile.marsupials.UI;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.soldenix.clickmobile.marsupials.Automation;
import com.soldenix.clickmobile.marsupials.Device.KeyboardControl;
import com.soldenix.clickmobile.marsupials.R;

import java.util.ArrayList;
import java.util.List;

public class LinearSectionsView extends ScrollView {
    private static final String TAG = "LinearSectionsView";
    /**
     * DURATION times the slides, fades and color change; DELAY holds the other rows back in
     * showAll; DELAY_BETWEEN staggers each row on hide; PIVOT_DURATION times the chosen row's move
     * and resize.
     */
    private static final long DURATION = 300;
    private static final long DELAY = 150L;
    private static final long DELAY_BETWEEN = 20;
    private static final long PIVOT_DURATION = 300L;
    /**
     * RGB bounds of the row gradient: colors step down from the brightest triple toward the
     * darkest, by at most DECREASE per channel per row.
     */
    private static final int DARKEST_R = 0;
    private static final int DARKEST_G = 92;
    private static final int DARKEST_B = 198;
    private static final int BRIGHTEST_R = 102;
    private static final int BRIGHTEST_G = 178;
    private static final int BRIGHTEST_B = 255;
    private static final int DECREASE_R = 18;
    private static final int DECREASE_G = 20;
    private static final int DECREASE_B = 20;
    /**
     * Gap between a row's slot top and the scroll position that centers it; set in onSizeChanged
     * as half the view height minus half a row.
     */
    private float autoScrollYOffset;
    /**
     * Gradient colors indexed like the children of mSectionsLayout; each setSections rebuilds
     * them.
     */
    private int[] sectionsColors;
    /**
     * Set when a show or animated hide begins and cleared by the listener on the last animated
     * row; while set, further show and hide requests return at once.
     */
    private boolean isAnimating;
    /**
     * Row height last computed by getItemHeight(int), read by the no-argument overload during
     * animations.
     */
    private int mItemHeight;
    private int mMinHeight;

    public LinearSectionsView(Context context) {
        super(context);
        init();
    }
    public LinearSectionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public LinearSectionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private RelativeLayout mSectionsLayout;
    private View.OnClickListener mOnClickListener;
    private SectionsViewListener mSectionsViewListener;

    private void init() {
        // Floor for the row height; with many sections the rows stay this tall and the list
        // scrolls.
        mMinHeight = (int) getResources().getDimension(R.dimen.linear_sections_view_item_min_height);

        mSectionsLayout = new RelativeLayout(getContext());
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        mSectionsLayout.setLayoutParams(lp);
        // Tapping the container outside any row slides all rows away.
        mSectionsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide(true);
            }
        });
        addView(mSectionsLayout);

        // Shared by every row. The tapped row is looked up again by its tag, so tags should be
        // distinct. The listener is told only after the other rows have left and the view is
        // hidden; if an animation is already running, hide returns early and the tap is dropped.
        mOnClickListener = new OnClickListener() {
            @Override
            public void onClick(final View view) {
                hide(mSectionsLayout.findViewWithTag(view.getTag()), new OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        hide();
                        if (mSectionsViewListener != null){
                            TextView tv = (TextView) view;
                            mSectionsViewListener.onSectionClicked(tv.getText().toString(), String.valueOf(view.getTag()));
                        }
                    }
                });
            }
        };
    }


    /**
     * Rebuilds all rows. Pairs whose FormTab is not visible are dropped, and removeAll matches
     * pairs by equals. Each remaining pair becomes a white, centered TextView titled with the tab
     * name, tagged with the pair's string and colored by its index. Before the view is measured,
     * getMeasuredHeight is 0, so rows get the minimum height until onSizeChanged recomputes it.
     */
    public void setSections(List<Pair<FormTab, String>> tabsPair) {
        // Copying keeps removeAll from changing the caller's list.
        List<Pair<FormTab, String>> localTabsPair = new ArrayList<>(tabsPair.size());
        localTabsPair.addAll(tabsPair);
        // exclude all disable tabs rules
        localTabsPair.removeAll(getDisableTabs(tabsPair));

        int size = localTabsPair.size();
        mSectionsLayout.removeAllViews();

        sectionsColors = createColorsList(size);
        int maxItemHeight = getItemHeight(size);

        for (int i = 0; i < size; i++) {
            String tabName = localTabsPair.get(i).first.name;
            TextView sectionView = new TextView(getContext());
            sectionView.setText(tabName);
            sectionView.setGravity(Gravity.CENTER);
            sectionView.setTextColor(Color.WHITE);
            sectionView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxItemHeight));
            sectionView.setMinimumHeight(mMinHeight);
            sectionView.setBackgroundColor(sectionsColors[i]);
            sectionView.setTag(localTabsPair.get(i).second);
            // Children without layout rules all sit at the container's top-left, so rows are
            // stacked by hand at multiples of the row height.
            sectionView.setY(i*maxItemHeight);
            sectionView.setOnClickListener(mOnClickListener);
            Automation.setDescription(sectionView, "tabSelection", i);
            mSectionsLayout.addView(sectionView);

            // Enabled state and color follow FormTab visibility; a disabled row is light gray, and
            // its click listener is not invoked.
            if (!localTabsPair.get(i).first.isVisible()){
                sectionView.setEnabled(false);
                sectionView.setBackgroundColor(Color.LTGRAY);
            }
            else{
                sectionView.setEnabled(true);
                sectionView.setBackgroundColor(sectionsColors[i]);
            }
        }

        // The container is exactly rows times row height tall, so the ScrollView can reach every
        // row.
        mSectionsLayout.getLayoutParams().height = maxItemHeight * mSectionsLayout.getChildCount();
    }

    /**
     * Returns the pairs whose FormTab reports not visible, in input order, or an empty list when
     * all are visible.
     */
    public List<Pair<FormTab, String>> getDisableTabs(List<Pair<FormTab, String>> tabsPairs) {
        List<Pair< FormTab, String>> disabledTabs= new ArrayList<>();

        for (Pair<FormTab, String> pair : tabsPairs) {
            if(!pair.first.isVisible()){
                disabledTabs.add(pair);
            }
        }
        return disabledTabs;
    }

    /**
     * Splits the measured height evenly among size rows, never below mMinHeight, and caches the
     * result in mItemHeight. Example: height 900 with 3 rows gives 300; with a minimum of 120 and
     * 10 rows, 90 is raised to 120. Zero rows give the minimum.
     */
    private int getItemHeight(int size) {
        if(size > 0) {
            int calculatedItemHeight = getMeasuredHeight() / size;
            if(calculatedItemHeight < mMinHeight){
                mItemHeight = mMinHeight;
                return mMinHeight;
            }else{
                mItemHeight = calculatedItemHeight;
                return calculatedItemHeight;
            }
        }else{
            mItemHeight = mMinHeight;
            return mMinHeight;
        }
    }
    private int getItemHeight(){
        return mItemHeight;
    }

    /**
     * Creates a colors lists with gradient from dark to bright
     * size - the number of colors to build
     */
    private int[] createColorsList(int size) {
        // Starts bright and darkens each channel per step, filling the array from the darkest
        // entry, so index 0 is darkest and the last is brightest. With 3 sections the fixed steps
        // fit: (66,138,215), (84,158,235), (102,178,255). With 6, blue would drop to 155, below
        // 198, so the steps become 20.4, 17.2 and 11.4, and index 0 lands exactly on (0,92,198).
        int r = BRIGHTEST_R, g = BRIGHTEST_G, b = BRIGHTEST_B;
        float decreaseR = DECREASE_R, decreaseG = DECREASE_G, decreaseB = DECREASE_B;
        // One section gives zero steps: the bounds test passes, no division runs, and the single
        // color is the brightest.
        float steps = size - 1;
        if((r - (steps * decreaseR)) < DARKEST_R || (g - (steps * decreaseG)) < DARKEST_G || (b - (steps * decreaseB)) < DARKEST_B){
            // spread the whole bright-to-dark range over the available steps
            decreaseR = (r - DARKEST_R) / steps;
            decreaseG = (g - DARKEST_G) / steps;
            decreaseB = (b - DARKEST_B) / steps;
        }
        final int[] array = new int[size];


        for (int i = size-1, j=0; i >= 0 ; i--, j++) {
            array[j] = Color.rgb((int) (r - (i * decreaseR)), (int) (g - (i * decreaseG)), (int) (b - (i * decreaseB)));
        }

        return array;
    }

    /**
     * Opens the list from an anchor view. The row tagged tag starts with the anchor's height at
     * the anchor's screen position, then moves and resizes into its slot while the other rows
     * slide in. tag must match a row made by setSections. The call is ignored while an animation
     * runs.
     */
    public void show(View view , final String tag) {
        if (isAnimating)
            return;
        isAnimating = true;

        KeyboardControl.hide(view);
        setVisibility(View.VISIBLE);

        final View sectionView = mSectionsLayout.findViewWithTag(tag);
        sectionView.setVisibility(View.VISIBLE);
        // The row starts at the anchor's height; scale later animates it to the row height.
        sectionView.getLayoutParams().height = view.getMeasuredHeight();
        sectionView.setScaleY(1f);
        sectionView.requestLayout();

        int[] loc1 = new int[2];
        view.getLocationOnScreen(loc1);

        int[] loc2 = new int[2];
        sectionView.getLocationOnScreen(loc2);

        // y is the row's slot, and y2 shifts the row so its screen Y equals the anchor's. An
        // anchor at 500, with a slot of 200 showing at screen 300, gives y2 = 400; translateY then
        // moves the row back by -200.
        float y = sectionView.getY();
        float y2 = loc1[1] + y - loc2[1];
        sectionView.setY(y2);

        autoScroll(y);
        translateY(sectionView, y, y2);
        scale(view, sectionView);
        animateColors(sectionView);
        showAll(sectionView);
    }

    /**
     * Fades the row from translucent black to its gradient color, picked by the row's index among
     * the children, which matches sectionsColors.
     */
    private void animateColors(final View sectionView) {
        ValueAnimator colorAnimation = new ValueAnimator();
        colorAnimation.setDuration(DURATION);
        colorAnimation.setIntValues(Color.argb(128, 0, 0, 0), sectionsColors[mSectionsLayout.indexOfChild(sectionView)]);
        colorAnimation.setEvaluator(new ArgbEvaluator());
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                sectionView.setBackgroundColor((Integer)animator.getAnimatedValue());
            }
        });
        colorAnimation.setStartDelay(0);
        colorAnimation.start();
    }

    private void scale(View parentView, View view) {
        final int minHeight = parentView.getMeasuredHeight();
        scale(minHeight, view);
    }

    /**
     * Animates the row's layout height from fromHeight to the cached row height over
     * PIVOT_DURATION, requesting layout on each frame; the final frame sets the exact row height.
     */
    private void scale(final int fromHeight, final View sectionView) {
        final int origHeight = getItemHeight();
        Animation a;
        // Growing: the height is origHeight times progress, held at fromHeight until it passes
        // that. From 100 to 250, progress 0.2 gives 50, raised to 100; progress 0.6 gives 150.
        if(fromHeight < origHeight) {
            a = new Animation() {

                @Override
                protected void applyTransformation(float interpolatedTime,
                                                   Transformation t) {
                    super.applyTransformation(interpolatedTime, t);
                    if (interpolatedTime == 1) {
                        sectionView.getLayoutParams().height = origHeight;
                    } else {
                        int height = (int) (origHeight * interpolatedTime);
                        height = height < fromHeight ? fromHeight : height;
                        sectionView.getLayoutParams().height = height;
                    }
                    sectionView.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
        }else {
            // Shrinking: the height drops by origHeight times progress and stops at origHeight.
            // From 400 to 250, progress 0.4 gives 300; progress 0.8 gives 200, raised to 250.
            a = new Animation() {

                @Override
                protected void applyTransformation(float interpolatedTime,
                                                   Transformation t) {
                    super.applyTransformation(interpolatedTime, t);
                    if (interpolatedTime == 1) {
                        sectionView.getLayoutParams().height = origHeight;
                    } else {
                        int height = fromHeight - (int) (origHeight * interpolatedTime);
                        height = height < origHeight ? origHeight : height;
                        sectionView.getLayoutParams().height = height;
                    }
                    sectionView.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
        }
        a.setDuration(PIVOT_DURATION);
        sectionView.startAnimation(a);
    }

    /**
     * Moves the row by y1 - y2, undoing the offset that show applied, so it ends on its slot.
     */
    private void translateY(View sectionView, float y1, float y2) {
        ViewPropertyAnimator viewAnimator2 = sectionView.animate().translationYBy(y1 - y2);
        viewAnimator2.setDuration(PIVOT_DURATION);
        viewAnimator2.setStartDelay(0);
        viewAnimator2.start();
    }

    /**
     * Scrolls so the row's slot sits mid-viewport, clamped at both ends. With a viewport of 800
     * and rows of 200, the offset is 300. Slot 100 gives top -200, so it scrolls to 0. Slot 1000
     * in a 1200-tall list gives bottom 1300, so it scrolls to 1000. Slot 600 scrolls to 300.
     */
    private void autoScroll(float y) {
        float top = y - autoScrollYOffset;
        float bottom = y + autoScrollYOffset;
        if(top < 0) {
            this.scrollTo(0, 0);
        }
        else if(bottom > mSectionsLayout.getMeasuredHeight()) {
            this.scrollTo(0, (int)y);
        }
        else {
            this.scrollTo(0, (int)top);
        }
    }

    /**
     * Recomputes the row height and the centering offset for the new size. When visible, rows
     * animate to their new height and slot; otherwise they snap there.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mSectionsLayout.setMinimumHeight(getMeasuredHeight());
        int size = mSectionsLayout.getChildCount();
        int itemHeight = getItemHeight(size);
        autoScrollYOffset = getMeasuredHeight() / 2f - itemHeight / 2f;
        if (isVisible()) {
            for (int i = 0; i < size; i++) {
                scale(mSectionsLayout.getChildAt(i).getLayoutParams().height, mSectionsLayout.getChildAt(i));
                mSectionsLayout.getChildAt(i).animate().translationY(i * itemHeight);
            }
        } else {
            for (int i = 0; i < size; i++) {
                mSectionsLayout.getChildAt(i).setY(i * itemHeight);
                mSectionsLayout.getChildAt(i).getLayoutParams().height = itemHeight;
            }
        }
        mSectionsLayout.getLayoutParams().height = itemHeight * mSectionsLayout.getChildCount();
    }

    private boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Rows before the target start one row above the top, and rows after it start one row past the
     * bottom; after DELAY each slides to its slot. Rows sit at the container's top, so Y and
     * translationY agree and translationY(i*itemHeight) is slot i.
     */
    private void showAll(final View sectionView) {
        int itemHeight = getItemHeight();
        int height = mSectionsLayout.getMeasuredHeight() + itemHeight;
        int upped = -itemHeight;
        int index = mSectionsLayout.indexOfChild(sectionView);
        View lastView = sectionView;
        int count = mSectionsLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = mSectionsLayout.getChildAt(i);
            if (i < index) {
                v.setY(upped);
            } else if (i > index) {
                v.setY(height);
            } else {
                continue;
            }
            // lastView ends as the highest-indexed row other than the target, or the target itself
            // when it is the only row; its animation end clears isAnimating.
            lastView = v;
            v.animate().translationY(i*itemHeight).setDuration(DURATION).setStartDelay(DELAY);
        }
        final View finalLastView = lastView;
        lastView.animate().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                finalLastView.animate().setListener(null);
                isAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Sends the other rows away from ignoreView while ignoreView grows and fades, then calls
     * listener once the last animation ends. The call is ignored while an animation runs.
     */
    private void hide(final View ignoreView, final OnAnimationEndListener listener) {
        if (isAnimating)
            return;
        isAnimating = true;

        int delay = 1;
        int itemHeight = getItemHeight();
        int height = mSectionsLayout.getMeasuredHeight() + itemHeight;
        int index = mSectionsLayout.indexOfChild(ignoreView);
        int indexDown = index - 1;
        int indexUp = index + 1;
        View lastView = null;
        // Each pass takes the next row above, moved up, and the next row below, moved down, each
        // with a 20 ms longer delay, so nearer rows leave first. With 5 rows and index 2: row 1 at
        // 20, row 3 at 40, row 0 at 60, row 4 at 80, and later passes do nothing. Looping over the
        // child count gives enough passes for either side.
        for (int i = mSectionsLayout.getChildCount() - 1; i >= 0; i--) {
            if (indexDown >= 0) {
                lastView = mSectionsLayout.getChildAt(indexDown);
                lastView.animate().translationYBy(-height).setDuration(DURATION).setStartDelay(delay * DELAY_BETWEEN);
                delay++;
                indexDown--;
            }
            if (indexUp < mSectionsLayout.getChildCount()) {
                lastView = mSectionsLayout.getChildAt(indexUp);
                lastView.animate().translationYBy(height).setDuration(DURATION).setStartDelay(delay * DELAY_BETWEEN);
                delay++;
                indexUp++;
            }
        }

        // The tapped row scales by 3 more on both axes, from 1 to 4, and fades to zero; both calls
        // go through the same ViewPropertyAnimator.
        ignoreView.animate().scaleYBy(3).scaleXBy(3).setDuration(DURATION).setStartDelay(0);
        ignoreView.animate().alphaBy(-1).setDuration(DURATION).setStartDelay(0);

        final View finalView = lastView;
        Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                listener.onAnimationEnd();
                ignoreView.animate().setListener(null);
                if (finalView != null) {
                    finalView.animate().setListener(null);
                }
                isAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        };

        // The listener goes on the row with the longest delay, or on the tapped row when there are
        // no others; its end notifies the caller, removes the listeners and clears isAnimating.
        if (lastView != null) {
            lastView.animate().setListener(animatorListener);
        } else {
            ignoreView.animate().setListener(animatorListener);
        }
    }


    /**
     * With animation and at least one row, row i drops by the container height plus i rows,
     * starting i*20 ms later, so lower rows travel further and leave last. The last row's end
     * clears isAnimating and hides the view. Without animation, or with no rows, it hides at once,
     * even while an animation runs.
     */
    public void hide(boolean shouldAnimate) {
        if (!shouldAnimate || mSectionsLayout.getChildCount() <= 0) {
            hide();
        } else {
            if (isAnimating)
                return;
            isAnimating = true;

            int height = mSectionsLayout.getMeasuredHeight();
            int size = mSectionsLayout.getChildCount();
            View lastView = null;
            for (int i = 0; i < size; i++) {
                lastView = mSectionsLayout.getChildAt(i);
                lastView.animate().translationYBy(height + getItemHeight() * i).setDuration(DURATION).setStartDelay(i * DELAY_BETWEEN);
            }
            if (lastView != null) {
                final View finalLastView = lastView;
                lastView.animate().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        finalLastView.animate().setListener(null);
                        isAnimating = false;
                        hide();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            }
        }
    }


    /**
     * Posted so the reset runs after the current animation callback returns: rows get scale 1,
     * full alpha and their slot back, and the view turns INVISIBLE.
     */
    private void hide() {

        post(new Runnable() {
            @Override
            public void run() {
                restoreViews();
                setVisibility(INVISIBLE);
            }
        });
    }

    private void restoreViews() {
        int itemHeight = getItemHeight();
        for (int i = 0, s = mSectionsLayout.getChildCount(); i < s; i++) {
            View child = mSectionsLayout.getChildAt(i);
            child.setScaleY(1);
            child.setScaleX(1);
            child.setAlpha(1);
            child.setY(i * itemHeight);
        }
    }


    public void setSectionsViewListener(SectionsViewListener listener){
        mSectionsViewListener = listener;
    }

    /**
     * Receives the tapped row's text and tag after its hide animation has finished.
     */
    public interface SectionsViewListener{
        void onSectionClicked(String sectionName, String tag);
    }

    private interface OnAnimationEndListener{
        void onAnimationEnd();
    }
}
