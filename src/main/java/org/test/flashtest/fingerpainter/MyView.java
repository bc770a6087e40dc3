/*
 * A finger-painting surface: touches become shapes of the type chosen through setShape, which are
 * previewed on an overlay bitmap while the finger moves and drawn onto a persistent canvas bitmap
 * when it lifts. onTouchEvent sends down, move and up events to touchDown, touchMove and touchUp,
 * which create, grow and commit currentShape and activeShape and keep dirtyRect for partial
 * redraws. The host FingerPaint activity holds the shared state that steers this flow: editMode,
 * movingShape, eraserMode, drawMode and the history that undo and redo replay onto the bitmap. The
 * bitmaps exist only after the first onSizeChanged with a non-empty size, and setPaint must be
 * called before the first touch.
 */
package org.test.flashtest.fingerpainter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import shapes.BrushShape;
import shapes.Shape;
import shapes.EraserShape;
import shapes.SprayShape;
import shapes.LineShape;
import shapes.OvalShape;
import shapes.RectShape;
import shapes.StampShape;
import shapes.PolylineShape;
import shapes.ImageShape;
import shapes.TextShape;
import shapes.FreehandShape;

import paths.ShapePath;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

public class MyView extends View {
    private final String TAG = MyView.class.getSimpleName();

	/**
	 * Minimum movement in pixels, on either axis, before a path-type shape gets a new curve
	 * segment; smaller moves are dropped and lastX/lastY stay where they were.
	 */
	private static final float TOUCH_TOLERANCE = 4;

	/**
	 * Holds committed drawing only; bitmapCanvas draws into it, and undo/redo rebuild it from the
	 * background image plus history.
	 */
	public Bitmap canvasBitmap;
	private Canvas bitmapCanvas;
	/**
	 * Cleared and redrawn on every onDraw with the shape in progress, then composited over
	 * canvasBitmap, so previews never alter committed pixels.
	 */
	private Bitmap overlayBitmap;
	private Canvas overlayCanvas;

	private final FingerPaint host;
	/**
	 * activeShape is what onDraw previews and edit mode drags, while currentShape is what the
	 * touch handlers extend and hand to history; they normally reference the same object and are
	 * nulled together on commit.
	 */
	public Shape activeShape;
	final public boolean drawingEnabled = false;
	/**
	 * Aliases currentShape.bounds (assigned in touchDown and addText), so growing it also grows
	 * the shape's bounds.
	 */
	private Rect dirtyRect;

	/**
	 * Last accepted touch point; touchUp uses it as the final endpoint because it receives no
	 * coordinates of its own.
	 */
	private float lastX;
	private float lastY;

	/**
	 * Background loaded by setBeforeWorkImg; bitmapDrawn records whether it has already been
	 * painted into canvasBitmap, so onDraw paints it at most once.
	 */
	private Bitmap beforeWorkBitmap;
	private AtomicBoolean bitmapDrawn = new AtomicBoolean(false);

	int viewWidth;
	int viewHeight;

	public MyView(Context context) {
		super(context);
		// The hosting context must be a FingerPaint activity, otherwise this cast throws
		// ClassCastException.
		this.host = (FingerPaint) context;
		initPaints();
	}

	public MyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.host = (FingerPaint) context;
		initPaints();
	}

	private Paint textPaint;
	
    private void initPaints() {
        // Without setWillNotDraw(false) onDraw may be skipped; the hardware layer is not requested
        // inside the layout editor preview.
        this.setWillNotDraw(false);
        if (!this.isInEditMode()) {
            this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

		bitmapPaint = new Paint(Paint.DITHER_FLAG);
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setAntiAlias(true);

		// eraser
		PorterDuffXfermode porterDuffXfermodeClear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
		// The eraserPaint field initializer has already run before this constructor body, so it
		// exists here; CLEAR mode makes drawPaint wipe every pixel to transparent, which is how
		// both canvases are cleared.
		eraserPaint.setXfermode(porterDuffXfermodeClear);

        // Grey dashed stroke (10 px on, 20 px off, 5 px wide) passed to drawSelection for
        // selection outlines.
        dashPaint = new Paint();
        dashPaint.setARGB(255, 127, 127, 127);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setPathEffect(new DashPathEffect(new float[] { 10, 20 }, 0));
        dashPaint.setStrokeWidth(5);
    }

	/**
	 * sets paints to use for drawing
	 *
	 * @param p paint to use
	 */
	public void setPaint(Paint p) {
		// Stores a copy so later changes to the caller's Paint do not affect strokes; dropping
		// secondPaint makes types 0 and 9 draw a single stroke.
		this.paint = new Paint(p);
		this.secondPaint = null;
	}

    public void setTextPaint(Paint p) {
        this.textPaint = new Paint(p);
    }
	
	/**
	 * sets paints to use for drawing
	 * 
	 * @param p paint to use
	 * @param p2 second paint to use
	 */
	public void setPaint(Paint p, Paint p2) {
		this.paint = new Paint(p);
		// For types 0 and 9 the second paint is drawn first and the main paint on top of it, so it
		// acts as an under-stroke.
		this.secondPaint = new Paint(p2);
	}

	/**
	 * resets bitmap canvas or image
	 * 
	 * @param clear clear only
	 */
	private void resetBitmaps(boolean clear) {
		// Always wipes the committed bitmap to transparent; with clear the background image is
		// recycled and dropped, otherwise it is repainted so undo/redo can replay history over it.
		if (canvasBitmap != null && !canvasBitmap.isRecycled()) {
			bitmapCanvas.drawPaint(eraserPaint);
		}
		if (beforeWorkBitmap != null && clear) {
			if (!beforeWorkBitmap.isRecycled()) {
				beforeWorkBitmap.recycle();
			}
			beforeWorkBitmap = null;
		}
		// After a clear this test fails because the field was just set to null, so nothing is
		// repainted.
		if (beforeWorkBitmap != null && !beforeWorkBitmap.isRecycled()) {
			bitmapCanvas.drawBitmap(beforeWorkBitmap, 0, 0, bitmapPaint);
			bitmapDrawn.set(true);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only the first non-empty size creates the bitmaps; later resizes keep them, so after
		// 1080x1920 then 1920x1080 the bitmaps and viewWidth/viewHeight stay 1080x1920.
		if (w > 0 && h > 0 && canvasBitmap == null) {
			canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmapCanvas = new Canvas(canvasBitmap);
			// overlay bitmap canvas for the shape being drawn
			overlayBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			overlayCanvas = new Canvas(overlayBitmap);

			viewWidth = w;
			viewHeight = h;
		}
	}

	/**
	 * sets image before work
	 * 
	 * @param imgPath image path
	 */
	public void setBeforeWorkImg(String imgPath) {
		// An empty path or a path that is not an existing file leaves the current background
		// unchanged; decode errors, including running out of memory, are only logged.
		if (!TextUtils.isEmpty(imgPath)) {
			File imgFile = new File(imgPath);
			if (imgFile.exists() && imgFile.isFile()) {
				try {
					beforeWorkBitmap = BitmapFactory.decodeFile(imgPath);
					bitmapDrawn.set(false);
				} catch (Exception e) {
					LogUtil.e(e);
				} catch (OutOfMemoryError e) {
					LogUtil.e(e);
				}
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Paints a newly set background into the committed bitmap on the first frame after it is
		// loaded; this relies on onSizeChanged having created bitmapCanvas.
		if (beforeWorkBitmap != null && !bitmapDrawn.get()) {
			bitmapCanvas.drawBitmap(beforeWorkBitmap, 0, 0, bitmapPaint);
			bitmapDrawn.set(true);
		}

		// A recycled bitmap cannot be drawn, so the whole frame is skipped.
		if (canvasBitmap != null && canvasBitmap.isRecycled()) {
			return;
		}

        // In eraser mode the current path is drawn straight into the committed bitmap on every
        // frame instead of the overlay, so erased pixels show immediately.
        if (this.host.eraserMode) {
            if (overlayCanvas != null && activeShape != null && activeShape.path != null) {
                bitmapCanvas.drawPath(activeShape.path, paint);
            }
            canvas.drawBitmap(canvasBitmap, 0, 0, bitmapPaint);

            // Tell eraser brush to draw itself:
            if (activeShape != null && activeShape instanceof EraserShape) {
                ((EraserShape) activeShape).drawCursor(canvas);
            }
        } else {
            canvas.drawBitmap(canvasBitmap, 0, 0, bitmapPaint);
            // The overlay is cleared and the shape redrawn from scratch each frame, because the
            // shape changes between frames and stale pixels would otherwise remain.
            if (overlayCanvas != null && activeShape != null) {
                overlayCanvas.drawPaint(eraserPaint);
                // While a shape is being dragged it renders itself, instead of going through the
                // per-type drawing below.
                if (this.host.movingShape) {
                    // Tell the shape to draw itself:
                    activeShape.draw(overlayCanvas);
                } else {
                    // shapeType codes as used across this class: 0 and 9 stroked paths, 1 line, 2
                    // rectangle, 3 oval, 4 freehand, 5 brush, 6 polyline, 7 spray, 8 stamp, 11
                    // image, 20 eraser.
                    switch (shapeType) {
                        case 0:
                        case 9:
                            if (secondPaint != null) {
                                overlayCanvas.drawPath(activeShape.path, secondPaint);
                            }
                            overlayCanvas.drawPath(activeShape.path, paint);
                            break;
                        case 1:
                            overlayCanvas.drawLine(((LineShape) activeShape).startPoint.x, ((LineShape) activeShape).startPoint.y, ((LineShape) activeShape).endPoint.x, ((LineShape) activeShape).endPoint.y, paint);
                            break;
                        case 2:
                            overlayCanvas.drawRect(((RectShape) activeShape).startPoint.x, ((RectShape) activeShape).startPoint.y, ((RectShape) activeShape).endPoint.x, ((RectShape) activeShape).endPoint.y, paint);
                            break;
                        case 3:
                            overlayCanvas.drawOval(((OvalShape) activeShape).ovalRect, paint);
                            break;
                        case 4:
                            activeShape.draw(overlayCanvas);
                            break;
                        case 5:
                            // Brush, polyline and spray carry their own Paint, which is used
                            // instead of the view's paint.
                            overlayCanvas.drawPath(activeShape.path, ((BrushShape) activeShape).paint);
                            break;
                        case 6:
                            overlayCanvas.drawPath(activeShape.path, ((PolylineShape) activeShape).paint);
                            break;
                        case 7:
                            overlayCanvas.drawPath(activeShape.path, ((SprayShape) activeShape).paint);
                            break;
                        case 8:
                            ((StampShape) activeShape).draw(overlayCanvas);
                            break;
                        case 11:
                            ((ImageShape) activeShape).draw(overlayCanvas);
                            break;
                        default:
                            break;
                    }
                }
                // Tell the shape to draw any selection overlays:
                activeShape.drawSelection(overlayCanvas, dashPaint);
                // Composited after the selection outline so the outline appears above the shape.
                canvas.drawBitmap(overlayBitmap, 0, 0, bitmapPaint);
            }
        }

	}

	/**
	 * No initializer: stays null until setPaint is called, and touchDown reads it for most shape
	 * types.
	 */
	private Paint paint;
	private Paint secondPaint;
	private Paint eraserPaint = new Paint();
	private Paint dashPaint;
	private Paint bitmapPaint;

	/**
	 * In edit mode with an active shape, a touch inside it starts a drag, while a touch outside
	 * commits it through finishShape and starts no new shape; otherwise a new shape of shapeType
	 * is created at the touch point.
	 */
	private void touchDown(float x, float y) {
		if (host.editMode && activeShape != null) {
			// Coordinates are truncated to int for the hit test.
			if (activeShape.contains((int) x, (int) y)) {
				activeShape.startDrag(x, y);
				host.movingShape = true;

				lastX = x;
				lastY = y;
			} else {
				finishShape();
				host.movingShape = false;
			}
		} else {
            host.movingShape = false;
			switch (shapeType) {
				case 0:
				case 9:
                    currentShape = new Shape(new ShapePath(), paint, secondPaint);
                    currentShape.path.moveTo(x, y);
                    this.activeShape = currentShape;
					break;
				case 1:
                    LineShape newLineShape = new LineShape(paint);
					currentShape = newLineShape;
                    newLineShape.startPoint = new PointF(x, y);
                    newLineShape.endPoint = new PointF(x, y);
					this.activeShape = currentShape;
					break;
				case 2:
                    RectShape newRectShape = new RectShape(paint);
					currentShape = newRectShape;
                    newRectShape.startPoint = new PointF(x, y);
                    newRectShape.endPoint = new PointF(x, y);
					this.activeShape = currentShape;
					break;
				case 3:
                    OvalShape newOvalShape = new OvalShape(paint);
					currentShape = newOvalShape;
                    newOvalShape.startPoint = new PointF(x, y);
                    newOvalShape.endPoint = new PointF(x, y);
                    newOvalShape.ovalRect = new RectF(x, y, x, y);
					this.activeShape = currentShape;
					break;
				case 4:
                    currentShape = new FreehandShape(new ShapePath(), paint, filled, x, y);
                    currentShape.path.moveTo(x, y);
                    this.activeShape = currentShape;
					break;
				case 5:
					currentShape = new BrushShape(x, y, stampSize, paint);
					this.activeShape = currentShape;
					break;
				case 6:
					currentShape = new PolylineShape(x, y, paint);
					this.activeShape = currentShape;
					break;
				case 7:
					currentShape = new SprayShape(x, y, paint);
					this.activeShape = currentShape;
					break;
				case 8:
					// Stamp width is the stroke width but at least 6; for example stroke 3 gives 6
					// and stroke 12 gives 12.
					int stampWidth = (int) Math.max(paint.getStrokeWidth(), 6);
					// The resource stamp is used unless stampResId is -1 and a file path is set;
					// if the stamp bitmap cannot be made the shape is dropped and the method
					// returns before dirtyRect is reset, so onTouchEvent invalidates the previous
					// dirtyRect.
					if (stampResId != -1 || !StringUtils.isNotNull(shapeFilePath)) {
                        StampShape newStampShapeId = new StampShape(this.host, paint.getColor(), stampWidth, stampResId, x, y, paint);
						currentShape = newStampShapeId;
						if (newStampShapeId.getBitmap() != null) {
							this.activeShape = currentShape;
						} else {
							currentShape = null;
							this.activeShape = null;
							return;
						}
					} else {
                        StampShape newStampShapeFile = new StampShape(this.host, paint.getColor(), stampWidth, new File(shapeFilePath), x, y, paint);
						currentShape = newStampShapeFile;
						if (newStampShapeFile.getBitmap() != null) {
							this.activeShape = currentShape;
						} else {
							currentShape = null;
							this.activeShape = null;
							return;
						}
					}
					break;
				case 11:
					// An image shape needs both a file path and a decodable bitmap; otherwise
					// nothing is started.
					if (StringUtils.isNotNull(shapeFilePath)) {
                        ImageShape newImageShape = new ImageShape(paint.getColor(), paint, new File(shapeFilePath));
						currentShape = newImageShape;
						if (newImageShape.getBitmap() != null) {
                            newImageShape.startPoint = new PointF(x, y);
                            newImageShape.endPoint = new PointF(x, y);
							this.activeShape = currentShape;
						} else {
							currentShape = null;
							this.activeShape = null;
							return;
						}
					} else {
						currentShape = null;
						this.activeShape = null;
						return;
					}
					break;
				case 20:
					currentShape = new EraserShape(new ShapePath(), paint);
                    currentShape.path.moveTo(x, y);
					this.activeShape = currentShape;
					break;

				default:
					break;
			}
			lastX = x;
			lastY = y;
			// dirtyRect becomes the shape's own bounds, collapsed to the integer touch point and
			// widened later by touchMove.
			dirtyRect = this.currentShape.bounds;
			dirtyRect.left = dirtyRect.right = (int) x;
			dirtyRect.top = dirtyRect.bottom = (int) y;
		}
	}

	private void touchMove(float x, float y) {
        // Dragging only moves the shape and leaves dirtyRect alone; onTouchEvent redraws the whole
        // view while movingShape is set.
        if (host.movingShape && activeShape != null) {
            activeShape.dragTo(x, y);
            return;
        }
        if (activeShape != null) {
            switch (shapeType) {
                case 0:
                case 4:
                case 9:
                case 20:
                    // Adds a quadratic segment using the previous point as control and the
                    // midpoint as end, which smooths the stroke; from (10,10) a touch at (16,12)
                    // gives quadTo(10,10,13,11), while a touch at (12,11) moves under 4 px on both
                    // axes and is ignored.
                    float dx = Math.abs(x - lastX);
                    float dy = Math.abs(y - lastY);
                    if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                        currentShape.path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                        lastX = x;
                        lastY = y;
                    }
                    break;
                case 1:
                    LineShape line = (LineShape) currentShape;
                    line.setEndPoint(x, y);
                    lastX = x;
                    lastY = y;
                    break;
                case 2:
                    RectShape rect = (RectShape) currentShape;
                    rect.setEndPoint(x, y);
                    lastX = x;
                    lastY = y;
                    break;
                case 3:
                    OvalShape oval = (OvalShape) currentShape;
                    oval.setEndPoint(x, y);
                    lastX = x;
                    lastY = y;
                    break;
                case 5:
                    ((BrushShape) currentShape).addPoint(x, y);
                    lastX = x;
                    lastY = y;
                    break;
                case 6:
                    PolylineShape polyline = (PolylineShape) currentShape;
                    polyline.addPoint(x, y);
                    lastX = x;
                    lastY = y;
                    break;
                case 7:
                    SprayShape spray = (SprayShape) currentShape;
                    spray.addPoint(x, y);
                    lastX = x;
                    lastY = y;
                    break;
                case 8:
                    StampShape stamp = (StampShape) currentShape;
                    stamp.setPosition(x, y);
                    lastX = x;
                    lastY = y;
                    break;
                case 11:
                    ImageShape img = (ImageShape) currentShape;
                    img.setEndPoint(x, y);
                    lastX = x;
                    lastY = y;
                    break;
                default:
                    break;
            }
            // Grows dirtyRect with a 5 px margin, at most one side per axis per event; if right is
            // 100 and x is 98, then 98 > 95 and right becomes 103. Only left and top are clamped
            // to 0.
            if (x > dirtyRect.right - 5) {
                dirtyRect.right = (int) x + 5;
            } else if (x < dirtyRect.left + 5) {
                dirtyRect.left = (int) x - 5;
            }
            if (y > dirtyRect.bottom - 5) {
                dirtyRect.bottom = (int) y + 5;
            } else if (y < dirtyRect.top + 5) {
                dirtyRect.top = (int) y - 5;
            }
            if (dirtyRect.left < 0) {
                dirtyRect.left = 0;
            }
            if (dirtyRect.top < 0) {
                dirtyRect.top = 0;
            }
        }
	}

	private void touchUp() {
		// true=draw this shape to bitmap, false= draw this shape outline only
		boolean canFinish = true;
		if (host.editMode) {
			// A finished drag only lets the shape finalise its move and returns; the shape stays
			// active and nothing is drawn to the bitmap.
			if (host.movingShape) {
				// let the shape finalise the move
				if (activeShape != null) {
					activeShape.endDrag();
				}
				return;
			} else {
				// In edit mode an editable, uncommitted shape stays active as an overlay preview
				// and is neither drawn to the bitmap nor added to history.
				if (activeShape != null && activeShape.isEditable() && !activeShape.committed) {
					// still editing this shape...
					canFinish = false;
				}
			}
		}

		if (activeShape != null) {
			switch (shapeType) {
				case 0:
				case 9:
					// Ends the path at the last accepted point; moves under the tolerance were
					// never added to it.
					currentShape.path.lineTo(lastX, lastY);
					if (canFinish) {
						if (secondPaint != null) {
							bitmapCanvas.drawPath(activeShape.path, secondPaint);
						}
						bitmapCanvas.drawPath(currentShape.path, paint);
					}
					break;
				case 1:
                    LineShape lineShape = (LineShape) currentShape;
					// lastX/lastY were updated on every move for these types, so this is the last
					// touched position.
					lineShape.endPoint.x = lastX;
					lineShape.endPoint.y = lastY;
					if (canFinish) {
						bitmapCanvas.drawLine(lineShape.startPoint.x, lineShape.startPoint.y, lineShape.endPoint.x, lineShape.endPoint.y, paint);
					}
					break;
				case 2:
                    RectShape rectShape = (RectShape) currentShape;
					rectShape.endPoint.x = lastX;
					rectShape.endPoint.y = lastY;

					if (canFinish) {
						bitmapCanvas.drawRect(rectShape.startPoint.x, rectShape.startPoint.y, rectShape.endPoint.x, rectShape.endPoint.y, paint);
					}
					break;
				case 3:
                    OvalShape ovalShape = (OvalShape) currentShape;
					// Only the right and bottom edges are set here; left and top remain at the
					// touch-down point.
					ovalShape.ovalRect.right = lastX;
					ovalShape.ovalRect.bottom = lastY;
					if (canFinish) {
						bitmapCanvas.drawOval(ovalShape.ovalRect, paint);
					}
					break;
				case 4:
					// A freehand path is neither drawn nor added to history here; it is handed to
					// the host and both references are cleared, so the commit block below is
					// skipped.
					currentShape.path.lineTo(lastX, lastY);
					if (currentShape instanceof FreehandShape) {
						host.onFreehandPathFinished((FreehandShape) currentShape);
					}
					currentShape = null;
					activeShape = null;
					break;
				case 5:
                    BrushShape brushShape = (BrushShape) currentShape;
					brushShape.addPoint(lastX, lastY);
					if (canFinish) {
						bitmapCanvas.drawPath(brushShape.path, brushShape.paint);
					}
					break;
				case 6:
                    PolylineShape polyline = (PolylineShape) currentShape;
					polyline.addPoint(lastX, lastY);
					if (canFinish) {
						bitmapCanvas.drawPath(polyline.path, polyline.paint);
					}
					break;
				case 7:
                    SprayShape spray = (SprayShape) currentShape;
					spray.addPoint(lastX, lastY);
					if (canFinish) {
						bitmapCanvas.drawPath(spray.path, spray.paint);
					}
					break;
				case 8:
                    StampShape stampShape = (StampShape) currentShape;
					stampShape.setPosition(lastX, lastY);
					if (canFinish) {
						stampShape.draw(bitmapCanvas);
					}
					break;
				case 11:
                    ImageShape imageShape = (ImageShape) currentShape;
					imageShape.setEndPoint(lastX, lastY);
					if (canFinish) {
						imageShape.draw(bitmapCanvas);
					}
					break;
				default:
					break;
			}
			
			// Commits after the shape is on the bitmap: marks it committed, records it in history
			// and drops both references so the next touch starts fresh.
			if (activeShape != null && canFinish) {
				activeShape.committed = true;
				host.history.add(currentShape);
				activeShape = null;
				currentShape = null;
			}
		}
	}

    /**
     * Drops the shape in progress without drawing it or recording it; committed pixels are
     * untouched.
     */
    public void cancelShape() {
        currentShape = null;
        activeShape = null;
        invalidate();
    }

	/**
	 * Records the active shape, renders it into the committed bitmap with its own draw method and
	 * marks it committed; touchDown calls this when an edit-mode touch lands outside the shape.
	 */
	void finishShape() {
		if (activeShape != null) {
			host.history.add(activeShape);
			activeShape.draw(bitmapCanvas);
			activeShape.committed = true;
			activeShape = null;
			currentShape = null;
		}
	}

	/**
	 * Passes clear=true, so the background image is recycled as well as the drawing wiped and
	 * history emptied.
	 */
	public void clearAll() {
		host.movingShape = false;
		activeShape = null;
		resetBitmaps(true);
		host.history.clear();
		invalidate();
	}

	/**
	 * Rebuilds the bitmap from scratch: wipe, repaint the background, step history back, then
	 * replay every remaining shape, so cost grows with history size. Any uncommitted active shape
	 * is discarded rather than recorded.
	 */
	public void undo() {
		host.movingShape = false;
		activeShape = null;
		if (host.history.canUndo()) {
			resetBitmaps(false);
			host.history.undo();
			host.history.drawAll(bitmapCanvas);
		}
		invalidate();
	}

	public void redo() {
		host.movingShape = false;
		// If an editable, uncommitted shape is in progress, this call only discards it; a second
		// call is needed to redo.
		if (activeShape != null && activeShape.isEditable() && !activeShape.committed) {
			// still editing this shape...
			activeShape = null;
		} else {
			if (host.history.canRedo()) {
				resetBitmaps(false);
				host.history.redo();
				host.history.drawAll(bitmapCanvas);
			}
		}
		invalidate();
	}

	/**
	 * Composes a white fill, then the BackView background, then this view's drawing cache (which
	 * includes any overlay preview) into a new bitmap and writes it as JPEG or PNG. Returns true
	 * only once compression ran without throwing.
	 */
	public boolean saveBitmap(File outImgFile, boolean saveJpeg, BackView backView) {
		boolean res = false;
		try {
			// Uses the size from the first onSizeChanged; if the view was never sized,
			// createBitmap rejects the zero size, the exception is caught and false is returned.
			Bitmap bitmap = Bitmap.createBitmap(MyView.this.viewWidth,
												MyView.this.viewHeight, Bitmap.Config.ARGB_8888);
			if (bitmap != null) {
				Canvas canvas = new Canvas(bitmap);
				canvas.drawColor(Color.WHITE);
				MyView.this.setDrawingCacheEnabled(true);
				MyView.this.buildDrawingCache();
				
				Paint tmpPaint = new Paint();
				tmpPaint.setDither(true);
				tmpPaint.setFilterBitmap(true);
				tmpPaint.setAntiAlias(true);

				backView.drawBackground(canvas, tmpPaint);
				canvas.drawBitmap(MyView.this.getDrawingCache(), 0, 0, tmpPaint);

				FileOutputStream output = null;
				try {
					output = new FileOutputStream(outImgFile);
					if (saveJpeg) {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
					} else {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
					}
					res = true;
				} catch (Exception e) {
					LogUtil.e(e);
				} finally {
					if (output != null) {
						try {
							output.close();
						} catch (Exception ignore) {
						}
					}
				}

				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
				MyView.this.setDrawingCacheEnabled(false);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} catch (OutOfMemoryError e) {
			LogUtil.e(e);
		}
		return res;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Uses view-relative coordinates of the first pointer; actions other than down, move and
		// up are ignored, and returning true keeps the gesture's later events coming to this view.
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDown(x, y);
				// A drag can move the shape anywhere, so the whole view is redrawn; a new shape
				// only needs its dirty area.
				if (host.movingShape) {
					invalidate();
				} else {
					invalidate(dirtyRect);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				touchMove(x, y);
				if (host.movingShape) {
					invalidate();
				} else {
					invalidate(dirtyRect);
				}
				break;
			case MotionEvent.ACTION_UP:
				touchUp();
				// The whole view is redrawn because the shape may just have been committed into
				// the bitmap.
				invalidate();
				break;
		}
		return true;
	}

	/**
	 * Text last passed to addText; it is also what TextShape receives.
	 */
	private String text = "Hello";
	
	public void setShape(int shapeType) {
        this.shapeType = shapeType;
	}

	public void setShape(int shapeType, String filePath) {
		this.shapeType = shapeType;
		this.shapeFilePath = filePath;
	}

	/**
	 * stampResId of -1 makes touchDown build the stamp from filePath instead of a resource.
	 */
	public void setShape(int shapeType, int stampRes, String filePath) {
		this.shapeType = shapeType;
		this.stampResId = stampRes;
		this.shapeFilePath = filePath;
	}
	
	private String shapeFilePath;
	private int shapeType = 0;
	private int stampResId = R.drawable.paint_stamp_star1;
	/**
	 * Passed to each FreehandShape at creation.
	 */
	private boolean filled = true;
	public Shape currentShape;
	/**
	 * Passed to BrushShape at creation.
	 */
	private int stampSize = 10;

	public void setTextPaintColor(int color) {
		// Replaces the Paint instead of mutating it, so anything holding the previous instance
		// keeps its old color; setTextPaint must have been called first.
		textPaint = new Paint(textPaint);
		textPaint.setColor(color);
	}
	
	public Paint getPaint() {
		return paint;
	}

	public void setColor2(int color2) {
		// With drawMode 3 and shape type 0 only the second paint's color changes (if one is set);
		// otherwise the main paint's does. The text color is always changed.
		if (host.drawMode == 3 && shapeType == 0) {
			if (secondPaint != null) {
				secondPaint = new Paint(secondPaint);
				secondPaint.setColor(color2);
			}
		} else {
			paint = new Paint(paint);
			paint.setColor(color2);
		}
		textPaint = new Paint(textPaint);
		textPaint.setColor(color2);
	}

    /**
     * Builds a TextShape on a finished freehand shape's path; in edit mode it stays active for
     * further editing, otherwise the text is drawn straight into the committed bitmap. Size and
     * typeface are set on textPaint in place rather than on a copy.
     */
    public void addText(FreehandShape itemShape, String text, float textSize, boolean isTextPath, File font) {
        if (itemShape == null) {
            return;
        }
        try {
            this.text = text;
            textPaint.setTextSize(textSize);
            if (font != null) {
                textPaint.setTypeface(Typeface.createFromFile(font.getAbsolutePath()));
            } else {
                textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }

            itemShape.textOnPath = isTextPath;
            this.currentShape = new TextShape(itemShape.path, textPaint, isTextPath, itemShape.startPoint.x, itemShape.startPoint.y, this.text);
            // Bounds are copied from the freehand shape, then dirtyRect aliases them and is
            // widened for the text; for text bounds of 100x20, left drops by 64, top by 34, right
            // grows by 114 and bottom by 24.
            this.currentShape.bounds.set(itemShape.bounds);
            dirtyRect = this.currentShape.bounds;
            boolean needDraw = true;
            if (host.editMode) {
                activeShape = currentShape;
                needDraw = false;
            }
            if (itemShape.textOnPath) {
                if (needDraw) {
                    bitmapCanvas.drawTextOnPath(this.text, itemShape.path, 0, 0, textPaint);
                }
                Rect bounds = new Rect();
                textPaint.getTextBounds(this.text, 0, this.text.length(), bounds);
                dirtyRect.left -= bounds.width() / 2 + 14;
                dirtyRect.top -= bounds.height() + 14;
                dirtyRect.right += bounds.width() + 14;
                dirtyRect.bottom += bounds.height() / 2 + 14;
            } else {
                if (needDraw) {
                    bitmapCanvas.drawText(this.text, itemShape.startPoint.x, itemShape.startPoint.y, textPaint);
                }
                Rect bounds = new Rect();
                textPaint.getTextBounds(this.text, 0, this.text.length(), bounds);
                dirtyRect.left -= bounds.width() / 2 + 14;
                dirtyRect.top -= bounds.height() + 14;
                dirtyRect.right += bounds.width() + 14;
                dirtyRect.bottom += bounds.height() / 2 + 14;
            }
            if (currentShape != null && needDraw) {
                currentShape.committed = true;
                host.history.add(currentShape);
                activeShape = null;
                currentShape = null;
            }
            invalidate();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

}
