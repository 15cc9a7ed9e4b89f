/*
 * Checks TransformView, a ViewGroup that places children by gravity and gives each a layout
 * transform, which changes the room the child takes, and a drawing transform for opacity, offset,
 * rotation, scale and clip margins. Animations between transforms must reach their target and run
 * exactly one of their finish or cancel callbacks. Touches must reach the child drawn under them,
 * in that child's own coordinates. A RecordingView subclass and the shared mLog record touches and
 * callbacks in order. The view is driven by calling measure, layout and onPreDraw by hand, and
 * through a looper for animations.
 */
package com.app.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransformViewTest {
    /**
     * Shared by touch logging and animation callbacks, so a single list shows the order in which
     * they happened.
     */
    private final List<String> mLog = new ArrayList<String>();
    private RecordingView mView;
    private View mChild;

    /** Logs what reaches its own onTouchEvent; intercepts when told to. */
    private class RecordingView extends TransformView {
        /**
         * Set to true partway through a gesture so the view takes it from the child.
         */
        private boolean mIntercept = false;

        RecordingView(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return mIntercept;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            log("view", ev);
            // Returns true, so every touch that falls through to the view is consumed here.
            return true;
        }
    }

    private void log(String who, MotionEvent ev) {
        // Entries look like "child ACTION_DOWN 10,10", with coordinates rounded and given in the
        // receiver's own space.
        mLog.add(who + " " + MotionEvent.actionToString(ev.getActionMasked()) + " "
                + Math.round(ev.getX()) + "," + Math.round(ev.getY()));
    }

    /** A 40x20 child of one colour that logs the touches it gets and takes them if told to. */
    private View addChild(final String name, int color, final boolean takesTouch) {
        View child = new View(mView.getContext());
        child.setBackgroundColor(color);
        child.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                log(name, ev);
                // Returning false lets the touch go on to the child below.
                return takesTouch;
            }
        });
        // In a 200x100 view this child sits at (80, 40)-(120, 60), since (200 − 40) / 2 = 80 and
        // (100 − 20) / 2 = 40.
        mView.addView(child, new TransformView.LayoutParams(40, 20, Gravity.CENTER));
        return child;
    }

    @Before
    public void setUp() {
        mView = new RecordingView(RuntimeEnvironment.getApplication());
        mChild = addChild("child", Color.RED, true);
    }

    private void layout() {
        layout(200, 100);
    }

    /** Measures the view at the size, lays it out and runs one frame. */
    private void layout(int width, int height) {
        mView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        mView.layout(0, 0, width, height);
        // onPreDraw is called directly to run the view's per-frame work, because in most tests the
        // view is in no window that would call it.
        mView.onPreDraw();
    }

    /** The width the view takes when it may take up to 200x100. */
    private int measuredWidthAtMost() {
        // AT_MOST lets the measured width show the room the children ask for instead of the size
        // given.
        mView.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        return mView.getMeasuredWidth();
    }

    private Bitmap draw() {
        layout();
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        mView.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void touch(int action, float x, float y) {
        // The event is recycled after dispatch, so nothing may keep it.
        MotionEvent ev = MotionEvent.obtain(0, 0, action, x, y, 0);
        mView.dispatchTouchEvent(ev);
        ev.recycle();
    }

    private void attach() {
        // A real activity window gives the view a looper and later traversals, which the animation
        // tests need.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(mView, new ViewGroup.LayoutParams(200, 100));
        layout();
    }

    /** Lets ms go by, then runs one frame and what it posted. */
    private void frame(long ms) {
        // idleFor moves the clock forward and runs tasks that are due; the final idle runs
        // whatever the frame posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        mView.onPreDraw();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Runnable logger(final String line) {
        return new Runnable() {
            @Override
            public void run() {
                mLog.add(line);
            }
        };
    }

    @Test
    public void childrenArePlacedByGravity() {
        // framework layouts: one with android:layout_gravity="start|center_vertical", and a text with none
        Context context = mView.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View start = inflater.inflate(context.getResources().getIdentifier("action_bar_title_item", "layout", "android"), mView, false);
        mView.addView(start);
        View centred = inflater.inflate(android.R.layout.browser_link_context_header, mView, false);
        mView.addView(centred);
        layout(300, 300);

        // In a 300x300 view the 40x20 centred child lands at ((300 − 40) / 2, (300 − 20) / 2) =
        // (130, 140).
        assertEquals(new Rect(130, 140, 170, 160), new Rect(mChild.getLeft(), mChild.getTop(), mChild.getRight(), mChild.getBottom()));
        assertEquals(0, start.getLeft());
        assertEquals((300 - start.getHeight()) / 2, start.getTop());
        // The layout with no gravity is centred, so centre is the default.
        assertEquals((300 - centred.getWidth()) / 2, centred.getLeft());
        assertEquals((300 - centred.getHeight()) / 2, centred.getTop());
    }

    @Test
    public void layoutTransformChangesTheRoomAChildTakes() {
        layout();
        mView.setChildLayoutTransform(mChild, new TransformView.LayoutTransform(0, 2, 2));
        assertTrue(mView.isLayoutRequested());
        // Scaled twice, the 40x20 child asks for 80x40.
        assertEquals(80, measuredWidthAtMost());
        assertEquals(40, mView.getMeasuredHeight());

        // a child that fills the view is measured so that its scaled shape fills it
        mChild.setLayoutParams(new TransformView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mView.setChildLayoutTransform(mChild, new TransformView.LayoutTransform(0, 0.5f, 0.5f));
        layout();
        // Under scale 0.5 a child of 400x200 fills 200x100; centring puts its left at (200 − 400)
        // / 2 = −100, and pixel (1, 1) is red.
        assertEquals(400, mChild.getMeasuredWidth());
        assertEquals(200, mChild.getMeasuredHeight());
        assertEquals(-100, mChild.getLeft());
        assertEquals(Color.RED, draw().getPixel(1, 1));
    }

    @Test
    public void otherGroupsLayoutParamsAreConverted() {
        View child = new View(mView.getContext());
        mView.addView(child, new ViewGroup.LayoutParams(100, 50));
        layout();

        assertTrue(child.getLayoutParams() instanceof TransformView.LayoutParams);
        // Plain ViewGroup.LayoutParams are converted and centred: (200 − 100) / 2 = 50 and (100 −
        // 50) / 2 = 25.
        assertEquals(new Rect(50, 25, 150, 75), new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()));
    }

    @Test
    public void drawingTransformMovesScalesAndFadesTheChild() {
        layout();
        // opacity 0.5, offset (30, 0), scale 2 about the centre: drawn over (90, 30)-(170, 70)
        mView.setChildDrawingTransform(mChild, new TransformView.DrawingTransform(0.5f, 30, 0, 0, 2, 2));
        // A drawing transform does not request layout, and the layout transform stays at scale 1.
        assertFalse(mView.isLayoutRequested());
        assertEquals(30, mView.getChildDrawingTransform(mChild).getOffsetX());
        assertEquals(2, mView.getChildDrawingTransform(mChild).getScaleX(), 0);
        assertEquals(1, mView.getChildLayoutTransform(mChild).getScaleX(), 0);

        Bitmap bitmap = draw();
        assertEquals(0, bitmap.getPixel(85, 50));
        // At half opacity the pixel is blended, so only its colour is compared, with alpha forced
        // to full.
        assertEquals(Color.RED, bitmap.getPixel(95, 35) | 0xFF000000);
        // Half of 255 rounds to 128, within one.
        assertEquals(128, Color.alpha(bitmap.getPixel(165, 65)), 1);
        assertEquals(0, bitmap.getPixel(175, 50));
        float[] corner = {0, 0};
        mView.getChildTransformMatrix(mChild).mapPoints(corner);
        assertEquals(10, corner[0], 0.001);
        // In child coordinates the centre is (20, 10); scale 2 sends (0, 0) to (−20, −10), and the
        // offset of 30 then gives (10, −10).
        assertEquals(-10, corner[1], 0.001);

        // 60 wide now, the same transform pivots on the new centre
        mChild.getLayoutParams().width = 60;
        mChild.requestLayout();
        layout();
        corner = new float[] {0, 0};
        mView.getChildTransformMatrix(mChild).mapPoints(corner);
        // With a centre of (30, 10), (0, 0) scales to −30 in x, and the offset of 30 brings it to
        // 0.
        assertEquals(0, corner[0], 0.001);
    }

    @Test
    public void clipMarginsCutTheChildInItsOwnPixels() {
        TransformView.DrawingTransform t = new TransformView.DrawingTransform(1, 0, 0, 0, 2, 2);
        t.setClipMargin(10, 0, 0, 5);
        mView.setChildDrawingTransform(mChild, t);

        // drawn over (60, 30)-(140, 70) less 20 on the left and 10 at the bottom
        Bitmap bitmap = draw();
        // The scaled child spans x 60 to 140; a left margin of 10 child pixels, doubled by the
        // scale, removes 60 to 80.
        assertEquals(0, bitmap.getPixel(70, 40));
        assertEquals(Color.RED, bitmap.getPixel(85, 40));
        assertEquals(Color.RED, bitmap.getPixel(135, 55));
        // A bottom margin of 5 child pixels, doubled, cuts the drawing off at y = 60.
        assertEquals(0, bitmap.getPixel(135, 65));
    }

    @Test
    public void animationRunsToTheTargetAndFinishes() {
        attach();
        mView.animate(mChild, new TransformView.DrawingTransform(0.5f, 40, 0), 100,
                logger("finish"), logger("cancel"));
        // The first frame starts the clock; halfway through 100 ms the offset is 40 / 2 = 20 and
        // the opacity 1 − 0.5 / 2 = 0.75.
        frame(0);
        frame(50);
        assertEquals(20, mView.getChildDrawingTransform(mChild).getOffsetX());
        assertEquals(0.75f, mView.getChildDrawingTransform(mChild).getOpacity(), 0.001);
        assertEquals(0, mLog.size());

        frame(50);
        assertEquals(40, mView.getChildDrawingTransform(mChild).getOffsetX());
        // At 100 ms only the finish callback has run, once.
        assertEquals(Arrays.asList("finish"), mLog);

        // the view wraps its child, so its own layout passes follow the child's room
        mView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        mView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mView.animate(mChild, new TransformView.LayoutTransform(0, 2, 2), 100);
        frame(0);
        frame(100);
        frame(16); // the window's next traversal
        assertEquals(2, mView.getChildLayoutTransform(mChild).getScaleX(), 0);
        // The view wraps the scaled 80x40 room; the child keeps its 40x20 size, centred at ((80 −
        // 40) / 2, (40 − 20) / 2) = (20, 10).
        assertEquals(80, mView.getWidth());
        assertEquals(40, mView.getHeight());
        assertEquals(20, mChild.getLeft());
        assertEquals(10, mChild.getTop());
    }

    @Test
    public void animationTakesTheShortWayRound() {
        TransformView.DrawingTransform drawing = new TransformView.DrawingTransform();
        drawing.setRotationZ(350);
        mView.setChildDrawingTransform(mChild, drawing);
        mView.animate(mChild, new TransformView.DrawingTransform(1, 0, 0, 10, 1, 1), 100);
        // Right after animate, the start angle moves to −10, so the turn from it to 10 is 20°
        // instead of 340°.
        assertEquals(-10, mView.getChildDrawingTransform(mChild).getRotationZ(), 0.001);

        mView.setChildLayoutTransform(mChild, new TransformView.LayoutTransform(-170));
        mView.animate(mChild, new TransformView.LayoutTransform(170), 100);
        // From −170 toward 170 the start moves to 190, a 20° turn the other way.
        assertEquals(190, mView.getChildLayoutTransform(mChild).getRotationZ(), 0.001);
    }

    @Test
    public void replacedAnimationIsCancelledNotFinished() {
        attach();
        mView.animate(mChild, new TransformView.DrawingTransform(1, 20, 0), 100, logger("finish 0"), logger("cancel 0"));
        mView.setChildDrawingTransform(mChild, new TransformView.DrawingTransform()); // before its first frame
        mView.animate(mChild, new TransformView.DrawingTransform(1, 40, 0), 100, logger("finish 1"), logger("cancel 1"));
        frame(0);
        mView.animate(mChild, new TransformView.DrawingTransform(1, 0, 40), 100, logger("finish 2"), logger("cancel 2"));
        frame(0);
        mView.setChildDrawingTransform(mChild, new TransformView.DrawingTransform());
        mView.animate(mChild, new TransformView.LayoutTransform(0, 2, 2), 100, logger("finish 3"), logger("cancel 3"));
        frame(0);
        mView.setChildLayoutTransform(mChild, new TransformView.LayoutTransform());
        frame(200);

        // Every animation is replaced before it ends: by a set before its first frame, by a new
        // animate, or by a set of the transform it drives. Each one runs only its cancel callback,
        // even after 200 ms.
        assertEquals(Arrays.asList("cancel 0", "cancel 1", "cancel 2", "cancel 3"), mLog);
        // The last set cleared the offsetY target of 40 from animation 2.
        assertEquals(0, mView.getChildDrawingTransform(mChild).getOffsetY());
    }

    @Test
    public void touchGoesToTheTopmostChildWhereItIsDrawn() {
        // above the child: one drawn at (120, 30)-(200, 70), scaled twice; one over the child that
        // takes no touch
        View moved = addChild("moved", Color.BLUE, true);
        // Offset 60 and scale 2 move the centre from (100, 50) to (160, 50) and double the size to
        // 80x40.
        mView.setChildDrawingTransform(moved, new TransformView.DrawingTransform(1, 60, 0, 0, 2, 2));
        addChild("declines", Color.GREEN, false);
        layout();

        // declines is topmost at (90, 50) and refuses the touch, so it falls to child, the next
        // one drawn there; moved starts at x = 120 and misses.
        touch(MotionEvent.ACTION_DOWN, 90, 50);
        // The child that took the down keeps the gesture even over moved, and gets the point in
        // its own space as (70, 5).
        touch(MotionEvent.ACTION_MOVE, 150, 45);
        touch(MotionEvent.ACTION_UP, 150, 45);
        // A new down at (130, 40) hits moved, which maps it to ((130 − 120) / 2, (40 − 30) / 2) =
        // (5, 5).
        touch(MotionEvent.ACTION_DOWN, 130, 40);
        assertEquals(Arrays.asList(
                "declines ACTION_DOWN 10,10", "child ACTION_DOWN 10,10",
                "child ACTION_MOVE 70,5", "child ACTION_UP 70,5",
                "moved ACTION_DOWN 5,5"), mLog);
    }

    @Test
    public void untakenTouchFallsToTheViewAndInterceptionCancelsTheChild() {
        layout();
        // (10, 10) is outside the child, so the view itself gets the touch, in its own
        // coordinates.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        touch(MotionEvent.ACTION_DOWN, 90, 50);
        mView.mIntercept = true;
        // Once the view intercepts, the child gets a cancel and the rest of the gesture goes to
        // the view.
        touch(MotionEvent.ACTION_MOVE, 95, 50);
        touch(MotionEvent.ACTION_UP, 95, 50);

        assertEquals(Arrays.asList("view ACTION_DOWN 10,10", "view ACTION_UP 10,10",
                "child ACTION_DOWN 10,10", "child ACTION_CANCEL 0,0",
                "view ACTION_MOVE 95,50", "view ACTION_UP 95,50"), mLog);
    }

    @Test
    public void visibleRectFollowsTheChildsTransform() {
        mView.setChildDrawingTransform(mChild, new TransformView.DrawingTransform(1, 100, 0));
        layout();
        Rect r = new Rect();
        assertTrue(mChild.getGlobalVisibleRect(r));
        // Offset 100 draws the child at (180, 40)-(220, 60), which the 200-wide view cuts to (180,
        // 40)-(200, 60).
        assertEquals(new Rect(180, 40, 200, 60), r);

        mView.setChildDrawingTransform(mChild, new TransformView.DrawingTransform(1, 200, 0));
        layout();
        // At offset 200 the child is drawn wholly outside the view, so nothing of it is visible.
        assertFalse(mChild.getGlobalVisibleRect(r));
    }

    @Test
    public void hierarchyListenerGetsEventsWhileTransformsStayKept() {
        mView.setChildDrawingTransform(mChild, new TransformView.DrawingTransform(1, 7, 0));
        final List<View> seen = new ArrayList<View>();
        // A listener set by the caller must still get add and remove events while the view goes on
        // tracking each child's transforms.
        mView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                seen.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                seen.add(child);
            }
        });
        View added = addChild("added", Color.BLUE, true);
        mView.setChildDrawingTransform(added, new TransformView.DrawingTransform(1, 5, 0));
        assertEquals(5, mView.getChildDrawingTransform(added).getOffsetX());
        mView.removeView(added);

        assertEquals(Arrays.asList(added, added), seen);
        // Removing a child drops its transform, while the transform of mChild, set before the
        // listener, is kept.
        assertNull(mView.getChildDrawingTransform(added));
        assertEquals(7, mView.getChildDrawingTransform(mChild).getOffsetX());
    }
}
