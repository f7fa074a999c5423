/*
 * A Dialog with a custom layout that exposes its title, message, tips line and two buttons both as
 * fields and through many alias setters writing into those views. The constructor sets the layout
 * before looking up the views. It then wires both buttons to dismiss until a caller replaces a
 * listener.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.abilvcha.main.R;

/** The app's message dialog: title, message, optional tips line, cancel and confirm buttons. */
public class HelpDialog extends Dialog {
    public final TextView titleView;
    public final TextView messageView;
    public final TextView hintView;
    public final Button cancelButton;
    public final Button positiveButton;

    public HelpDialog(Context context) {
        // The content view must be set before findViewById, or every view field would be null.
        super(context, R.style.dialog_default);
        setContentView(R.layout.help_dialog_layout);
        titleView = findViewById(R.id.help_dialog_title);
        messageView = findViewById(R.id.help_dialog_message);
        hintView = findViewById(R.id.help_dialog_tips);
        cancelButton = findViewById(R.id.help_dialog_cancel);
        positiveButton = findViewById(R.id.help_dialog_positive);
        // These default listeners only dismiss; the setOn...ButtonClickListener methods replace
        // them, so a replacement must dismiss the dialog itself if it should close.
        cancelButton.setOnClickListener(v -> dismiss());
        positiveButton.setOnClickListener(v -> dismiss());
    }

    public static HelpDialog create(Context context) {
        return new HelpDialog(context);
    }

    public static HelpDialog newInstance(Context context) {
        return create(context);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    public void setMessage(int messageId) {
        messageView.setText(messageId);
    }

    public void setContent(CharSequence content) {
        setMessage(content);
    }

    public void setContent(int contentId) {
        setMessage(contentId);
    }

    public void setContentText(CharSequence content) {
        setMessage(content);
    }

    public void setContentRes(int contentId) {
        setMessage(contentId);
    }

    public void setMessageColor(int color) {
        messageView.setTextColor(color);
    }

    /**
     * Resolves the resource to text through the dialog's context, then follows the same path as
     * setTipsText.
     */
    public void setTips(int tipsId) {
        setTipsText(getContext().getText(tipsId));
    }

    public void setTipsText(CharSequence text) {
        // Setting tips also makes the line visible, and no method here hides it again.
        hintView.setText(text);
        hintView.setVisibility(View.VISIBLE);
    }

    public void setPositiveText(CharSequence text) {
        positiveButton.setText(text);
    }

    public void setPositiveButtonText(CharSequence text) {
        setPositiveText(text);
    }

    public void setConfirmText(int textId) {
        positiveButton.setText(textId);
    }

    public void setCancelText(CharSequence text) {
        cancelButton.setText(text);
    }

    public void setCancelText(int textId) {
        cancelButton.setText(textId);
    }

    public void setNegativeText(CharSequence text) {
        setCancelText(text);
    }

    public void setOnPositiveButtonClickListener(View.OnClickListener listener) {
        positiveButton.setOnClickListener(listener);
    }

    public void setOnCancelButtonClickListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }
}
