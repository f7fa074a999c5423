/*
 * Keeps one shared progress dialog in currentDialog, replacing or dismissing it through static
 * methods whose work is handed to App.runOnUiThread. A show call first dismisses any dialog
 * already showing, then builds a new one only for an Activity context that is not finishing. When
 * the dialog gains window focus, its image starts spinning.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.abilvcha.main.R;

import java.lang.ref.WeakReference;

public class LoadingDialog
    extends Dialog
{
    /**
     * Shared by the static methods and the focus callback; volatile so a write made inside a
     * runnable is seen by later reads on other threads.
     */
    public static volatile LoadingDialog currentDialog;
    public WeakReference<Context> contextRef = new WeakReference<>(null);

    public LoadingDialog(Context context, CharSequence message, OnCancelListener onCancel)
    {
        super(context, R.style.CustomProgressDialog);
        contextRef = new WeakReference<>(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_custom_progress, null);
        TextView messageView = contentView.findViewById(R.id.tv_message);
        // A null or empty message leaves the text the layout defines.
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }
        addContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (onCancel != null) {
            setOnCancelListener(onCancel);
        }
    }

    /**
     * The resource string is resolved on the caller's thread before the handoff; both convenience
     * methods always make the dialog cancelable.
     */
    public static synchronized void showWithResId(Context context, int messageId, OnCancelListener onCancel)
    {
        showDialog(context, context.getResources().getString(messageId), true, onCancel);
    }

    public static synchronized void showWithMessage(Context context, CharSequence message, OnCancelListener onCancel)
    {
        showDialog(context, message, true, onCancel);
    }

    public static synchronized void showDialog(final Context context, final CharSequence message, final boolean cancelable, final OnCancelListener onCancel)
    {
        // The method lock covers only the handoff, while the dismiss-and-replace steps run inside
        // the runnable, so two calls are ordered by how App.runOnUiThread runs them.
        App.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // A dialog already showing is dismissed first so each call replaces the last; any
                // error from dismiss is printed and the new dialog is still built.
                if ((currentDialog != null) && (currentDialog.isShowing())) {
                    try
                    {
                        currentDialog.dismiss();
                    }
                    catch (Throwable e)
                    {
                        e.printStackTrace();
                    }
                }
                // A null or non-Activity context gets no new dialog; only the dismiss above takes
                // effect.
                if ((context != null) && ((context instanceof Activity)))
                {
                    currentDialog = new LoadingDialog(context, message, onCancel);
                    currentDialog.setCancelable(cancelable);
                    if ((currentDialog != null) && (!currentDialog.isShowing())) {
                        // Skips show() when the activity is finishing; currentDialog still points
                        // at the new, unshown dialog.
                        if (!((Activity)context).isFinishing()) {
                            currentDialog.show();
                        }
                    }
                }
            }
        });
    }

    public static synchronized void dismissDialog()
    {
        App.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if ((currentDialog != null) && (currentDialog.isShowing())) {
                    try
                    {
                        currentDialog.dismiss();
                    }
                    catch (Throwable e) {}
                }
                // Cleared even when the dialog was not showing or dismiss threw, so a later focus
                // callback finds no dialog to animate.
                currentDialog = null;
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Works on currentDialog rather than this, and each focus gain starts a fresh animation on
        // the image.
        if ((currentDialog != null) && (hasFocus))
        {
            View imageView = currentDialog.findViewById(R.id.dialog_image);
            // Spin the loading image endlessly around its center
            Animation animation = new RotateAnimation(0.0F, 360.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            animation.setFillAfter(true);
            // One full turn takes 800 ms, so with the linear interpolator the image spins at a
            // steady 360 / 0.8 = 450 degrees per second; fillAfter keeps the final frame applied.
            animation.setDuration(800L);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setInterpolator(new LinearInterpolator());
            imageView.startAnimation(animation);
        }
    }
}
