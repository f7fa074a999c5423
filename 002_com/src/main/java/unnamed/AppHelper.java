/*
 * Holds process-wide static state and helpers shared by the app's activities and its VPN service.
 * init must run first: it stores the Application and creates the Handler that runOnUiThread and
 * killApp post to. startup then loads the account, node cache, suffix list, route config and chat
 * SDK, unless its guard checks trip. Starting the VPN runs through startVpnFlow, ensureAccount and
 * startVpnService, which log in and fetch nodes as needed before asking for VPN consent or
 * starting LchaService. Flags such as vpnRunning, webViewPaused and suffixList are plain static
 * fields that many callers read and write.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.abilvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.LchaService;
import com.drarobex.main.activity.DrarobexChargeActivity;
import com.drarobex.main.activity.MainActivity;
import com.drarobex.main.util.Signature;
import com.meiqia.core.callback.OnInitCallback;
import com.meiqia.meiqiasdk.util.MQConfig;
import com.meiqia.meiqiasdk.util.MQIntentBuilder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class AppHelper {
   public static boolean autoConnect = true;
   public static boolean autoUpdate = true;
   public static boolean unreadChat = false;

   public static Handler handler;
   public static boolean loggedIn;
   public static Application application;
   public static boolean showTips;
   public static WebView webView;
   public static boolean configLoaded = false;
   public static boolean remoteReady = false;
   public static boolean nodeReady = false;
   public static boolean vpnPrepared = false;
   public static boolean favoritesChanged = false;
   public static boolean serviceRunning = false;
   /**
    * Stays null until loadSuffixList has read the whole file, and while it is null matchesSuffix
    * accepts every URL.
    */
   public static String[] suffixList;
   /**
    * Holds zero until getStatusBarHeight finds the dimension, and any non-positive value makes the
    * next call look it up again.
    */
   public static int cachedStatusBarHeight;
   public static AtomicInteger retryCounter = new AtomicInteger(0);
   /**
    * Volatile, so a value written through setVpnRunning on one thread is visible to isVpnRunning
    * callers on other threads.
    */
   public static volatile boolean vpnRunning = false;
   public static boolean webViewReady = false;
   public static boolean webViewPaused = false;
   public static AtomicInteger nodeFailureCount = new AtomicInteger(0);
   public static int dialogCount = 0;
   /**
    * When set, probeServer binds its socket and passes it to this service's protect, which keeps
    * that socket's traffic out of the VPN tunnel.
    */
   public static volatile LchaService lchaService;
   public static volatile boolean stopping;
   public static boolean debugFlagChanged;

   /**
    * Returns true when url ends with any entry, or when no list is loaded yet. With the list
    * {".a", ".b"}, "x.b" matches on the second pass, while "x.c" runs past the end and returns
    * false. An empty list rejects every URL.
    */
   public static boolean matchesSuffix(String url) {
      String[] suffixes = suffixList;
      if(suffixes == null) {
         return true;
      } else {
         int length = suffixes.length;
         int index = 0;

         while(index < length) {
            String suffix = suffixes[index];
            if(!url.endsWith(suffix)) {
               ++index;
               continue;
            }

            return true;
         }

         return false;
      }
   }

   public static boolean isVpnRunning() {
      return vpnRunning;
   }

   /**
    * If init never ran, the process is killed at once. Otherwise all notifications are cancelled
    * first, and the kill is posted to run 100 ms later on the handler's thread, after this call
    * has returned.
    */
   public static void killApp() {
      if(handler == null) {
         android.os.Process.killProcess(android.os.Process.myPid());
      } else {
         ((NotificationManager)getApplication().getSystemService(Strings.decode("", ""))).cancelAll();
         handler.postDelayed(new Runnable() {
            @Override
            public void run() {
               android.os.Process.killProcess(android.os.Process.myPid());
            }
         }, 100L);
      }
   }

   /**
    * Dismisses the dialog first, then saves the url and title through PushManager, and only then
    * calls back to the caller.
    */
   public static void onFavoriteConfirm(Dialog dialog, EditText urlText, EditText titleText, SuccessCallback callback, View view) {
      dialog.dismiss();
      PushManager.getInstance().addFavorite(urlText.getText().toString(), titleText.getText().toString());
      callback.onSuccess();
   }

   public static void onFavoriteCancel(Dialog dialog, View view) {
      dialog.dismiss();
   }

   /**
    * Result callback for the route-config download. Only result code 7 makes RouteLists load the
    * config, and every other code is ignored.
    */
   public static void onConfigFileDownloaded(BaseHttpRequest request, int what, Object result) {
      if(what == 7) {
         RouteLists.getInstance().loadConfig();
      }

   }

   /**
    * Result callback for the suffix-list download. It gets the target path captured by the caller
    * and parses that file only when the result code is 7.
    */
   public static void onSuffixListDownloaded(String path, BaseHttpRequest request, int what, Object result) {
      if(what == 7) {
         loadSuffixList(path);
      }

   }

   public static void onUpgradeConfirm(HelpDialog dialog, Activity activity, View view) {
      dialog.dismiss();
      activity.startActivity((new Intent(activity, DrarobexChargeActivity.class)));
   }

   public static void onUpgradeCancel(HelpDialog dialog, View view) {
      dialog.dismiss();
   }

   /**
    * overridePendingTransition is called right after startActivity, so the slide animation applies
    * to that transition. The dialog is dismissed afterward.
    */
   public static void onPromptConfirm(Activity activity, HelpDialog dialog, View view) {
      activity.startActivity(new Intent(activity, DrarobexChargeActivity.class));
      activity.overridePendingTransition(R.anim.loop_push_left_in, R.anim.loop_push_left_out);
      dialog.dismiss();
   }

   /**
    * When a cached copy exists under the app files directory it is parsed at once. Otherwise the
    * file is downloaded there with decryption turned off, and it is parsed in the download
    * callback.
    */
   public static void loadOrDownloadSuffixList() {
      String path = application.getFilesDir() + Strings.decode("", "");
      if(FileUtils.exists(path)) {
         loadSuffixList(path);
      } else {
         HttpRequest request = new HttpRequest();
         request.setResultCallback(((req, what, obj) -> {
             onSuffixListDownloaded(path, req, what, obj);
         }));
         request.setDecryptEnabled(false).resumeDownload(ApiUrls.getSuffixListUrl(), path);
      }

   }

   // Reads the suffix list line by line, once.
   public static void loadSuffixList(String path) {
      // Once a list is loaded it is never read again, even if the file changes later.
      if(suffixList != null) {
         return;
      }
      FileInputStream stream = null;
      BufferedReader reader = null;
      ArrayList<String> lines;
      try {
         lines = new ArrayList<>();
         stream = new FileInputStream(path);
      } catch (Throwable e) {
         StringUtils.closeQuietly(stream, reader);
         return;
      }
      try {
         // The decoder from newDecoder reports malformed input as an exception rather than
         // replacing it. That exception lands in the catch below and leaves suffixList null.
         reader = new BufferedReader(new InputStreamReader(stream, Charset.forName(Strings.decode("", "")).newDecoder()));
         while(true) {
            String line = reader.readLine();
            if(line == null) {
               // The array is set only after the last line has been read, so a read error never
               // publishes a partial list. An empty file gives an empty array, which matches
               // nothing.
               suffixList = lines.toArray(new String[0]);
               break;
            }
            lines.add(line);
         }
      } catch (Throwable e) {
         StringUtils.closeQuietly(stream, reader);
         return;
      }
      StringUtils.closeQuietly(stream, reader);
   }

   /**
    * Returns true for any activity, including null.
    */
   public static boolean isAllowed(Activity activity) {
      return true;
   }

   /**
    * Walks every parser event up to END_DOCUMENT. For each start tag whose name equals the decoded
    * tag name, it collects one attribute value, in document order. getAttributeValue returns null
    * when the attribute is absent, so the list can contain nulls. Malformed XML propagates as
    * XmlPullParserException.
    */
   public static ArrayList parseXmlAttributes(String xml) throws IOException, XmlPullParserException {
      XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
      parser.setInput(new StringReader(xml));
      int eventType = parser.getEventType();
      ArrayList<String> values = new ArrayList<>();

      for(; eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
         String name = parser.getName();
         if(eventType == XmlPullParser.START_TAG && Strings.decode("", "").equals(name)) {
            values.add(parser.getAttributeValue(null, Strings.decode("", "")));
         }
      }

      return values;
   }

   /**
    * The webViewPaused flag keeps pause and resume paired: repeated pauses do nothing until
    * resumeWebViewTimers runs, and no call does anything while webView is null.
    */
   public static void pauseWebViewTimers() {
      WebView view = webView;
      if(view != null && !webViewPaused) {
         view.pauseTimers();
         webViewPaused = true;
      }

   }

   // Sends a short request to the server and stores the code it answers with.
   public static void probeServer(InetSocketAddress address) {
      if(address == null) {
         return;
      }
      Socket socket = null;
      InputStream input = null;
      OutputStream output = null;
      try {
         socket = new Socket();
         // Binding to port 0 picks any free local port before the socket is handed to protect.
         if(lchaService != null) {
            socket.bind(new InetSocketAddress(0));
            lchaService.protect(socket);
         }
         // The connect and each later read are both capped at 1500 ms. A timeout ends in the
         // catch, and nothing is stored.
         socket.connect(address, 1500);
         socket.setSoTimeout(1500);
         output = socket.getOutputStream();
         // The request is six bytes: the integer 2 written at offset 0 fills the first four, and
         // bytes 4 and 5 are both 2.
         byte[] request = new byte[6];
         StringUtils.writeInt(request, 0, 2);
         request[4] = 2;
         request[5] = 2;
         output.write(request);
         // Half-closes the socket, so the peer sees end of stream after the six bytes while this
         // side can still read.
         socket.shutdownOutput();
         input = socket.getInputStream();
         // The first byte gives the response length, from 0 to 255. The following read must return
         // exactly that many bytes, and a shorter read drops the answer.
         int length = input.read();
         byte[] response = new byte[length];
         AppLog.error(Strings.decode("", "") + length);
         if(input.read(response) == length) {
            String code = new String(response, StandardCharsets.UTF_8);
            AppLog.error(Strings.decode("", "") + code);
            // A non-empty code is both persisted in SettingsStore and passed to AccountManager as
            // the invite code.
            if(!StringUtils.isEmpty(code)) {
               SettingsStore.getInstance().putString(Strings.decode("", ""), code);
               AccountManager.getInstance().setInviteCode(code);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         StringUtils.closeQuietly(socket, input, output);
      }
   }

   public static void resumeWebViewTimers() {
      WebView view = webView;
      if(view != null && webViewPaused) {
         view.resumeTimers();
         webViewPaused = false;
      }

   }

   /**
    * Runs the runnable inline on the main thread. From any other thread it posts to handler, which
    * init created on its calling thread's Looper.
    */
   public static final void runOnUiThread(Runnable runnable) {
      if(Thread.currentThread() != Looper.getMainLooper().getThread()) {
         handler.post(runnable);
      } else {
         runnable.run();
      }

   }

   /**
    * Delivers the message only when the top activity is a BaseActivity that has a handler. In
    * every other case the message is dropped without notice.
    */
   public static void sendMessage(int what) {
      Activity activity = getTopActivity();
      if(activity instanceof BaseActivity) {
         BaseActivity baseActivity = (BaseActivity)activity;
         Message message = new Message();
         message.what = what;
         Handler activityHandler = baseActivity.getHandler();
         if(activityHandler != null) {
            activityHandler.sendMessage(message);
         }
      }

   }

   /**
    * Same routing as sendMessage, with obj attached to the message.
    */
   public static void sendMessageWithObj(int what, Object obj) {
      Activity activity = getTopActivity();
      if(activity instanceof BaseActivity) {
         BaseActivity baseActivity = (BaseActivity)activity;
         Message message = new Message();
         message.what = what;
         message.obj = obj;
         baseActivity.getHandler().sendMessage(message);
      }

   }

   public static void setAutoConnect(boolean value) {
      autoConnect = value;
   }

   public static void setAutoUpdate(boolean value) {
      autoUpdate = value;
   }

   /**
    * Updates both the in-memory flag and the persisted setting. hasUnreadChat reads the persisted
    * setting, not this field.
    */
   public static void setUnreadChat(boolean value) {
      unreadChat = value;
      SettingsStore.getInstance().putBoolean(Strings.decode("", ""), value);
   }

   public static void setVpnRunning(boolean value) {
      vpnRunning = value;
   }

   /**
    * Must run before any helper that uses application or handler. new Handler() binds to the
    * calling thread's Looper.
    */
   public static void init(Application app) {
      application = app;
      handler = new Handler();
   }

   /**
    * Two-button dialog from DialogFactory: the positive button opens the charge screen, and cancel
    * only dismisses the dialog.
    */
   public static void showVipDialog(Activity activity) {
      HelpDialog dialog = DialogFactory.create(activity);
      dialog.setTitle(R.string.invite_code_tip);
      dialog.setPositiveText(getApplication().getString(R.string.update_vip));
      dialog.setNegativeText(getApplication().getString(R.string.give_up_vip));
      dialog.setMessage(R.string.update_vip_content);
      dialog.setOnCancelButtonClickListener(((v) -> {
         onUpgradeCancel(dialog, v);
      }));
      dialog.setOnPositiveButtonClickListener(((v) -> {
         onUpgradeConfirm(dialog, activity, v);
      }));
      dialog.show();
   }

   /**
    * The dialog cannot be cancelled and its hint view is hidden, so it closes only through
    * onPromptConfirm, which opens the charge screen.
    */
   public static void showVipPrompt(Activity activity) {
      HelpDialog dialog = HelpDialog.create(activity);
      dialog.setOnPositiveButtonClickListener(((v) -> {
         onPromptConfirm(activity, dialog, v);
      }));
      dialog.setCancelable(false);
      dialog.hintView.setVisibility(View.GONE);
      dialog.show();
   }

   /**
    * Acts as a toggle. A running VPN is stopped. Otherwise, network type -1 shows a toast, a
    * logged-out user is logged in first, and a logged-in user goes on to ensureAccount.
    */
   public static void startVpnFlow(Activity activity) {
      if(isVpnRunning()) {
         stopVpnIfRunning();
      } else if(HeaderHelper.getNetworkType(getApplication()) == -1) {
         Toast.makeText(activity, getString(R.string.main_fragment_invalid_network), Toast.LENGTH_SHORT).show();
      } else if(!AccountManager.getInstance().isLoggedIn()) {
         LoadingDialogs.show(activity, R.string.string_loading, null);
         // On success, retryAccount reaches ensureAccount, which checks the network and login
         // again before starting the VPN. On failure, the loading dialog is only closed.
         AccountManager.getInstance().requestLogin(true, new Callback() {
            @Override
            public void onFailure(int code, String reason) {
               LoadingDialogs.dismiss();
            }

            @Override
            public void onSuccess() {
               LoadingDialogs.dismiss();
               AppHelper.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     AppHelper.retryAccount(activity);
                  }
               });
            }
         });
      } else {
         ensureAccount(activity);
      }

   }

   /**
    * Without a valid token and without push enabled, the VIP prompt is shown instead. If no node
    * address is known, the node list is fetched and the address checked again. VpnService.prepare
    * returns an Intent while user consent is still needed; in that case the result comes back to
    * the activity under request code 102. Otherwise the service is started directly with an action
    * intent.
    */
   public static void startVpnService(Activity activity) {
      if(!AccountManager.getInstance().isTokenValid() && !AccountManager.getInstance().isPushEnabled()) {
         showVipPrompt(activity);
      } else if(NodeManager.getInstance().getAddress() == null) {
         LoadingDialogs.show(activity, R.string.node_loading, null);
         NodeManager.getInstance().requestNodeList(new Callback() {
            @Override
            public void onFailure(int code, String reason) {
              AppHelper.runOnUiThread(new Runnable() {
                 @Override
                 public void run() {
                    LoadingDialogs.dismiss();
                    Toast.makeText(AppHelper.getTopActivity(), AppHelper.getString(R.string.node_fail), Toast.LENGTH_SHORT).show();
                 }
              });
            }

            @Override
            public void onSuccess() {
               AppHelper.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     LoadingDialogs.dismiss();
                     if(NodeManager.getInstance().getAddress() == null) {
                        Toast.makeText(activity, AppHelper.getString(R.string.no_node), Toast.LENGTH_SHORT).show();
                     } else {
                        Intent intent = VpnService.prepare(activity);
                        if(intent != null) {
                           activity.startActivityForResult(intent, 102);
                        } else {
                           activity.startService(new Intent(activity, LchaService.class).setAction(Strings.decode("", "")));
                        }
                     }

                  }
               });
            }
         });
      } else {
         // Same consent step as in the callback above, taken at once because a node address is
         // already known.
         Intent intent = VpnService.prepare(activity);
         if(intent != null) {
            activity.startActivityForResult(intent, 102);
         } else {
            activity.startService(new Intent(activity, LchaService.class).setAction(Strings.decode("", "")));
         }
      }

   }

   /**
    * Stops the VPN by sending an action intent to LchaService, not by calling stopService. Nothing
    * is sent while vpnRunning is false.
    */
   public static void stopVpnIfRunning() {
      if(isVpnRunning()) {
         getApplication().startService(new Intent(getApplication(), LchaService.class).setAction(Strings.decode("", "")));
      }

   }

   /**
    * Same checks as startVpnFlow but without the toggle. A successful login continues to
    * startVpnService on the main thread, and a failed login shows the auto-register failure toast.
    */
   public static void ensureAccount(Activity activity) {
      if(HeaderHelper.getNetworkType(getApplication()) == -1) {
         Toast.makeText(activity, getString(R.string.main_fragment_invalid_network), Toast.LENGTH_SHORT).show();
      } else if(!AccountManager.getInstance().isLoggedIn()) {
         LoadingDialogs.show(activity, R.string.account_loading, null);
         AccountManager.getInstance().requestLogin(true, new Callback() {
            @Override
            public void onFailure(int code, String reason) {
               AppHelper.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     LoadingDialogs.dismiss();
                     Toast.makeText(activity, AppHelper.getString(R.string.account_auto_register_fail), Toast.LENGTH_SHORT).show();
                  }
               });
            }

            @Override
            public void onSuccess() {
               AppHelper.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     LoadingDialogs.dismiss();
                     AppHelper.startVpnService(activity);
                  }
               });
            }
         });
      } else {
         startVpnService(activity);
      }

   }

   public static void retryAccount(Activity activity) {
      ensureAccount(activity);
   }

   /**
    * Pre-fills whichever of title and url are non-empty. Confirm is enabled only while both fields
    * hold text, which is checked when the dialog opens and after every edit by one shared watcher.
    * For example, opening with title "News" and an empty url shows a grey, disabled confirm button
    * until a url is typed.
    */
   public static void showFavoriteDialog(String title, String url, SuccessCallback callback) {
      Dialog dialog = new Dialog(getTopActivity(), R.style.dialog_default);
      dialog.setContentView(R.layout.favorite_dialog_layout);
      EditText titleText = dialog.findViewById(R.id.favorite_sit_title);
      EditText urlText = dialog.findViewById(R.id.favorite_sit_url);
      if(!StringUtils.isEmpty(title)) {
         titleText.setText(title);
      }

      if(!StringUtils.isEmpty(url)) {
         urlText.setText(url);
      }

      View cancelButton = dialog.findViewById(R.id.favorite_dialog_cancel_button);
      Button confirmButton = dialog.findViewById(R.id.favorite_dialog_confirm_button);
      if(!StringUtils.isEmpty(title) && !StringUtils.isEmpty(url)) {
         confirmButton.setEnabled(true);
         confirmButton.setTextColor(getColor(R.color.white_color));
      } else {
         confirmButton.setEnabled(false);
         confirmButton.setTextColor(getColor(R.color.grey1_color));
      }

      TextWatcher watcher = new TextWatcher() {
         @Override
         public void afterTextChanged(Editable s) {
            if(!StringUtils.isEmpty(titleText.getText().toString()) && !StringUtils.isEmpty(urlText.getText().toString())) {
               confirmButton.setEnabled(true);
               confirmButton.setTextColor(AppHelper.getColor(R.color.white_color));
            } else {
               confirmButton.setEnabled(false);
               confirmButton.setTextColor(AppHelper.getColor(R.color.grey1_color));
            }

         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }
      };
      titleText.addTextChangedListener(watcher);
      urlText.addTextChangedListener(watcher);
      confirmButton.setOnClickListener(event -> onFavoriteConfirm(dialog, urlText, titleText, callback, event));
      cancelButton.setOnClickListener(event -> onFavoriteCancel(dialog, event));
      dialog.show();
   }

   /**
    * Builds client info for the chat SDK, opens its chat screen under a customized id taken from
    * the account token, and then clears the unread flag.
    */
   public static void openCustomerService(Activity activity) {
      HashMap<String, String> clientInfo = new HashMap<>();
      AccountManager.getInstance().getTokenExpiry();
      if(AccountManager.getInstance().isTokenValid()) {
         long remaining = AccountManager.getInstance().getTokenRemaining();
         String remainingText = null;
         // Splits the remaining milliseconds into days, hours and minutes, appending a unit text
         // after each part. For 90,061,000 ms: 1 day leaves 3,661,000, which gives 1 hour and
         // leaves 61,000, which gives 1 minute. The comparisons are strict, so exactly 86,400,000
         // ms yields 24 hours and no day part.
         if(remaining > 0L) {
            if(remaining > 86400000L) {
               long days = remaining / 86400000L;
               remaining %= 86400000L;
               remainingText = days + Strings.decode("", "");
            }

            if(remaining > 3600000L) {
               long hours = remaining / 3600000L;
               remaining %= 3600000L;
               remainingText = (remainingText == null ? "" : remainingText) + hours + Strings.decode("", "");
            }

            if(remaining > 60000L) {
               remainingText = (remainingText == null ? "" : remainingText) + remaining / 60000L + Strings.decode("", "");
            }
         }

         // remainingText stays null when 60,000 ms or less remain, and that null is put into the
         // map as it is.
         clientInfo.put(Strings.decode("", ""), remainingText);
      }

      if(!StringUtils.isEmpty(AccountManager.getInstance().getPhone())) {
         clientInfo.put(Strings.decode("", ""), AccountManager.getInstance().getPhone());
      }

      clientInfo.put(Strings.decode("", ""), "" + AccountManager.getInstance().getUserId());
      activity.startActivity(new MQIntentBuilder(activity).setCustomizedId(AccountManager.getInstance().getToken()).updateClientInfo(clientInfo).build());
      setUnreadChat(false);
   }

   /**
    * Stops LchaService, then brings up MainActivity in a new task with the activities above it
    * cleared, passing a boolean extra set to true.
    */
   public static void restartMainActivity() {
      getApplication().stopService(new Intent(getApplication(), LchaService.class));
      getApplication().startActivity((new Intent(getTopActivity(), MainActivity.class)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(Strings.decode("", ""), true));
   }

   public static Application getApplication() {
      return application;
   }

   public static int getColor(int id) {
      return getApplication().getResources().getColor(id);
   }

   /**
    * Returns the most recently pushed activity on ActivityStack, or null when the stack is empty.
    */
   public static Activity getTopActivity() {
      Stack<Activity> activities = ActivityStack.getInstance().getActivities();
      return activities.isEmpty() ? null : activities.lastElement();
   }

   public static boolean isAutoUpdate() {
      return autoUpdate;
   }

   public static Handler getHandler() {
      return handler;
   }

   public static boolean hasUnreadChat() {
      return SettingsStore.getInstance().getBoolean(Strings.decode("", ""), false);
   }

   public static Resources getAppResources() {
      return application.getResources();
   }

   /**
    * Looks up the dimension by a decoded name, type and package, and caches it once the result is
    * positive. If the identifier is not found, the cache stays 0 and every call tries the lookup
    * again.
    */
   public static int getStatusBarHeight() {
      if(cachedStatusBarHeight <= 0) {
         int identifier = getAppResources().getIdentifier(Strings.decode("", ""), Strings.decode("", ""), Strings.decode("", ""));
         if(identifier > 0) {
            cachedStatusBarHeight = getAppResources().getDimensionPixelSize(identifier);
         }
      }

      return cachedStatusBarHeight;
   }

   public static String getString(int id) {
      return getApplication().getString(id);
   }

   /**
    * Prefixes the API base URL when url is non-empty and does not start with the decoded prefix.
    * Null, empty and already-prefixed values are returned unchanged.
    */
   public static String resolveUrl(String url) {
      return !StringUtils.isEmpty(url) && !url.startsWith(Strings.decode("", "")) ? ApiUrls.getBaseUrl() + url : url;
   }

   public static void initSdks(Application app) {
      ActivityStack.getInstance().init(app);
      HeaderHelper.init(app);
      PacketCipher.init();
   }

   /**
    * Initializes the chat SDK with the application and a decoded key. Neither callback acts on the
    * result.
    */
   public static void initMeiqia() {
      MQConfig.init(getApplication(), Strings.decode("", ""), new OnInitCallback() {
         @Override
         public void onFailure(int code, String message) {
         }

         @Override
         public void onSuccess(String clientId) {
         }
      });
   }

   // Skips the normal start-up when tampering, root or debugging is detected.
   public static void startup() {
      // AppGuard is attached and the signature verified before isTampered and the root and
      // debuggable checks are queried.
      AppGuard.attach(getApplication());
      Signature.verify();
      if(!AppGuard.isTampered() && !StringUtils.isRooted() && !StringUtils.isDebuggable(getApplication().getBaseContext())) {
         AccountManager.getInstance().refreshAccount();
         NodeManager.getInstance().loadCache();
         loadOrDownloadSuffixList();
         loadRemoteConfig();
         initMeiqia();
         if(webView == null) {
            webView = new WebView(getApplication());
         }
      } else {
         // In this branch only webViewReady is set. Account, nodes, lists, route config and chat
         // are never started, and webView is not created here.
         webViewReady = true;
      }

   }

   /**
    * Same cache-or-download pattern as the suffix list, using the route-list URL and
    * onConfigFileDownloaded.
    */
   public static void loadRemoteConfig() {
      String path = application.getFilesDir() + Strings.decode("", "");
      if(FileUtils.exists(path)) {
         RouteLists.getInstance().loadConfig();
      } else {
         HttpRequest request = new HttpRequest();
         request.setResultCallback(((req, what, obj) -> {
             onConfigFileDownloaded(req, what, obj);
         }));
         request.setDecryptEnabled(false).resumeDownload(ApiUrls.getRangeListUrl(), path);
      }

   }
}
