/*
 * Captures finger strokes as a smoothed blue path. The stroke in progress is drawn live, and on
 * lift it is committed to an offscreen bitmap that onDraw paints underneath. onTouchEvent routes
 * down, move and up events to touch_start, touch_move and touch_up, which share the current point
 * (mX, mY), the path and the bounding box of the ink. onSizeChanged must run before any touch or
 * getmBitmap call, because it creates the bitmap and canvas. getmBitmap crops that bitmap to the
 * ink box.
 */
package report.it_tester.com.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DrawingView extends View {
    // bounding box of the drawn strokes
    float Xmax = 0, Xmin = 0, Ymin = 0, Ymax = 0;
    public int width;
    public int height;
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Path mPath;
    private Paint mBitmapPaint;
    private Paint circlePaint;
    private Path circlePath;
    private Paint mPaint;
    private float mX, mY;
    private static final float TOUCH_TOLERANCE = 4;
    /**
     * Stays true until a move exceeds TOUCH_TOLERANCE, so a tap with no movement leaves the pad
     * counted as empty.
     */
    private boolean isEmtyView = true;
    int STROK_WIDTH = 6;
    Context context;

    public DrawingView(Context c) {
        super(c);
        context = c;
        init();
    }


    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public boolean isEmtyView() {
        return isEmtyView;
    }

    public void setEmtyView(boolean emptyView) {
        isEmtyView = emptyView;
    }

    public void init() {

        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        // touch indicator circle
        circlePaint = new Paint();
        circlePath = new Path();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.BLUE);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeJoin(Paint.Join.MITER);
        circlePaint.setStrokeWidth(2f);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.BLUE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(STROK_WIDTH);
        setEmtyView(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;

        // The offscreen bitmap is recreated on every size change, so strokes committed earlier are
        // dropped, and with them the ink box.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        setEmtyView(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);

        canvas.drawPath(mPath, mPaint);

        canvas.drawPath(circlePath, circlePaint);
    }

    private void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
        // The box is seeded from a touch only while nothing has been drawn yet. After that,
        // strokes, their starting points included, only widen it.
        if (isEmtyView()) {
            Xmin = x;Ymin = y;
            Xmax = x;Ymax = y;
        } else {
            Xmin = Math.min(Xmin, x);Ymin = Math.min(Ymin, y);
            Xmax = Math.max(Xmax, x);Ymax = Math.max(Ymax, y);
        }

    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {

            // Curves toward the midpoint, with the previous point as control, which smooths the
            // line: from (10,10) to (20,10) the curve ends at (15,10). Moves under 4 px on both
            // axes are skipped, and the point stays put until the finger travels further.
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;

            circlePath.reset();
            // A 30 px ring follows the finger while drawing and is cleared on lift.
            circlePath.addCircle(mX, mY, 30, Path.Direction.CW);
            setEmtyView(false);
        }
    }

    private void touch_up() {
        // Finishes the segment from the last midpoint to the last accepted point before the path
        // is committed.
        mPath.lineTo(mX, mY);
        circlePath.reset();
        // commit the path to our offscreen
        mCanvas.drawPath(mPath, mPaint);
        // kill this so we don't double draw
        mPath.reset();
    }

    /**
     * Returns the dithering paint used to blit the bitmap, not the stroke paint.
     */
    public Paint getPaint() {
        return mBitmapPaint;
    }

    public Path getPath() {
        return mPath;
    }

    public Canvas getCanvas() {
        return mCanvas;
    }

    /**
     * Crops the bitmap to the ink box, padded by half the stroke width on the left and top and by
     * a full stroke width on the right and bottom, then clamped to the bitmap. With STROK_WIDTH 6,
     * a box of x 50..150 and y 20..60, and a 400x200 bitmap: strok is 3, the origin is (47,17),
     * the width is 106 and the height 46. On a fresh view with no ink the box is all zero, giving
     * a 6x6 crop at the top-left corner.
     */
    public Bitmap getmBitmap() {
        int strok=STROK_WIDTH/2;
        int x = (int) (Xmin - strok >= 0 ? Xmin - strok : 0);
        int y = (int) (Ymin - strok >= 0 ? Ymin - strok : 0);
        int _width = (int) (Xmax - Xmin + strok > 0 ? Xmax - Xmin + strok : 0);
        int _height = (int) (Ymax - Ymin + strok > 0 ? Ymax - Ymin + strok : 0);

        int w = _width + strok;
        if ((w + x) > mBitmap.getWidth())
            w = mBitmap.getWidth() - x;

        int h = _height + strok;
        if ((h + y) > mBitmap.getHeight())
            h = mBitmap.getHeight() - y;

        return Bitmap.createBitmap(mBitmap, x, y, w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                // Widens the box only for points inside the view, so a stroke dragged past an edge
                // does not stretch it beyond the bitmap; touch_start applies no such check to a
                // stroke's first point.
                if (x > Xmax && x <= width)
                    Xmax = x;
                if (y > Ymax && y <= height)
                    Ymax = y;
                if (x < Xmin && x >= 0)
                    Xmin = x;
                if (y < Ymin && y >= 0)
                    Ymin = y;

                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up();
                invalidate();
                break;
        }
        // Consuming every event, ACTION_DOWN included, is what lets the view receive the rest of
        // each gesture.
        return true;
    }
}
