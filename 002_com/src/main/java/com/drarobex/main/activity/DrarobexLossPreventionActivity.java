/*
 * Shows a QR code built from AccountManager's share title and offers four social buttons plus a
 * save button, all served by one click listener that dispatches on the view id. The four social
 * buttons open their link through StringUtils.openUrlDefault. The save button runs
 * StringUtils.shareInviteQrCode on BackgroundExecutor and then posts a toast through
 * AppHelper.runOnUiThread.
 */
package com.drarobex.main.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.abilvcha.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.AccountManager;
import unnamed.AppHelper;
import unnamed.BackgroundExecutor;
import unnamed.QrCodeEncoder;
import unnamed.Strings;
import unnamed.StringUtils;

public class DrarobexLossPreventionActivity extends BaseActivity {

    /**
     * Mutable public statics read at click time, so a change made elsewhere before a tap is what
     * gets opened.
     */
    public static String facebookLink = (Strings.decode("", ""));
    public static String instagramLink = (Strings.decode("", ""));
    public static String twitterLink = (Strings.decode("", ""));
    public static String telegramLink = (Strings.decode("", ""));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loss_prevention);

        // The code is rebuilt on every onCreate, sized to 156 dp and given the launcher icon
        // bitmap.
        Bitmap qrCodeBitmap = QrCodeEncoder.createQrCode(AccountManager.getInstance().getShareTitle(),
                StringUtils.dp(156),
                BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
        ImageView imageView = findViewById(R.id.loss_prevention_qr);
        imageView.setImageBitmap(qrCodeBitmap);

        // One listener shared by all five buttons; onShareClick tells them apart by view id.
        View.OnClickListener imageShareClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareClick(v);
            }
        };
        findViewById(R.id.facebook_view).setOnClickListener(imageShareClickListener);
        findViewById(R.id.instagram_view).setOnClickListener(imageShareClickListener);
        findViewById(R.id.twitter_view).setOnClickListener(imageShareClickListener);

        findViewById(R.id.telegram_view).setOnClickListener(imageShareClickListener);

        findViewById(R.id.loss_prevention_save).setOnClickListener(imageShareClickListener);
    }

    private void onShareClick(View view) {
        // An id not listed falls to default and does nothing.
        switch (view.getId()) {
            case R.id.facebook_view:
                StringUtils.openUrlDefault(DrarobexLossPreventionActivity.this,
                        facebookLink, (Strings.decode("", "")));
                break;
            case R.id.twitter_view:
                StringUtils.openUrlDefault(DrarobexLossPreventionActivity.this,
                        twitterLink, (Strings.decode("", "")));
                break;
            case R.id.instagram_view:
                StringUtils.openUrlDefault(DrarobexLossPreventionActivity.this,
                        instagramLink, (Strings.decode("", "")));
                break;
            case R.id.telegram_view:
                // Unlike the other three links, the third argument here is null.
                StringUtils.openUrlDefault(DrarobexLossPreventionActivity.this,
                        telegramLink, null);
                break;
            case R.id.loss_prevention_save:  //保存当前qr图片
                // Saving runs off the main thread so the click returns at once.
                BackgroundExecutor.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        saveQrCode();
                    }
                });
                break;
            default:break;
        }
    }

    //保存当前qr图片，完成后在主线程弹出提示
    private void saveQrCode() {
        // shareInviteQrCode returns nothing, so the toast below is posted every time this call
        // returns.
        StringUtils.shareInviteQrCode();
        AppHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSaveQrToast();
            }
        });
    }

    //弹出toast提醒保存qr图片成功
    private void showSaveQrToast() {
        // Called only through AppHelper.runOnUiThread, since a Toast is shown from the UI thread.
        Toast.makeText(this, getString(R.string.loss_prevention_save_qr),
                Toast.LENGTH_SHORT).show();
    }
}
