/*
 * Geometry helpers for hit-testing a View that has been moved, uniformly scaled and rotated. The
 * View-based methods take the view's unscaled corner rectangle from the get*Point methods. They
 * scale each corner about the centre from getCenterPoint, then rotate it about that same centre.
 * The corner-based calculatePoint then decides the result from the angles the test point makes
 * with pairs of corners. The other methods are distances and degree/radian conversions.
 */
package com.welvevia.kuaiqu.utils;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import static java.lang.Math.PI;
import static java.lang.Math.acos;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;

public class MathUtils {

    /**
     * 计算点point 绕中心点centerPoint 旋转degree角度之后的点
     */
    public static PointF getNewPointWithDegree(PointF point, PointF centerPoint, double degree) {
        // View.getRotation gives degrees, so convert first; the two lines below rotate the offset
        // from the centre and add the centre back. Example: (10,0) about (0,0) by 90 gives about
        // (0,10); with y pointing down on screen, a positive angle turns clockwise.
        double radian = degreeToRadian(degree);
        double x = (point.x - centerPoint.x) * cos(radian) - (point.y - centerPoint.y) * sin(radian) + centerPoint.x;
        double y = (point.x - centerPoint.x) * sin(radian) + (point.y - centerPoint.y) * cos(radian) + centerPoint.y;
        PointF pointF = new PointF((float) x, (float) y);
        return pointF;
    }

    /**
     * 计算点point 到中心点centerPoint 的等比例缩放scale倍之后的点
     */
    public static PointF getNewPointWithScale(PointF point, PointF centerPoint, double scale) {
        // Only the offset from the centre is scaled, so the centre itself never moves. Example:
        // (10,0) about (5,0) with scale 2 gives offset 10 and point (15,0).
        double x = (point.x - centerPoint.x) * scale;
        double y = (point.y - centerPoint.y) * scale;
        PointF pointF = new PointF((float) (x + centerPoint.x), (float) (y + centerPoint.y));
        return pointF;
    }

    /**
     * 获取View的几何中心点
     */
    public static PointF getCenterPoint(View view) {
        // getWidth and getHeight return ints, so the halving is integer division: a width of 101
        // adds 50, not 50.5. getX and getY include translation but not scale or rotation.
        float centerX = view.getX() + view.getWidth() / 2;
        float centerY = view.getY() + view.getHeight() / 2;
        Log.d("zzd", "getCenterPoint===>cx:"+centerX+",cy:"+centerY);
        PointF pointF = new PointF(centerX, centerY);
        return pointF;
    }

    /**
     * 判断point 是否在一个矩形rect的范围内
     */
    public static boolean calculateInRect(RectF rect, PointF point) {
        // Turns the axis-aligned rectangle into four corners, in the order the corner-based
        // overload expects.
        PointF left_top = new PointF(rect.left, rect.top);
        PointF left_bottom = new PointF(rect.left, rect.bottom);
        PointF right_top = new PointF(rect.right, rect.top);
        PointF right_bottom = new PointF(rect.right, rect.bottom);
        return calculatePoint(left_top, left_bottom, right_top, right_bottom, point);
    }

    /**
     * 判断点point 是否在矩形四个顶点组成的范围之内
     */
    public static boolean calculatePoint(PointF left_top, PointF left_bottom, PointF right_top, PointF right_bottom, PointF point) {
        // 求出当前位置坐标到四个角的距离的平方长
        double len_left_top = pow((point.x - left_top.x), 2) + pow((point.y - left_top.y), 2);
        double len_left_bottom = pow((point.x - left_bottom.x), 2) + pow((point.y - left_bottom.y), 2);
        double len_right_top = pow((point.x - right_top.x), 2) + pow((point.y - right_top.y), 2);
        double len_right_bottom = pow((point.x - right_bottom.x), 2) + pow((point.y - right_bottom.y), 2);

        // 求出四个顶点相互间的距离的平方长
        double len_left_top_len_left_bottom = pow((left_bottom.x - left_top.x), 2)
                + pow((left_bottom.y - left_top.y), 2);

        // Each pair here is the pair whose angle is measured below: alpha1 uses
        // left_top/left_bottom, alpha2 left_bottom/right_top, alpha3 right_top/right_bottom and
        // alpha4 right_bottom/left_top.
        double len_left_bottom_right_top = pow((left_bottom.x - right_top.x), 2)
                + pow((left_bottom.y - right_top.y), 2);

        double len_right_top_right_bottom = pow((right_bottom.x - right_top.x), 2)
                + pow((right_bottom.y - right_top.y), 2);

        double len_right_bottom_left_top = pow((right_bottom.x - left_top.x), 2)
                + pow((right_bottom.y - left_top.y), 2);


        // 求四个夹角 acos()
        double alpha1 = acos((len_left_top + len_left_bottom - len_left_top_len_left_bottom) / (2 * pow(len_left_top, 0.5) * pow(len_left_bottom, 0.5)));
        // Each angle follows the law of cosines, cos = (a² + b² − c²) / (2ab), with a and b the
        // point-to-corner distances and c the corner-to-corner distance. A point exactly on a
        // corner makes one distance 0, which gives NaN here and in the sum.
        double alpha2 = acos((len_left_bottom + len_right_top - len_left_bottom_right_top) / (2 * pow(len_left_bottom, 0.5) * pow(len_right_top, 0.5)));
        double alpha3 = acos((len_right_top + len_right_bottom - len_right_top_right_bottom) / (2 * pow(len_right_top, 0.5) * pow(len_right_bottom, 0.5)));
        double alpha4 = acos((len_right_bottom + len_left_top - len_right_bottom_left_top) / (2 * pow(len_right_bottom, 0.5) * pow(len_left_top, 0.5)));

        // 计算四个夹角之和
        double totle = alpha1 + alpha2 + alpha3 + alpha4;
        // 总夹角在一个圆上，所以360 度  换算为 弧度制是 2* PI
        if (PI * 2 - totle < 0) {
            // Reached only when the sum is strictly greater than 2π; a NaN sum compares false and
            // ends at return false.
            return true;
        }
        return false;
    }

    /**
     * 判断一个点是否在一个平移缩放旋转过的矩形（view）范围内
     * 只支持处理一种view： scaleX = scaleY 不支持scaleX != scaleY的view
     */
    public static boolean calculatePoint(View view, PointF point) {
        // Rotation is used in degrees as given. Scale must be uniform because getNewPointWithScale
        // takes a single factor; a mismatch throws instead of returning.
        double degree = view.getRotation();
        if (view.getScaleX() != view.getScaleY()) {
            throw new RuntimeException("View's ScaleX does not equal ScaleY ");
        }
        double scale = view.getScaleX();
        PointF c = getCenterPoint(view);
        // 算出经过缩放和旋转之后的四个顶点的位置
        PointF point_left_top = getNewPointWithDegree(getNewPointWithScale(getLTPoint(view), c, scale), c, degree);
        PointF point_left_bottom = getNewPointWithDegree(getNewPointWithScale(getLBPoint(view), c, scale), c, degree);
        PointF point_right_top = getNewPointWithDegree(getNewPointWithScale(getRTPoint(view), c, scale), c, degree);
        PointF point_right_bottom = getNewPointWithDegree(getNewPointWithScale(getRBPoint(view), c, scale), c, degree);
        // Uniform scaling and rotation about the same centre commute, so the order of the two
        // calls above does not change the corners.
        return calculatePoint(point_left_top, point_left_bottom, point_right_top, point_right_bottom, point);
    }



    /**
     * Holds the four transformed corners from calculateViewRealPoint; it is a non-static inner
     * class, so each instance needs an enclosing MathUtils.
     */
    public class ViewLeftTopRightBottomRealPoint {
        public PointF left_top;
        public PointF left_bottom;
        public PointF right_top;
        public PointF right_bottom;
    }

    /**
     * 算出经过缩放和旋转之后的四个顶点的位置
     */
    public static ViewLeftTopRightBottomRealPoint calculateViewRealPoint(View view) {

        // The MathUtils instance exists only to satisfy the inner-class constructor.
        ViewLeftTopRightBottomRealPoint viewLeftTopRightBottomRealPoint = new MathUtils().new ViewLeftTopRightBottomRealPoint();

        double degree = view.getRotation();

        if (view.getScaleX() != view.getScaleY()) {
            throw new RuntimeException("View's ScaleX does not equal ScaleY ");
        }
        double scale = view.getScaleX();

        PointF c = getCenterPoint(view);
        // 算出经过缩放和旋转之后的四个顶点的位置
        PointF point_left_top = getNewPointWithDegree(getNewPointWithScale(getLTPoint(view), c, scale), c, degree);
        PointF point_left_bottom = getNewPointWithDegree(getNewPointWithScale(getLBPoint(view), c, scale), c, degree);
        PointF point_right_top = getNewPointWithDegree(getNewPointWithScale(getRTPoint(view), c, scale), c, degree);
        PointF point_right_bottom = getNewPointWithDegree(getNewPointWithScale(getRBPoint(view), c, scale), c, degree);

        viewLeftTopRightBottomRealPoint.left_top = point_left_top;
        viewLeftTopRightBottomRealPoint.left_bottom = point_left_bottom;
        viewLeftTopRightBottomRealPoint.right_top = point_right_top;
        viewLeftTopRightBottomRealPoint.right_bottom = point_right_bottom;

        return viewLeftTopRightBottomRealPoint;
    }


    /**
     * 获取view的四个角落的坐标
     */
    public static PointF getLTPoint(View view) {
        // Corners in parent coordinates with the translation, as getCenterPoint has it. They
        // ignore scale and rotation, which the callers apply afterwards.
        return new PointF(view.getX(), view.getY());
    }

    public static PointF getLBPoint(View view) {
        return new PointF(view.getX(), view.getY() + view.getHeight());
    }

    public static PointF getRTPoint(View view) {
        return new PointF(view.getX() + view.getWidth(), view.getY());
    }

    public static PointF getRBPoint(View view) {
        return new PointF(view.getX() + view.getWidth(), view.getY() + view.getHeight());
    }

    /**
     * 计算两点间距离
     */
    public static float diagonalLength(MotionEvent event, PointF centerPoint) {
        // Uses only pointer index 0 of the event; any other pointers are ignored.
        return (float) Math.hypot(event.getX(0) - centerPoint.x, event.getY(0) - centerPoint.y);
    }

    public static float distance4PointF(PointF point1, PointF point2) { //两指之间的距离
        float disX = point2.x - point1.x;
        float disY = point2.y - point1.y;
        // Plain Euclidean distance: (0,0) to (3,4) gives 5.
        return (float) Math.sqrt((disX * disX) + (disY * disY));
    }
    /******************** 角度计算********************/

    /**
     * 角度计算：角度换算公式: 弧度 = 角度  * pi / 180;
     */
    public static double degreeToRadian(double degree) {
        // 180 degrees gives PI, and 90 gives PI/2.
        return degree * PI / 180;
    }

    /**
     * 角度计算：弧度换算角度公式
     */
    public static double radianToDegree(double radian) {
        return radian * 180 / PI;
    }
}
