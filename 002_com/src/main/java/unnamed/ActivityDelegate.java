/*
 * Adds edge swipe-back to an activity that forwards its lifecycle and touch events here.
 * onPostCreate captures the window's decor view, dispatchTouchEvent tracks a drag from the left
 * edge and moves that view, and onResume and onDestroy reset or drop it. The key and back hooks
 * return false, which leaves those events to the activity.
 */
package unnamed;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Swipe-back for a screen: a drag that starts at the left edge slides the page to the right;
 * let go past a third of the width and the screen closes, else it slides back.
 */
public class ActivityDelegate {
    private final Activity activity;
    private View page;
    private boolean swipeEnabled;
    private boolean dragging;
    /**
     * Raw X of a down that began inside the edge strip, or -1 when the current gesture did not
     * start there.
     */
    private float startX = -1;

    public ActivityDelegate(Activity activity) {
        this.activity = activity;
    }

    /**
     * Must run before touches are handled; until it does, page is null and dispatchTouchEvent
     * ignores every event.
     */
    public void onPostCreate() {
        page = activity.getWindow().getDecorView();
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    /**
     * Returns true when the delegate consumed the event, so the activity should not dispatch it
     * any further.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!swipeEnabled || page == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                // Only a down within 20 dp of the screen's left edge can start a swipe: at raw X
                // 15 dp the position is remembered, while at 40 dp startX stays -1 and the gesture
                // passes through.
                startX = event.getRawX() < StringUtils.dp(20) ? event.getRawX() : -1;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (startX < 0) return false;
                float dx = event.getRawX() - startX;
                // The drag starts once the finger has moved right past the touch slop. The views
                // below then get a cancel event so they drop the press they were tracking.
                if (!dragging && dx > ViewConfiguration.get(activity).getScaledTouchSlop()) {
                    dragging = true;
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    activity.getWindow().superDispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                // Motion back to the left of the start point clamps to zero, so the page never
                // slides left of its place.
                if (dragging) page.setTranslationX(Math.max(0, dx));
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startX = -1;
                if (!dragging) return false;
                dragging = false;
                // The screen closes only on a real lift past a third of the width: on a 1080 px
                // page, a translation above 360 px finishes the activity, while a cancel or a
                // shorter drag snaps back.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && page.getTranslationX() > page.getWidth() / 3f) {
                    activity.finish();
                } else {
                    page.setTranslationX(0);
                }
                return true;
            default:
                return dragging;
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onBackPressed() {
        return false;
    }

    public void onStart() {
    }

    public void onResume() {
        // Puts the page back in place on return, unless a drag is in progress.
        if (page != null && !dragging) page.setTranslationX(0);
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        page = null;
    }
}
