/*
 * Shows the user's id and a tips text, takes an invite code, and offers three ways to share: copy
 * the id, share a text through a dialog, or draw a QR card to a saved bitmap. A submitted code is
 * posted as signed params behind a loading dialog whose cancel aborts the request, and a
 * successful reply goes to AccountManager.applyLoginResponse with an InviteRedeemCallback.
 * onCreate also starts loadShareInfo, which sends a stored version header (raised to at least 2)
 * and passes the reply to StringUtils.parseJsonResponse with an InviteResultCallback. The invite
 * code group is hidden unless the account is set to auto login.
 */
package com.drarobex.main.activity;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.abilvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

import java.util.Map;

import unnamed.AccountManager;
import unnamed.ApiUrls;
import unnamed.AppHelper;
import unnamed.BaseHttpRequest;
import unnamed.DialogFactory;
import unnamed.HttpRequest;
import unnamed.HelpDialog;
import unnamed.LoadingDialogs;
import unnamed.QrCodeEncoder;
import unnamed.SettingsStore;
import unnamed.Strings;
import unnamed.StringUtils;

public class DrarobexInviteFriendActivity extends BaseActivity {
    public TextView myIdText;
    public TextView tipsText;
    public View copyButton;
    public ViewGroup shareLinkView;
    public ViewGroup shareQrView;
    public Button inviteButton;
    public EditText inviteCodeEdit;

    /**
     * Shown when settings hold no tips text.
     */
    public static final String DEFAULT_TIPS = Strings.get("", "");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friend);
        myIdText = findViewById(R.id.invite_friends_id);
        tipsText = findViewById(R.id.invite_friends_activity_tips);

        copyButton = findViewById(R.id.invite_friends_copy);
        shareLinkView = findViewById(R.id.invite_friends_share_by_link);
        shareQrView = findViewById(R.id.invite_friends_share_by_qr);

        final LoopTitleBar title = findViewById(R.id.invite_friends_title);
        title.setRightButton(0, R.string.promotion_manager, this::openPromotionManager);

        // The user id is formatted into a string resource for display.
        myIdText.setText(String.format(getString(R.string.invite_friend_my_id), AccountManager.getInstance().getUserId()));

        String tips = SettingsStore.getInstance().getString(Strings.get("", ""), DEFAULT_TIPS);
        tipsText.setText(tips);

        inviteButton = findViewById(R.id.invite_code_button);
        inviteCodeEdit = findViewById(R.id.invite_code_edit);

        final TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enabled only for more than 8 characters: "12345678" leaves the button disabled
                // and a ninth character enables it.
                boolean enabled = inviteCodeEdit.getText().toString().length() > 8;
                inviteButton.setEnabled(enabled);
            }
        };

        inviteCodeEdit.addTextChangedListener(watcher);

        // The keyboard action submits only when the length rule has enabled the button; returning
        // false leaves default editor handling in place.
        inviteCodeEdit.setOnEditorActionListener(this::onEditorAction);

        inviteButton.setOnClickListener(this::onInviteButtonClick);

        if (!AccountManager.getInstance().isAutoLogin()) {
            findViewById(R.id.invite_friends_code_group).setVisibility(View.GONE);
        }

        final View.OnClickListener clickListener = this::onShareOptionClick;

        copyButton.setOnClickListener(clickListener);
        shareLinkView.setOnClickListener(clickListener);
        shareQrView.setOnClickListener(clickListener);

        loadShareInfo();
    }

    private void openPromotionManager(View v) {
        startActivity(new Intent(this, DrarobexPromotionManagerActivity.class));
    }

    private void onInviteButtonClick(View v) {
        submitInviteCode();
    }


    public final void submitInviteCode() {
        final HttpRequest request = new HttpRequest();
        // The request is created before the dialog so the dialog's cancel callback can abort this
        // request.
        LoadingDialogs.show(this, getText(R.string.string_loading), (dialog) -> cancelRequest(request, dialog));

        final Map<String, String> params = new ArrayMap<>();
        params.put(Strings.get("", ""), inviteCodeEdit.getText().toString());

        // The callback is set before posting so the result can reach onSubmitResult.
        request.setCallback(this::onSubmitResult);

        request.post(ApiUrls.getUpdateUrl(), ApiUrls.signParams(params));
    }

    public final void onShareOptionClick(View v) {
        // One listener serves the copy, link and QR views, told apart by view id.
        switch (v.getId()) {
            case R.id.invite_friends_share_by_qr: {
                final ViewGroup share = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.invite_share_layout, null);
                final ImageView qrView = share.findViewById(R.id.invite_share_qr);
                final TextView idView = share.findViewById(R.id.invite_share_id);
                idView.setText(String.valueOf(AccountManager.getInstance().getUserId()));
                // The QR encodes the share title at dp(156) pixels and is given the launcher icon
                // bitmap.
                qrView.setImageBitmap(QrCodeEncoder.encode(AccountManager.getInstance().getShareTitle(), StringUtils.dp(156), BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)));

                // Lay the detached view out so it has a size to draw into the bitmap
                share.measure(View.MeasureSpec.makeMeasureSpec(StringUtils.dp(360), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(StringUtils.dp(640), View.MeasureSpec.AT_MOST));
                // The view is never attached to a window, so without measure and layout its width
                // and height stay 0 and createBitmap would throw.
                share.layout(0, 0, share.getMeasuredWidth(), share.getMeasuredHeight());
                Bitmap bitmap = Bitmap.createBitmap(share.getWidth(), share.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                share.draw(canvas);
                // The file name is the absolute value of user id plus title hash; for example id
                // 1000 and hash -5000 give "4000".
                StringUtils.saveBitmap(bitmap, String.valueOf(Math.abs(AccountManager.getInstance().getUserId() + AccountManager.getInstance().getShareTitle().hashCode())));
                // Frees the pixel memory once the bitmap is saved; it must not be drawn after
                // this.
                bitmap.recycle();
                break;
            }
            case R.id.invite_friends_share_by_link: {
                final String text = AccountManager.getInstance().getShareText();
                final HelpDialog dialog = DialogFactory.create(this);
                dialog.setTitle(R.string.invite_friend_share_text);
                dialog.setMessage(getString(R.string.invite_friend_share_now));
                dialog.setTipsText(text);
                dialog.setMessageColor(AppHelper.getColor(R.color.invite_friend_dialog_content_color));
                dialog.setCancelText(getString(R.string.invite_friend_copy_text));
                // The positive button hands the text to a share chooser; the cancel button copies
                // it and closes the dialog.
                dialog.setOnPositiveButtonClickListener((view) -> {
                    shareByIntent(text, view);
                });
                dialog.setOnCancelButtonClickListener((view) -> {
                    copyLinkToClipboard(text, dialog, view);
                });
                dialog.show();
                break;
            }

            case R.id.invite_friends_copy: {
                final ClipboardManager clipboard = getSystemService(ClipboardManager.class);
                // Only the numeric user id goes on the clipboard here, not the share text.
                final ClipData clip = ClipData.newPlainText(Strings.get("", ""), String.valueOf(AccountManager.getInstance().getUserId()));
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, getString(R.string.my_fragment_copy_id), Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    public final void copyLinkToClipboard(String link, HelpDialog dialog, View view) {
        final ClipboardManager clipboard = getSystemService(ClipboardManager.class);
        final ClipData clip = ClipData.newPlainText(Strings.get("", ""), link);
        clipboard.setPrimaryClip(clip);
        dialog.dismiss();
        Toast.makeText(this, getString(R.string.invite_friend_copy_text_tips), Toast.LENGTH_SHORT).show();
    }

    public final void shareByIntent(String text, View view) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType(ClipDescription.MIMETYPE_TEXT_PLAIN);
        startActivity(sendIntent);
    }

    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (inviteButton.isEnabled()) {
            submitInviteCode();
        }
        return false;
    }

    /**
     * Only the request is cancelled; the dialog argument is not used.
     */
    public static void cancelRequest(HttpRequest request, DialogInterface dialog) {
        request.cancel();
    }

    /**
     * Event 5 hides the loading dialog and applies the reply; event 0 shows a failure toast; any
     * other event is ignored here.
     */
    public final void onSubmitResult(BaseHttpRequest request, int event, Object data) {
        // 5 delivers the response body, 0 reports a failure
        switch (event) {
            case 5: {
                try {
                    LoadingDialogs.hide();
                    final String json = (String) data;
                    // A non-String data value throws ClassCastException, which is printed and
                    // swallowed along with any error from applyLoginResponse.
                    AccountManager.getInstance().applyLoginResponse(json, new InviteRedeemCallback(this));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                break;
            }

            case 0: {
                // Posted to the UI thread because it touches the dialog and shows a toast.
                AppHelper.runOnUiThread(this::onInviteFailed);
                break;
            }
        }
    }

    public final void onInviteFailed() {
        LoadingDialogs.hide();
        Toast.makeText(this, getString(R.string.login_activity_fail), Toast.LENGTH_SHORT).show();
    }


    public final void loadShareInfo() {
        // The stored version defaults to "2"; a stored "1" is raised to "2" and saved back, while
        // a non-numeric value throws in parseInt, is caught, and is sent unchanged.
        String version = SettingsStore.getInstance().getString(Strings.get("", ""), String.valueOf(2));
        try {
            if (Integer.parseInt(version) < 2) {
                version = String.valueOf(2);
                SettingsStore.getInstance().putString(Strings.get("", ""), version);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        final HttpRequest request = new HttpRequest();
        request.setCallback(this::onShareInfoResult);
        request.addHeader(Strings.get("", ""), version);

        // No params are added, but the empty map is still passed through signParams before
        // posting.
        final Map<String, String> params = new ArrayMap<>();

        request.post(ApiUrls.getShareInfoUrl(), ApiUrls.signParams(params));
    }

    public final void onShareInfoResult(BaseHttpRequest baseHttpRequest, int event, Object data) {
        // 5 delivers the response body
        switch (event) {
            // Only a delivered body is handled; on any other event the tips set in onCreate stay
            // as they are.
            case 5: {
                final String json = (String) data;
                StringUtils.parseJsonResponse(json, new InviteResultCallback(this));
                break;
            }
        }
    }
}
