/*
 * Lets the user trace a freehand outline over a translucent mask and cuts that area out of a
 * background bitmap. Touch events run through touchDown, touchMove and touchUp, which record
 * points, extend cutPath with quadratic segments, keep cutRect as the points' bounds and draw
 * progress into the offscreen buffer. The shape becomes closed when the newest segment crosses an
 * earlier one, dropping the points before the crossing, or when the finger lifts around at least
 * 100 square pixels. While closed, onDraw erases the path from a fresh mask and reports path and
 * bounds to the listener; crop uses the same path and bounds.
 */
package com.altetor.screenshotapp.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.altetor.gglibrary.system.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FreeCutView extends ScreenshotView {
    private static final String TAG = "FreeCutView";

    private Path cutPath;
    /**
     * True between a recorded touch-down and the next touchUp; touchMove starts a new trace when
     * it is false.
     */
    private boolean drawing;
    /**
     * Once true, touchDown and touchMove ignore input and onDraw shows the cut-out; only reset
     * clears it, and reset runs only while it is false.
     */
    private boolean closed;
    private PathListener pathListener;
    private Paint maskPaint;  //蒙版画笔
    private Paint strokePaint; //截图区域轮廓画笔
    private Paint dotPaint;
    /**
     * Offscreen bitmap holding the mask and traced strokes; onDraw copies it onto the view each
     * frame.
     */
    private Bitmap buffer;
    private Canvas bufferCanvas;
    /**
     * Set when the next onDraw must paint the mask over the whole buffer.
     */
    private boolean dirty;
    /**
     * Bounds of the traced points, shifted by one pixel on each edge by updateBounds; used to clip
     * the path and to size the crop.
     */
    private RectF cutRect;
    private float strokeWidth;
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Last recorded point; each new segment starts from it and the 5-pixel spacing check measures
     * from it.
     */
    private Point lastPoint;
    /**
     * Recorded trace in drawing order; created on the first touchDown, so it is null until then.
     */
    private List<Point> points;


    public FreeCutView(Context context) {
        super(context);
        initPaints();
    }

    /**
     * Sums the areas of the rectangles that make up the region, giving its pixel count; e.g. a
     * region made of a 10x5 and a 4x4 rectangle gives 66.
     */
    private float regionArea(Region reg) {
        float sum_area = 0;
        RegionIterator ri = new RegionIterator(reg);
        Rect r = new Rect();
        while (ri.next(r)) {
            sum_area += r.width() * r.height();
        }
        return sum_area;
    }

    /**
     * 返回与最后一段线段相交的线段起点下标
     * @return  下标（负数表示没有）
     */
    private int findIntersection() {
        // Tests the newest segment, points[size-2] to points[size-1], against each earlier segment
        // (i, i+1) for i below size-3, which leaves out the segment sharing its start point. With
        // fewer than four points the loop does not run and -1 comes back. touchMove calls it only
        // after adding a point behind touchDown's first one, so both get calls have a point to
        // read. The lowest crossing index wins.
        int size = points.size();
        int tryLimit = size - 3;
        Point lastP = points.get(points.size() - 1);
        Point lastSecond = points.get(points.size() - 2);
        for (int i = 0; i < tryLimit; i++) {
            Point firstP = points.get(i);
            Point firstSecond = points.get(i + 1);
            //快速排除判断(矩形框碰撞测试)
            //判断两条线段之间几何(矩形框)是否重叠
            //true  == boundingBox(firstP,firstSecond) and boundingBox(lastP,lastSecond)
            //false == !(boundingBox(firstP,firstSecond) or boundingBox(lastP,lastSecond) )
            if (boundingBoxesOverlap(firstP, firstSecond, lastP, lastSecond)) {
                // Straddle test: area1*area2 >= 0 puts firstP and firstSecond on opposite sides of
                // the newest segment's line, area3*area4 >= 0 does the same for the newest
                // segment's ends against segment i; zero counts, so touching or collinear overlap
                // is a crossing too. E.g. (0,0)-(10,10) against lastSecond (0,10), lastP (10,0)
                // gives areas 100, 100, -100, -100, so both products are 10000 and i is returned.
                float area1 = crossProduct(firstP, lastP, lastSecond);
                float area2 = crossProduct(lastP, firstSecond, lastSecond);
                float area3 = crossProduct(lastSecond, firstSecond, firstP);
                float area4 = crossProduct(firstSecond, lastP, firstP);
                if (area1 * area2 >= 0 && area3 * area4 >= 0) {
                    //相交条件：两个线段（以钢笔路径记录点为顶点）相乘结果 >=0;
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 向量叉积
     * @param O  向量1的终点
     * @param A  向量2的终点
     * @param B  两个向量共同的起点
     * @return (O-B)与(A-B)的叉积
     */
    private float crossProduct(Point O,Point A,Point B) {
        // Works in int on the Point fields and widens only the final value to float; the sign
        // tells on which side of the line from B to A the point O lies, and zero means collinear.
        Point OA = new Point();
        Point OB = new Point();
        OA.x = O.x - B.x;
        OA.y = O.y - B.y;
        OB.x = A.x - B.x;
        OB.y = A.y - B.y;
        return OA.x * OB.y - OB.x * OA.y;
    }

    /**
     * Rebuilds cutPath from all points and closes it back to the first point, each segment ending
     * at the next point with the midpoint as control. The halves are taken by integer division
     * before adding, so 3 and 5 give 1 + 2 = 3, not 4.
     */
    private void getClosePath() {
        cutPath.reset();
        //将记录的钢笔路径点连接，集合为Path
        for (int i = 0; i < points.size() - 1; i++) {
            int x0 = points.get(i).x;  //当前点x坐标
            int y0 = points.get(i).y;  //当前点y坐标
            int x1 = points.get(i + 1).x;
            int y1 = points.get(i + 1).y;
            //取当前点与下一点的中心点作为贝塞尔曲线拉扯点
            cutPath.quadTo(x0 / 2 + x1 / 2, y0 / 2 + y1 / 2, x1, y1);
        }
        //计算路径点的最后一个点和第一个点的中心点
        int xLastPoint = points.get(points.size() - 1).x;
        int yLastPoint = points.get(points.size() - 1).y;
        int x = points.get(0).x;
        int y = points.get(0).y;
        cutPath.quadTo(xLastPoint / 2 + x / 2, yLastPoint / 2 + y / 2, x, y);
        cutPath.close();//闭合路径
    }


    /**
     * Fills cutPath into the buffer with dotPaint, whose OVERLAY mode blends its colour with the
     * mask instead of replacing it.
     */
    private void drawCutPath(){
        bufferCanvas.drawPath(cutPath, dotPaint);
    }

    /**
     * 对Path裁切
     */
    private void clipToRect() {
        // Intersects cutPath with cutRect in place, so any part of the curve outside the point
        // bounds is cut off. Path.op needs API 19, which is why onDraw calls this only on KITKAT
        // and later.
        Path path = new Path();
        path.moveTo(cutRect.left, cutRect.top);
        path.lineTo(cutRect.right, cutRect.top);//右上角
        path.lineTo(cutRect.right, cutRect.bottom);//右下角
        path.lineTo(cutRect.left, cutRect.bottom);//左下角
        path.close();
        cutPath.op(path, Path.Op.INTERSECT);
    }


    /**
     * Drops the first position points and rebuilds cutPath as a closed shape from the rest.
     * touchMove passes the crossed segment's index plus one, so the kept loop runs from that
     * segment's end to the newest point; e.g. a crossing at i = 2 keeps points[3] onward. position
     * is at most size-3, so three points remain for get(0).
     */
    private void removePoints(int position) {
        //根据指定索引还原路径
        cutPath.reset();
        List<Point> willRemovePoint = new ArrayList<>(position);
        //1.取得要移除的点集合
        for (int i = 0; i < position; i++) {
            willRemovePoint.add(points.get(i));
        }
        LogUtils.log(TAG, "touchMove:before remove point-Size: " + points.size());
        //2.要移除的点集合和现有的点集合做差
        points.removeAll(willRemovePoint);
        LogUtils.log(TAG, "touchMove:after remove point-Size: " + points.size());
        willRemovePoint.clear();
        cutPath.moveTo(points.get(0).x, points.get(0).y);
        //获取临时的点集合后作贝塞尔曲线拉扯
        for (int i = 0; i < points.size()-1; i++) {
            int x0 = points.get(i).x;
            int y0 = points.get(i).y;
            int x1 = points.get(i + 1).x;
            int y1 = points.get(i + 1).y;
            cutPath.quadTo(x0 / 2 + x1 / 2, y0 / 2 + y1 / 2, x1, y1);
        }
        cutPath.close();
    }

    /**
     * Builds the three paints, the empty path and the rect; runs from the constructor, before
     * layout.
     */
    private void initPaints() {
        //画笔的宽度px
        strokeWidth = 6f;
        //实例化蒙版画笔
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setStrokeCap(Paint.Cap.ROUND);
        maskPaint.setStrokeJoin(Paint.Join.ROUND);
        maskPaint.setAlpha(50);
        maskPaint.setColor(0x8064FFFF);
        //实例化路径轮廓画笔
        strokePaint = new Paint();
        strokePaint.setAlpha(0);
        // DST_OUT makes strokePaint erase the mask wherever it draws, by the alpha of its colour,
        // instead of painting; with FILL style it clears the enclosed area, which is what exposes
        // the cut region.
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        strokePaint.setPathEffect(new CornerPathEffect(strokeWidth/2));
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.parseColor("#FAFF57"));
        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeWidth(strokeWidth);
        //实例化点的画笔[手指触摸到的那个点]
        dotPaint = new Paint();
        dotPaint.setAlpha(0);
        dotPaint.setColor(Color.parseColor("#FF6AFA"));
        dotPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
        dotPaint.setPathEffect(new CornerPathEffect(strokeWidth/2));
        dotPaint.setAntiAlias(true);
        dotPaint.setDither(true);
        dotPaint.setStyle(Paint.Style.FILL);
        // Makes the first onDraw paint the mask over the whole buffer.
        dirty = true;
        //实例化路径
        cutPath = new Path();
        cutRect = new RectF();
        //记录视图的高宽
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    /**
     * Compares the straight-line distance from lastPoint strictly against distance; with 5, a move
     * of (3,4) is exactly 5 and is dropped, while (4,4) is about 5.66 and is kept.
     */
    private boolean isBeyondDistance(int x, int y, int distance) {
        //计算多远该移动了(不足够远的话不会记录到钢笔路径点集合中)
        int x0 = lastPoint.x, y0 = lastPoint.y;
        return Math.sqrt(Math.pow(x - x0, 2) + Math.pow(y - y0, 2)) > distance;
    }

    /**
     * Clears the trace, path and bounds and reopens the view for a new trace; the buffer and
     * lastPoint are left as they are.
     */
    private void reset() {
        points.clear();
        cutPath.reset();
        cutRect.left = cutRect.top = cutRect.right = cutRect.bottom = 0;
        closed = false;
    }

    /**
     * Receives the live cutPath and cutRect objects from onDraw on every frame while the shape is
     * closed.
     */
    public interface PathListener {
        void onPathChanged(Path path, RectF rect);
    }

    /**
     * Extends the trace by one point when the finger has moved more than 5 pixels, then either
     * closes the shape at a self-crossing or keeps drawing the open stroke. A move with no
     * preceding down starts a trace instead.
     */
    private void touchMove(int x, int y) {
        //未开始绘制时，执行触屏按下方法
        if (!drawing) {
            touchDown(x, y);
            return;
        }
        //如果已经闭合，直接返回
        if (closed) return;
        //未曾移动过或移动超出一定距离时才记录
        if (lastPoint == null || isBeyondDistance(x,y,5)) {
            //用贝塞尔曲线优化滑动轨迹,中间的点作为控制点，使线条平滑[否则线条会很曲折].
            cutPath.quadTo(
                    lastPoint.x / 2 + x / 2,
                    lastPoint.y / 2 + y / 2,
                    x, y);
            //实例化坐标点
            Point point = new Point(x, y);
            //将记录的点最终加入集合中
            points.add(point);
            //计算最后一段是否与之前的线段相交
            int value = findIntersection();
            //更新截图矩形框
            updateBounds(point);
            //记录上次的点
            lastPoint = point;
            //如果检测到重合或交叉，取校验点的下标执行【裁切路径】
            //根据下标把从头到该下标的点清除
            if (value >= 0) {
                LogUtils.log(TAG, "touchMove:point-Position: " + value);
                LogUtils.log(TAG, "touchMove:point-Size: " + points.size());
                //1.过滤点
                closed = true;
                removePoints(value + 1);
                //2.将重新拉扯优化后的路径执行填充
                strokePaint.setStyle(Paint.Style.FILL);
                //绘制截图路径：钢笔
                drawCutPath();
                bufferCanvas.drawPath(cutPath, strokePaint);
                //锁定点：手指触碰处
                bufferCanvas.drawCircle(x, y, strokeWidth / 2, dotPaint);
            } else {//正常情况 -> 边走边绘制
                bufferCanvas.drawPath(cutPath, strokePaint);
                //锁定点集和路径：手指跟随点
                bufferCanvas.drawCircle(x, y, strokeWidth / 2, dotPaint);
            }
            // Asks for onDraw, which copies the buffer to screen or, once closed, rebuilds it with
            // the cut-out.
            invalidate();
        }
    }

    /**
     * 手指第一次触碰
     */
    private void touchDown(int x, int y) {

        // Starts a new trace at the touch point unless a shape is already closed. The style goes
        // back to STROKE so an open trace erases only a thin line of the mask, and cutRect starts
        // as a small box through setPathRect.
        if (closed) return;
        //清空路径
        cutPath.reset();
        //实例化存储点的集合
        if (points == null) points = new ArrayList<>();
        points.clear();
        //设置画笔模式为空心
        strokePaint.setStyle(Paint.Style.STROKE);
        //起始点移动到点击的地方
        cutPath.moveTo(x, y);
        //绘制【手指落下时的点】路径轮廓效果到缓冲区bitmap对应的canvas上，蒙在下面那层截图上
        bufferCanvas.drawPath(cutPath, strokePaint);
        //锁定点：在手指触碰处画圆形
        bufferCanvas.drawCircle(x, y, strokeWidth / 2, dotPaint);
        //记录当前点[为触屏点]
        Point point = new Point(x, y);
        //将记录的点最终加入集合中
        points.add(point);
        //记录最后一次的点[和当前点一样]
        lastPoint = point;
        // The point lands on the rect's right and bottom edges, which RectF.contains excludes, so
        // the next updateBounds recomputes the bounds.
        setPathRect(point);
        invalidate();
        //已开始
        drawing =true;
    }

    /**
     * Ends the gesture; an already closed shape stays as it is. Otherwise the last point is added,
     * the path is closed back to its start, and the shape is kept only if its area inside cutRect
     * is at least 100 square pixels.
     */
    private void touchUp(int x, int y) {
        //结束绘制
        drawing = false;
        if (closed) {
            LogUtils.log(TAG, "已闭合");
            return;
        } else LogUtils.log(TAG, "未闭合");

        //未闭合的情况下
        //重置画笔样式为填充
        strokePaint.setStyle(Paint.Style.FILL);
        //抬起的时候，记录的可能是个离散的点集合
        cutPath.quadTo(
                lastPoint.x / 2 + x / 2,
                lastPoint.y / 2 + y / 2,
                x, y);
        //记录当前点
        Point point = new Point(x, y);
        //点的集合操作
        points.add(point);
        //定界操作
        updateBounds(point);
        //闭合路径
        cutPath.close();
        //用于检查路径是否超过规定面积
        Region region = new Region();
        // Region.setPath needs a clip region, so the bounds are truncated to ints and only path
        // pixels inside cutRect are counted.
        Rect rect = new Rect();
        rect.left = (int) cutRect.left;
        rect.right = (int) cutRect.right;
        rect.bottom = (int) cutRect.bottom;
        rect.top = (int) cutRect.top;
        region.setPath(cutPath, new Region(rect));
        //判断如果小于规定值不显示。
        if (regionArea(region) < 100) {
            Toast.makeText(getContext(), "请在图片上画出封闭区域", Toast.LENGTH_SHORT).show();
            reset();
            invalidate();
            return;
        }
        closed = true;
        bufferCanvas.drawPath(cutPath, strokePaint);
        bufferCanvas.drawCircle(x, y, strokeWidth / 2, dotPaint);
        invalidate();
    }

    /**
     * Recomputes cutRect from the extremes of all points whenever the new point falls outside it,
     * shifting each edge by one. E.g. points (10,20) and (50,5) give left 11, top 6, right 51,
     * bottom 21. RectF.contains excludes the right and bottom edges, so a point on them also
     * triggers a recompute.
     */
    private void updateBounds(Point point) {
        //点包含在截图矩形框中——跳过
        if (cutRect.contains(point.x, point.y)) return;
        //否则计算cutRect矩形框的高宽
        List<Integer>listX = new ArrayList<>();
        List<Integer>listY = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            listX.add(points.get(i).x);
            listY.add(points.get(i).y);
        }
        Collections.sort(listX);
        Collections.sort(listY);
        cutRect.top = listY.get(0)+1;
        cutRect.bottom = listY.get(listY.size()-1)+1;
        cutRect.left = listX.get(0)+1;
        cutRect.right = listX.get(listX.size()-1)+1;
    }

    /**
     * Seeds cutRect as a 5x5 box ending at the point; (100,200) gives left 95, top 195, right 100,
     * bottom 200.
     */
    private void setPathRect(Point point) {
        cutRect.left =point.x - 5;
        cutRect.top = point.y - 5;
        cutRect.right = point.x;
        cutRect.bottom = point.y;
    }

    /**
     * @param mBgBitmap 真实大小背景Bitmap
     * @return 从当前屏剪切出的图片
     */
    @Override
    public Bitmap crop(Bitmap mBgBitmap) {
        // Cuts the path's pixels out of mBgBitmap and returns them at the size of cutRect.
        // mBgBitmap is drawn unscaled at the origin, so view coordinates of the path pick the same
        // pixel coordinates from it.
        Paint p = new Paint();
        p.setAntiAlias(true);
        //创建一个与视图等大的透明的bitmap，相当于一个画布，坐标系是和 view 重合的
        Bitmap bm = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        //把创建的透明 bitmap 当成画布
        Canvas canvas = new Canvas(bm);
        //开启离屏缓存
        int saveLayer = canvas.saveLayer(0, 0, viewWidth, viewHeight, null, Canvas.ALL_SAVE_FLAG);
        //-- 画路径
        p.setStyle(Paint.Style.FILL);
        // The paint's default opaque fill marks the path's pixels in the layer; SRC_IN then keeps
        // the bitmap only where those pixels are, leaving the rest transparent.
        canvas.drawPath(cutPath, p);
        //-- 画SRC（mBgBitmap: 硬截图），重叠部分输出 SRC，区域外透明
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(mBgBitmap, 0f, 0f, p);
        //清除Xfermode
        p.setXfermode(null);
        canvas.save();
        //恢复画布到图层前，同时把记录的图层绘制到该画布上
        //该方法传递过来的参数必须同saveLayer()中的返回值一致
        canvas.restoreToCount(saveLayer);
        LogUtils.log(TAG, "getBitmap:mBgBitmap " + mBgBitmap);
        LogUtils.log(TAG, "getBitmap:bm " + bm);
        //拿到截图的宽高
        int resultWidth = (int) (cutRect.right - cutRect.left);
        int resultHeight = (int) (cutRect.bottom - cutRect.top);
        //宽高无效时使用视图的宽高
        if (resultWidth <= 0) resultWidth = viewWidth;
        if (resultHeight <= 0) resultHeight = viewHeight;
        //定界
        Rect srcRect = new Rect((int) cutRect.left, (int) cutRect.top, (int) cutRect.right, (int) cutRect.bottom);
        Bitmap resultBm = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888);
        //实例化新画布，用于处理图片剪切
        Canvas resultCanvas = new Canvas(resultBm);
        //把剪切出来的图片画入结果画布
        resultCanvas.drawBitmap(bm, srcRect, new Rect(0, 0, resultWidth, resultHeight),
                p);
        return resultBm;
    }

    /**
     * Resizes the view to the window layout, replaces the buffer with a fresh one and paints the
     * mask over it; dirty also makes the next onDraw paint the mask again.
     */
    @Override
    public void applyLayout(WindowManager.LayoutParams params) {
        dirty = true;
        //和windowManager 设置的窗口大小一样
        viewWidth = params.width;
        viewHeight = params.height;
        //把创建的透明bitmap当成画布
        buffer = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        //记录bitmap到临时画布（后期填充在该画布上）
        bufferCanvas = new Canvas(buffer);
        /**
         * 在这个屏幕大小的画布上画蒙版颜色
         */
        bufferCanvas.drawRect(0, 0, viewWidth, viewHeight, maskPaint);
        invalidate();
    }

    /**
     * Returns false as soon as both ends of the first segment lie on the same outer side of the
     * second segment's x or y range, and true otherwise; touching edges count as overlap. E.g. x
     * ends 0 and 4 against a range 5..9 give false.
     */
    public boolean boundingBoxesOverlap(Point startPoint, Point endPoint, Point startPoint2, Point endPoint2) {
        //判断两条线段之间的几何(矩形框)是否重叠
        //true  == boundingBox(startPoint,endPoint) and boundingBox(startPoint2,endPoint2)
        //false == !(boundingBox(startPoint,endPoint) or boundingBox(startPoint2,endPoint2))
        //min,max 分别代表两个点组成的矩形框的最大或最小x值
        float max1 = (endPoint2.x > startPoint2.x) ? endPoint2.x : startPoint2.x;
        float min1 = (startPoint2.x < endPoint2.x) ? startPoint2.x : endPoint2.x;
        if (startPoint.x < min1 && endPoint.x < min1) {
            return false;
        }
        if (startPoint.x > max1 && endPoint.x > max1) {
            return false;
        }
        //检测y
        float max2 = (endPoint2.y > startPoint2.y) ? endPoint2.y : startPoint2.y;
        float min2 = (startPoint2.y < endPoint2.y) ? startPoint2.y : endPoint2.y;
        if (startPoint.y < min2 && endPoint.y < min2) {
            return false;
        }
        return !(startPoint.y > max2) || !(endPoint.y > max2);
    }

    /**
     * Sizes and creates the buffer lazily, paints the mask when dirty, and copies the buffer to
     * the view. While closed it replaces the buffer every frame with a plain mask and erases the
     * path from it, so earlier strokes and dots vanish and only the cut-out shows; the listener is
     * notified on each such frame.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //记录当前视图的宽高
        if (viewWidth == 0 | viewHeight == 0) {
            viewHeight = getHeight();
            viewWidth = getWidth();
        }
        //对bitmap进行【切图渲染】
        if (buffer == null) {
            //实例化bitmap
            buffer = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            //获取bitmap的画布（图层的canvans）
            bufferCanvas = new Canvas(buffer);
        }
        if (dirty) {
            dirty = false;
            bufferCanvas.drawRect(0, 0, viewWidth, viewHeight, maskPaint);
        }

        if (closed) {
            // 每次都、重新绘制一张图，重新画 "蒙版"
            buffer = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            bufferCanvas = new Canvas(buffer);
            bufferCanvas.drawRect(0, 0, viewWidth, viewHeight, maskPaint);

            // clipToRect changes cutPath itself, so crop and the listener also get the clipped
            // shape.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //当前版本是安卓4.4以上的时候，执行裁切看路径
                clipToRect();
                //绘制路径形状的线条
                bufferCanvas.drawPath(cutPath, strokePaint);
            } else //4.4以下的时候就不执行上面区域裁切操作了，直接画路径
                bufferCanvas.drawPath(cutPath, strokePaint);
            //把这个bitmap给画板，画到view上
            canvas.drawBitmap(buffer, 0, 0, maskPaint);
            //通知路径监听器
            if (pathListener != null) {
                pathListener.onPathChanged(cutPath, cutRect);
            }
            strokePaint.setStrokeWidth(strokeWidth);
        } else {
            //把之前画好的大小为 bitmap 的蒙版贴到视图上
            canvas.drawBitmap(buffer, 0, 0, maskPaint);
        }
    }

    /**
     * Back removes the view from the window manager at once; the key still goes on to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode ==KeyEvent.KEYCODE_BACK) {
            WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.removeViewImmediate(this);
            }
            LogUtils.log(TAG, "back");
        }
        return super.onKeyDown(keyCode,event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Coordinates are truncated to int pixels. CANCEL is handled like a lift, so an interrupted
     * gesture still closes or discards the trace. getAction is not masked, so secondary-pointer
     * down and up events match no case and are ignored. Returning true keeps the gesture's later
     * events coming here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //拿到手指触碰当前的坐标
        int x = (int) event.getX();
        int y = (int) event.getY();
        //拿到动作事件
        switch (event.getAction()) {
            //手指落下
            case MotionEvent.ACTION_DOWN -> touchDown(x, y);
            //手指移动
            case MotionEvent.ACTION_MOVE -> touchMove(x, y);
            case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> touchUp(x, y);
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setPathListener(PathListener listener) {
        this.pathListener = listener;
    }
}
