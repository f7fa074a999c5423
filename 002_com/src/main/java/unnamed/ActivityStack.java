/*
 * Keeps a process-wide stack of live activities by listening to the application's lifecycle
 * callbacks. Created or resumed activities move to the top and destroyed ones leave. init must run
 * with the application before anything is tracked.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Stack;

/** The app's live activities, oldest first; the last one is on top. */
public final class ActivityStack implements Application.ActivityLifecycleCallbacks {
    private static final ActivityStack instance = new ActivityStack();
    private final Stack<Activity> activities = new Stack<>();
    private Application application;

    public static ActivityStack getInstance() {
        return instance;
    }

    public void init(Application app) {
        // Calling init again with the same application does nothing; a different one replaces the
        // old registration and starts from an empty stack.
        if (application == app) return;
        if (application != null) application.unregisterActivityLifecycleCallbacks(this);
        activities.clear();
        application = app;
        app.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Returns the live stack itself, not a copy, so callers see later changes and their own edits
     * change it.
     */
    public Stack<Activity> getActivities() {
        return activities;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Removing first keeps each activity in the stack only once, even if creation is reported
        // again.
        activities.remove(activity);
        activities.push(activity);
    }

    /**
     * Only activities that are already tracked are moved; one created before init is not added by
     * a resume.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        // the resumed activity is the top one
        if (activities.remove(activity)) activities.push(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
