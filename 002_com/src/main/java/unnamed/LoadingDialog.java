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
    public static volatile LoadingDialog currentDialog;
    public WeakReference<Context> contextRef = new WeakReference<>(null);

    public LoadingDialog(Context paramContext, CharSequence paramCharSequence, OnCancelListener paramOnCancelListener)
    {
        super(paramContext, R.style.CustomProgressDialog);
        contextRef = new WeakReference<>(paramContext);
        View contentView = LayoutInflater.from(paramContext).inflate(R.layout.dialog_custom_progress, null);
        TextView localTextView = (TextView)contentView.findViewById(R.id.tv_message);
        if (!TextUtils.isEmpty(paramCharSequence)) {
            localTextView.setText(paramCharSequence);
        }
        addContentView(contentView, new ViewGroup.LayoutParams(-1, -1));
        if (paramOnCancelListener != null) {
            setOnCancelListener(paramOnCancelListener);
        }
    }

    public static synchronized void showWithResId(Context paramContext, int paramInt, OnCancelListener paramOnCancelListener)
    {
        showDialog(paramContext, paramContext.getResources().getString(paramInt), true, paramOnCancelListener);
    }

    public static synchronized void showWithMessage(Context paramContext, CharSequence paramCharSequence, OnCancelListener paramOnCancelListener)
    {
        showDialog(paramContext, paramCharSequence, true, paramOnCancelListener);
    }

    public static synchronized void showDialog(final Context paramContext, final CharSequence paramCharSequence, final boolean paramBoolean, final OnCancelListener paramOnCancelListener)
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
                    catch (Throwable localThrowable)
                    {
                        localThrowable.printStackTrace();
                    }
                }
                if ((paramContext != null) && ((paramContext instanceof Activity)))
                {
                    currentDialog = new LoadingDialog(paramContext, paramCharSequence, paramOnCancelListener);
                    currentDialog.setCancelable(paramBoolean);
                    if ((currentDialog != null) && (!currentDialog.isShowing())) {
                        if (!((Activity)paramContext).isFinishing()) {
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
                    catch (Throwable localThrowable) {}
                }
                currentDialog = null;
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean paramBoolean)
    {
        super.onWindowFocusChanged(paramBoolean);
        if ((currentDialog != null) && (paramBoolean))
        {
            View localImageView = currentDialog.findViewById(R.id.dialog_image);
            // Spin the loading image endlessly around its center
            Animation animation = new RotateAnimation(0.0F, 360.0F, 1, 0.5F, 1, 0.5F);
            animation.setFillAfter(true);
            animation.setDuration(800L);
            animation.setRepeatCount(-1);
            animation.setInterpolator(new LinearInterpolator());
            localImageView.startAnimation(animation);
        }
    }
}
