/*
 * Base activity for the app's screens. It forwards lifecycle, key, touch and back events to an
 * ActivityDelegate first, and falls back to the framework only when the delegate does not consume
 * them. onCreate creates a Handler that calls back into this activity, asks for login in every
 * subclass except the web activity, and styles the system bars through overridable hooks. The
 * overridden start methods and finish add slide transitions.
 */
package com.drarobex.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import com.abilvcha.main.R;

import unnamed.AccountManager;
import unnamed.ActivityDelegate;
import unnamed.AppLog;
import unnamed.Strings;
import unnamed.StringUtils;
import unnamed.SystemBars;

public class BaseActivity extends FragmentActivity implements Handler.Callback {
    public boolean interactive = false;
    /**
     * Created during field initialization with this activity, so it exists before onCreate runs;
     * getDelegate may be overridden to return a different one, or null.
     */
    public ActivityDelegate delegate = new ActivityDelegate(this);

    public Handler handler;

    /**
     * Null-safe static helper, so callers holding a possibly missing activity can request a
     * transition without checking it first.
     */
    public static void applyTransition(Activity activity, int animInId, int animOutId) {
        if (activity == null) return;
        activity.overridePendingTransition(animInId, animOutId);
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Short-circuit evaluation means the framework never sees a key event that the delegate
        // reports as consumed.
        return (getDelegate() != null && getDelegate().dispatchKeyEvent(event))
                || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View v = getCurrentFocus();
        if (v != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            // Raw coordinates are used because getLocationOnScreen also gives screen coordinates.
            // For example, a view at (100, 200) that is 300 wide ends at x 400, so a touch at x
            // 450 counts as outside.
            int x = (int) event.getRawX(), y = (int) event.getRawY();
            // a touch outside the focused view hides the keyboard
            if (x < location[0] || x > location[0] + v.getWidth()
                    || y < location[1] || y > location[1] + v.getHeight()) {
                InputMethodManager imm
                        = getSystemService(InputMethodManager.class);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                v.clearFocus();
            }
        }
        // The touch is still dispatched after the keyboard is hidden, so tapping another control
        // both dismisses the keyboard and reaches that control.
        return (getDelegate() != null && getDelegate().dispatchTouchEvent(event)) || super.dispatchTouchEvent(event);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so these exit animations replace the default transition for
        // this close.
        applyExitTransition();
    }

    /**
     * Hook for subclasses; the value is passed to SystemBars.apply in onCreate.
     */
    public int getThemeRes() {
        return 0;
    }

    public ActivityDelegate getDelegate() {
        return delegate;
    }

    public Handler getHandler() {
        return handler;
    }

    // Activities that host fragment pages (the in-app browser) return their page manager.
    public com.drarobex.main.fragment.BaseFragment.PageHost getPageManager() {
        return null;
    }

    /**
     * Hook read once in onCreate to color the system bars.
     */
    public int getBarColor() {
        return SystemBars.defaultColor();
    }

    /**
     * Read in onPostCreate and passed to the delegate, but only for top-level activities.
     */
    public boolean isSwipeEnabled() {
        return true;
    }

    /**
     * When true, onPostCreate makes the activity translucent through StringUtils.
     */
    public boolean isAdjustEnabled() {
        return true;
    }

    public void applyExitTransition() {
        applyTransition(this, R.anim.loop_push_right_in, R.anim.loop_push_right_out);
    }

    @Override
    public void onBackPressed() {
        // A back press the delegate consumes never reaches the framework; otherwise any exception
        // from the default back handling is logged instead of propagating.
        if (getDelegate() != null && getDelegate().onBackPressed()) return;
        try {
            super.onBackPressed();
        } catch (Exception e) {
            AppLog.log(Strings.decode("", ""), e.getMessage());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handler(Callback) binds to the looper of the calling thread, which for onCreate is the
        // main thread.
        handler = new Handler(this);
        String className = getClass().getSimpleName();
        String webActivityName = DrarobexWebActivity.class.getSimpleName();
        // The check compares simple class names, so only a class named exactly like
        // DrarobexWebActivity skips ensureLogin; a subclass of it with another name does not.
        if (!className.equals(webActivityName)) {
            AccountManager.getInstance().ensureLogin();
        }

        SystemBars.init(this, true);
        // Runs after init, and any subclass overrides of getThemeRes and getBarColor take effect
        // here.
        SystemBars.apply(this, getThemeRes(), getBarColor());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getDelegate() != null) getDelegate().onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return (getDelegate() != null && getDelegate().onKeyDown(keyCode, event))
                || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return (getDelegate() != null && getDelegate().onKeyUp(keyCode, event))
                || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getDelegate() != null) getDelegate().onPause();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only an activity without a parent runs the delegate's post-create and swipe setup; this
        // uses the field directly rather than getDelegate.
        if (getParent() == null) {
            delegate.onPostCreate();
            delegate.setSwipeEnabled(isSwipeEnabled());
        }
        if (isAdjustEnabled()) StringUtils.setActivityTranslucent(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDelegate() != null) getDelegate().onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDelegate() != null) getDelegate().onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getDelegate() != null) getDelegate().onStop();
    }

    public void startActivityWithAnim(Intent intent) {
        // startActivity is overridden to set this same transition, so the next line repeats it
        // with the same animations.
        startActivity(intent);
        overridePendingTransition(R.anim.loop_push_left_in, R.anim.loop_push_left_out);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Every launch through this override slides left, matching the right-slide exit used by
        // finish.
        overridePendingTransition(R.anim.loop_push_left_in, R.anim.loop_push_left_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        // Gives result-returning launches the same slide as plain launches.
        overridePendingTransition(R.anim.loop_push_left_in, R.anim.loop_push_left_out);
    }
}
