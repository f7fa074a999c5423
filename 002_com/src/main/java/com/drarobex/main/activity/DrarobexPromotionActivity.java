/*
 * Shows the user's promotion link, built from the promotion base URL and the user id, and routes
 * four controls through one click listener keyed on view id. That listener can save a QR code
 * image, copy the link, open it with an ACTION_VIEW intent, or open the promotion manager screen.
 */
package com.drarobex.main.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.abilvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

import unnamed.AccountManager;
import unnamed.ApiUrls;
import unnamed.QrCodeEncoder;
import unnamed.StringUtils;
import unnamed.Strings;

public class DrarobexPromotionActivity extends BaseActivity {

    public LoopTitleBar titleBar;
    public View copyButton;
    public View downloadButton;
    public View saveQrButton;
    public TextView promotionText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Computed once and captured by the listener, so each action uses the link as it stood
        // when the screen was created.
        final String shareUrl = ApiUrls.getPromotionLinkUrl() + AccountManager.getInstance()
                .getUserId();
        setContentView(R.layout.activity_promotion);
        titleBar = findViewById(R.id.promotion_title_bar);
        copyButton = findViewById(R.id.promotion_copy);
        downloadButton = findViewById(R.id.promotion_download);
        saveQrButton = findViewById(R.id.problem_save_qr);
        promotionText = findViewById(R.id.promotion_text);
        promotionText.setText(ApiUrls.getPromotionLinkUrl() + AccountManager.getInstance()
                .getUserId());
        // One listener serves all four controls; onShareAction tells them apart by view id.
        final View.OnClickListener listener = (view) -> onShareAction(shareUrl, view);
        titleBar.setRightButton(R.drawable.promotion_manager, 0, listener);
        copyButton.setOnClickListener(listener);
        downloadButton.setOnClickListener(listener);
        saveQrButton.setOnClickListener(listener);
    }

    public final void onShareAction(final String shareUrl, final View view) {
        switch (view.getId()) {
            case R.id.problem_save_qr: {
                // The share card is inflated without a parent only to be rendered into a bitmap;
                // it is never shown on screen.
                final View shareView = LayoutInflater.from(this)
                        .inflate(R.layout.invite_share_layout, null);
                final ImageView imageView = shareView.findViewById(R.id.invite_share_qr);
                // The people group is hidden in this image, leaving the QR code and the invite id.
                shareView.findViewById(R.id.invite_people_group)
                        .setVisibility(View.GONE);
                final TextView inviteCode = shareView.findViewById(R.id.invite_share_id);
                inviteCode.setText(String.valueOf(AccountManager.getInstance()
                        .getUserId()));
                final Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                // QR code of the link at 156 dp, with the launcher icon passed as the logo.
                imageView.setImageBitmap(QrCodeEncoder.encode(shareUrl, StringUtils.dp(156), logo));
                // A detached view has no size, so it is measured within at most 360 by 640 dp and
                // laid out at the measured size before drawing, since createBitmap needs nonzero
                // width and height.
                shareView.measure(View.MeasureSpec.makeMeasureSpec(StringUtils.dp(360), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(StringUtils.dp(640), View.MeasureSpec.AT_MOST));
                shareView.layout(0, 0, shareView.getMeasuredWidth(), shareView.getMeasuredHeight());
                final Bitmap bitmap = Bitmap.createBitmap(shareView.getWidth(), shareView.getHeight(), Bitmap.Config.ARGB_8888);
                shareView.draw(new Canvas(bitmap));
                // The file name is the absolute value of user id plus link hash: id 42 and hash
                // -1000 give abs(-958), so the name is 958.
                StringUtils.saveBitmap(bitmap, String.valueOf(Math.abs(
                        AccountManager.getInstance()
                                .getUserId() + shareUrl.hashCode())));
                // Recycled after saving to free the pixels of this one-off bitmap.
                bitmap.recycle();
                break;
            }
            case R.id.promotion_copy: {
                final ClipboardManager clipboardManager = getSystemService(ClipboardManager.class);
                // Plain-text clip whose label comes from Strings.decode; the toast confirms the
                // copy.
                clipboardManager.setPrimaryClip(ClipData.newPlainText(Strings.decode("", ""), shareUrl));
                Toast.makeText(this, getString(R.string.promotion_copy_toast), Toast.LENGTH_SHORT)
                        .show();
                break;
            }
            case R.id.promotion_download: {
                // Opens the link in whichever app handles ACTION_VIEW for that URI.
                final Uri uri = Uri.parse(shareUrl);
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
            }
            // A click on the view with id title_bar_right_group opens the promotion manager.
            case R.id.title_bar_right_group: {
                startActivity(new Intent(this, DrarobexPromotionManagerActivity.class));
                break;
            }
        }
    }
}
