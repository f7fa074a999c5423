package com.drarobex.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.abilvcha.main.R;

import unnamed.AppHelper;
import unnamed.ScreenHelper;
import unnamed.Strings;

public class WelcomeActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.welcome_style_onCreate);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_layout);
        ScreenHelper.apply(this, true);
        if (AppHelper.webViewReady){
            finish();
            AppHelper.getHandler().postDelayed(() -> killProcess(), 100);
        } else {
            goToMainActivity();
        }
    }

    public static void killProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void goToMainActivity() {
        ((TextView) findViewById(R.id.welcome_bottom)).setText(Strings.decode("", ""));
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }
}
