/*
 * A view that records finger strokes as lists of points, draws them, and turns them to and from a
 * Base64 string. Touch events append points to the last stroke in a shared list, and onDraw turns
 * each stroke into a Path. getData and draw hand that list to the nested processor, which scales
 * points between the view size and a stored size. If draw runs before the view is measured, the
 * string is held until onSizeChanged replays it. The listener gets start and stop calls around
 * both touch strokes and decoding.
 */
package com.soldenix.clickmobile.marsupials.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Pair;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SignatureDrawer extends View {

    private final static String TAG = "SignatureDrawer";

    private Paint mPaint;
    /**
     * One entry per stroke, in drawing order; the last entry is the stroke that touch events
     * extend, and an empty list makes getData return null.
     */
    private List<PointsPath> mPointsPathList;
    /**
     * Bounding box of touched points, padded by the pen width on every side.
     */
    private RectF mDrawingArea;
    private int mMinPenWidth;
    /**
     * Mirrors the paint's stroke width after clamping, so bounds can be padded without querying
     * the paint.
     */
    float mPenWidth;
    private SignatureDataProcessor mSignatureDataProcessor;

    public interface SignatureDrawerListener {
        void onStartDrawing(SignatureDrawer signatureDrawer);
        void onStopDrawing(SignatureDrawer signatureDrawer);
    }

    SignatureDrawerListener mListener;

    public SignatureDrawer(Context context) {
        super(context);
        init();
    }

    public SignatureDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SignatureDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setPenColor(int color) {
        mPaint.setColor(color);
    }

    /**
     * Widths under the minimum are raised to it, e.g. 1 becomes 2 while 5 stays 5.
     */
    public void setPenWidth(int width) {
        if (width < mMinPenWidth) {
            mPaint.setStrokeWidth(mMinPenWidth);
        } else {
            mPaint.setStrokeWidth(width);
        }
        mPenWidth = mPaint.getStrokeWidth();
    }

    public void setSignatureDrawerListener(SignatureDrawerListener signatureDrawerListener) {
        mListener = signatureDrawerListener;
    }

    private void init() {
        mMinPenWidth = 2;
        mPointsPathList = new ArrayList<>(0);
        mSignatureDataProcessor = new SignatureDataProcessor();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setAntiAlias(true);
        // Rounds sharp joins between consecutive points with a 30-pixel radius, smoothing the
        // polyline.
        mPaint.setPathEffect(new CornerPathEffect(30));
        setPenColor(Color.BLACK);
        setPenWidth(mMinPenWidth);

        requestLayout();
    }

    /**
     * Holds a string passed to draw before measurement; onSizeChanged decodes it and then resets
     * it to null.
     */
    private String mWaitingValueForDraw;

    /**
     * Always clears existing strokes first, so a stored signature replaces rather than adds to
     * what is shown.
     */
    public void draw(String base64) throws Exception {
        clear();

        if (getMeasuredWidth() == 0) {
            // Not measured yet; drawn later from onSizeChanged
            mWaitingValueForDraw = base64;
        } else {
            if(mListener != null) {
                mListener.onStartDrawing(this);
            }
            // The decoded points are scaled to the view's measured width, so the same data fits
            // whatever size the view has now.
            RectF holder = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
            mSignatureDataProcessor.fromBase64(holder, base64, mPointsPathList);
            // Applies the pen width read from the data; after a null or empty string the processor
            // keeps its previous value, 0 at first, which clamps to 2.
            setPenWidth(mSignatureDataProcessor.penWidth);
            if(mListener != null) {
                mListener.onStopDrawing(this);
            }
        }
    }

    public void clear() {
        // Inverted on purpose, left/top at the view size and right/bottom at -1, so the first
        // touch's min and max replace every edge.
        mDrawingArea = new RectF(getMeasuredWidth(), getMeasuredHeight(), -1, -1);
        mPointsPathList.clear();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        try {
            // Runs the deferred decode once a size exists; exceptions are printed rather than
            // thrown because this is a framework callback.
            if (mWaitingValueForDraw != null) {
                draw(mWaitingValueForDraw);
                // Clear the waiting value
                mWaitingValueForDraw = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new Path is built from the points for every stroke on every frame.
     */
    protected void onDraw(Canvas canvas) {
        for (PointsPath pointsPath : mPointsPathList) {
            canvas.drawPath(pointsPath.asPath(), mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves a disabled view's touches unconsumed and adds no points.
        if (!isEnabled()) {
            return false;
        }

        float pointX = event.getX();
        float pointY = event.getY();

        switch (event.getAction()) {
            // Consuming DOWN by returning true is what makes Android deliver the following MOVE
            // and UP events here.
            case MotionEvent.ACTION_DOWN:
                // Start
                mPointsPathList.add(new PointsPath());
                // Add the first point
                mPointsPathList.get(mPointsPathList.size() - 1).add(event.getX(), event.getY());
                if(mListener != null) {
                    mListener.onStartDrawing(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Assumes a DOWN has already added a stroke; MOVE and UP only extend the last
                // entry.
                mPointsPathList.get(mPointsPathList.size() - 1).add(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // Add the last point
                mPointsPathList.get(mPointsPathList.size() - 1).add(event.getX(), event.getY());
                if(mListener != null) {
                    mListener.onStopDrawing(this);
                }
                break;
        }

        // Every event, including unhandled actions, widens the box, e.g. a touch at y 100 with pen
        // width 2 makes top at most 98 and bottom at least 102.
        mDrawingArea.top = Math.min(pointY - mPenWidth, mDrawingArea.top);
        mDrawingArea.bottom = Math.max(pointY + mPenWidth, mDrawingArea.bottom);
        mDrawingArea.left = Math.min(pointX - mPenWidth, mDrawingArea.left);
        mDrawingArea.right = Math.max(pointX + mPenWidth, mDrawingArea.right);
        invalidate();
        return true;
    }

    public String getData(Size targetSize) throws Exception {
        // No strokes means null rather than an encoded empty header.
        if (mPointsPathList.size() == 0) {
            return null;
        } else {
            RectF source = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
            RectF target = new RectF(0, 0, targetSize.getWidth(), targetSize.getHeight());
            // Points are scaled from the view's measured size to the target width; the pen width
            // is stored as an int.
            return mSignatureDataProcessor.toBase64(source, target, (int)mPaint.getStrokeWidth(), mPointsPathList);
        }
    }

    public boolean isEmpty() {
        return mPointsPathList.isEmpty();
    }

    /**
     * One stroke as an ordered list of points; the transform methods build new point lists and
     * swap them in instead of editing pairs in place.
     */
    private static class PointsPath {

        public PointsPath() {
        }

        public void add(int x, int y) {
            points.add(new Pair<Float, Float>((float)x, (float)y));
        }

        public void add(float x, float y) {
            points.add(new Pair<Float, Float>(x, y));
        }

        public int getCount() {
            return points.size();
        }

        /**
         * Starts at the first point and draws straight segments through the rest; an empty stroke
         * gives an empty Path.
         */
        public Path asPath() {
            Path path = new Path();
            int count = getCount();
            if ( count > 0) {
                Pair<Float, Float> location = points.get(0);
                path.moveTo(location.first, location.second);
                for (int i = 1; i < count; i++) {
                    location = points.get(i);
                    path.lineTo(location.first, location.second);
                }
            }
            return path;
        }

        /**
         * Multiplies both coordinates by one factor, e.g. 0.5 maps (10, 20) to (5, 10).
         */
        public void scale(float scale) {
            List<Pair<Float, Float>> scaledPoints = new ArrayList<>(getCount());
            for (Pair<Float, Float> point : points) {
                scaledPoints.add(new Pair<Float, Float>(point.first * scale, point.second * scale));
            }
            points.clear();
            points = scaledPoints;
        }

        public void scale(float scaleX, float scaleY) {
            List<Pair<Float, Float>> scaledPoints = new ArrayList<>(getCount());
            for (Pair<Float, Float> point : points) {
                scaledPoints.add(new Pair<Float, Float>(point.first * scaleX, point.second * scaleY));
            }
            points.clear();
            points = scaledPoints;
        }

        /**
         * Shifts each point by area.centerX() minus twice the bounds' left edge; e.g. left 10 and
         * centerX 50 move every x by +30.
         */
        public void center(RectF area) {
            RectF pathBounds = new RectF();
            this.asPath().computeBounds(pathBounds, true);
            // Offset to center
            float dX = area.centerX() - pathBounds.left;
            float dY = area.centerY() - pathBounds.top;
            // Get real path position
            dX = pathBounds.left - dX;
            dY = pathBounds.top - dY;
            // Offset the path
            List<Pair<Float, Float>> offsetPoints = new ArrayList<>(getCount());
            for (Pair<Float, Float> point : points) {
                offsetPoints.add(new Pair<>(point.first - dX, point.second - dY));
            }
            points.clear();
            points = offsetPoints;
        }

        List<Pair<Float, Float>> points = new ArrayList<>(0);
    }

    /**
     * Encodes strokes as little-endian 4-byte ints: a rectangle, pen width, stroke count, then per
     * stroke a point count followed by x,y pairs.
     */
    static class SignatureDataProcessor {
        private final static int BASE_64_FLAGS = 0;
        private final static int BYTE_INT = 4;

        /**
         * Filled by fromBase64 and read afterwards by the drawer; they keep old values when
         * decoding returns early.
         */
        int penWidth;
        int strokeCounter;

        /**
         * Reads only the 16-byte rectangle header and returns right minus left by bottom minus
         * top.
         */
        Size extractSize(String base64) {
            byte[] bytes = Base64.decode(base64, BASE_64_FLAGS);
            RectF source = new RectF();
            int position = 0;
            source.left = toInt(bytes, position);
            position += BYTE_INT;
            source.top = toInt(bytes, position);
            position += BYTE_INT;
            source.right =  toInt(bytes, position);
            position += BYTE_INT;
            source.bottom = toInt(bytes, position);
            return new Size((int)source.width(), (int)source.height());
        }

        void fromBase64(RectF target, String base64, List<PointsPath> pathList) throws Exception {
            // Leaves the list and both fields untouched, so the caller's earlier clear is the only
            // effect.
            if (base64 == null || base64.isEmpty()) {
                return;
            }

            byte[] bytes = Base64.decode(base64, BASE_64_FLAGS);
            RectF source = new RectF();
            int position = 0;
            source.left = toInt(bytes, position);
            position += BYTE_INT;
            source.top = toInt(bytes, position);
            position += BYTE_INT;
            source.right =  toInt(bytes, position);
            position += BYTE_INT;
            source.bottom = toInt(bytes, position);
            position += BYTE_INT;

            // Collect pen width
            penWidth = toInt(bytes, position);
            position += BYTE_INT;

            // Collect the stroke counter
            strokeCounter = toInt(bytes, position);
            position += BYTE_INT;

            // Collect all the strokes
            // Iterate on strokes
            for (int strokeIndex = 0; strokeIndex < strokeCounter; strokeIndex++) {
                // Collect the stroke point counter
                int strokePointSize = toInt(bytes, position);
                position += BYTE_INT;

                PointsPath pointsPath = new PointsPath();
                for (int strokePointIndex = 0; strokePointIndex < strokePointSize; strokePointIndex++) {
                    int x = toInt(bytes, position);
                    position += BYTE_INT;
                    int y = toInt(bytes, position);
                    position += BYTE_INT;
                    pointsPath.add(x, y);
                }

                // Each stroke is scaled from the stored size to the view as soon as its points are
                // read.
                scalePath(source, target, pointsPath);
                pathList.add(pointsPath);
            }
        }

        String toBase64(RectF source, RectF target, int penWidth, List<PointsPath> pathList) throws Exception {
            List<Byte> finalData = new ArrayList<>();
            // Collect the target size
            finalData.addAll(toBytes((int)target.left));
            finalData.addAll(toBytes((int)target.top));
            finalData.addAll(toBytes((int)target.width()));
            finalData.addAll(toBytes((int)target.height()));

            // Collect pen width
            finalData.addAll(toBytes(penWidth));

            // Calculate strokes counter
            int strokeCounter = pathList.size();
            // Collect the stroke counter
            finalData.addAll(toBytes(strokeCounter));

            // Iterate on strokes
            for (int strokeIndex = 0; strokeIndex < strokeCounter; strokeIndex++) {
                Pair<Integer, List<Byte>> pathData = convertPathToByte(source, target, pathList.get(strokeIndex));
                // Save the stroke point counter
                finalData.addAll(toBytes(pathData.first));
                // Save path as byte array
                finalData.addAll(pathData.second);
            }

            // The boxed list is copied byte by byte into a primitive array for the encoder.
            int size = finalData.size();
            byte[] byteArray = new byte[(finalData.size())];
            for (int i = 0; i < size; i++) {
                byteArray[i] = finalData.get(i);
            }

            return Base64.encodeToString(byteArray, BASE_64_FLAGS);
        }

        /**
         * Masks with 0xFF so negative bytes do not sign-extend; bytes 16, 0, 0, 0 give 16.
         */
        private int toInt(byte[] bytes, int position) {
            int b4 = (bytes[position + 3] & 0xFF) << 24;
            int b3 = (bytes[position + 2] & 0xFF) << 16;
            int b2 = (bytes[position + 1] & 0xFF) << 8;
            int b1 = (bytes[position + 0] & 0xFF);
            return b4 | b3 | b2 | b1;
        }

        /**
         * Least significant byte first, the inverse of toInt; 258 gives 2, 1, 0, 0.
         */
        private List<Byte> toBytes(int value) {
            List<Byte> array = new ArrayList<>(4);
            array.add((byte) ((value >> 0) & 0xFF));
            array.add((byte) ((value >> 8) & 0xFF));
            array.add((byte) ((value >> 16) & 0xFF));
            array.add((byte) ((value >> 24) & 0xFF));
            return array;
        }

        /**
         * Scales a copy of the given path before encoding, so the drawer keeps its own points and
         * its data reads the same each time.
         */
        private Pair<Integer, List<Byte>> convertPathToByte(RectF source, RectF target, PointsPath drawn) {
            // Try to scale to target
            PointsPath path = new PointsPath();
            // scale clears the list it replaces, so scaling a shared list would empty the drawer's
            // own stroke.
            path.points = new ArrayList<>(drawn.points);
            scalePath(source, target, path);

            List<Byte> pathBytes = new ArrayList<>();
            // Starting at -1 means a first point that rounds to (-1, -1) is dropped as a
            // duplicate.
            int lastX = -1;
            int lastY = -1;
            int strokePointCounter = 0;

            for(Pair<Float, Float> point : path.points) {
                int x = Math.round(point.first);
                int y = Math.round(point.second);
                // Skip same points
                if ((x - lastX == 0) && (y - lastY == 0)) {
                    continue;
                }
                pathBytes.addAll(toBytes(x));
                pathBytes.addAll(toBytes(y));
                strokePointCounter += 1;
                lastX = x;
                lastY = y;
            }

            return new Pair<>(strokePointCounter, pathBytes);
        }

        /**
         * Both factors reduce to target width over source width, so the aspect ratio is kept and
         * target height is ignored; 1000x500 into 200x300 scales both axes by 0.2.
         */
        private void scalePath(RectF source, RectF target, PointsPath path) {
            float ratio = source.width() / source.height();
            float width = target.width();
            RectF scaledTarget = new RectF(0, 0, width, width / ratio);
            path.scale(scaledTarget.width() / source.width(), scaledTarget.height() / source.height());
        }

    }
}
