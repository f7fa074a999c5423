/*
 * Base activity that offers key, touch, back and lifecycle events to an ActivityDelegate before
 * the framework gets them, and adds slide animations when activities start or finish. onCreate
 * creates a Handler whose callback is this activity. It runs an account check unless the class's
 * simple name matches DrarobexWebActivity, and it styles the status and navigation bars.
 * onPostCreate then sets up the delegate, but only for activities with no parent activity. A press
 * outside the focused view hides the soft keyboard and clears focus before the touch is passed on.
 */
package com.drarobex.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import com.abilvcha.main.R;

import unnamed.PrefKeys;
import unnamed.AppUtils;
import unnamed.WindowHelper;
import unnamed.StatusBarHelper;
import unnamed.ActivityDelegate;
import unnamed.AccountManager;
import unnamed.Logger;

public class BaseActivity extends FragmentActivity implements Handler.Callback {
    public boolean enabled = false;
    /**
     * Created in onCreate, so getHandler returns null before then; messages sent to it go to
     * handleMessage.
     */
    public Handler handler;
    /**
     * Set in the constructor, so it exists before onCreate; onPostCreate uses the field directly,
     * while the other methods go through getDelegate().
     */
    public ActivityDelegate delegate;

    public BaseActivity() {
        delegate = new ActivityDelegate(this);
    }

    public static void overrideTransition(Activity activity, int enter, int exit) {
        // A null activity is ignored rather than throwing.
        if (activity == null) return;
        activity.overridePendingTransition(enter, exit);
    }

    public int getThemeColor() {
        // Default 0 is passed to StatusBarHelper.apply in onCreate; subclasses override this to
        // tint the status bar.
        return 0;
    }

    public ActivityDelegate getDelegate() {
        return delegate;
    }

    public Handler getHandler() {
        return handler;
    }

    public int getStatusBarHeight() {
        return StatusBarHelper.defaultValue();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Short-circuit order means the framework only sees the key if the delegate did not
        // consume it.
        return (getDelegate() != null && getDelegate().dispatchKeyEvent(event)) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View view = getCurrentFocus();
        // Only the initial ACTION_DOWN is checked, so moves and releases never hide the keyboard.
        if (view != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            int x = (int) ev.getRawX(), y = (int) ev.getRawY();
            // Hide the keyboard when the touch lands outside the focused view
            if (!(x >= location[0] && x <= location[0] + view.getWidth() && y >= location[1] && y <= location[1] + view.getHeight())) {
                InputMethodManager imm = (InputMethodManager) getSystemService(PrefKeys.get("", ""));
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                view.clearFocus();
            }
        }
        // The delegate still receives the touch after the keyboard handling above.
        if (getDelegate() != null && getDelegate().dispatchTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public boolean shouldAdjustWindow() {
        return true;
    }

    public boolean shouldApplyInsets() {
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the push-right animation applies to this closing activity.
        playExitTransition();
    }

    public void playExitTransition() {
        overrideTransition(this, R.anim.loop_push_right_in, R.anim.loop_push_right_out);
    }

    @Override
    public void onBackPressed() {
        // If the delegate handles back, the default back behaviour is skipped.
        if (getDelegate() != null && getDelegate().onBackPressed()) {
            return;
        }
        // Exceptions from the default back handling are logged and swallowed, so back never
        // crashes the activity.
        try {
            super.onBackPressed();
        } catch (Exception e) {
            Logger.log(PrefKeys.get("", ""), e.getMessage());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(this);
        // Only simple names are compared, so any class with that simple name skips the login
        // check.
        if (!getClass().getSimpleName().equals(DrarobexWebActivity.class.getSimpleName())) {
            AccountManager.getInstance().checkLoginIfNeeded();
        }

        StatusBarHelper.setTranslucent(this,true);
        StatusBarHelper.apply(this, getThemeColor(), getStatusBarHeight());
        WindowHelper.apply(this, true);

        getWindow().setNavigationBarColor(Color.WHITE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getDelegate() != null) {
            getDelegate().onDestroy();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false leaves every message unhandled; subclasses override this to react to
        // handler messages.
        return false;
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
        if (getDelegate() != null) {
            getDelegate().onPause();
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Delegate setup is skipped when this activity is hosted inside a parent activity;
        // shouldAdjustWindow decides whether it is enabled.
        if (getParent() == null) {
            delegate.onPostCreate();
            delegate.setEnabled(shouldAdjustWindow());
        }
        // Subclasses return false from shouldApplyInsets to opt out of the translucent setup.
        if (shouldApplyInsets()) {
            AppUtils.setTranslucentActivity(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDelegate() != null) {
            getDelegate().onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDelegate() != null) {
            getDelegate().onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getDelegate() != null) {
            getDelegate().onStop();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Push-left on forward navigation mirrors the push-right used by playExitTransition.
        overridePendingTransition(R.anim.loop_push_left_in, R.anim.loop_push_left_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.loop_push_left_in, R.anim.loop_push_left_out);
    }

}
