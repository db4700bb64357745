/*
 * Overlays user-drawn shapes on a background bitmap and lets the user draw, move, resize, delete,
 * undo and redo them by touch. onTouchEvent picks a mode on each ACTION_DOWN by hit-testing the
 * committed shapes. It stores that mode in mActionTag, along with the hit index, and calls
 * invalidate. onDraw then dispatches on the tag either to live drawing or to a full repaint of the
 * committed list. allDrawToolsList holds committed shapes in paint order, and leftDrawToolsList
 * holds undone ones for redo.
 */
package com.welvevia.kuaiqu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.welvevia.kuaiqu.utils.BitmapUtil;
import com.welvevia.kuaiqu.utils.KuaiquConfig;
import com.welvevia.kuaiqu.utils.L;
import com.welvevia.kuaiqu.utils.MathUtils;
import com.welvevia.kuaiqu.view.drawtool.DrawTool;
import com.welvevia.kuaiqu.view.drawtool.DrawToolFactory;
import com.welvevia.kuaiqu.view.drawtool.EndDrawTool;
import com.welvevia.kuaiqu.view.drawtool.MyPaint;
import com.welvevia.kuaiqu.view.drawtool.PenDrawTool;
import com.welvevia.kuaiqu.view.drawtool.RectDrawTool;

import java.util.ArrayList;

public class CoverPaintDrawView extends AbstractDrawView {
    //各种监听动作
    private int mActionTag = 0; //0:普通动作，1回退，2:前进; 3:move 4:缩放 5:删除对象

    private Context mContext;
    /**
     * Template tool: it receives live touch points in drawing mode and is cloned into a new
     * committed shape on each ACTION_UP; the paint setters below change its paint.
     */
    private DrawTool mDrawTool;

    private Handler handler;

    /**
     * Index into allDrawToolsList of the shape hit by the last ACTION_DOWN, or -1; the move,
     * resize and delete modes use it for the rest of the gesture.
     */
    private int indexDrawTool = -1;

    /**
     * Committed shapes in paint order; the last element is painted on top and is checked first by
     * every hit test.
     */
    private ArrayList<DrawTool> allDrawToolsList = new ArrayList<>();
    /**
     * Undone shapes, used as a stack: undo pushes the last committed shape here and redo pops it
     * back.
     */
    private ArrayList<DrawTool> leftDrawToolsList = new ArrayList<>();

    public CoverPaintDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mDrawTool = DrawToolFactory.createDrawTool(mContext, KuaiquConfig.getDrawToolStyle(context));

    }

    public void setDrawToolColor(int color) {
        // Paint.setColor also replaces alpha with the colour's own alpha component, so the stored
        // alpha is reapplied right after.
        mDrawTool.paint.setColor(color);
        //set paint alpha
        mDrawTool.paint.setAlpha(KuaiquConfig.getDrawToolAlpha(mContext));
        KuaiquConfig.setDrawToolColor(mContext, color);
    }

    public ArrayList<DrawTool> getAllDrawToolsList() {
        return allDrawToolsList;
    }

    public void setDrawToolStrokeWidth(float width) {
        mDrawTool.paint.setStrokeWidth(width);
        // Saved as an int, so a fractional width is truncated in settings, e.g. 4.7 is stored as 4
        // while the paint keeps 4.7.
        KuaiquConfig.setDrawToolPensize(mContext, (int) width);
    }

    /**
     * Adds a finished rectangle of tool type 7 spanning (50,50)-(450,230); tag 3 makes onDraw
     * repaint the whole list, so it shows without any touch.
     */
    public void addDefaultRepaintVideoDrawTool() {
        RectDrawTool drawTool = (RectDrawTool) DrawToolFactory.createDrawTool(mContext, 7);
        drawTool.startX = 50;
        drawTool.startY = 50;
        drawTool.endX = 450;
        drawTool.endY = 230;
        drawTool.setDoneFlag(true);
        allDrawToolsList.add(drawTool);
        mActionTag = 3;
        L.l("======draw first rect=======");
        invalidate();
    }

    public void addDefaultCropVideoDrawTool() {
        RectDrawTool drawTool = (RectDrawTool) DrawToolFactory.createDrawTool(mContext, 8);
        drawTool.startX = 100;
        drawTool.startY = 100;
        // The right edge is mWidth minus 200 and the bottom is at two thirds of mHeight, e.g.
        // mWidth 1080 and mHeight 900 give a box from (100,100) to (880,600).
        drawTool.endX = mWidth - 2 * drawTool.startX;
        drawTool.endY = 2 * mHeight / 3;
        drawTool.setDoneFlag(true);
        allDrawToolsList.add(drawTool);
        mActionTag = 3;

        L.l("======draw first rect=======" + mHeight);
        invalidate();
    }

    //set透明度
    public void setDrawToolAlpha(int alpha) {
        mDrawTool.paint.setAlpha(alpha);
        KuaiquConfig.setDrawToolAlpha(mContext, alpha);
    }

    //设置画笔为实心的
    public void setDrawToolFill() {
        // Only the current tool's paint changes; unlike the other setters, nothing is written to
        // KuaiquConfig.
        mDrawTool.paint.setStyle(Paint.Style.FILL);
    }

    public void setDrawTool(DrawTool mDrawTool) {
        this.mDrawTool = mDrawTool;
        // The new tool gets the bitmap's current on-screen offset as its canvas margins.
        this.mDrawTool.canvasMarginLeft = currentDrawPoint.x;
        this.mDrawTool.canvasMarginTop = currentDrawPoint.y;
    }

    /**
     * Paints every committed shape onto the preview bitmap in list order and saves it; returns
     * false without saving when no bitmap is set, otherwise the save result.
     */
    public boolean reDrawBitmap(String filePath, String fileName) {
        if (currentBackgroundBitmap != null) {
            Canvas canvas = new Canvas(currentBackgroundBitmap);
            int i;
            for (i = 0; i < allDrawToolsList.size(); i++) {
                allDrawToolsList.get(i).drawTool(canvas);
            }
            return BitmapUtil.saveBitmap(currentBackgroundBitmap, filePath, fileName);
        } else {
            return false;
        }

    }

    /**
     * Exports at full size: each shape's stroke width and geometry are multiplied by
     * 1/mBitmapScale before painting on mBackgroundBitmap, e.g. mBitmapScale 0.5 turns a stroke of
     * 4 into 8 and startX 100 into 200. The shapes are changed in place, so the list keeps the
     * enlarged values and a second call scales them again.
     */
    public boolean reDrawBigBitmap(String filePath, String fileName) {
        if (mBackgroundBitmap != null) {

            Canvas canvas = new Canvas(mBackgroundBitmap);
            ArrayList<DrawTool> transList = new ArrayList<>();
            int i;
            for (i = 0; i < allDrawToolsList.size(); i++) {
                DrawTool tempDrawTool = allDrawToolsList.get(i);

                if (tempDrawTool instanceof PenDrawTool) {
                    tempDrawTool.paint.setStrokeWidth(tempDrawTool.paint.getStrokeWidth() * (1 / mBitmapScale));
                    // Freehand strokes keep their geometry in a Path, so it is scaled by a matrix
                    // into a new Path instead of through the start and end fields.
                    Path path = ((PenDrawTool) tempDrawTool).getPath();
                    Path morePath = new Path();
                    Matrix mapMatrix = new Matrix();
                    mapMatrix.postScale(1 / mBitmapScale, 1 / mBitmapScale);
                    path.transform(mapMatrix, morePath);
                    ((PenDrawTool) tempDrawTool).setPath(morePath);
                } else {
                    tempDrawTool.paint.setStrokeWidth(tempDrawTool.paint.getStrokeWidth() * (1 / mBitmapScale));
                    tempDrawTool.startX = tempDrawTool.startX * (1 / mBitmapScale);
                    tempDrawTool.startY = tempDrawTool.startY * (1 / mBitmapScale);
                    tempDrawTool.endX = tempDrawTool.endX * (1 / mBitmapScale);
                    tempDrawTool.endY = tempDrawTool.endY * (1 / mBitmapScale);
                }
                tempDrawTool.drawTool(canvas);
            }

            return BitmapUtil.saveBitmap(mBackgroundBitmap, filePath, fileName);
        } else {
            return false;
        }

    }

    @Override
    public void setBackgroundBitmap(Bitmap bt, SHOW_TYPE showType, POSITION position) {
        super.setBackgroundBitmap(bt, showType, position);

        // The offset is copied after the base call so the tool gets the value currentDrawPoint
        // holds once the new bitmap is set.
        mDrawTool.canvasMarginLeft = currentDrawPoint.x;
        mDrawTool.canvasMarginTop = currentDrawPoint.y;
    }

    //绘图区域
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        L.l("====draw action tag:" + mActionTag);

        // Tag 0 draws live input; tags 1 to 5 repaint from the lists; any other value draws
        // nothing beyond the base view.
        switch (mActionTag) {
            case 0:
                HandWriting(canvas);
                break;
            case 1:
            case 2:
                rebackDraw(canvas, mActionTag);
                break;
            case 3:
                rebackDraw(canvas, mActionTag);
                break;
            case 4:
                rebackDraw(canvas, mActionTag);
                break;
            case 5:
                rebackDraw(canvas, mActionTag);
                break;
            default:
                break;
        }
    }

    /**
     * true queues an undo, false a redo; the list change itself happens in the next onDraw through
     * rebackDraw.
     */
    public void setRebackDraw(boolean bool) {

        if (bool) {
            mActionTag = 1;
        } else {
            mActionTag = 2;
        }
        invalidate();
    }

    public void clearDrawTool() {
        // Tag 1 makes the next onDraw run the undo path on empty lists, which only repaints the
        // bitmap and resets the tag to 0.
        mActionTag = 1;
        allDrawToolsList.clear();
        leftDrawToolsList.clear();
        invalidate();
    }

    /**
     * rebackDraw: 回退和前进的操作
     */
    private void rebackDraw(Canvas canvas, int tag) {
        caculateBitmapScale(currentType);
        if (currentBackgroundBitmap != null) {
            canvas.drawBitmap(currentBackgroundBitmap, currentDrawPoint.x, currentDrawPoint.y, mPaint);

            // Undo: the top shape moves to leftDrawToolsList and the rest are painted again; the
            // tag returns to 0, so the next frame is back in drawing mode.
            if (tag == 1) {
                if (allDrawToolsList.size() > 0) {
                    DrawTool drawTool = allDrawToolsList.get(allDrawToolsList.size() - 1);
                    if (drawTool != null) {
                        leftDrawToolsList.add(drawTool);
                        allDrawToolsList.remove(allDrawToolsList.size() - 1);
                    }
                    for (int i = 0; i < allDrawToolsList.size(); i++) {
                        allDrawToolsList.get(i).drawTool(new Canvas(currentBackgroundBitmap));
                    }
                } else {
                    allDrawToolsList.clear();
                }
                mActionTag = 0;

            } else if (tag == 2) {
                if (leftDrawToolsList.size() > 0) {
                    DrawTool drawTool = leftDrawToolsList.get(leftDrawToolsList.size() - 1);
                    if (drawTool != null) {
                        // Redo reinserts the shape at its layerIndex, or appends it when that
                        // index exceeds the size, since ArrayList.add(index, ...) rejects such an
                        // index; e.g. layerIndex 3 with two shapes appends, and layerIndex 1 with
                        // three inserts at position 1.
                        if (drawTool.layerIndex > allDrawToolsList.size()) {
                            allDrawToolsList.add(drawTool);
                        } else {
                            allDrawToolsList.add(drawTool.layerIndex, drawTool);
                        }
                        leftDrawToolsList.remove(leftDrawToolsList.size() - 1);
                    }
                } else {
                    leftDrawToolsList.clear();
                }
                if (allDrawToolsList.size() > 0) {
                    for (int i = 0; i < allDrawToolsList.size(); i++) {
                        allDrawToolsList.get(i).drawTool(new Canvas(currentBackgroundBitmap));
                    }
                }
                mActionTag = 0;


            } else if (tag == 3 || tag == 4 || tag == 5) {
                if (allDrawToolsList.size() > 0) {
                    for (int i = 0; i < allDrawToolsList.size(); i++) {
                        allDrawToolsList.get(i).drawTool(new Canvas(currentBackgroundBitmap));
                    }
                } else {
                    allDrawToolsList.clear();
                }
            }

        }
    }

    /**
     * HandWriting: 作绘图
     */
    private void HandWriting(Canvas canvas) {
        if (currentBackgroundBitmap != null) {
            // Casts the current tool to EndDrawTool; its done flag picks between committing the
            // finished shape into the bitmap and showing a preview.
            if (((EndDrawTool) mDrawTool).getDoneFlag()) {
                //draw last bitmap
                canvas.drawBitmap(currentBackgroundBitmap, currentDrawPoint.x, currentDrawPoint.y, mPaint);
                // The finished shape is painted into the bitmap once and the flag is cleared so
                // later frames don't paint it again; the screen copy was drawn first, so the
                // stroke shows from the next frame.
                Canvas finalCanvas = new Canvas(currentBackgroundBitmap);
                mDrawTool.drawTool(finalCanvas);
                ((EndDrawTool) mDrawTool).setDoneFlag(false);

            } else {
                canvas.drawBitmap(currentBackgroundBitmap, currentDrawPoint.x, currentDrawPoint.y, mPaint);
                Rect rect = new Rect(
                        currentDrawPoint.x,
                        currentDrawPoint.y,
                    currentBackgroundBitmap.getWidth() + currentDrawPoint.x,
                        currentDrawPoint.y + currentBackgroundBitmap.getHeight());
                // Clips to the bitmap's on-screen rectangle, so the in-progress shape, drawn on
                // the view canvas and not stored in the bitmap, stays inside the image.
                canvas.clipRect(rect);
                mDrawTool.drawTool(canvas);

            }
        }


    }

        /** 判断是否按在矩形右上角的圆上 */
        private int isInRightTopCircle(MotionEvent event) {
        // Searches from the top shape down and returns the first rectangle whose top-right handle
        // box holds the touch, or -1. The box is a square of side 2r centred on (max x, min y),
        // e.g. rectangle (50,50)-(450,230) with radius 20 gives (430,30)-(470,70).
        int allDrawToolCount = allDrawToolsList.size();
        if (allDrawToolCount > 0) {
            for (int i=allDrawToolsList.size()-1; i>-1; i--) {
                DrawTool tempTool = allDrawToolsList.get(i);

                float endX = Math.max(tempTool.startX, tempTool.endX);
                float startY = Math.min(tempTool.startY, tempTool.endY);

                if (tempTool instanceof RectDrawTool) {
                    float startX = endX - ((RectDrawTool) tempTool).getCircleRadius();
                    float endY = startY + ((RectDrawTool) tempTool).getCircleRadius();
                    startY = startY - ((RectDrawTool) tempTool).getCircleRadius();
                    endX = endX + ((RectDrawTool) tempTool).getCircleRadius();
                    // Touch coordinates are shifted by the bitmap's on-screen offset into the
                    // shapes' coordinate space.
                    float x = event.getX() - currentDrawPoint.x;
                    float y = event.getY() - currentDrawPoint.y;
                    boolean inRightTopCircle = MathUtils.calculateInRect(new RectF(startX, startY, endX, endY), new PointF(x, y));
                    if (inRightTopCircle) {
                        return i;
                    }
                }
            }

        }
        return -1;
    }

    /*** 判断当手指滑动到了底部边界的实心圆上 */
    private int isInRightCircle(MotionEvent event) {

        // Same search as the top-right test, but the square is centred on the bottom-right corner
        // (max x, max y); only RectDrawTool shapes are tested.
        int drawToolCount = allDrawToolsList.size();
        if (drawToolCount > 0) {
            for (int i=allDrawToolsList.size()-1; i>-1; i--) {
                DrawTool tempTool = allDrawToolsList.get(i);
                float endX = Math.max(tempTool.startX, tempTool.endX);
                float endY = Math.max(tempTool.startY, tempTool.endY);

                if (tempTool instanceof RectDrawTool) {
                    float startX = endX - ((RectDrawTool) tempTool).getCircleRadius();
                    float startY = endY - ((RectDrawTool) tempTool).getCircleRadius();
                    endX = endX + ((RectDrawTool) tempTool).getCircleRadius();
                    endY = endY + ((RectDrawTool) tempTool).getCircleRadius();
                    float x = event.getX() - currentDrawPoint.x;
                    float y = event.getY() - currentDrawPoint.y;
                    boolean inRightBottomCircle = MathUtils.calculateInRect(new RectF(startX, startY, endX, endY), new PointF(x, y));
                    if (inRightBottomCircle) {
                        return i;
                    }
                }
            }

        }
        return -1;
    }


    /**
     * Returns the topmost shape of any type whose bounding box holds the touch, or -1; min and max
     * normalise the corners so shapes drawn in any direction match.
     */
    private int isInRect(MotionEvent event) {
        L.l("=============count:" + allDrawToolsList.size() + "====x:" + event.getX() + "====y:" + event.getY());

        int drawToolCount = allDrawToolsList.size();
        if (drawToolCount > 0) {
            for (int i=allDrawToolsList.size()-1; i>-1; i--) {
                DrawTool tempTool = allDrawToolsList.get(i);

                float startX = Math.min(tempTool.startX, tempTool.endX);
                float startY = Math.min(tempTool.startY, tempTool.endY);
                float endX = Math.max(tempTool.startX, tempTool.endX);
                float endY = Math.max(tempTool.startY, tempTool.endY);

                float x = event.getX() - currentDrawPoint.x;
                float y = event.getY() - currentDrawPoint.y;

                boolean isinRect = MathUtils.calculateInRect(new RectF(startX, startY, endX, endY), new PointF(x, y));
                if (isinRect) {
                    return i;
                }
            }

        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The mode is chosen only on ACTION_DOWN and kept for the rest of the gesture; the delete
        // handle is checked before the resize handle, and both before the body, so they win on
        // overlap.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            indexDrawTool = isInRightTopCircle(event);
            if (indexDrawTool > -1) {
                mActionTag = 5;
            } else {
                indexDrawTool = isInRightCircle(event);

                if (indexDrawTool > -1) {
                    mActionTag = 4;
                } else {
                    indexDrawTool = isInRect(event);
                    if (indexDrawTool > -1) {
                        mActionTag = 3;


                    } else {
                        mActionTag = 0;
                    }
                }
            }
        }


        if (mActionTag == 3){
            if(indexDrawTool > -1) {
                DrawTool drawTool = allDrawToolsList.get(indexDrawTool);

                // The moved shape is reinserted at the same index, so its layer does not change.
                drawTool.moveDrawTool(event.getX(), event.getY(), event);
                allDrawToolsList.remove(indexDrawTool);
                allDrawToolsList.add(indexDrawTool, drawTool);
            }
        } else if (mActionTag == 4) {
            if(indexDrawTool > -1) {
                DrawTool drawTool = allDrawToolsList.get(indexDrawTool);
                if (drawTool instanceof RectDrawTool) {
                    float startX = Math.min(drawTool.startX, drawTool.endX);
                    float startY = Math.min(drawTool.startY, drawTool.endY);
                    float endX = Math.max(drawTool.startX, drawTool.endX);
                    float endY = Math.max(drawTool.startY, drawTool.endY);
                    ((RectDrawTool) drawTool).updateDrawTool(startX, startY, endX, endY, event.getX(), event.getY(), event);
                    allDrawToolsList.remove(indexDrawTool);
                    allDrawToolsList.add(indexDrawTool, drawTool);
                }
                L.l("=========is 4=====is index:" + indexDrawTool);
            }

        } else if (mActionTag == 5) {
            L.l("=========is 5====is index:" + indexDrawTool);
            // The first event of the gesture removes the shape and clears the index, so later
            // events remove nothing more; the shape is not pushed to leftDrawToolsList, so redo
            // can't restore it.
            if (indexDrawTool > -1 && allDrawToolsList.size()> indexDrawTool) {
                allDrawToolsList.remove(indexDrawTool);
                indexDrawTool = -1;
                L.l("=========is 5=1===is size:" + allDrawToolsList.size());
            }
        } else {
            // Drawing mode: every event of the gesture is forwarded to the template tool.
            mDrawTool.setDrawPoint(event.getX(), event.getY(), event);

            if (event.getAction() == MotionEvent.ACTION_UP) {
                try {
                    // On ACTION_UP the template is cloned with a fresh MyPaint copying style,
                    // colour, alpha and width, so later changes to the template paint leave the
                    // committed shape unchanged.
                    DrawTool drawTool = (DrawTool) mDrawTool.clone();
                    drawTool.paint = new MyPaint();
                    drawTool.paint.setStyle(mDrawTool.paint.getStyle());
                    drawTool.paint.setAntiAlias(true);
                    drawTool.paint.setColor(mDrawTool.paint.getColor());
                    drawTool.paint.setAlpha(mDrawTool.paint.getAlpha());
                    drawTool.paint.setStrokeWidth(mDrawTool.paint.getStrokeWidth());
                    drawTool.paint.setStrokeJoin(Paint.Join.ROUND);
                    drawTool.paint.setStrokeCap(Paint.Cap.ROUND);
                    // layerIndex counts committed plus undone shapes, e.g. 2 committed and 1
                    // undone give 3; redo uses it to restore order.
                    drawTool.layerIndex = allDrawToolsList.size() + leftDrawToolsList.size();
                    allDrawToolsList.add(drawTool);
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }

        invalidate();
        // Returning true consumes every event, so the view keeps receiving the whole gesture.
        return true;
    }
}
