/*
 * Paints a filled four-cornered shape, with optionally rounded corners, behind the children of a
 * LinearLayout. The constructor reads the corner points, radii and fill colour from XML
 * attributes, falling back to the field defaults, then buildPath turns them into a ShapeDrawable.
 * onDraw paints that drawable and onSizeChanged stretches it to the view's size, so attribute
 * coordinates act as a design size rather than pixels.
 */
package com.altetor.xumijie.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.altetor.xumijie.R;

public class TrapezoidLayout extends LinearLayout {
    /**
     * Corner coordinates in the shape's own units; the defaults give a top edge from 50 to 300 and
     * a bottom edge from 0 to 300, 200 units below.
     */
    private float topLeftX = 50f;
    private float topLeftY = 0f;
    private float topRightX = 300f;
    private float topRightY = 0f;
    private float bottomRightX = 300f;
    private float bottomRightY = 200f;
    private float bottomLeftX = 0f;
    private float bottomLeftY = 200f;
    /**
     * Radius of each rounded corner; 0 leaves that corner sharp.
     */
    private float topLeftRadius = 0f;
    private float topRightRadius = 0f;
    private float bottomLeftRadius = 0f;
    private float bottomRightRadius = 0f;
    private ShapeDrawable shapeDrawable;
    //辅助定位点
    private float leftEdgeTopX = 0f;
    /**
     * Points where a corner's arc meets its side, one radius below or above the corner; they stay
     * 0 for a corner whose radius is 0.
     */
    private float leftEdgeTopY = 0f;
    private float rightEdgeTopX = 0f;
    private float rightEdgeTopY = 0f;
    private float leftEdgeBottomX = 0f;
    private float leftEdgeBottomY = 0f;
    private float rightEdgeBottomX = 0f;
    private float rightEdgeBottomY = 0f;
    //上边圆弧的起止横坐标
    private float topArcStartX = 0f;
    private float topArcEndX = 0f;
    //下边圆弧的起止横坐标
    private float bottomArcStartX = 0f;
    private float bottomArcEndX = 0f;
    //梯形的填充颜色
    private int color = R.color.black;
    //构造函数
    public TrapezoidLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read first because buildPath uses every corner, radius and colour field.
        this.readAttributes(context, attrs);
        this.buildPath();
        // A LinearLayout skips onDraw unless told otherwise, and the shape is painted there.
        this.setWillNotDraw(false);
    }
    /**
     * 读取属性
     * @param context
     * @param attrs
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // An unset attribute keeps the same default as its field; the colour becomes a resolved
        // colour value here, replacing the resource id the field starts with, before buildPath
        // gives it to the paint.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TrapezoidLayout);
        //读取属性topLeftX
        this.topLeftX = array.getFloat(R.styleable.TrapezoidLayout_topLeftX, 50f);
        //读取属性topLeftY
        this.topLeftY = array.getFloat(R.styleable.TrapezoidLayout_topLeftY, 0f);
        //读取属性topRightX
        this.topRightX = array.getFloat(R.styleable.TrapezoidLayout_topRightX, 300f);
        //读取属性topRightY
        this.topRightY = array.getFloat(R.styleable.TrapezoidLayout_topRightY, 0f);
        //读取属性bottomRightX
        this.bottomRightX = array.getFloat(R.styleable.TrapezoidLayout_bottomRightX, 300f);
        //读取属性bottomRightY
        this.bottomRightY = array.getFloat(R.styleable.TrapezoidLayout_bottomRightY, 200f);
        //读取属性bottomLeftX
        this.bottomLeftX = array.getFloat(R.styleable.TrapezoidLayout_bottomLeftX, 0f);
        //读取属性bottomLeftY
        this.bottomLeftY = array.getFloat(R.styleable.TrapezoidLayout_bottomLeftY, 200f);
        //读取属性topLeftRadius
        this.topLeftRadius = array.getFloat(R.styleable.TrapezoidLayout_topLeftRadius, 0f);
        //读取属性topRightRadius
        this.topRightRadius = array.getFloat(R.styleable.TrapezoidLayout_topRightRadius, 0f);
        //读取属性bottomLeftRadius
        this.bottomLeftRadius = array.getFloat(R.styleable.TrapezoidLayout_bottomLeftRadius, 0f);
        //读取属性bottomRightRadius
        this.bottomRightRadius = array.getFloat(R.styleable.TrapezoidLayout_bottomRightRadius, 0f);
        //读取属性background_color
        this.color = array.getColor(R.styleable.TrapezoidLayout_fillColor, context.getResources().getColor(R.color.black));
    }
    /**
     * 根据属性构建 ShapeDrawable
     */
    public void buildPath() {
        // Builds the outline clockwise from the top-left: top edge, top-right arc, right side,
        // bottom-right arc, bottom edge, bottom-left arc, left side, top-left arc; it also
        // overwrites the corner x fields with adjusted values, so a second call starts from those.
        Path path = new Path();
        //计算每条斜线的斜率和截距
        float k1 = 0f;
        float b1 = 0f;
        if((bottomLeftX - topLeftX) != 0) {
            // Each slanted side is the line y = k x + b through its two corners; the default left
            // side from (50, 0) to (0, 200) gives k1 = -4 and b1 = 200, while a vertical side
            // keeps k and b at 0 and takes the else branches below.
            k1 = (bottomLeftY - topLeftY) / (bottomLeftX - topLeftX);
            b1 = topLeftY - k1 * topLeftX;
        }
        float k2 = 0f;
        float b2 = 0f;
        if((bottomRightX - topRightX) != 0) {
            k2 = (bottomRightY - topRightY) / (bottomRightX - topRightX);
            b2 = topRightY - k2 * topRightX;
        }
        if(topLeftRadius > 0f) {
            if((bottomLeftX - topLeftX) != 0) {
                leftEdgeTopY = topLeftY + topLeftRadius;
                // The arc meets the side one radius below the top corner, with x solved from the
                // line: radius 20 on the default left side gives y 20 and x (20 - 200) / -4 = 45.
                leftEdgeTopX = (leftEdgeTopY - b1) / k1;
            }
            //特殊位置的处理
            else {
                leftEdgeTopY = topLeftY + topLeftRadius;
                // On a vertical side the meeting point is straight below the corner.
                leftEdgeTopX = topLeftX;
            }
        }
        if(bottomLeftRadius > 0f) {
            if((bottomLeftX - topLeftX) != 0) {
                leftEdgeBottomY = bottomLeftY - bottomLeftRadius;
                leftEdgeBottomX = (leftEdgeBottomY - b1) / k1;
            }
            //特殊位置的处理
            else {
                leftEdgeBottomY = bottomLeftY - bottomLeftRadius;
                leftEdgeBottomX = bottomLeftX;
            }
        }
        if(topRightRadius > 0f) {
            if((bottomRightX - topRightX) != 0) {
                rightEdgeTopY = topRightY + topRightRadius;
                rightEdgeTopX = (rightEdgeTopY - b2) / k2;
            }
            //特殊位置的处理
            else {
                rightEdgeTopY = topRightY + topRightRadius;
                rightEdgeTopX = topRightX;
            }
        }
        if(bottomRightRadius > 0f) {
            if((bottomRightX - topRightX) != 0) {
                rightEdgeBottomY = bottomRightY - bottomRightRadius;
                rightEdgeBottomX = (rightEdgeBottomY - b2) / k2;
            }
            //特殊位置的处理
            else {
                rightEdgeBottomY = bottomRightY - bottomRightRadius;
                rightEdgeBottomX = bottomRightX;
            }
        }
        //确定上圆弧开始的位置
        if(topLeftRadius > 0f)
            topArcStartX = leftEdgeTopX + topLeftRadius;
        else
            topArcStartX = topLeftX;
        //确定上圆弧结束的位置
        if(topRightRadius > 0f)
            topArcEndX = rightEdgeTopX - topRightRadius;
        else
            topArcEndX = topRightX;
        //确定下圆弧开始的位置
        if(bottomLeftRadius > 0f)
            bottomArcStartX = leftEdgeBottomX + bottomLeftRadius;
        else
            bottomArcStartX = bottomLeftX;
        //确定下圆弧结束的位置
        if(bottomRightRadius > 0f)
            bottomArcEndX = rightEdgeBottomX - bottomRightRadius;
        else
            bottomArcEndX = bottomRightX;
        //当上边长度容不下两端圆弧时，两端收缩到中点
        if((topArcEndX - topArcStartX) >= 0) {
            // When both arcs fit, the top corners move in to the arc positions, and a value of 0
            // or below keeps the corner as it was; in the example topLeftX becomes 45 + 20 = 65.
            if(topArcStartX > 0)
                topLeftX = topArcStartX;
            if(topArcEndX > 0)
                topRightX = topArcEndX;
        }
        else {
            // When the arcs overlap, both top corners go to the midpoint of the current corners,
            // e.g. 50 and 300 both become 175.
            topLeftX = topLeftX + (topRightX - topLeftX) / 2f;
            topRightX = topLeftX;
        }
        //当下边长度容不下两端圆弧时，两端收缩到中点
        if((bottomArcEndX - bottomArcStartX) >= 0) {
            if(bottomArcStartX > 0)
                bottomLeftX = bottomArcStartX;
            if(bottomArcEndX > 0)
                bottomRightX = bottomArcEndX;
        }
        else {
            // Same midpoint collapse for the bottom edge, e.g. 0 and 300 both become 150.
            bottomLeftX = bottomLeftX + (bottomRightX - bottomLeftX) / 2f;
            bottomRightX = bottomLeftX;
        }
        if(topLeftRadius > 0f) {
            // With a rounded top-left corner the outline starts at that arc's point on the top
            // edge.
            path.moveTo(topArcStartX, topLeftY);
        }
        else {
            path.moveTo(topLeftX, topLeftY);
        }

        path.lineTo(topRightX, topRightY);
        if(topRightRadius > 0f)
            path.arcTo(new RectF(topArcEndX - topRightRadius, rightEdgeTopY - topRightRadius, topArcEndX + topRightRadius, rightEdgeTopY + topRightRadius), -90, 90f);
        if(bottomRightRadius > 0) {
            path.lineTo(rightEdgeBottomX, rightEdgeBottomY);
            // Bottom-right sweeps 0 to 90, ending on the bottom edge.
            path.arcTo(new RectF(bottomArcEndX - bottomRightRadius, rightEdgeBottomY - bottomRightRadius, bottomArcEndX + bottomRightRadius, rightEdgeBottomY + bottomRightRadius), 0, 90f);
        }
        else
            path.lineTo(bottomRightX, bottomRightY);
        path.lineTo(bottomLeftX, bottomLeftY);
        if(bottomLeftRadius > 0f)
            path.arcTo(new RectF(bottomArcStartX - bottomLeftRadius, leftEdgeBottomY - bottomLeftRadius, bottomArcStartX + bottomLeftRadius, leftEdgeBottomY + bottomLeftRadius), 90, 90f);
        if(topLeftRadius > 0f) {
            path.lineTo(leftEdgeTopX, leftEdgeTopY);
            // Top-left sweeps 180 to 270, coming back onto the top edge.
            path.arcTo(new RectF(topArcStartX - topLeftRadius, leftEdgeTopY - topLeftRadius, topArcStartX + topLeftRadius, leftEdgeTopY + topLeftRadius), 180, 90f);
        }
        path.lineTo(topLeftX, topLeftY);
        path.close();
        // PathShape scales the path from this standard size to the drawable bounds: bottom width
        // by right-side height, 300 by 200 with the defaults, so a 600 by 400 view doubles it.
        this.shapeDrawable = new ShapeDrawable(new PathShape(path, bottomRightX - bottomLeftX, bottomRightY - topRightY));
        this.shapeDrawable.getPaint().setColor(color);
        // Fill plus a 1-unit stroke in the same colour, so the edge is painted as well as the
        // inside.
        this.shapeDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        this.shapeDrawable.getPaint().setStrokeWidth(1);
        // These first bounds match the standard size; onSizeChanged replaces them with the view
        // size.
        this.shapeDrawable.setBounds(0, 0, (int)(bottomRightX - bottomLeftX), (int)(bottomRightY - topRightY));
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // A ViewGroup runs onDraw before drawing its children, so the shape sits behind them.
        this.shapeDrawable.draw(canvas);
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Bounds follow each size change so the path scales to the whole view.
        this.shapeDrawable.setBounds(0, 0, w, h);
    }
    public void setColor(int color) {
        // 0 is ignored; any other value is taken as a colour resource id and resolved, and only
        // the field changes, since buildPath is where the colour reaches the paint.
        if(color != 0)
            this.color = this.getResources().getColor(color);
    }
}
