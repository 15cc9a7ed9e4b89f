/*
 * Lays out every child by gravity inside the same bounds and gives each child two transforms. A
 * layout transform (scale and 3D rotation) changes how much room the child takes in measure and
 * layout. A drawing transform (pivot, pixel offset, scale, rotation, opacity, clip margins)
 * changes only how the child is painted. Per-child state lives in a TransformInfo that the
 * hierarchy listener creates when a child is added and drops when it is removed; setters and
 * animations only mark its matrices invalid, and the pre-draw listener advances running animations
 * and rebuilds the flagged matrices before drawChild paints with them. Touch events are hit-tested
 * against the transformed children through UiUtils and sent to the single child that accepted
 * ACTION_DOWN.
 */
package com.app.core.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.app.core.utils.UiUtils;

import java.util.HashMap;

/** 可变换区域，在该区域中的每个子视图可进行任意角度变形 */
public class TransformView extends ViewGroup implements
        ViewTransformer,
        ViewTreeObserver.OnPreDrawListener {
    /**
     * Holds one TransformInfo per direct child. Entries are added and removed only by the
     * hierarchy listener installed in the constructor, and onPreDraw, onMeasure and onLayout read
     * them without a null check, so each child they visit is expected to have an entry.
     */
    private final HashMap<View, TransformInfo> mTransformMap = new HashMap<View, TransformInfo>();

    public TransformView(Context context) {
        this(context, null);
    }

    /**
     * Both framework switches are turned on here, before any child is added: the transforms draw
     * children outside their own bounds, and opacity is supplied as a static transformation.
     */
    public TransformView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Without this, ViewGroup would clip each child to its untransformed box; drawChild
        // applies its own clip instead, and that clip moves with the transform.
        setClipChildren(false);
        // Makes the framework call getChildStaticTransformation when drawing each child, which is
        // where the drawing opacity is applied.
        setStaticTransformationsEnabled(true);

        // super is called because the public setOnHierarchyChangeListener override only stores a
        // caller's listener. This internal listener stays installed, forwards each event to the
        // stored listener first, then keeps the map in step.
        super.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {

            @Override
            public void onChildViewRemoved(View parent, View child) {
                if (mOnHierarchyChangeListener != null) {
                    mOnHierarchyChangeListener.onChildViewRemoved(parent, child);
                }

                // Only events whose parent is this view change the map, so the map never holds
                // grandchildren.
                if (parent == TransformView.this) {
                    mTransformMap.remove(child);
                }
            }

            @Override
            public void onChildViewAdded(View parent, View child) {
                if (mOnHierarchyChangeListener != null) {
                    mOnHierarchyChangeListener.onChildViewAdded(parent, child);
                }

                if (parent == TransformView.this) {
                    // A fresh entry starts with identity transforms and every invalid bit raised;
                    // a view that is removed and added again loses its earlier transforms.
                    mTransformMap.put(child, new TransformInfo());
                }
            }
        });
    }

    /**
     * Returns the live instance kept for the child, or null for a view that is not a direct child.
     * Changing it in place raises no invalid bit, so matrices are not rebuilt until something else
     * flags them; setChildDrawingTransform copies values and flags them.
     */
    public DrawingTransform getChildDrawingTransform(View child) {
        TransformInfo ti = mTransformMap.get(child);
        return ti == null ? null : ti.mDrawingT;
    }

    /**
     * Copies the values of t into the child's entry, so the caller keeps ownership of t. A running
     * drawing animation is cancelled first, which posts its cancel callback; otherwise the next
     * pre-draw would overwrite these values with an interpolated frame.
     */
    public void setChildDrawingTransform(View child, DrawingTransform t) {
        // The assert fires only when assertions are enabled; with them off, the null checks make a
        // null transform or an unknown child a no-op.
        assert (t != null);
        if (t == null) {
            return;
        }

        TransformInfo ti = mTransformMap.get(child);
        assert (ti != null);
        if (ti == null) {
            return;
        }

        if (ti.mDrawingAnim != null) {
            ti.mDrawingAnim.cancel();
            ti.mDrawingAnim = null;
        }

        ti.mDrawingT.set(t);
        // The layout bit is not raised because the drawing transform does not change the room the
        // child takes. A redraw is enough, and the next onPreDraw rebuilds the matrices.
        ti.mFlags |= FLAG_TRANSFORM_MATRIX_INVALID | FLAG_DRAWING_MATRIX_INVALID;

        child.invalidate();
        invalidate();
    }

    /**
     * Same contract as getChildDrawingTransform: returns the live instance or null, and in-place
     * changes raise no bits.
     */
    public LayoutTransform getChildLayoutTransform(View child) {
        TransformInfo ti = mTransformMap.get(child);
        return ti == null ? null : ti.mLayoutT;
    }

    /**
     * Works like setChildDrawingTransform, but raises all three bits and requests layout. The
     * layout matrix decides the size each child is measured with and the box it is placed in.
     */
    public void setChildLayoutTransform(View child, LayoutTransform t) {
        assert (t != null);
        if (t == null) {
            return;
        }

        TransformInfo ti = mTransformMap.get(child);
        assert (ti != null);
        if (ti == null) {
            return;
        }

        if (ti.mLayoutAnim != null) {
            ti.mLayoutAnim.cancel();
            ti.mLayoutAnim = null;
        }

        ti.mLayoutT.set(t);
        ti.mFlags |= FLAG_TRANSFORM_MATRIX_INVALID | FLAG_DRAWING_MATRIX_INVALID | FLAG_LAYOUT_MATRIX_INVALID;

        // Both requests are needed: the child's own request re-measures it, and this view's
        // request reruns onMeasure and onLayout, which recompute the child's box in this view.
        child.requestLayout();
        requestLayout();
        invalidate();
    }

    public void animate(View child, DrawingTransform to, int duration) {
        animate(child, to, duration, null, null);
    }

    /**
     * Starts from a copy of the current drawing transform, so the child must already be a direct
     * child. For any other view the copy constructor receives null and throws before the checks of
     * the full overload run.
     */
    public void animate(View child, DrawingTransform to, int duration, Runnable onFinish, Runnable onCancel) {
        DrawingTransform from = new DrawingTransform(getChildDrawingTransform(child));
        // Only the Z rotation of the start copy is adjusted, through UiUtils.normalizeDegree with
        // a window of 180 degrees either side of the target; for a target of 30 the window is -150
        // to 210. X and Y rotations are kept as they are.
        from.setRotationZ((float) UiUtils.normalizeDegree(from.getRotationZ(), to.getRotationZ() - 180, to.getRotationZ() + 180));
        animate(child, from, to, duration, onFinish, onCancel);
    }

    public void animate(View child, DrawingTransform from, DrawingTransform to, int duration) {
        animate(child, from, to, duration, null, null);
    }

    /**
     * Cancels any running drawing animation, which posts its cancel callback, then shows from at
     * once and attaches a new DrawingAnimation that copies both ends, so the caller may reuse from
     * and to afterwards. The clock does not start here; it starts at the first onPreDraw that
     * samples it.
     */
    public void animate(View child, DrawingTransform from, DrawingTransform to, int duration, Runnable onFinish, Runnable onCancel) {
        assert (from != null && to != null);
        if (from == null || to == null) {
            return;
        }

        TransformInfo ti = mTransformMap.get(child);
        assert (ti != null);
        if (ti == null) {
            return;
        }

        if (ti.mDrawingAnim != null) {
            ti.mDrawingAnim.cancel();
            ti.mDrawingAnim = null;
        }

        ti.mDrawingT.set(from);
        ti.mDrawingAnim = new DrawingAnimation(from, to, duration, onFinish, onCancel);
        // Invalidating the child schedules the pre-draw that raises the bits; from then on
        // drawChild keeps invalidating until the animation ends.
        child.invalidate();
    }

    public void animate(View child, LayoutTransform to, int duration) {
        animate(child, to, duration, null, null);
    }

    /**
     * Layout counterpart of the drawing overload: copies the current layout transform, moves its Z
     * rotation into the window around the target, and delegates. The child must already be a
     * direct child for the copy to succeed.
     */
    public void animate(View child, LayoutTransform to, int duration, Runnable onFinish, Runnable onCancel) {
        LayoutTransform from = new LayoutTransform(getChildLayoutTransform(child));
        from.setRotationZ((float) UiUtils.normalizeDegree(from.getRotationZ(), to.getRotationZ() - 180, to.getRotationZ() + 180));
        animate(child, from, to, duration, onFinish, onCancel);
    }

    public void animate(View child, LayoutTransform from, LayoutTransform to, int duration) {
        animate(child, from, to, duration, null, null);
    }

    /**
     * Follows the same sequence as the drawing version, with LayoutAnimation and the mLayoutAnim
     * slot; a running layout animation is cancelled first and posts its cancel callback.
     */
    public void animate(View child, LayoutTransform from, LayoutTransform to, int duration, Runnable onFinish, Runnable onCancel) {
        assert (from != null && to != null);
        if (from == null || to == null) {
            return;
        }

        TransformInfo ti = mTransformMap.get(child);
        assert (ti != null);
        if (ti == null) {
            return;
        }

        if (ti.mLayoutAnim != null) {
            ti.mLayoutAnim.cancel();
            ti.mLayoutAnim = null;
        }

        // This only requests a redraw. The layout flags are raised by updateLayoutTransform on the
        // next pre-draw, and drawChild then keeps requesting layout while the animation runs; the
        // pre-draw that ends it requests the layout of the last frame.
        ti.mLayoutT.set(from);
        ti.mLayoutAnim = new LayoutAnimation(from, to, duration, onFinish, onCancel);
        child.invalidate();
    }

    /**
     * Returns the live combined matrix built at the last pre-draw. Its frame has its origin at the
     * child's top-left corner in this view, matching how drawChild applies it.
     */
    @Override
    public Matrix getChildTransformMatrix(View child) {
        TransformInfo ti = mTransformMap.get(child);
        return ti.mTransformM;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Animations and matrix rebuilds run from this listener, so they advance only while the
        // view is attached; the listener is removed again in onDetachedFromWindow.
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        getViewTreeObserver().removeOnPreDrawListener(this);
    }

    /**
     * For each child, animations are sampled first, so the values they write are included when the
     * flagged matrices are rebuilt in the same pass. updateTransformMatrix rebuilds the drawing
     * and layout matrices before combining them.
     */
    @Override
    public boolean onPreDraw() {
        // One timestamp for the whole pass keeps the animations of all children in step.
        long currTime = AnimationUtils.currentAnimationTimeMillis();
        for (int n = 0; n < getChildCount(); ++n) {
            View child = getChildAt(n);
            TransformInfo ti = getTransformInfo(child);

            updateLayoutTransform(child, ti, currTime);
            updateDrawingTransform(child, ti, currTime);
            updateTransformMatrix(child, ti);
        }

        return true;
    }

    /**
     * Paints a child through its combined matrix and clip, then keeps frames coming while either
     * of its animations runs. A child with no entry is drawn by ViewGroup unchanged.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        TransformInfo ti = getTransformInfo(child);
        if (ti == null) {
            return super.drawChild(canvas, child, drawingTime);
        }

        canvas.save();
        // The matrix is defined around the child's top-left corner, so the canvas is moved there,
        // transformed and clipped, then moved back, because super.drawChild translates by the
        // child's left and top itself. For a child at (100, 50) with an identity matrix and clip
        // margins of 10, the clip runs from (110, 60) to (90 + width, 40 + height) in this view.
        canvas.translate(child.getLeft(), child.getTop());
        canvas.concat(ti.mTransformM);
        // The child's box less its clip margins, in the child's pixels, so the clip moves and
        // scales with the child.
        DrawingTransform dt = ti.mDrawingT;
        canvas.clipRect(dt.getClipMarginLeft(), dt.getClipMarginTop(),
                child.getWidth() - dt.getClipMarginRight(), child.getHeight() - dt.getClipMarginBottom());
        canvas.translate(-child.getLeft(), -child.getTop());

        // super.drawChild also applies the static transformation, so the opacity is applied on top
        // of this canvas matrix.
        boolean more = super.drawChild(canvas, child, drawingTime);

        canvas.restore();

        // While a layout animation runs, layout is requested each frame so onMeasure and onLayout
        // follow the changing layout matrix, and invalidate brings the next pre-draw that samples
        // it.
        if (ti.mLayoutAnim != null) {
            child.requestLayout();
            requestLayout();
            invalidate();
        }
        // A drawing animation needs only redraws; invalidating both views schedules the next
        // frame, whose pre-draw advances it.
        if (ti.mDrawingAnim != null) {
            child.invalidate();
            invalidate();
        }

        return more;
    }

    /**
     * Supplies only alpha: with TYPE_ALPHA the framework ignores this Transformation's matrix,
     * because the geometry is applied in drawChild. t is cleared first so that no matrix or alpha
     * from an earlier use carries over.
     */
    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        TransformInfo ti = mTransformMap.get(child);
        if (ti == null) {
            return false;
        }

        t.clear();
        t.setAlpha(ti.mDrawingT.getOpacity());
        t.setTransformationType(Transformation.TYPE_ALPHA);

        return true;
    }

    /**
     * Mirrors a descendant's request because dispatchTouchEvent below makes its own interception
     * check and has to honour it.
     */
    private boolean mDisallowInterceptTouchEvent = false;

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // The request is still passed up so that ancestors stop intercepting too.
        mDisallowInterceptTouchEvent = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    /**
     * Replaces ViewGroup's dispatch so that hit-testing and event coordinates go through the child
     * transforms. At most one child, mTouchingChild, owns a gesture; it is picked at ACTION_DOWN
     * and gets the later events until UP or CANCEL, or until onInterceptTouchEvent takes the
     * gesture. The TargetApi annotation covers setSource, which is called only on API 12 and
     * above.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A new gesture starts with interception allowed again, because a child's earlier request
        // applies only to the gesture it was made in.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDisallowInterceptTouchEvent = false;
        }

        // Interception is asked on ACTION_DOWN, or while a child holds the gesture, unless a
        // descendant has disallowed it. The child is cancelled only when interception is accepted
        // and a child is actually holding the gesture; mTouchingChild is then null, so the rest of
        // the gesture goes to onTouchEvent.
        if ((ev.getActionMasked() == MotionEvent.ACTION_DOWN || mTouchingChild != null) &&
                !mDisallowInterceptTouchEvent &&
                onInterceptTouchEvent(ev) && mTouchingChild != null) {
            // 中断子视图的触摸事件

            long now = SystemClock.uptimeMillis();
            // A synthetic CANCEL at (0, 0) with no meta state ends the child's gesture; it is
            // recycled right after the child has handled it.
            MotionEvent cancelEv = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                cancelEv.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            }
            mTouchingChild.dispatchTouchEvent(cancelEv);
            cancelEv.recycle();

            mTouchingChild = null;
        }

        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            PointF p = UiUtils.tempPointFs.acquire();
            RectF r = UiUtils.tempRectFs.acquire();

            mTouchingChild = null;

            // 试图将事件传递给子视图（后加的先处理）
            for (int n = getChildCount() - 1; n >= 0; n--) {
                View child = getChildAt(n);
                // p is set afresh for each child because UiUtils.transformPoint writes the mapped
                // point back into p. It starts as the event point plus this view's scroll.
                p.set(getScrollX() + ev.getX(), getScrollY() + ev.getY());

                // 点击在当前子视图内部
                r.set(child.getScrollX(), child.getScrollY(),
                        child.getScrollX() + child.getWidth(), child.getScrollY() + child.getHeight());
                // r is the child's box in its own scrolled coordinates, the space p is mapped
                // into, so the containment test is made in the child's own coordinates.
                UiUtils.transformPoint(p, this, child);
                if (r.contains(p.x, p.y)) {
                    // A child that contains the point but declines ACTION_DOWN is skipped, and the
                    // search goes on to the children drawn beneath it. If none accepts, this view
                    // handles the event in onTouchEvent.
                    if (dispatchChildTouchEvent(child, ev)) {
                        mTouchingChild = child;
                        break;
                    }
                }
            }

            UiUtils.tempPointFs.release(p);
            UiUtils.tempRectFs.release(r);

            // Returning here keeps the dispatch below from sending ACTION_DOWN to the child a
            // second time.
            if (mTouchingChild != null) {
                return true;
            }
        }

        boolean handled;
        // Every later event of the gesture is mapped into the child's coordinates by
        // dispatchChildTouchEvent.
        if (mTouchingChild != null) {
            // 将事件传递至子视图进行处理
            handled = dispatchChildTouchEvent(mTouchingChild, ev);
        } else {
            // 自身处理事件
            handled = onTouchEvent(ev);
        }

        // Clearing after dispatch lets the child receive its own UP or CANCEL first; the next
        // ACTION_DOWN hit-tests again.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            mTouchingChild = null;
        }

        return handled;
    }

    /**
     * The whole view is invalidated whenever a child reports a dirty area, because the child is
     * painted through its own matrix and the dirty rectangle passed up does not account for it.
     */
    @Override
    public ViewParent invalidateChildInParent(final int[] location, final Rect dirty) {
        invalidate();
        return super.invalidateChildInParent(location, dirty);
    }

    /**
     * Holds the caller's listener, which is reached only through the internal listener set in the
     * constructor; null stops the forwarding but not the map upkeep.
     */
    private ViewGroup.OnHierarchyChangeListener mOnHierarchyChangeListener = null;

    /**
     * Stores the listener rather than installing it, so callers do not replace the internal
     * listener that maintains mTransformMap.
     */
    @Override
    public void setOnHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener listener) {
        mOnHierarchyChangeListener = listener;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    /**
     * Maps a rectangle given in the child's coordinates into this view, clips it to this view and
     * passes it to the parent. The mapping goes through UiUtils.transformRect rather than through
     * the child's position alone. offset, when given, follows the same steps as the rectangle's
     * origin.
     */
    @Override
    public boolean getChildVisibleRect(View child, Rect r, Point offset) {
        // Adding the child's scroll puts r into the child's content coordinates, the same space
        // the hit test uses; after mapping, subtracting this view's scroll returns to its visible
        // coordinates.
        r.offset(child.getScrollX(), child.getScrollY());
        if (offset != null) {
            offset.offset(child.getScrollX(), child.getScrollY());
        }

        UiUtils.transformRect(r, child, this);
        if (offset != null) {
            UiUtils.transformPoint(offset, child, this);
        }

        r.offset(-getScrollX(), -getScrollY());
        if (offset != null) {
            offset.offset(-getScrollX(), -getScrollY());
        }
        // Rect.intersect trims r in place, or returns false and leaves r unchanged when none of it
        // lies inside this view. Only a non-empty part is passed up, and a view with no parent
        // reports that part as visible.
        if (r.intersect(0, 0, getWidth(), getHeight())) {
            if (getParent() == null) {
                return true;
            }
            return getParent().getChildVisibleRect(this, r, offset);
        }
        return false;
    }

    /**
     * Places each child by gravity using the transformed size from onMeasure, then centres the
     * untransformed child in that box, because the layout matrix is applied about the child's
     * centre. A 100 by 50 child with a 90 degree layout rotation has a box of about 50 by 100;
     * with TOP|LEFT that box is (0, 0, 50, 100), and the child is laid out at (-25, 25, 75, 75),
     * which fills the box once rotated about its centre.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The bounds run from 0,0 over the full size of this view; padding and the child's margins
        // are not applied here.
        Rect bounds = UiUtils.tempRects.acquire();
        bounds.set(0, 0, r - l, b - t);
        for (int n = 0; n < getChildCount(); n++) {
            View child = getChildAt(n);
            TransformInfo ti = getTransformInfo(child);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            Gravity.apply(lp.mGravity, ti.mWidthInParent, ti.mHeightInParent, bounds, ti.mTempRect);
            // The integer halving rounds toward zero, so a box one pixel narrower than the child
            // places it at the box's left edge, not one pixel before it.
            child.layout(ti.mTempRect.left + (ti.mTempRect.width() - child.getMeasuredWidth()) / 2,
                    ti.mTempRect.top + (ti.mTempRect.height() - child.getMeasuredHeight()) / 2,
                    ti.mTempRect.left + (ti.mTempRect.width() - child.getMeasuredWidth()) / 2 + child.getMeasuredWidth(),
                    ti.mTempRect.top + (ti.mTempRect.height() - child.getMeasuredHeight()) / 2 + child.getMeasuredHeight());
            // The pivots follow the child's size, so the next pre-draw rebuilds the matrices.
            ti.mFlags |= FLAG_TRANSFORM_MATRIX_INVALID | FLAG_DRAWING_MATRIX_INVALID;
        }
        UiUtils.tempRects.release(bounds);
    }

    /**
     * Measures in two passes. The first measures each child against the largest untransformed size
     * whose transformed box fits the spec size, records that box, and collects the largest box to
     * size this view by its spec mode. The second measures each child again from its own width and
     * height: MATCH_PARENT gets that largest fitting size exactly, WRAP_CONTENT gets at most that
     * size, and a fixed size is used exactly.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int maxWidth = 0;
        int maxHeight = 0;

        // 确定每个子视图的尺寸
        for (int n = 0; n < getChildCount(); ++n) {
            View child = getChildAt(n);
            TransformInfo ti = getTransformInfo(child);

            // The layout matrix is rebuilt here as well as in updateLayoutMatrix because measure
            // runs before the pre-draw of the same traversal. Clearing the bit afterwards stops
            // the pre-draw from building it again.
            if ((ti.mFlags & FLAG_LAYOUT_MATRIX_INVALID) == FLAG_LAYOUT_MATRIX_INVALID) {
                // 重新计算版面变换
                ti.mLayoutM.reset();
                ti.mLayoutM.preScale(ti.mLayoutT.getScaleX(), ti.mLayoutT.getScaleY());
                Matrix m = UiUtils.tempMatrices.acquire();
                ti.mLayoutM.preConcat(calcRotationMatrix(m, ti.mLayoutT.getRotationX(), ti.mLayoutT.getRotationY(), ti.mLayoutT.getRotationZ()));
                UiUtils.tempMatrices.release(m);
                ti.mFlags &= ~FLAG_LAYOUT_MATRIX_INVALID;
            }

            // 计算出最大的可能尺寸（通过显示区域最大尺寸和变换矩阵计算出变换后的最大尺寸）
            calcMaxMeasureRect(ti.mTempRect, widthSize, heightSize, ti.mLayoutM);
            // With an identity layout matrix this is just the spec size, for example 400 by 300; a
            // 2x layout scale gives 200 by 150.
            int maxWidthSpec = ti.mTempRect.width();
            int maxHeightSpec = ti.mTempRect.height();
            // The parent's spec mode is kept and only the size is replaced;
            // measureChildWithMargins still takes this view's padding and the child's margins off
            // that size.
            measureChildWithMargins(child,
                    MeasureSpec.makeMeasureSpec(maxWidthSpec, widthMode), 0,
                    MeasureSpec.makeMeasureSpec(maxHeightSpec, heightMode), 0);

            // 根据变换矩阵算出视图实际占用空间
            if (!ti.mLayoutM.isIdentity()) {
                // Mapping the measured box through the matrix gives the axis-aligned area the
                // transformed child covers; 100 by 50 with a 2x scale covers 200 by 100. The int
                // cast truncates, so 99.9 becomes 99.
                ti.mTempRectF.set(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
                ti.mLayoutM.mapRect(ti.mTempRectF);
                ti.mWidthInParent = (int) ti.mTempRectF.width();
                ti.mHeightInParent = (int) ti.mTempRectF.height();
            } else {
                ti.mWidthInParent = child.getMeasuredWidth();
                ti.mHeightInParent = child.getMeasuredHeight();
            }

            // 根据占用空间统计本视图的尺寸
            maxWidth = Math.max(maxWidth, ti.mWidthInParent);
            maxHeight = Math.max(maxHeight, ti.mHeightInParent);
        }

        // 确定本视图尺寸
        int width;
        // UNSPECIFIED takes the largest child box, AT_MOST caps it at the spec size, and EXACTLY
        // uses the spec size. Boxes 200 and 120 wide under AT_MOST 150 give 150.
        switch (widthMode) {
            case MeasureSpec.UNSPECIFIED:
                width = maxWidth;
                break;
            case MeasureSpec.AT_MOST:
                width = Math.min(maxWidth, widthSize);
                break;
            case MeasureSpec.EXACTLY:
                width = widthSize;
                break;
            default:
                width = widthSize;
        }
        int height;
        switch (heightMode) {
            case MeasureSpec.UNSPECIFIED:
                height = maxHeight;
                break;
            case MeasureSpec.AT_MOST:
                height = Math.min(maxHeight, heightSize);
                break;
            case MeasureSpec.EXACTLY:
                height = heightSize;
                break;
            default:
                height = heightSize;
        }

        // 按布局参数以最大可能尺寸重新测量子视图
        for (int n = 0; n < getChildCount(); ++n) {
            View child = getChildAt(n);
            TransformInfo ti = getTransformInfo(child);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            // The limit comes from the spec sizes again, not from the resolved width and height,
            // so with a spec size of 0 a MATCH_PARENT child is measured at exactly 0.
            calcMaxMeasureRect(ti.mTempRect, widthSize, heightSize, ti.mLayoutM);
            int maxWidthSpec = ti.mTempRect.width();
            int maxHeightSpec = ti.mTempRect.height();

            int childWidthSpec;
            // Unlike the first pass, this ignores the parent's spec mode and the margins; a fixed
            // lp.width such as 120 is used as given even if it exceeds the limit.
            if (lp.width == LayoutParams.MATCH_PARENT) {
                childWidthSpec = MeasureSpec.makeMeasureSpec(maxWidthSpec, MeasureSpec.EXACTLY);
            } else if (lp.width == LayoutParams.WRAP_CONTENT) {
                childWidthSpec = MeasureSpec.makeMeasureSpec(maxWidthSpec, MeasureSpec.AT_MOST);
            } else {
                childWidthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
            }
            int childHeightSpec;
            if (lp.height == LayoutParams.MATCH_PARENT) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(maxHeightSpec, MeasureSpec.EXACTLY);
            } else if (lp.height == LayoutParams.WRAP_CONTENT) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(maxHeightSpec, MeasureSpec.AT_MOST);
            } else {
                childHeightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
            }
            // This measurement is the one that is kept, so the boxes recorded below, not those of
            // the first pass, are what onLayout uses.
            child.measure(childWidthSpec, childHeightSpec);

            // 根据变换矩阵算出视图实际占用空间
            if (!ti.mLayoutM.isIdentity()) {
                ti.mTempRectF.set(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
                ti.mLayoutM.mapRect(ti.mTempRectF);
                ti.mWidthInParent = (int) ti.mTempRectF.width();
                ti.mHeightInParent = (int) ti.mTempRectF.height();
            } else {
                ti.mWidthInParent = child.getMeasuredWidth();
                ti.mHeightInParent = child.getMeasuredHeight();
            }
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Used when children are inflated from XML, so android:layout_gravity is read.
     */
    @Override
    public TransformView.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new TransformView.LayoutParams(getContext(), attrs);
    }

    /**
     * Children added without parameters fill this view and are centred.
     */
    @Override
    protected TransformView.LayoutParams generateDefaultLayoutParams() {
        return new TransformView.LayoutParams(
                TransformView.LayoutParams.MATCH_PARENT,
                TransformView.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
    }

    /**
     * Parameters of any other class fail this check; ViewGroup then converts them with
     * generateLayoutParams(ViewGroup.LayoutParams).
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    /**
     * The copy keeps gravity only from parameters of this class and falls back to CENTER
     * otherwise.
     */
    @Override
    protected TransformView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return new TransformView.LayoutParams(lp);
    }

    /**
     * Layout parameters for the children; the gravity defaults to {@link android.view.Gravity#CENTER}.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        /**
         * A Gravity bit mask that onLayout passes to Gravity.apply.
         */
        private int mGravity = Gravity.CENTER;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

            // A one-entry attribute array, so the value sits at index 0.
            TypedArray attrArray = c.obtainStyledAttributes(attrs, new int[]{android.R.attr.layout_gravity});
            // Gravity is read from android:layout_gravity and falls back to CENTER when it is not set.
            mGravity = attrArray.getInteger(0, Gravity.CENTER);
            // The TypedArray must be recycled once it has been read.
            attrArray.recycle();
        }

        public LayoutParams(int width, int height, int gravity) {
            super(width, height);

            this.mGravity = gravity;
        }

        /**
         * Because of the parameter's declared type, super(source) binds to the
         * ViewGroup.LayoutParams constructor, which copies width and height.
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);

            if (source instanceof LayoutParams) {
                this.mGravity = ((LayoutParams) source).mGravity;
            }
        }
    }

    /**
     * Sends the child a copy of e made for it by UiUtils.obtainMotionEvent; the copy is recycled
     * after dispatch, and the child's answer is returned.
     */
    private boolean dispatchChildTouchEvent(View child, MotionEvent e) {
        MotionEvent childEvent = UiUtils.obtainMotionEvent(e, this, child);
        boolean handled = child.dispatchTouchEvent(childEvent);
        childEvent.recycle();
        return handled;
    }

    /**
     * FLAG_TRANSFORM_MATRIX_INVALID marks mTransformM, and the other two mark mLayoutM and
     * mDrawingM. updateTransformMatrix rebuilds the combined matrix only when its own bit is set,
     * so any code that raises the layout or drawing bit must raise this one with it, as each place
     * here does.
     */
    private static final int FLAG_TRANSFORM_MATRIX_INVALID = 0x00000001;
    private static final int FLAG_LAYOUT_MATRIX_INVALID = 0x00000002;
    private static final int FLAG_DRAWING_MATRIX_INVALID = 0x00000004;

    /**
     * Everything kept per child: the source transforms, their cached matrices with the invalid
     * bits, running animations, the transformed box from onMeasure, and scratch rectangles.
     * mTempRect is rewritten by calcMaxMeasureRect in onMeasure and by Gravity.apply in onLayout.
     */
    private static class TransformInfo {
        /**
         * All bits start raised, so the first measure or pre-draw builds every matrix.
         */
        public int mFlags = FLAG_TRANSFORM_MATRIX_INVALID | FLAG_LAYOUT_MATRIX_INVALID | FLAG_DRAWING_MATRIX_INVALID;
        public final Matrix mLayoutM = new Matrix();
        public final Matrix mDrawingM = new Matrix();
        /**
         * Combines the drawing matrix with the layout matrix about the child's centre, in the
         * child's top-left frame; rebuilt by updateTransformMatrix.
         */
        public final Matrix mTransformM = new Matrix();
        /**
         * Inverse of mTransformM, written each time mTransformM is rebuilt; Matrix.invert leaves
         * it unchanged when the matrix is singular, for example with a scale of 0.
         */
        public final Matrix mInverseTransformM = new Matrix();
        public final DrawingTransform mDrawingT = new DrawingTransform();
        public final LayoutTransform mLayoutT = new LayoutTransform();
        /**
         * Non-null only while an animation runs; cleared by the update methods when the animation
         * ends, and by the setters when it is replaced.
         */
        public DrawingAnimation mDrawingAnim = null;
        public LayoutAnimation mLayoutAnim = null;
        /**
         * Width and height of the transformed box from the last measure; onLayout places children
         * by these.
         */
        public int mWidthInParent = 0;
        public int mHeightInParent = 0;
        public final RectF mTempRectF = new RectF();
        public final Rect mTempRect = new Rect();
    }

    /**
     * The child holding the current gesture: set when it accepts ACTION_DOWN, cleared on UP,
     * CANCEL or interception.
     */
    private View mTouchingChild = null;

    /**
     * Builds T(cx, cy) · L · T(-cx, -cy) · D, so a point is first moved by the drawing matrix D
     * and then scaled and rotated by the layout matrix L about the child's centre. For a 100 by 50
     * child with a 2x layout scale and no drawing transform, the corner (0, 0) maps to (-50, -25)
     * and the centre stays at (50, 25).
     */
    private void updateTransformMatrix(View child, TransformInfo ti) {
        // 更新矩阵
        updateDrawingMatrix(child, ti);
        updateLayoutMatrix(child, ti);

        if ((ti.mFlags & FLAG_TRANSFORM_MATRIX_INVALID) != FLAG_TRANSFORM_MATRIX_INVALID) {
            return;
        }

        // The centre comes from the laid-out size, which is why onLayout raises this bit after
        // placing children.
        float cx = child.getWidth() / 2.0f;
        float cy = child.getHeight() / 2.0f;

        // 应用中心为原点的缩放、旋转等变换
        ti.mTransformM.reset();
        ti.mTransformM.preTranslate(cx, cy);
        ti.mTransformM.preConcat(ti.mLayoutM);
        ti.mTransformM.preTranslate(-cx, -cy);
        ti.mTransformM.preConcat(ti.mDrawingM);

        // 计算逆变换
        ti.mTransformM.invert(ti.mInverseTransformM);

        ti.mFlags &= ~FLAG_TRANSFORM_MATRIX_INVALID;
    }

    /**
     * Builds T(offset) · T(pivot) · S · R · T(-pivot): points are rotated by the camera and then
     * scaled, both about the pivot, and then shifted by the pixel offset. The pivot is the centre
     * fraction times the child's size, so centre (0.5, 0.5) on a 200 by 100 child gives (100, 50),
     * and (0, 0) turns about the top-left corner.
     */
    private void updateDrawingMatrix(View child, TransformInfo ti) {
        if ((ti.mFlags & FLAG_DRAWING_MATRIX_INVALID) != FLAG_DRAWING_MATRIX_INVALID) {
            return;
        }

        // 重新计算绘制变换
        float cx = child.getWidth() * ti.mDrawingT.getCenterX();
        float cy = child.getHeight() * ti.mDrawingT.getCenterY();
        ti.mDrawingM.reset();
        ti.mDrawingM.preTranslate(ti.mDrawingT.getOffsetX(), ti.mDrawingT.getOffsetY());
        ti.mDrawingM.preTranslate(cx, cy);
        ti.mDrawingM.preScale(ti.mDrawingT.getScaleX(), ti.mDrawingT.getScaleY());
        Matrix m = UiUtils.tempMatrices.acquire();
        ti.mDrawingM.preConcat(calcRotationMatrix(m, ti.mDrawingT.getRotationX(), ti.mDrawingT.getRotationY(), ti.mDrawingT.getRotationZ()));
        UiUtils.tempMatrices.release(m);
        ti.mDrawingM.preTranslate(-cx, -cy);
        ti.mFlags &= ~FLAG_DRAWING_MATRIX_INVALID;
    }

    /**
     * Applies scale and rotation only, about the origin; updateTransformMatrix adds the move to
     * the child's centre, and onMeasure handles the effect on size. The centre and offset of the
     * layout transform are not read.
     */
    private void updateLayoutMatrix(View child, TransformInfo ti) {
        if ((ti.mFlags & FLAG_LAYOUT_MATRIX_INVALID) != FLAG_LAYOUT_MATRIX_INVALID) {
            return;
        }

        // 重新计算版面变换
        ti.mLayoutM.reset();
        ti.mLayoutM.preScale(ti.mLayoutT.getScaleX(), ti.mLayoutT.getScaleY());
        Matrix m = UiUtils.tempMatrices.acquire();
        ti.mLayoutM.preConcat(calcRotationMatrix(m, ti.mLayoutT.getRotationX(), ti.mLayoutT.getRotationY(), ti.mLayoutT.getRotationZ()));
        UiUtils.tempMatrices.release(m);
        ti.mFlags &= ~FLAG_LAYOUT_MATRIX_INVALID;
    }

    /**
     * 处理视图的绘制变换动画
     */
    private void updateDrawingTransform(View child, TransformInfo ti, long currTime) {
        // Writes the sampled values straight into mDrawingT. The bits are raised on the last
        // sample too, so the end values are drawn once more before the animation is dropped.
        if (ti.mDrawingAnim != null) {
            // A false result means the clock has ended; the values written by that call are kept.
            if (!ti.mDrawingAnim.getCurrentTransform(ti.mDrawingT, currTime)) {
                ti.mDrawingAnim = null;
            }
            ti.mFlags |= FLAG_TRANSFORM_MATRIX_INVALID | FLAG_DRAWING_MATRIX_INVALID;
        }
    }

    /**
     * 处理视图的版面变换动画
     */
    private void updateLayoutTransform(View child, TransformInfo ti, long currTime) {
        // Works like updateDrawingTransform for the layout transform, but raises all three bits
        // because the layout matrix and the measured box change with it.
        if (ti.mLayoutAnim != null) {
            if (!ti.mLayoutAnim.getCurrentTransform(ti.mLayoutT, currTime)) {
                ti.mLayoutAnim = null;
                // drawChild stops requesting layout now, so the last frame is laid out from here.
                child.requestLayout();
                requestLayout();
            }
            ti.mFlags |= FLAG_TRANSFORM_MATRIX_INVALID | FLAG_DRAWING_MATRIX_INVALID | FLAG_LAYOUT_MATRIX_INVALID;
        }
    }

    /**
     * 计算矩阵变换后的最大矩形区域
     * 例如：一个矩形经过一定角度的倾斜后在横向上会覆盖更大的空间，需要据此求出变换后仍能容纳在给定尺寸内的最大矩形
     */
    private void calcMaxMeasureRect(Rect rect, int width, int height, Matrix m) {
        // Reads the scale and skew entries of m and, depending on which of them are zero, handles
        // pure scale, one skew, or both skews with or without scale. A pure 2x scale in 400 by 300
        // gives 200 by 150. Zero tests use Float.compare, which treats -0.0f as non-zero.
        if (m.isIdentity()) {
            // 维持原矩形尺寸
            rect.set(0, 0, width, height);
            return;
        }

        // A non-identity matrix with no room gives an empty rectangle, so the child is measured at
        // size 0.
        if (width <= 0 || height <= 0) {
            rect.setEmpty();
            return;
        }

        float maxWidth = 0, maxHeight = 0;
        float[] v = UiUtils.temp9floats.acquire();
        m.getValues(v);
        // Translation and perspective entries of the matrix are not read.
        float sx = v[Matrix.MSCALE_X];
        float kx = v[Matrix.MSKEW_X];
        float ky = v[Matrix.MSKEW_Y];
        float sy = v[Matrix.MSCALE_Y];
        UiUtils.temp9floats.release(v);

        if (Float.compare(kx, 0) != 0 && Float.compare(ky, 0) != 0) {
            // xy两个方向均有倾斜
            if (Float.compare(sx, 0) != 0 && Float.compare(sy, 0) != 0) {
                // 同时带有缩放
                float maxRxByKx = Math.abs(width / sx);
                float maxRyByKx = Math.abs(width / ky);
                float maxRxByKy = Math.abs(height / kx);
                float maxRyByKy = Math.abs(height / sy);
                // Each radius is half the smaller of its two limits from the width and the height.
                float rx = 0.5f * Math.min(maxRxByKy, maxRxByKx);
                float ry = 0.5f * Math.min(maxRyByKx, maxRyByKy);
                // When the x limits and the y limits are ordered oppositely, or tie, the pair rx,
                // ry is rescaled so that its mapped box just fits width by height. A NaN or
                // infinite factor, such as one from a mapped box of zero width, leaves the pair
                // unscaled.
                if ((Float.compare(maxRxByKx, maxRxByKy) >= 0
                        && Float.compare(maxRyByKx, maxRyByKy) <= 0)
                        || (Float.compare(maxRxByKx, maxRxByKy) <= 0
                        && Float.compare(maxRyByKx, maxRyByKy) >= 0)) {
                    // xy最大半径有交错的情况，按比例缩放使变换后的矩形恰好容纳在给定尺寸内
                    RectF r = UiUtils.tempRectFs.acquire();
                    r.set(0, 0, rx, ry);
                    m.mapRect(r);
                    float scale = Math.min(width / r.width(), height / r.height());
                    if (!Float.isNaN(scale) && !Float.isInfinite(scale)) {
                        rx *= scale;
                        ry *= scale;
                    }
                    UiUtils.tempRectFs.release(r);
                }
                maxWidth = rx;
                maxHeight = ry;
            } else {
                // 至少一个方向没有缩放分量
                float maxRxByKx = Math.abs(height / kx);
                float maxRyByKy = Math.abs(width / ky);
                float maxRx = 0, maxRy = 0;
                // With one scale entry zero, the other axis is capped by its scale and its skew
                // limit, and the free radius is its skew limit reduced by the share the capped
                // axis uses; with both zero, only the skew limits are used.
                if (Float.compare(sx, 0) == 0) {
                    if (Float.compare(sy, 0) == 0) {
                        // 只有倾斜
                        maxRx = maxRxByKx;
                        maxRy = maxRyByKy;
                    } else {
                        maxRy = Math.min(0.5f * Math.abs(height / sy), maxRyByKy);
                        maxRx = maxRxByKx - sy * maxRy / kx;
                    }
                } else {
                    maxRx = Math.min(0.5f * Math.abs(width / sx), maxRxByKx);
                    maxRy = maxRyByKy - sx * maxRx / ky;
                }
                maxWidth = maxRx;
                maxHeight = maxRy;
            }
        } else {
            // 最多一个方向倾斜
            float maxRxBySx = Math.abs(width / sx);
            float maxRyBySy = Math.abs(height / sy);
            float maxRx = 0, maxRy = 0;
            // At least one skew is zero here. With both zero, the spec size is simply divided by
            // each scale; otherwise the skewed axis is capped by half the other dimension over the
            // skew, and the other radius shrinks by that axis's share.
            if (Float.compare(kx, 0) == 0) {
                if (Float.compare(ky, 0) == 0) {
                    // 只有缩放
                    maxRx = maxRxBySx;
                    maxRy = maxRyBySy;
                } else {
                    maxRy = Math.min(0.5f * Math.abs(width / ky), maxRyBySy);
                    maxRx = maxRxBySx - ky * maxRy / sx;
                }
            } else {
                maxRx = Math.min(0.5f * Math.abs(height / kx), maxRxBySx);
                maxRy = maxRyBySy - kx * maxRx / sy;
            }
            maxWidth = maxRx;
            maxHeight = maxRy;
        }

        // Fractions are truncated, so 199.8 becomes 199.
        rect.set(0, 0, (int) maxWidth, (int) maxHeight);
    }

    /**
     * Applies rotateX, rotateY and rotateZ in that order, in degrees; Camera projects around the
     * origin, which is why callers move the pivot to the origin before concatenating. The result
     * is written into matrix and returned so that it can go straight into preConcat.
     */
    private Matrix calcRotationMatrix(Matrix matrix, float rx, float ry, float rz) {
        Camera camera = UiUtils.tempCameras.acquire();
        camera.rotateX(rx);
        camera.rotateY(ry);
        camera.rotateZ(rz);
        camera.getMatrix(matrix);
        UiUtils.tempCameras.release(camera);
        return matrix;
    }

    protected TransformInfo getTransformInfo(View child) {
        return mTransformMap.get(child);
    }

    /**
     * Holds the values shared by both transform kinds: the centre as fractions of the child's
     * size, with (0.5, 0.5) as the middle; the offset in whole pixels; rotations in degrees about
     * each axis as passed to Camera; and scale factors, where 1 leaves size unchanged. Only the
     * drawing matrix reads the centre and offset.
     */
    public static abstract class Transform {
        private PointF mCenter = new PointF(0.5f, 0.5f);
        private Point mOffset = new Point(0, 0);
        private float mRotationX = 0;
        private float mRotationY = 0;
        private float mRotationZ = 0;
        private float mScaleX = 1;
        private float mScaleY = 1;

        public float getCenterX() {
            return mCenter.x;
        }

        public float getCenterY() {
            return mCenter.y;
        }

        public void setCenter(float centerX, float centerY) {
            mCenter.x = centerX;
            mCenter.y = centerY;
        }

        public int getOffsetX() {
            return mOffset.x;
        }

        public int getOffsetY() {
            return mOffset.y;
        }

        public void setOffset(int dx, int dy) {
            mOffset.x = dx;
            mOffset.y = dy;
        }

        public float getRotationX() {
            return mRotationX;
        }

        public void setRotationX(float rotation) {
            this.mRotationX = rotation;
        }

        public float getRotationY() {
            return mRotationY;
        }

        public void setRotationY(float rotation) {
            this.mRotationY = rotation;
        }

        public float getRotationZ() {
            return mRotationZ;
        }

        public void setRotationZ(float rotation) {
            this.mRotationZ = rotation;
        }

        public float getScaleX() {
            return mScaleX;
        }

        public float getScaleY() {
            return mScaleY;
        }

        public void setScale(float scale) {
            this.mScaleX = scale;
            this.mScaleY = scale;
        }

        public void setScale(float scaleX, float scaleY) {
            this.mScaleX = scaleX;
            this.mScaleY = scaleY;
        }

        /**
         * Copies values rather than references, so later changes to other do not reach this
         * object.
         */
        public void set(Transform other) {
            mCenter.set(other.mCenter);
            mOffset.set(other.mOffset.x, other.mOffset.y);
            mRotationX = other.mRotationX;
            mRotationY = other.mRotationY;
            mRotationZ = other.mRotationZ;
            mScaleX = other.mScaleX;
            mScaleY = other.mScaleY;
        }
    }

    /**
     * Adds opacity, which getChildStaticTransformation passes as the child's alpha, and clip
     * margins in child pixels, which drawChild takes off each edge of the child's box; both
     * default to no change.
     */
    public static final class DrawingTransform extends Transform {
        protected float mOpacity = 1.0f;
        protected final RectF mClipMargin = new RectF(0, 0, 0, 0);

        public DrawingTransform() {
        }

        public DrawingTransform(float opacity) {
            setOpacity(opacity);
        }

        public DrawingTransform(float opacity, int dx, int dy) {
            setOpacity(opacity);
            setOffset(dx, dy);
        }

        /**
         * rotation is the Z rotation, in the plane of the screen.
         */
        public DrawingTransform(float opacity, int dx, int dy, float rotation, float scaleX, float scaleY) {
            setOpacity(opacity);
            setOffset(dx, dy);
            setRotationZ(rotation);
            setScale(scaleX, scaleY);
        }

        /**
         * cx and cy are fractions of the child's size, not pixels.
         */
        public DrawingTransform(float opacity, int dx, int dy, float rotation, float scaleX, float scaleY, float cx, float cy) {
            setOpacity(opacity);
            setOffset(dx, dy);
            setRotationZ(rotation);
            setScale(scaleX, scaleY);
            setCenter(cx, cy);
        }

        /**
         * set(other) binds to the DrawingTransform overload, so opacity and clip margins are
         * copied too; a null other throws NullPointerException.
         */
        public DrawingTransform(DrawingTransform other) {
            set(other);
        }

        public float getOpacity() {
            return mOpacity;
        }

        public void setOpacity(float opacity) {
            mOpacity = opacity;
        }

        public float getClipMarginLeft() {
            return mClipMargin.left;
        }

        public float getClipMarginTop() {
            return mClipMargin.top;
        }

        public float getClipMarginRight() {
            return mClipMargin.right;
        }

        public float getClipMarginBottom() {
            return mClipMargin.bottom;
        }

        public void setClipMargin(float left, float top, float right, float bottom) {
            mClipMargin.set(left, top, right, bottom);
        }

        /**
         * This is an overload, not an override, of Transform.set: when called through a Transform
         * reference, only the shared fields are copied.
         */
        public void set(DrawingTransform other) {
            super.set(other);
            this.mOpacity = other.mOpacity;
            this.mClipMargin.set(other.mClipMargin);
        }
    }

    /**
     * Only scale and rotation affect layout; the inherited centre and offset are copied and
     * interpolated but are not read by the layout matrix.
     */
    public static final class LayoutTransform extends Transform {
        public LayoutTransform() {
        }

        public LayoutTransform(float rotation) {
            setRotationZ(rotation);
        }

        public LayoutTransform(float rotation, float scaleX, float scaleY) {
            setRotationZ(rotation);
            setScale(scaleX, scaleY);
        }

        public LayoutTransform(LayoutTransform other) {
            set(other);
        }
    }

    /**
     * Interpolates between two transforms, using an AlphaAnimation that runs from 0 to 1 as its
     * clock, so the sampled alpha is the progress after the animation's interpolator. The owner
     * samples it once per pre-draw through getCurrentTransform, and the end listener posts either
     * onFinish or onCancel, chosen by mCancel.
     */
    private class TransformAnimation {
        private final Transform mStartT;
        private final Transform mEndT;
        private final AlphaAnimation mAnim = new AlphaAnimation(0.0f, 1.0f);
        private final Transformation mProgress = new Transformation();
        private final Runnable mOnFinish;
        private final Runnable mOnCancel;
        /**
         * Set by cancel so that the end callback posts onCancel instead of onFinish, and so that a
         * second cancel does nothing.
         */
        private boolean mCancel = false;

        public TransformAnimation(Transform start, Transform end, long duration, Runnable onFinish, Runnable onCancel) {
            mStartT = start;
            mEndT = end;
            mOnFinish = onFinish;
            mOnCancel = onCancel;

            mAnim.setDuration(duration);
            // The sizes are zero because an alpha animation does not depend on them.
            mAnim.initialize(0, 0, 0, 0);
            mAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Callbacks are posted, so they run later on the UI thread and not inside the
                    // pre-draw or cancel call that ended the clock.
                    if (mCancel) {
                        if (mOnCancel != null) {
                            post(mOnCancel);
                        }
                    } else {
                        if (mOnFinish != null) {
                            post(mOnFinish);
                        }
                    }
                }
            });
        }

        public float getProgress() {
            return mProgress.getAlpha();
        }

        public Transform getStartTransform() {
            return mStartT;
        }

        public Transform getEndTransform() {
            return mEndT;
        }

        /**
         * Each field is start + (end - start) × progress; offsets are rounded to whole pixels, so
         * going from 0 to 10 at progress 0.25 gives Math.round(2.5) = 3. Returns whether the clock
         * has more frames, and the values of the final sample are still written.
         */
        public boolean getCurrentTransform(Transform currTransform, long currTime) {
            // start() fixes no time; the first getTransformation call takes currTime as the start,
            // so the duration counts from the first sampled frame, not from the animate call.
            if (!mAnim.hasStarted()) {
                mAnim.start();
            }
            boolean running = mAnim.getTransformation(currTime, mProgress);
            float progress = mProgress.getAlpha();
            float cx = mStartT.getCenterX() + (mEndT.getCenterX() - mStartT.getCenterX()) * progress;
            float cy = mStartT.getCenterY() + (mEndT.getCenterY() - mStartT.getCenterY()) * progress;
            int dx = mStartT.getOffsetX() + Math.round((mEndT.getOffsetX() - mStartT.getOffsetX()) * progress);
            int dy = mStartT.getOffsetY() + Math.round((mEndT.getOffsetY() - mStartT.getOffsetY()) * progress);
            float rx = mStartT.getRotationX() + (mEndT.getRotationX() - mStartT.getRotationX()) * progress;
            float ry = mStartT.getRotationY() + (mEndT.getRotationY() - mStartT.getRotationY()) * progress;
            float rz = mStartT.getRotationZ() + (mEndT.getRotationZ() - mStartT.getRotationZ()) * progress;
            float sx = mStartT.getScaleX() + (mEndT.getScaleX() - mStartT.getScaleX()) * progress;
            float sy = mStartT.getScaleY() + (mEndT.getScaleY() - mStartT.getScaleY()) * progress;
            currTransform.setCenter(cx, cy);
            currTransform.setOffset(dx, dy);
            currTransform.setRotationX(rx);
            currTransform.setRotationY(ry);
            currTransform.setRotationZ(rz);
            currTransform.setScale(sx, sy);
            return running;
        }

        public void cancel() {
            if (!mCancel) {
                mCancel = true;
                // Before its first frame the timer fires no end callback, so onCancel is posted here.
                if (!mAnim.hasStarted() && mOnCancel != null) {
                    post(mOnCancel);
                }
                // Once the clock has started, Animation.cancel fires the end listener, which sees
                // mCancel and posts onCancel.
                mAnim.cancel();
            }
        }
    }

    /**
     * Copies both ends when constructed, then adds opacity and clip margin interpolation to the
     * shared fields, using the same progress.
     */
    private class DrawingAnimation extends TransformAnimation {
        public DrawingAnimation(DrawingTransform start, DrawingTransform end, long duration, Runnable onFinish, Runnable onCancel) {
            super(new DrawingTransform(start), new DrawingTransform(end), duration, onFinish, onCancel);
        }

        @Override
        public DrawingTransform getStartTransform() {
            return (DrawingTransform) super.getStartTransform();
        }

        @Override
        public DrawingTransform getEndTransform() {
            return (DrawingTransform) super.getEndTransform();
        }

        @Override
        public boolean getCurrentTransform(Transform currTransform, long currTime) {
            // The base call must come first, because it advances the clock and updates the
            // progress that getProgress reads.
            boolean running = super.getCurrentTransform(currTransform, currTime);

            // currTransform is always the child's mDrawingT here, so the cast holds.
            DrawingTransform currT = (DrawingTransform) currTransform;
            DrawingTransform startT = getStartTransform();
            DrawingTransform endT = getEndTransform();
            float progress = getProgress();
            float a = startT.getOpacity() + (endT.getOpacity() - startT.getOpacity()) * progress;
            float cl = startT.getClipMarginLeft() + (endT.getClipMarginLeft() - startT.getClipMarginLeft()) * progress;
            float ct = startT.getClipMarginTop() + (endT.getClipMarginTop() - startT.getClipMarginTop()) * progress;
            float cr = startT.getClipMarginRight() + (endT.getClipMarginRight() - startT.getClipMarginRight()) * progress;
            float cb = startT.getClipMarginBottom() + (endT.getClipMarginBottom() - startT.getClipMarginBottom()) * progress;
            currT.setOpacity(a);
            currT.setClipMargin(cl, ct, cr, cb);
            return running;
        }
    }

    /**
     * Copies both ends; the base class interpolates every field a layout transform has, so nothing
     * is added here.
     */
    private class LayoutAnimation extends TransformAnimation {
        public LayoutAnimation(LayoutTransform start, LayoutTransform end, long duration, Runnable onFinish, Runnable onCancel) {
            super(new LayoutTransform(start), new LayoutTransform(end), duration, onFinish, onCancel);
        }

        @Override
        public LayoutTransform getStartTransform() {
            return (LayoutTransform) super.getStartTransform();
        }

        @Override
        public LayoutTransform getEndTransform() {
            return (LayoutTransform) super.getEndTransform();
        }
    }
}
