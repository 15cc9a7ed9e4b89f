package com.app.core.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.app.core.ui.ViewTransformer;

import java.util.ArrayList;

public class UiUtils {

    /** A pool of temporary objects; acquire() makes a new one when none is free. */
    public static abstract class Pool<T> {
        /**
         * Holds free objects only; one handed out is not tracked, so release it exactly once and
         * stop using it afterwards.
         */
        private final ArrayList<T> mFree = new ArrayList<T>();

        public synchronized T acquire() {
            // The most recently released object goes out first.
            return mFree.isEmpty() ? newObject() : mFree.remove(mFree.size() - 1);
        }

        public synchronized void release(T obj) {
            mFree.add(obj);
        }

        protected abstract T newObject();
    }

    public static final Pool<PointF> tempPointFs = new Pool<PointF>() {
        @Override
        protected PointF newObject() {
            return new PointF();
        }
    };

    public static final Pool<RectF> tempRectFs = new Pool<RectF>() {
        @Override
        protected RectF newObject() {
            return new RectF();
        }
    };

    public static final Pool<Rect> tempRects = new Pool<Rect>() {
        @Override
        protected Rect newObject() {
            return new Rect();
        }
    };

    /** A matrix comes out as the identity. */
    public static final Pool<Matrix> tempMatrices = new Pool<Matrix>() {
        @Override
        public Matrix acquire() {
            Matrix matrix = super.acquire();
            // Reset on the way out, so a caller may release a matrix in any state.
            matrix.reset();
            return matrix;
        }

        @Override
        protected Matrix newObject() {
            return new Matrix();
        }
    };

    /** A camera comes out with no rotation: acquire() saves its state and release() restores it. */
    public static final Pool<Camera> tempCameras = new Pool<Camera>() {
        @Override
        public Camera acquire() {
            Camera camera = super.acquire();
            // Each acquire's save pairs with the restore in release; any save and restore calls
            // the caller makes in between must balance.
            camera.save();
            return camera;
        }

        @Override
        public void release(Camera camera) {
            camera.restore();
            super.release(camera);
        }

        @Override
        protected Camera newObject() {
            return new Camera();
        }
    };

    public static final Pool<float[]> temp9floats = new Pool<float[]>() {
        @Override
        protected float[] newObject() {
            // Nine floats fit a full matrix; transformPoint uses only the first two.
            return new float[9];
        }
    };

    /** Moves degree by whole turns into [min, min + 360), which callers give as [min, max). */
    public static double normalizeDegree(double degree, double min, double max) {
        // With min -180, 370 gives 370 - 360 = 10 and -190 gives -190 + 360 = 170.
        return degree - 360 * Math.floor((degree - min) / 360);
    }

    public static void transformPoint(PointF p, View from, View to) {
        Matrix m = tempMatrices.acquire();
        float[] v = temp9floats.acquire();
        v[0] = p.x;
        v[1] = p.y;
        // Maps in place: one point is read from v[0..1] and written back there.
        calcTransformMatrix(from, to, m).mapPoints(v, 0, v, 0, 1);
        p.set(v[0], v[1]);
        temp9floats.release(v);
        tempMatrices.release(m);
    }

    public static void transformPoint(Point p, View from, View to) {
        PointF pf = tempPointFs.acquire();
        pf.set(p.x, p.y);
        transformPoint(pf, from, to);
        // Math.round rounds halves upward, e.g. 2.5 to 3 and -2.5 to -2.
        p.set(Math.round(pf.x), Math.round(pf.y));
        tempPointFs.release(pf);
    }

    /** The rect becomes the box around its mapped corners. */
    public static void transformRect(Rect r, View from, View to) {
        Matrix m = tempMatrices.acquire();
        RectF rf = tempRectFs.acquire();
        rf.set(r);
        calcTransformMatrix(from, to, m).mapRect(rf);
        // roundOut rounds outward, so the result covers every pixel the mapped shape touches, e.g.
        // 10.2..20.7 becomes 10..21.
        rf.roundOut(r);
        tempRectFs.release(rf);
        tempMatrices.release(m);
    }

    /** e is in the parent's view coordinates; the new event, in the child's, is the caller's to recycle. */
    public static MotionEvent obtainMotionEvent(MotionEvent e, View parent, View child) {
        Matrix m = tempMatrices.acquire();
        calcTransformMatrix(parent, child, m);
        // e leaves out the parent's scroll; adding it first gives the content coordinates the
        // matrix starts from.
        m.preTranslate(parent.getScrollX(), parent.getScrollY());
        // The matrix ends in the child's content coordinates; taking off the child's scroll gives
        // its view coordinates.
        m.postTranslate(-child.getScrollX(), -child.getScrollY());
        // Works on a copy, so e is left untouched for the caller.
        MotionEvent childEvent = MotionEvent.obtain(e);
        childEvent.transform(m);
        tempMatrices.release(m);
        return childEvent;
    }

    /**
     * Sets m to map from's content coordinates (scroll included) to to's, one being the direct
     * child of the other: a child's point c stands in its parent at (left, top) + M·(c − scroll).
     */
    private static Matrix calcTransformMatrix(View from, View to, Matrix m) {
        // Only a direct child of from counts as the target; in any other case from is taken to be
        // to's child.
        boolean toChild = to.getParent() == from;
        View parent = toChild ? from : to;
        View child = toChild ? to : from;
        // Built from child to parent: scroll off, the parent's transform, then the child's
        // position. With left 50, top 25 and no scroll or transform, child (10, 10) maps to (60,
        // 35).
        m.setTranslate(-child.getScrollX(), -child.getScrollY());
        if (parent instanceof ViewTransformer) {
            m.postConcat(((ViewTransformer) parent).getChildTransformMatrix(child));
        }
        m.postTranslate(child.getLeft(), child.getTop());
        if (toChild) {
            // A second pooled matrix, distinct from m, receives the inverse.
            Matrix inverse = tempMatrices.acquire();
            // The pooled matrix starts as the identity, so a transform that cannot be inverted,
            // such as a zero scale, leaves m as the identity.
            m.invert(inverse);
            m.set(inverse);
            tempMatrices.release(inverse);
        }
        return m;
    }
}
