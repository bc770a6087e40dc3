/*
 * Draws an interactive protractor over an ImageView and reports the measured angle to a hosting
 * ProtactorActivity. In single-line mode three draggable handles define a base line and an arm
 * that meet at the start handle, and a filled wedge at that handle shows the angle. In two-line
 * mode four labelled handles define two lines; the angle is taken at their intersection and the
 * wedge is centred on a CircleFit of the four handle centres. All geometry is built on the first
 * onDraw with a non-zero size, which also sets ready so touches start being handled. startAngle,
 * endAngle and sweepAngle are shared: the angle routines write them, and the touch handlers read
 * them to place the wedge.
 */
package tools.protractor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.core.view.MotionEventCompat;

import geometry.CircleFit;
import geometry.LineIntersection;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;

public class ProtactorView extends ImageView {
    private String logTag = "ProtactorView";

    /**
     * Off-screen bitmap the current mode is drawn into each frame and then copied onto the view
     * canvas; created once, sized to the view at first draw.
     */
    private Bitmap buffer;
    private Canvas bufferCanvas;
    private Paint paint;
    /**
     * Becomes true only after both modes' handles, lines and sectors exist; onTouchEvent ignores
     * touches before that because those fields are still null.
     */
    private boolean ready = false;

    /**
     * The handle grabbed on ACTION_DOWN, moved by later ACTION_MOVE events and released on
     * ACTION_UP or ACTION_CANCEL.
     */
    private Handle activeHandle;
    private boolean dragging;

    // 單線模式
    private Handle startHandle, endHandle, angleHandle;
    private Line baseLine, armLine;
    private Sector baseSector;

    // 雙線模式
    private LabeledHandle firstHandle, secondHandle, thirdHandle, fourthHandle;
    private Line firstLine, secondLine;
    /**
     * Created lazily by updateCircle and then reused, with its points reset on each update.
     */
    private CircleFit fittedCircle;
    private Sector secondSector;

    private boolean twoLineMode = true; // 預設為雙線
    //旋轉角度
    private double startAngle, endAngle, sweepAngle;

    public ProtactorView(Context context) {
        super(context);
        initView();
    }

    public ProtactorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ProtactorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
    }

    /* ===================== 初始化單線模式 ===================== */
    private void initSingleLineMode() {
        // Places start and end handles a 100 dp arm apart, horizontally, below the view centre;
        // the angle handle sits one arm length from the start handle at 45 degrees above it,
        // screen y pointing down.
        int armLength = dpToPx(100);
        int startX = getWidth() / 2;
        int startY = getHeight() / 2;

        startHandle = new Handle(startX - armLength / 2, startY + armLength / 2, dpToPx(20), Color.parseColor("#80ff0000"));
        endHandle = new Handle(startX + armLength / 2, startY + armLength / 2, dpToPx(20), Color.parseColor("#800000ff"));
        angleHandle = new Handle((int) (startHandle.centerX + Math.cos(Math.toRadians(45)) * (endHandle.centerX - startHandle.centerX)),
                (int) (startHandle.centerY - Math.sin(Math.toRadians(45)) * (endHandle.centerX - startHandle.centerX)), dpToPx(20), Color.parseColor("#800000ff"));

        baseLine = new Line(startHandle.centerX, startHandle.centerY, endHandle.centerX, endHandle.centerY, Color.DKGRAY);
        armLine = new Line(startHandle.centerX, startHandle.centerY, angleHandle.centerX, angleHandle.centerY, Color.DKGRAY);

        // Needs the view size, so this only works once called from onDraw; it fills endAngle and
        // sweepAngle for the wedge below.
        updateAngle();
        int sectorRadius = dpToPx(30);
        // endAngle points from the angle handle back toward the start handle, so adding or
        // subtracting 180 turns it into the arm's direction from the start handle, keeping the
        // result in [0, 360). With 100 px arms: endAngle 135 becomes 315 and the 45 degree sweep
        // runs clockwise to 0, the base line.
        double newSectorStart = endAngle >= 180 ? endAngle - 180 : endAngle + 180;
        baseSector = new Sector(startHandle.centerX, startHandle.centerY, sectorRadius, Color.parseColor("#8000ff00"), newSectorStart, sweepAngle);


    }

    /* ======================初始化雙線模式===================== */
    private void initDoubleLineMode() {
        // Handles 1 and 2 sit at opposite corners of a 200 by 100 dp rectangle around the view
        // centre, forming two crossing diagonals.
        int squareSide = dpToPx(200);
        int vertAxis = dpToPx(100);
        int startX = getWidth() / 2, startY = getHeight() / 2;


        firstHandle = new LabeledHandle("1", startX - squareSide / 2, startY - vertAxis / 2, dpToPx(20), Color.parseColor("#800000ff"), Color.parseColor("#80ffffff"));
        secondHandle = new LabeledHandle("1", startX + squareSide / 2, startY + vertAxis / 2, dpToPx(20), Color.parseColor("#8000ff00"), Color.parseColor("#80ffffff"));
        firstLine = new Line(firstHandle.centerX, firstHandle.centerY, secondHandle.centerX, secondHandle.centerY, Color.DKGRAY);

        thirdHandle = new LabeledHandle("2", startX - squareSide / 2, startY + vertAxis / 2, dpToPx(20), Color.parseColor("#800000ff"), Color.parseColor("#80ffffff"));
        fourthHandle = new LabeledHandle("2", startX + squareSide / 2, startY - vertAxis / 2, dpToPx(20), Color.parseColor("#8000ff00"), Color.parseColor("#80ffffff"));
        secondLine = new Line(thirdHandle.centerX, thirdHandle.centerY, fourthHandle.centerX, fourthHandle.centerY, Color.DKGRAY);


        // Must run after all four handles exist, since the circle fit and the intersection read
        // their centres; it also sets the angles the wedge uses.
        updateCircle();
        int sectorRadius = dpToPx(30);
        // Flipped by 180 so the wedge starts on the ray from the intersection toward the fourth
        // handle.
        double newSectorStart = endAngle >= 180 ? endAngle - 180 : endAngle + 180;
        secondSector = new Sector(fittedCircle.getCenterX(), fittedCircle.getCenterY(), sectorRadius, Color.parseColor("#80ff0000"), newSectorStart, sweepAngle);
    }

    /**
     * 單線模式觸摸事件處理
     */
    private boolean handleSingleLineTouch(MotionEvent event) {
        boolean handled = true;
        // Returns true only for an ACTION_DOWN that lands on a handle; every other event reports
        // false and falls through to the ImageView handler.
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                // Handles are tested in this fixed order, so where hit boxes overlap the earlier
                // handle wins.
                if (startHandle.contains(event.getX(), event.getY())) {
                    activeHandle = startHandle;
                    dragging = true;
                } else if (endHandle.contains(event.getX(), event.getY())) {
                    activeHandle = endHandle;
                    dragging = true;
                } else if (angleHandle.contains(event.getX(), event.getY())) {
                    activeHandle = angleHandle;
                    dragging = true;
                } else {
                    activeHandle = null;
                    dragging = false;
                    handled = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragging && activeHandle != null) {
                    // Moving any handle changes both lines because they share the start handle, so
                    // both are rebuilt from the current centres.
                    activeHandle.moveTo((int) event.getX(), (int) event.getY());
                    baseLine.setPoints(startHandle.centerX, startHandle.centerY, endHandle.centerX, endHandle.centerY);
                    armLine.setPoints(startHandle.centerX, startHandle.centerY, angleHandle.centerX, angleHandle.centerY);
                    invalidate();
                }
                handled = false;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activeHandle = null;
                dragging = false;
                invalidate();
                handled = false;
                break;

            default:
                handled = false;
                break;
        }
        // Runs after every event, even a miss, so the reported angle and wedge always match the
        // current handle positions.
        updateAngle();
        double newSectorSweep = sweepAngle;
        double newSectorStart = endAngle >= 180 ? endAngle - 180 : endAngle + 180;
        if (baseSector != null) {
            baseSector.update(startHandle.centerX, startHandle.centerY, newSectorStart, newSectorSweep);
        }
        return handled;
    }

    /**
     * 雙線(V)模式觸摸事件處理
     */
    private boolean handleDoubleLineTouch(MotionEvent event) {
        boolean handled = true;
        // Same drag protocol as single-line mode, with handles 1 and 2 driving the first line and
        // handles 3 and 4 the second.
        switch (MotionEventCompat.getActionMasked(event)) {

            case MotionEvent.ACTION_DOWN:

                if (firstHandle.contains(event.getX(), event.getY())) {
                    activeHandle = firstHandle;
                    dragging = true;
                } else if (secondHandle.contains(event.getX(), event.getY())) {
                    activeHandle = secondHandle;
                    dragging = true;
                } else if (thirdHandle.contains(event.getX(), event.getY())) {
                    activeHandle = thirdHandle;
                    dragging = true;
                } else if (fourthHandle.contains(event.getX(), event.getY())) {
                    activeHandle = fourthHandle;
                    dragging = true;
                } else {
                    activeHandle = null;
                    dragging = false;
                    handled = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragging && activeHandle != null) {
                    activeHandle.moveTo((int) event.getX(), (int) event.getY());
                    firstLine.setPoints(firstHandle.centerX, firstHandle.centerY, secondHandle.centerX, secondHandle.centerY);
                    secondLine.setPoints(thirdHandle.centerX, thirdHandle.centerY, fourthHandle.centerX, fourthHandle.centerY);
                    invalidate();
                }
                handled = false;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activeHandle = null;
                dragging = false;
                invalidate();
                handled = false;
                break;

            default:
                handled = false;
                break;
        }
        // Refreshes startAngle, endAngle and sweepAngle; if the lines do not intersect they keep
        // their last values and the wedge stays as it was.
        updateCircle();

        //角度
        double newSectorSweep = sweepAngle;//行徑角度
        // Rotating endAngle forward by the sweep should land on startAngle when the rays are
        // ordered one way, and rotating it backward should land there when they are ordered the
        // other way. Results above 360 wrap by modulo, and negatives map up, e.g. -30 becomes 330.
        double newSectorAngle = endAngle + newSectorSweep;
        if (newSectorAngle > 360) {
            newSectorAngle = newSectorAngle % 360;
        } else if (newSectorAngle < 0) {
            newSectorAngle = 360 - Math.abs(newSectorAngle) % 360;
        }
        // Worked case from the initial layout: endAngle 153.43, startAngle 206.57, sweep 53.13
        // gives 206.57 here, error 0, against 100.30 and error 106.27 for the backward rotation.
        double angleError = Math.min(Math.abs(newSectorAngle - startAngle), 360 - Math.abs(newSectorAngle - startAngle));

        double newSectorAngle2 = endAngle - newSectorSweep;
        if (newSectorAngle2 > 360) {
            newSectorAngle2 = newSectorAngle2 % 360;
        } else if (newSectorAngle2 < 0) {
            newSectorAngle2 = 360 - Math.abs(newSectorAngle2) % 360;
        }

        double angleError2 = Math.min(Math.abs(newSectorAngle2 - startAngle), 360 - Math.abs(newSectorAngle2 - startAngle));

        // 以較接近的方向決定扇形的新起始角度
        double newStartAngle;
        // The rotation landing closer decides which ray opens the wedge: opposite startAngle,
        // toward the second handle, or opposite endAngle, toward the fourth. In the worked case
        // the wedge starts at 333.43 and sweeps clockwise to 26.57, filling the angle between the
        // rays toward the fourth and second handles.
        if (Math.abs(angleError2) < Math.abs(angleError)) {
            newStartAngle = (startAngle >= 180 ? (startAngle - 180) : (startAngle + 180));
        } else {
            newStartAngle = (endAngle >= 180 ? (endAngle - 180) : (endAngle + 180));
        }
        if (secondSector != null) {
            secondSector.update(fittedCircle.getCenterX(), fittedCircle.getCenterY(), newStartAngle, newSectorSweep);
        }
        return handled;
    }

    /**
     * Skipped until the view is laid out, because the handles are only placed relative to its
     * size.
     */
    public void updateCircle() {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (fittedCircle == null) {
            fittedCircle = new CircleFit(firstHandle.centerX, firstHandle.centerY,
                    secondHandle.centerX, secondHandle.centerY,
                    thirdHandle.centerX, thirdHandle.centerY,
                    fourthHandle.centerX, fourthHandle.centerY);
        } else {
            fittedCircle.setPoints(firstHandle.centerX, firstHandle.centerY,
                    secondHandle.centerX, secondHandle.centerY,
                    thirdHandle.centerX, thirdHandle.centerY,
                    fourthHandle.centerX, fourthHandle.centerY);
        }
        // Refits the circle whose centre anchors the wedge; drawDoubleLineMode calls compute again
        // to decide whether to draw the wedge at all.
        fittedCircle.compute();

        // Output buffer that LineIntersection.intersect fills with the crossing point; a negative
        // return code makes this method clear the shown angle and stop.
        double[] intersection = new double[]{-1, -1};
        new LineIntersection();
        int intersectionCode = LineIntersection.intersect(firstHandle.centerX, firstHandle.centerY, secondHandle.centerX, secondHandle.centerY, thirdHandle.centerX, thirdHandle.centerY, fourthHandle.centerX, fourthHandle.centerY, intersection);
        if (intersectionCode < 0) {
            if (getContext() instanceof ProtactorActivity) {
                ((ProtactorActivity) getContext()).clearAngle();
            }
            return;
        }
        // Points are lifted to three components with z = 0 before being handed to angleBetween.
        double[] intersection3 = new double[]{intersection[0], intersection[1], 0};
        double[] secondHandlePos = new double[]{secondHandle.centerX, secondHandle.centerY, 0};
        double[] fourthHandlePos = new double[]{fourthHandle.centerX, fourthHandle.centerY, 0};
        double angle = LineIntersection.angleBetween(intersection3, secondHandlePos, fourthHandlePos);
        // angleBetween's result is converted to degrees here, and that value becomes the wedge
        // sweep and the number shown to the activity.
        angle = Math.toDegrees(angle);
        sweepAngle = angle;

        // Called for its side effect of setting startAngle and endAngle; its returned difference
        // is only logged.
        double angle_WithATan = computeAtanAngle(intersection3, secondHandlePos, fourthHandlePos);
        LogUtil.d(logTag, "angle_WithATan=" + angle_WithATan);

        if (getContext() instanceof ProtactorActivity) {
            ((ProtactorActivity) getContext()).showAngle(angle);
        }
    }

    /**
     * Gives, in degrees within [0, 360), the direction from the second handle to the intersection
     * as angle1 and from the fourth handle to it as angle2. Initial layout with 100 by 50 px
     * offsets: atan2(-50, -100) is -153.43, stored as 206.57; atan2(50, -100) is 153.43.
     */
    private double computeAtanAngle(double[] intersection3, double[] secondHandlePos, double[] fourthHandlePos) {
        double angle1 = Math.toDegrees(Math.atan2(intersection3[1] - secondHandlePos[1], intersection3[0] - secondHandlePos[0]));
        if (angle1 < 0) {
            angle1 = 360 - Math.abs(angle1);
        }
        double angle2 = Math.toDegrees(Math.atan2(intersection3[1] - fourthHandlePos[1], intersection3[0] - fourthHandlePos[0]));
        if (angle2 < 0) {
            angle2 = 360 - Math.abs(angle2);
        }
        double angleD = angle1 - angle2;
        startAngle = angle1;
        endAngle = angle2;
        return angleD;
    }

    /**
     * Measures the angle at end between the rays coming from start and from center, in [0, 360).
     * With 100 px arms: angle1 is 180, angle2 is 135, so it returns 45. When angle2 is not smaller
     * than angle1 it returns 360 minus the gap, so equal directions give 360, not 0.
     */
    public double computeAngle(Handle start, Handle center, Handle end) {
        double angle1 = Math.toDegrees(Math.atan2(end.centerY - start.centerY, end.centerX - start.centerX));
        if (angle1 < 0) {
            angle1 = 360 - Math.abs(angle1);
        }
        double angle2 = Math.toDegrees(Math.atan2(end.centerY - center.centerY, end.centerX - center.centerX));
        if (angle2 < 0) {
            angle2 = 360 - Math.abs(angle2);
        }
        startAngle = angle1;
        endAngle = angle2;

        if (angle2 < angle1) {
            return angle1 - angle2;
        } else {
            return 360 - (angle2 - angle1);
        }

    }

    public void updateAngle() {

        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Argument order matters: the end handle is passed as start and the start handle as end,
        // so the vertex is the start handle.
        double angle = computeAngle(endHandle, angleHandle, startHandle);
        sweepAngle = angle;
        LogUtil.d(logTag, "angle=" + angle);
        if (getContext() instanceof ProtactorActivity) {
            ((ProtactorActivity) getContext()).showAngle(angle);
        }
    }

    /**
     * Converts through ScreenUtil and truncates toward zero, so fractional pixels are dropped.
     */
    int dpToPx(double dp) {
        return (int) ScreenUtil.convertDpToPixel(getContext(), (float) dp);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A zero-sized view has no area for the bitmap, and the geometry would collapse onto the
        // origin.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }

        // One-time setup on the first draw with a real size. Both modes are built here so
        // setTwoLineMode can switch between them without rebuilding.
        if (buffer == null) {
            LogUtil.d(logTag, "Height: " + getHeight() + "Width: " + getWidth());
            buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            bufferCanvas = new Canvas(buffer);
            paint = new Paint();
            paint.setDither(true);
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            initSingleLineMode();
            initDoubleLineMode();

            ready = true;
        }
        // bufferCanvas is reused between frames, so the previous frame must be wiped or moved
        // handles would leave trails.
        buffer.eraseColor(Color.TRANSPARENT);//緩衝區強制清空顯示-透明區塊
        if (twoLineMode) {
            drawDoubleLineMode(bufferCanvas);
        } else {
            drawSingleLineMode(bufferCanvas);
        }
        canvas.drawBitmap(buffer, 0, 0, paint);
    }

    private void drawSingleLineMode(Canvas canvas) {

        baseLine.draw(canvas);
        armLine.draw(canvas);
        startHandle.draw(canvas);
        endHandle.draw(canvas);
        angleHandle.draw(canvas);
        baseSector.draw(canvas);
    }

    private void drawDoubleLineMode(Canvas canvas) {
        firstLine.draw(canvas);
        firstHandle.draw(canvas);
        secondHandle.draw(canvas);
        secondLine.draw(canvas);
        thirdHandle.draw(canvas);
        fourthHandle.draw(canvas);
        // The wedge is drawn only when the circle fit succeeds for the current handle positions.
        if (fittedCircle != null && fittedCircle.compute()) {
            secondSector.draw(canvas);
        }


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Before the first draw the handle fields are null, so touches go straight to ImageView.
        if (ready) {
            if (twoLineMode) {
                // Returning true on a handle hit tells Android to keep delivering this gesture's
                // MOVE and UP events to the view.
                if (handleDoubleLineTouch(event)) {
                    return true;
                }
            } else {
                if (handleSingleLineTouch(event)) {
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Only redraws; handle positions and angles of both modes are kept as they were, so switching
     * back restores the earlier layout.
     */
    public void setTwoLineMode(boolean twoLine) {
        twoLineMode = twoLine;
        invalidate();
    }

    public boolean getTwoLineMode() {
        return twoLineMode;
    }

    /* ===================== 類別定義 ===================== */
    class Handle {
        protected int centerX, centerY;
        protected int radius;
        protected int color;
        /**
         * Extra margin around the drawn circle that still counts as a hit, fixed at 5 dp when the
         * handle is created.
         */
        protected final int touchPadding;

        public Handle(int cx, int cy, int r, int color) {
            this.centerX = cx;
            this.centerY = cy;
            this.radius = r;
            this.color = color;
            this.touchPadding = dpToPx(5);
        }

        public void draw(Canvas canvas) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColor(color);
            paint.setStrokeWidth(4);
            canvas.drawCircle(centerX, centerY, radius, paint);
        }

        /**
         * Hit box is a square, not the circle: with radius 20 px and padding 5 px at x = 100, x
         * must be strictly between 75 and 125, and likewise for y.
         */
        public boolean contains(float x, float y) {

            return x > centerX - radius - touchPadding && x < centerX + radius + touchPadding &&
                    y > centerY - radius - touchPadding && y < centerY + radius + touchPadding;


        }

        /**
         * Clamps the centre so the whole circle stays inside the view: for width 400 and radius
         * 20, x = 395 becomes 380 and x = 5 becomes 20.
         */
        public void moveTo(int x, int y) {
            if (x - radius < 0) {
                x = radius;
            } else if (x + radius > getWidth()) {
                x = getWidth() - radius;
            }

            if (y - radius < 0) {
                y = radius;
            } else if (y + radius > getHeight()) {
                y = getHeight() - radius;
            }
            this.centerX = x;
            this.centerY = y;
        }

    }

    class LabeledHandle extends Handle {
        protected final int textSize = 20;
        private String label;
        private int textColor;

        public LabeledHandle(String label, int cx, int cy, int r, int color, int textColor) {
            super(cx, cy, r, color);
            this.label = label;
            this.textColor = textColor;
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);

            Paint textPaint = new Paint();
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            textPaint.setAntiAlias(true);
            textPaint.setDither(true);
            textPaint.setColor(Color.BLACK);
            // textSize is in sp, so the label grows with the user's font scale setting.
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics()));
            int textWidth = (int) (textPaint.measureText(label));

            // Centres the label on the handle: x moves left by half the measured width, and since
            // ascent is negative, subtracting half of descent plus ascent moves the baseline down
            // so the glyphs sit midway on centerY.
            canvas.drawText(label, (centerX - (int) (textWidth / 2f)), (int) (centerY - ((textPaint.descent() + textPaint.ascent()) / 2f)), textPaint);

        }
    }

    /**
     * Plain 2 px segment between two points, rebuilt from handle centres by setPoints after each
     * drag.
     */
    class Line {
        private int startX, startY, endX, endY;
        private int color;

        public Line(int x1, int y1, int x2, int y2, int color) {
            this.startX = x1;
            this.startY = y1;
            this.endX = x2;
            this.endY = y2;
            this.color = color;
        }

        public void draw(Canvas canvas) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColor(color);
            paint.setStrokeWidth(2);
            canvas.drawLine(startX, startY, endX, endY, paint);
        }

        public void setPoints(int x1, int y1, int x2, int y2) {
            startX = x1;
            startY = y1;
            endX = x2;
            endY = y2;
        }

    }

    /**
     * Filled pie wedge of fixed radius. Angles are in degrees measured clockwise from the positive
     * x axis, as Canvas.drawArc expects.
     */
    class Sector {
        private int centerX, centerY, radius;
        private int color;
        private double startAngle, sweepAngle;
        private RectF bounds;

        public Sector(int cx, int cy, int r, int c, double start, double sweep) {
            centerX = cx;
            centerY = cy;
            radius = r;
            color = c;
            startAngle = start;
            sweepAngle = sweep;
            bounds = new RectF();
        }

        public void draw(Canvas canvas) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColor(color);
            // Bounds are recomputed on every draw from the current centre, because update moves
            // the centre but leaves the rectangle untouched.
            bounds.left = centerX - radius;
            bounds.top = centerY - radius;
            bounds.right = centerX + radius;
            bounds.bottom = centerY + radius;
            // useCenter true closes the arc through the centre, producing a filled wedge instead
            // of a bare arc.
            canvas.drawArc(bounds, (float) startAngle, (float) sweepAngle, true, paint);
        }

        /**
         * Moves and reshapes the wedge; radius and colour stay as set in the constructor.
         */
        public void update(int cx, int cy, double start, double sweep) {
            centerX = cx;
            centerY = cy;
            startAngle = start;
            sweepAngle = sweep;
        }
    }
}
