package com.drarobex.main.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.abilvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.LchaService;
import com.drarobex.main.View.UIViewPager;
import com.drarobex.main.adapter.TabFragmentPagerAdapter;
import com.drarobex.main.fragment.BaseFragment;
import com.drarobex.main.fragment.CircleFragment;
import com.drarobex.main.fragment.MainFragment;
import com.drarobex.main.fragment.MyFragment;
import com.meiqia.core.MQMessageManager;
import com.meiqia.core.bean.MQMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;

import unnamed.AccountManager;
import unnamed.AppHelper;
import unnamed.Strings;
import unnamed.SettingsStore;

public class MainActivity extends BaseActivity {

    public ImageView myButtonIcon;
    public ImageView mainButtonIcon;
    public ImageView loopButtonIcon;
    public TextView myButtonText;
    public TextView mainButtonText;
    public TextView loopButtonText;
    public UIViewPager viewPager;

    public int backPressCount;
    public ImageView myRedDot;
    public MainFragment mainFragment;
    public BaseFragment myFragment;
    public BaseFragment circleFragment;
    public BaseFragment currentFragment;
    public View.OnClickListener tabClickListener;
    public ArrayList fragments = new ArrayList();
    public int currentTab = 1;
    public MessageReceiver receiver = new MessageReceiver();

    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Strings.decode("", "").equals(action)) {
                String messageId = intent.getStringExtra(Strings.decode("", ""));
                final MQMessage message = MQMessageManager.getInstance(context).getMQMessage(messageId);
                AppHelper.setUnreadChat(true);
                if ((AppHelper.hasUnreadChat())) {
                    MainActivity.this.myRedDot.setVisibility(View.VISIBLE);
                } else {
                    MainActivity.this.myRedDot.setVisibility(View.GONE);
                }
                if (MainActivity.this.myFragment != null) {
                    ((MyFragment) MainActivity.this.myFragment).refreshRedDots();
                }
                AppHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (message != null) {
                            showCustomReply(message);
                        }
                    }
                });
            }
        }

        public final void showCustomReply(MQMessage message) {
            Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.custom_reply) + message.getContent(), Toast.LENGTH_SHORT).show();
        }
    }


    public static void printDnsResult(String domain, InetAddress inetAddress) {
        System.out.println(Strings.decode("", ""));
        System.out.println(Strings.decode("", "") + domain);
        System.out.println(Strings.decode("", "") + inetAddress.getCanonicalHostName());
        System.out.println(Strings.decode("", "") + inetAddress.getHostName());
        System.out.println(Strings.decode("", "") + inetAddress.getHostAddress());
    }

    @Override
    public void onResume() {
        super.onResume();
        updateRedDot();
        if (AppHelper.serviceRunning) {
            AccountManager.getInstance().refreshVipInfo();
        }
    }

    private void initViews() {
        myButtonIcon = findViewById(R.id.my_button);
        myButtonText = findViewById(R.id.my_button_text);
        mainButtonIcon = findViewById(R.id.main_button);
        mainButtonText = findViewById(R.id.main_button_text);
        loopButtonIcon = findViewById(R.id.loop_button);
        loopButtonText = findViewById(R.id.loop_button_text);
        myRedDot = findViewById(R.id.my_button_red);
        tabClickListener = v -> onTabClick(v);
        findViewById(R.id.main_button_group).setOnClickListener(tabClickListener);
        findViewById(R.id.my_button_group).setOnClickListener(tabClickListener);
        findViewById(R.id.loop_button_group).setOnClickListener(tabClickListener);
        updateRedDot();
    }

    public final void initFragments() {
        circleFragment = new CircleFragment();
        mainFragment = new MainFragment();
        myFragment = new MyFragment();
    }

    public void testDns() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    long startTime = System.currentTimeMillis();
                    String domain = Strings.decode("", "");
                    InetAddress[] inetAddresses = InetAddress.getAllByName(domain);
                    for (InetAddress inetAddress : inetAddresses) {
                        printDnsResult(domain, inetAddress);
                    }
                    long endTime = System.currentTimeMillis();
                    Log.i(Strings.decode("", ""), String.format(Strings.decode("", ""), (endTime - startTime)));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    public final void setupTestButtons() {
        Button btnTestHttp = findViewById(R.id.testhttp);
        btnTestHttp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new Thread(new Runnable() {
                    public void run() {
                        testHttpConnection();
                    }
                }).start();
            }
        });

        Button btnTestDns = findViewById(R.id.testdns);
        btnTestDns.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                testDns();
            }
        });

        // An intent extra asks the app to close itself
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean(Strings.decode("", ""))) {
            finish();
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    AppHelper.killApp();
                }
            });
        }
    }

    public static void testHttpConnection() {
        try {
            long startTime = System.currentTimeMillis();

            URL url = new URL(Strings.decode("", ""));

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty(Strings.decode("", ""), Strings.decode("", ""));

            // 设置连接超时和读取超时
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            // 获取响应内容
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String inputLine;

            // 打印响应内容
            while ((inputLine = in.readLine()) != null) {
                System.out.println(inputLine);
            }

            // 关闭连接
            connection.disconnect();
            in.close();

            long endTime = System.currentTimeMillis();
            Log.i(Strings.decode("", ""), String.format(Strings.decode("", ""), (endTime - startTime)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void applyExitTransition() {
    }


    @Override
    public boolean isSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isAdjustEnabled() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 102 && resultCode == RESULT_OK) {
            startService(new Intent(this, LchaService.class).setAction(Strings.decode("", "")));
        } else if (requestCode == 101 && resultCode == 1) {
            if (mainFragment != null) {
                mainFragment.updateNodeView();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (getDelegate() != null && getDelegate().onBackPressed()) {
            return;
        }
        if (fragments.size() > 0 && viewPager != null) {
            BaseFragment currentFragment = (BaseFragment) fragments.get(viewPager.getCurrentItem());
            if (currentFragment.onBackPressed()) {
                return;
            }
        }
        if (AccountManager.getInstance().isTokenValid()) {
            if (viewPager.getCurrentItem() != 1) {
                viewPager.setCurrentItem(1);
                return;
            }
            if (handleExitPress()) {
                return;
            }
            if (!AppHelper.isVpnRunning()) {
                finish();
                getHandler().postDelayed(() -> killProcessOnExit(), 100);
            } else {
                super.onBackPressed();
            }
            return;
        } else {
            if (viewPager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(0);
                return;
            }
            if (handleExitPress()) {
                return;
            }
            if (!AppHelper.isVpnRunning()) {
                finish();
                getHandler().postDelayed(() -> killProcessOnExitHome(), 100);
            } else {
                super.onBackPressed();
            }
        }
    }

    public static void killProcessOnExit() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void killProcessOnExitHome() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private static void killProcessOnCreate() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void killProcessOnNewIntent() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppHelper.webViewReady) {
            finish();
            AppHelper.getHandler().postDelayed(() -> killProcessOnCreate(), 100);
            return;
        }
        setContentView(R.layout.main_activity_layout);
        initFragments();
        initViews();
        viewPager = findViewById(R.id.main_activity_view_pager);
        fragments.add(circleFragment);
        fragments.add(mainFragment);
        fragments.add(myFragment);
        TabFragmentPagerAdapter adapter = new TabFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(3);
        if (AccountManager.getInstance().isLoggedIn() && !AccountManager.getInstance().isTokenValid() && !SettingsStore.getInstance().getBoolean(Strings.decode("", ""), true)) {
            viewPager.setCurrentItem(0);
            updateTabColors(0);
        } else {
            viewPager.setCurrentItem(1);
            updateTabColors(1);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) { }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){ }

            @Override
            public void onPageSelected(int position){
                notifyPageSelected(MainActivity.this, position);
            }
        });

        Intent intent = getIntent();
        if (null != intent && null != intent.getExtras() && intent.getExtras().getBoolean(Strings.decode("", ""))) {
            finish();
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    AppHelper.killApp();
                }
            });
        }
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(Strings.decode("", ""));
        intentFilter.addAction(Strings.decode("", ""));
        intentFilter.addAction(Strings.decode("", ""));
        intentFilter.addAction(Strings.decode("", ""));
        intentFilter.addAction(Strings.decode("", ""));
        intentFilter.addAction(Strings.decode("", ""));
        intentFilter.addAction(Strings.decode("", ""));
        intentFilter.addAction(Strings.decode("", ""));
        intentFilter.addAction(Strings.decode("", ""));
        intentFilter.addAction(Strings.decode("", ""));
        intentFilter.addAction(Strings.decode("", ""));
        intentFilter.addAction(Strings.decode("", ""));
        intentFilter.addAction(Strings.decode("", ""));
        intentFilter.addAction(Strings.decode("", ""));
        intentFilter.addAction(Strings.decode("", ""));
        intentFilter.addAction(Strings.decode("", ""));
        intentFilter.addAction(Strings.decode("", ""));

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

        setupTestButtons();
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (AppHelper.webViewReady) {
            finish();
            AppHelper.getHandler().postDelayed(() -> killProcessOnNewIntent(), 100);
            return;
        }
        setIntent(intent);
        if (null != intent && null != intent.getExtras() && intent.getExtras().getBoolean(Strings.decode("", ""))) {
            finish();
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    AppHelper.killApp();
                }
            });
        }
    }

    public final void onTabClick(View view) {
        switch (view.getId()) {
            case R.id.loop_button_group:
                viewPager.setCurrentItem(0, false);
                return;
            case R.id.main_button_group:
                viewPager.setCurrentItem(1, false);
                return;
            case R.id.my_button_group:
                viewPager.setCurrentItem(2, false);
                return;
            default:
                return;
        }
    }

    public void selectMainTab() {
        viewPager.setCurrentItem(1, false);
    }

    public void selectCircleTab() {
        viewPager.setCurrentItem(0, false);
    }

    public static void notifyPageSelected(MainActivity activity, int position){
        activity.updateTabColors(position);
    }

    // A second back press within one second exits
    public final boolean handleExitPress() {
        backPressCount = backPressCount +  1;
        if (backPressCount == 1) {
            Toast.makeText(this, AppHelper.getString(R.string.app_exist), Toast.LENGTH_SHORT).show();
            getHandler().postDelayed(resetBackPressTask, 1000);
            return true;
        }
        getHandler().removeCallbacks(resetBackPressTask);
        return false;
    }

    public Runnable resetBackPressTask = new Runnable() {
        @Override
        public void run() {
            backPressCount = 0;
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        getHandler().removeCallbacks(resetBackPressTask);
        backPressCount = 0;
    }

    public void updateRedDot() {
        if (AppHelper.hasUnreadChat()) {
            myRedDot.setVisibility(View.VISIBLE);
        } else {
            myRedDot.setVisibility(View.GONE);
        }
    }

    public final void updateTabColors(int selectedTab) {
        switch (selectedTab) {
            case 0:
                this.loopButtonIcon.setImageResource(R.drawable.circle_tab_checked_icon);
                this.loopButtonText.setTextColor(AppHelper.getColor(R.color.main_high));
                this.mainButtonIcon.setImageResource(R.drawable.main_tab_icon);
                this.mainButtonText.setTextColor(AppHelper.getColor(R.color.drarobex_grep));
                this.myButtonIcon.setImageResource(R.drawable.my_tab_icon);
                this.myButtonText.setTextColor(AppHelper.getColor(R.color.drarobex_grep));
                return;
            case 1:
                this.loopButtonIcon.setImageResource(R.drawable.circle_tab_icon);
                this.loopButtonText.setTextColor(AppHelper.getColor(R.color.drarobex_grep));
                this.mainButtonIcon.setImageResource(R.drawable.main_tab_checked_icon);
                this.mainButtonText.setTextColor(AppHelper.getColor(R.color.main_high));
                this.myButtonIcon.setImageResource(R.drawable.my_tab_icon);
                this.myButtonText.setTextColor(AppHelper.getColor(R.color.drarobex_grep));
                return;
            case 2:
                this.loopButtonIcon.setImageResource(R.drawable.circle_tab_icon);
                this.loopButtonText.setTextColor(AppHelper.getColor(R.color.drarobex_grep));
                this.mainButtonIcon.setImageResource(R.drawable.main_tab_icon);
                this.mainButtonText.setTextColor(AppHelper.getColor(R.color.drarobex_grep));
                this.myButtonIcon.setImageResource(R.drawable.my_tab_selected_icon);
                this.myButtonText.setTextColor(AppHelper.getColor(R.color.main_high));
                return;
            default:
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1000:
                if (myFragment != null && myFragment.getView() != null) {
                    ((MyFragment) myFragment).refreshUserInfo();
                    ((MyFragment) myFragment).updateVipInfo();
                    ((MyFragment) myFragment).refreshRedDots();
                }
                if (mainFragment != null && mainFragment.getView() != null) {
                    mainFragment.updateVipView();
                    mainFragment.updateActiveViews();
                }
                updateRedDot();
                return true;
            case 1001:
                if (mainFragment != null && mainFragment.getView() != null) {
                    mainFragment.updateNodeView();
                    mainFragment.updateActiveViews();
                }
                return true;
            case 1007:
                if (mainFragment != null && mainFragment.getView() != null) {
                    mainFragment.updateNodeView();
                    break;
                }
                break;
        }
        return (currentFragment != null && currentFragment.handleMessage(msg)) || super.handleMessage(msg);
    }

    public static ImageView getMyRedDot(MainActivity activity) {
        return activity.myRedDot;
    }

    public static BaseFragment getMyFragment(MainActivity activity) {
        return activity.myFragment;
    }

    public static int setBackPressCount(MainActivity activity, int count) {
        activity.backPressCount = count;
        return count;
    }

}
