/*
 * Static helpers for an Android app: finding and launching installed apps, reflective field and
 * method access, size and text formatting, environment checks (root, debuggable build, class
 * presence, shell output), saving and sharing bitmaps, and routing urls to in-app screens, other
 * apps or a web view. Most helpers reach the app through AppHelper's application, resources and
 * top activity, so they assume that is already set up. State shared between calls sits in static
 * fields: per-thread SecureRandom and byte buffer, a cached dimension and the last click time. The
 * url openers all funnel into openUrl, and the random-buffer helpers reuse one array per thread,
 * so callers must copy a result before the next call on that thread.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.abilvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.DrarobexWebActivity;
import com.drarobex.main.activity.DrarobexCircleAPPActivity;
import com.drarobex.main.activity.DrarobexDownloadManagerActivity;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Pattern;

import org.json.JSONObject;

public abstract class StringUtils {
  /**
   * Both charsets take the platform default, so they are equal on any given device.
   */
  public static final Charset charset = Charset.defaultCharset();
  public static final Charset fallbackCharset = Charset.defaultCharset();
  /**
   * Suffix table read by matchesSuffix; it is public and not final, so any code can swap the
   * array.
   */
  public static String[] suffixes = {Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", "")};
  /**
   * One SecureRandom per thread, created lazily by getSecureRandom.
   */
  public static ThreadLocal<SecureRandom> secureRandoms = new ThreadLocal<>();
  /**
   * Zero or less means not yet looked up; getCachedDimensionPixelSize fills it.
   */
  public static int cachedDimen;
  /**
   * Time of the previous isDoubleClick call in epoch milliseconds; starts at 0, so the first call
   * always reports false.
   */
  public static long lastClickTime;
  /**
   * Per-thread 12-byte array reused by getThreadBuffer and getRandomBuffer.
   */
  public static final ThreadLocal<byte[]> byteCache = new ThreadLocal<>();

  /**
   * Returns the first activity, among those matching a hidden action and category, whose package
   * equals packageName, or null when none matches or the query is empty; packageName must be
   * non-null because equals is called on it.
   */
  public static ResolveInfo findLaunchActivity(String packageName) {
    Intent intent = new Intent();
    intent.setAction(Strings.decrypt("", ""));
    intent.addCategory(Strings.decrypt("", ""));
    PackageManager pm = AppHelper.getApplication().getPackageManager();
    List<ResolveInfo> info = pm.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
    if (info != null && info.size() != 0) {
      Iterator<ResolveInfo> iter = info.iterator();

      ResolveInfo ri;
      do {
        if (!iter.hasNext()) {
          return null;
        }

        ri = iter.next();
      } while (!packageName.equals(ri.activityInfo.packageName));

      return ri;
    } else {
      return null;
    }
  }

  public static void noop(Context context) {
  }

  /**
   * Lists launcher apps as AppEntry items, one per package, excluding this app; returns null
   * rather than an empty list when the query finds nothing.
   */
  public static CopyOnWriteArrayList queryLaunchableApps() {
    Intent mainIntent = new Intent();
    mainIntent.setAction(Intent.ACTION_MAIN);
    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    PackageManager pm = AppHelper.getApplication().getPackageManager();
    List<ResolveInfo> appInfoList = pm.queryIntentActivities(mainIntent, PackageManager.GET_ACTIVITIES);
    if (appInfoList != null && appInfoList.size() != 0) {
      CopyOnWriteArrayList<AppEntry> appEntries = new CopyOnWriteArrayList<>();
      HashSet<String> packages = new HashSet<>();
      Iterator<ResolveInfo> iterator = appInfoList.iterator();

      while (true) {
        ResolveInfo rinfo;
        do {
          do {
            if (!iterator.hasNext()) {
              return appEntries;
            }

            rinfo = iterator.next();
          } while (!packages.add(rinfo.activityInfo.packageName));
        } while (AppHelper.getApplication().getPackageName().equals(rinfo.activityInfo.packageName));

        AppEntry entry = new AppEntry();
        entry.checked = false;
        entry.icon = rinfo.loadIcon(pm);
        entry.label = rinfo.loadLabel(pm);
        entry.packageName = rinfo.activityInfo.packageName;
        appEntries.add(entry);
      }
    } else {
      return null;
    }
  }

  /**
   * Runs the command and returns everything it wrote to standard output; an IOException gives an
   * empty string, and standard error is not read.
   */
  public static String execCommand(String command) {
    Runtime runtime = Runtime.getRuntime();

    try {
      Process proc = runtime.exec(command);
      BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
      StringBuffer output = new StringBuffer();

      int read;
      char[] buffer = new char[1024];

      while ((read = reader.read(buffer)) != -1) {
        output.append(buffer, 0, read);
      }

      reader.close();
      return output.toString();
    } catch (IOException ex) {
      return "";
    }
  }

  public static String getSystemLanguage() {
    return Locale.getDefault().getLanguage();
  }

  /**
   * Walks from the runtime class up through its superclasses, so a field declared in a subclass
   * shadows one of the same name higher up; a missing field and a field holding null both return
   * null.
   */
  public static Object getFieldValue(Object instance, String fieldName) {
    if (instance == null) {
      return null;
    } else {
      Class<?> clazz = instance.getClass();
      Field field;
      for (field = null; field == null && clazz != null; clazz = clazz.getSuperclass()) {
        try {
          field = clazz.getDeclaredField(fieldName);
          if (field != null) {
            field.setAccessible(true);
          }
        } catch (Exception ignored) {
        }
      }

      if (field != null) {
        try {
          return field.get(instance);
        } catch (IllegalArgumentException ex) {
          ex.printStackTrace();
        } catch (IllegalAccessException ex) {
          ex.printStackTrace();
        }

        return null;
      } else {
        return null;
      }
    }
  }

  /**
   * Same superclass walk as getFieldValue but returns the Field, already made accessible, or null
   * when no class in the chain declares it.
   */
  public static Field findField(Class clazz, String name) {
    if (clazz == null) {
      return null;
    } else {
      Field field;
      for (field = null; field == null && clazz != null; clazz = clazz.getSuperclass()) {
        try {
          field = clazz.getDeclaredField(name);
          if (field != null) {
            field.setAccessible(true);
          }
        } catch (Exception ignored) {
        }
      }

      return field;
    }
  }

  /**
   * FileProvider needs this authority, built from the package name plus a hidden suffix, to match
   * a provider the app declares, or getUriForFile throws.
   */
  public static Uri getFileUri(Context context, File file) {
    return FileProvider.getUriForFile(context, context.getPackageName() + Strings.decrypt("", ""), file);
  }

  /**
   * Enlarges, colours and bolds every run of digits; a colon inside a run stays in it, so a time
   * such as 12:30 is styled as one span.
   */
  public static SpannableString highlightDigits(String text) {
    SpannableString spannable = new SpannableString(text);
    boolean inDigit = false;
    int start = 0;
    int i = 0;

    for (int length = text.length(); i < length; ++i) {
      char c = text.charAt(i);
      if (c >= '0' && c <= '9' && !inDigit) {
        start = i;
        inDigit = true;
      }

      // A run closes at the first non-digit, non-colon character or at the last character; for "in
      // 5 min" the run starts at 3 and closes at 4, giving span [3,4).
      if (i == length - 1 || (c < '0' || c > '9') && c != ':') {
        if (inDigit) {
          int spanEnd = i;
          // At the end of the text the span reaches the full length when the last character is a
          // digit ("abc 12" gives [4,6)); in the special language it also takes in a trailing
          // non-digit, so "12s" gives [0,3) instead of [0,2).
          if ((isSpecialLanguage() || c >= '0' && c <= '9') && i == length - 1) {
            spanEnd = length;
          }

          spannable.setSpan(new AbsoluteSizeSpan(dp(20)), start, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          spannable.setSpan(new ForegroundColorSpan(AppHelper.getColor(R.color.main_color)), start, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          spannable.setSpan(new StyleSpan(Typeface.BOLD), start, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          inDigit = false;
        }
      }
    }

    return spannable;
  }

  /**
   * Like findField, but parameterTypes must match the declared signature exactly; returns null if
   * no class in the chain declares it.
   */
  public static Method findMethod(Class cls, String name, Class... parameterTypes) {
    Method method;
    for (method = null; method == null && cls != null; cls = cls.getSuperclass()) {
      try {
        method = cls.getDeclaredMethod(name, parameterTypes);
        if (method != null) {
          method.setAccessible(true);
        }
      } catch (Exception ignored) {
      }
    }

    return method;
  }

  /**
   * Reads a numeric code (default -1) from a hidden key: 1 parses a nested JSON string and calls
   * onSuccess, 2 calls neither callback, anything else calls onFailure with the code and a server
   * message or the default failure text.
   */
  public static void parseJsonResponse(String jsonString, final JsonCallback callback) {
    try {
      JSONObject json = new JSONObject(jsonString);
      int code = json.optInt(Strings.decrypt("", ""), -1);
      if (code == 1) {
        JSONObject result = new JSONObject(json.optString(Strings.decrypt("", "")));
        if (callback != null) {
          callback.onSuccess(result);
        }
      } else if (code == 2) {
      } else {
        if (callback != null) {
          callback.onFailure(code, json.optString(Strings.decrypt("", ""), AppHelper.getAppResources().getString(R.string.login_activity_fail)));
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
      if (callback != null) {
        callback.onFailure(2, AppHelper.getAppResources().getString(R.string.login_activity_fail));
      }
    }
  }

  /**
   * Counts entries of a hidden directory whose names match a hidden regex; if the directory cannot
   * be listed, listFiles gives null, the NullPointerException is caught and the result is 1, not
   * 0.
   */
  public static int countMatchingFiles() {
    try {
      File dir = new File(Strings.decrypt("", ""));
      File[] files = dir.listFiles(new FileFilter() {
        @Override
        public boolean accept(File pathname) {
          return Pattern.matches(Strings.decrypt("", ""), pathname.getName());
        }
      });
      return files.length;
    } catch (Exception e) {
      return 1;
    }
  }

  /**
   * Lazily creates one SecureRandom per thread so threads never share an instance.
   */
  public static SecureRandom getSecureRandom() {
    SecureRandom secureRandom = secureRandoms.get();
    if (secureRandom == null) {
      secureRandom = new SecureRandom();
      secureRandoms.set(secureRandom);
    }

    return secureRandom;
  }

  /**
   * Thresholds are powers of 1024; 1536 bytes falls in the second branch and formats 1.5, while
   * values of 1024 to the fourth power and above come back as plain digits.
   */
  public static String formatSize(long bytes) {
    if (bytes < 1024L) {
      return bytes + Strings.decrypt("", "");
    } else if (bytes < 1048576L) {
      return String.format(Strings.decrypt("", ""), bytes / 1024.0);
    } else if (bytes < 1073741824L) {
      return String.format(Strings.decrypt("", ""), bytes / 1048576.0);
    } else if (bytes < 1099511627776L) {
      return String.format(Strings.decrypt("", ""), bytes / 1.073741824E9);
    } else {
      return String.valueOf(bytes);
    }
  }

  /**
   * 2048 bytes per second becomes formatSize(2048) followed by "/s".
   */
  public static String formatSpeed(long bytesPerSecond) {
    return formatSize(bytesPerSecond) + "/s";
  }

  // What a user types counts as an address when it looks like a web url, else it is searched for.
  public static boolean isUrl(String text) {
    return text != null && Patterns.WEB_URL.matcher(text.trim()).matches();
  }

  // Queues the download and shows the download manager.
  public static void startDownload(String url) {
    DownloadQueue.getInstance().download(url, true, null);
    // With no top activity the download is still queued, only the manager screen is not shown.
    Activity top = AppHelper.getTopActivity();
    if (top != null) {
      top.startActivity(new Intent(top, DrarobexDownloadManagerActivity.class));
    }
  }

  // Looks up a system dimension resource once and caches its pixel size.
  public static int getCachedDimensionPixelSize() {
    if (cachedDimen <= 0) {
      int resourceId = AppHelper.getAppResources().getIdentifier(Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""));
      if (resourceId > 0) {
        cachedDimen = AppHelper.getAppResources().getDimensionPixelSize(resourceId);
      }
    }

    return cachedDimen;
  }

  /**
   * Prepends a hidden prefix to command and returns only the first line of output, or null when
   * there is none or the process cannot start.
   */
  public static String execReadLine(String command) {
    try {
      Process process = Runtime.getRuntime().exec(Strings.decrypt("", "") + command);
      BufferedReader bufferedReader = null;

      try {
        bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 4096);
        return bufferedReader.readLine();
      } catch (IOException ignored) {
      } finally {
        if (bufferedReader != null) {
          try {
            bufferedReader.close();
          } catch (IOException ignored) {
          }
        }
      }

      return null;
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Matches formatSize except at 1024 to the fourth power and above, where it appends a hidden
   * suffix instead of returning bare digits.
   */
  public static String formatSizeAlt(long bytes) {
    if (bytes < 1024L) {
      return bytes + Strings.decrypt("", "");
    } else if (bytes < 1048576L) {
      return String.format(Strings.decrypt("", ""), bytes / 1024.0);
    } else if (bytes < 1073741824L) {
      return String.format(Strings.decrypt("", ""), bytes / 1048576.0);
    } else if (bytes < 1099511627776L) {
      return String.format(Strings.decrypt("", ""), bytes / 1.073741824E9);
    } else {
      return bytes + Strings.decrypt("", "");
    }
  }

  /**
   * Midnight at the start of today in the default time zone, as epoch milliseconds.
   */
  public static long getTodayStartMillis() {
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTimeInMillis();
  }

  /**
   * Only apps with an activity matching findLaunchActivity's hidden intent count as installed.
   */
  public static final boolean isAppInstalled(String pkgName) {
    return findLaunchActivity(pkgName) != null;
  }

  /**
   * Any exception from resolving or starting the launch intent is logged instead of thrown.
   */
  public static final void launchApp(Context context, String pkgName) {
    try {
      context.startActivity(context.getPackageManager().getLaunchIntentForPackage(pkgName));
    } catch (Exception e) {
      AppLog.logException(e);
    }
  }

  /**
   * True when the path starts with either hidden prefix or ends with any entry of suffixes; the
   * prefix test runs first.
   */
  public static boolean matchesSuffix(String path) {
    if (!path.startsWith(Strings.decrypt("", "")) && !path.startsWith(Strings.decrypt("", ""))) {
      for (int i = 0; i < suffixes.length; ++i) {
        if (path.endsWith(suffixes[i])) {
          return true;
        }
      }

      return false;
    } else {
      return true;
    }
  }

  /**
   * Euclidean distance truncated toward zero: (0,0) to (3,4) gives 5, (0,0) to (1,1) gives 1.
   */
  public static int distance(Point a, Point b) {
    int x = a.x - b.x;
    int y = a.y - b.y;
    return (int) Math.sqrt(x * x + y * y);
  }

  /**
   * Inserts the file into the media store, then broadcasts a hidden action with the file uri from
   * the top activity; only FileNotFoundException is caught.
   */
  public static void insertImageToGallery(String path, String title) {
    try {
      MediaStore.Images.Media.insertImage(AppHelper.getApplication().getContentResolver(), path, title, null);
      AppHelper.getTopActivity().sendBroadcast(new Intent(Strings.decrypt("", ""), Uri.fromFile(new File(path))));
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
  }

  /**
   * Horizontal change over vertical change; equal y values divide by float zero and yield an
   * infinity or NaN instead of throwing.
   */
  public static float slope(Point a, Point b) {
    return (float) (a.x - b.x) / (float) (a.y - b.y);
  }

  /**
   * Returns the shared per-thread 12-byte array, so the next call on the same thread overwrites
   * it; the extra nextInt draws and discards a value.
   */
  public static byte[] getRandomBuffer() {
    byte[] buffer = getThreadBuffer();
    SecureRandom sr = getSecureRandom();
    sr.nextBytes(buffer);
    sr.nextInt();
    return buffer;
  }

  /**
   * A blank path returns null without touching the package manager; parse failures are logged and
   * also give null.
   */
  public static final PackageInfo getApkPackageInfo(Context context, String apkPath) {
    if (isEmptyOrBlank(apkPath)) {
      return null;
    } else {
      PackageInfo info = null;

      try {
        info = context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
      } catch (Exception e) {
        AppLog.logException(e);
      }

      return info;
    }
  }

  /**
   * Non-empty and at most 49 characters: 49 passes, 50 fails.
   */
  public static boolean isLengthUnder50(String str) {
    return !TextUtils.isEmpty(str) && str.length() < 50;
  }

  /**
   * Formats a hidden command with this app's package name; true when its output is blank per
   * isEmptyOrBlank, false when the command cannot run.
   */
  public static boolean isPackageCommandOutputEmpty() {
    Runtime runtime = Runtime.getRuntime();

    String value;
    try {
      Process proc = runtime.exec(String.format(Strings.decrypt("", ""), AppHelper.getApplication().getPackageName()));
      BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
      StringBuffer output = new StringBuffer();

      int read;
      char[] buffer = new char[1024];

      while ((read = reader.read(buffer)) != -1) {
        output.append(buffer, 0, read);
      }

      reader.close();
      value = output.toString();
      return isEmptyOrBlank(value);
    } catch (IOException ex) {
      ex.printStackTrace();
      return false;
    }
  }

  /**
   * Non-empty and at most 19 characters.
   */
  public static boolean isLengthUnder20(String str) {
    return !TextUtils.isEmpty(str) && str.length() < 20;
  }

  /**
   * Counts length after trimming, so "  abcde " (5) fails and "abcdef" (6) passes.
   */
  public static boolean isTrimmedLongerThan5(String str) {
    return !TextUtils.isEmpty(str) && str.trim().length() > 5;
  }

  public static boolean isValidAccount(String str) {
    return isLengthUnder50(str);
  }

  public static boolean isValidPassword(String str) {
    return isTrimmedLongerThan5(str);
  }

  public static boolean isValidUserName(String str) {
    return isLengthUnder20(str);
  }

  /**
   * Reads a hidden field of the context, then a hidden field of that value; true only when the
   * second value exists and its class name differs from a hidden name, so a null at either step
   * gives false.
   */
  public static boolean isContextProxied(Context ctx) {
    Object o = getFieldValue(ctx, Strings.decrypt("", ""));
    Object o2 = getFieldValue(o, Strings.decrypt("", ""));
    if (o2 != null && !Strings.decrypt("", "").equals(o2.getClass().getName())) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * True as soon as any of the hidden paths exists; the order of the list only affects how early
   * it stops.
   */
  public static boolean anyListedFileExists() {
    String[] paths = new String[]{Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", "")};

    for (int i = 0; i < paths.length; ++i) {
      String path = paths[i];
      File f = new File(path);
      if (f.exists()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Duplicates collapse, so the set can be smaller than the argument count.
   */
  public static HashSet newHashSetOf(Object... elements) {
    HashSet hashSet = new HashSet(elements.length);
    Collections.addAll(hashSet, elements);
    return hashSet;
  }

  /**
   * True only if the application's class loader can load the hidden class name.
   */
  public static boolean isAppClassPresentAlt() {
    boolean result = false;

    try {
      Class<?> clazz = AppHelper.getApplication().getClassLoader().loadClass(Strings.decrypt("", ""));
      if (clazz != null) {
        result = true;
      }
    } catch (ClassNotFoundException ignored) {
    }

    return result;
  }

  /**
   * Uses the same superclass walk as getFieldValue; a null object or empty name does nothing, and
   * a missing field is reported on standard error instead of thrown.
   */
  public static void setFieldValue(Object object, String fieldName, Object value) {
    if (object != null && !TextUtils.isEmpty(fieldName)) {
      Class<?> clazz = object.getClass();
      Field field = null;

      while (field == null && clazz != null) {
        try {
          field = clazz.getDeclaredField(fieldName);
          if (field != null) {
            field.setAccessible(true);
          }
        } catch (Throwable ignored) {
        }

        if (field == null) {
          clazz = clazz.getSuperclass();
        }
      }

      if (field != null) {
        try {
          field.set(object, value);
        } catch (Throwable e) {
          e.printStackTrace();
        }
      } else {
        System.err.print(fieldName + Strings.decrypt("", "") + object.getClass().getName());
      }

    }
  }

  /**
   * Same check as isAppClassPresentAlt with its own hidden class name.
   */
  public static boolean isAppClassPresent() {
    boolean result = false;

    try {
      Class<?> clazz = AppHelper.getApplication().getClassLoader().loadClass(Strings.decrypt("", ""));
      if (clazz != null) {
        result = true;
      }
    } catch (ClassNotFoundException ignored) {
    }

    return result;
  }

  /**
   * Runs a two-part hidden command and reports whether it prints at least one line; the finally
   * block destroys the process on every path, including the early return false.
   */
  public static boolean commandProducesOutput() {
    Process process = null;

    boolean hasOutput;
    try {
      process = Runtime.getRuntime().exec(new String[]{Strings.decrypt("", ""), Strings.decrypt("", "")});
      BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
      if (in.readLine() == null) {
        return false;
      }

      hasOutput = true;
    } catch (Throwable e) {
      return false;
    } finally {
      if (process != null) {
        process.destroy();
      }

    }

    return hasOutput;
  }

  // Root: a su binary at one of the known paths, or found by the shell.
  public static boolean isRooted() {
    return anyListedFileExists() || commandProducesOutput();
  }

  /**
   * Reads the debuggable bit from this app's manifest flags.
   */
  public static boolean isDebuggable(Context context) {
    return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }

  /**
   * Build.TAGS may be null; comparing from the hidden string's side then just yields false.
   */
  public static boolean matchesBuildMarkers() {
    return Strings.decrypt("", "").equals(Build.TAGS) || Build.FINGERPRINT.contains(Strings.decrypt("", ""));
  }

  /**
   * Lazily creates the 12-byte array for the calling thread and returns the same array on each
   * later call.
   */
  public static byte[] getThreadBuffer() {
    byte[] buffer = byteCache.get();
    if (buffer == null) {
      buffer = new byte[12];
      byteCache.set(buffer);
    }

    return buffer;
  }

  /**
   * Does nothing unless the path is non-blank and the file exists and is readable.
   */
  public static final void openFileWithIntent(Context context, String path) {
    if (!isEmptyOrBlank(path)) {
      AppLog.log(Strings.decrypt("", ""), path);
      path.toLowerCase();
      File file = new File(path);
      if (file.exists() && file.canRead()) {
        Intent intent = new Intent(Strings.decrypt("", ""));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android N a file uri cannot be passed to another app, so a FileProvider content uri
        // with a read grant is used there instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          Uri contentUri = FileProvider.getUriForFile(context, Strings.decrypt("", ""), file);
          intent.setDataAndType(contentUri, Strings.decrypt("", ""));
        } else {
          intent.setDataAndType(Uri.fromFile(file), Strings.decrypt("", ""));
        }

        context.startActivity(intent);
      }

    }
  }

  /**
   * Follows superclasses only, not interfaces; a class counts as a subclass of itself, and a null
   * target gives false.
   */
  public static boolean isSubclassOf(Class targetClazz, Class superClazz) {
    while (targetClazz != null) {
      if (targetClazz.equals(superClazz)) {
        return true;
      }

      targetClazz = targetClazz.getSuperclass();
    }

    return false;
  }

  // Reads an 8-byte value stored in the installed APK; an all-'0' ASCII value counts as unset.
  public static long getApkFingerprint() {
    try {
      // Null bytes from the reader are treated as unset and give 0, as does any exception.
      byte[] bytes = FileBytesReader.read(new File(AppHelper.getApplication().getApplicationInfo().sourceDir), 1920431991);
      if (bytes == null) {
        return 0L;
      } else {
        ByteBuffer src = ByteBuffer.allocate(8);
        src.put(bytes);
        src.flip();
        long i = src.getLong(0);
        return 3472328296227680304L == i ? 0L : i;
      }
    } catch (Throwable e) {
      e.printStackTrace();
      return 0L;
    }
  }

  /**
   * Synchronized because lastClickTime is shared; the time is updated even when a double click is
   * reported, so taps 400 ms apart keep returning true.
   */
  public static synchronized boolean isDoubleClick() {
    long currentTime = System.currentTimeMillis();
    long intervalTime = currentTime - lastClickTime;
    boolean result;
    if (intervalTime <= 500L) {
      result = true;
    } else {
      result = false;
    }

    lastClickTime = currentTime;
    return result;
  }

  public static boolean isEmpty(String string) {
    return isEmptyOrBlank(string);
  }

  /**
   * Null or whitespace-only strings count as empty; any other string counts as empty only if it
   * equals a hidden value ignoring case.
   */
  public static boolean isEmptyOrBlank(String string) {
    boolean emptyOrBlank;
    if (string != null && string.trim().length() != 0) {
      emptyOrBlank = false;
    } else {
      emptyOrBlank = true;
    }

    return !emptyOrBlank ? string.equalsIgnoreCase(Strings.decrypt("", "")) : emptyOrBlank;
  }

  /**
   * Fills the buffer supplied by RandomBytesSource for this thread rather than the one from
   * getThreadBuffer.
   */
  public static byte[] newRandomBytes() {
    byte[] buffer = RandomBytesSource.threadBuffer();
    SecureRandom sr = getSecureRandom();
    sr.nextBytes(buffer);
    sr.nextInt();
    return buffer;
  }

  /**
   * Compares the default locale's language code with a hidden code; highlightDigits uses it to
   * decide its last span.
   */
  public static boolean isSpecialLanguage() {
    return Strings.decrypt("", "").equals(getSystemLanguage());
  }

  /**
   * Case-insensitive match of Build.MANUFACTURER against three hidden names.
   */
  public static boolean isSpecialManufacturer() {
    return Strings.decrypt("", "").equalsIgnoreCase(Build.MANUFACTURER) || Strings.decrypt("", "").equalsIgnoreCase(Build.MANUFACTURER) || Strings.decrypt("", "").equalsIgnoreCase(Build.MANUFACTURER);
  }

  public static boolean matchesPattern(String str) {
    return !TextUtils.isEmpty(str) && str.matches(Strings.decrypt("", ""));
  }

  /**
   * Null entries are skipped, and a failing close is printed so the remaining ones are still
   * closed.
   */
  public static void closeQuietly(Closeable... closeables) {
    if (closeables != null) {
      int count = closeables.length;

      for (int i = 0; i < count; ++i) {
        AutoCloseable autoCloseable = closeables[i];
        if (autoCloseable != null) {
          try {
            autoCloseable.close();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }

    }
  }

  /**
   * Uses the system class loader instead of the application's, unlike isAppClassPresent.
   */
  public static boolean isSystemClassPresent() {
    boolean result = false;

    try {
      Class<?> clazz = ClassLoader.getSystemClassLoader().loadClass(Strings.decrypt("", ""));
      if (clazz != null) {
        result = true;
      }
    } catch (Exception ignored) {
    }

    return result;
  }

  /**
   * Posts to the UI thread, so it may be called from any thread.
   */
  public static void showToast(final int resId) {
    AppHelper.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(AppHelper.getApplication(), AppHelper.getApplication().getString(resId), Toast.LENGTH_SHORT).show();
      }
    });
  }

  public static final int dp(int value) {
    return dpToPxByDensity(AppHelper.getApplication(), value);
  }

  /**
   * Rounds to nearest: 10 dp at density 2.0 gives 20.5, truncated to 20; missing display metrics
   * leave the scale at 0 and return 0.
   */
  public static final int dpToPxByDensity(Context context, int value) {
    float scale = 0.0F;
    if (context.getResources() != null && context.getResources().getDisplayMetrics() != null) {
      scale = context.getResources().getDisplayMetrics().density;
    }

    return (int) (value * scale + 0.5F);
  }

  public static final int dpToPx(Context context, int dp) {
    return dpToPxRes(context.getResources(), dp);
  }

  /**
   * Adds 1 before truncating instead of 0.5, so 10 dp at density 1.5 gives 16 here while
   * dpToPxByDensity gives 15.
   */
  public static final int dpToPxRes(Resources resources, int dp) {
    return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()) + 1.0F);
  }

  /**
   * Every thread from this factory gets the same name.
   */
  public static ThreadFactory newDaemonThreadFactory(final String threadName, final boolean daemon) {
    return new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
        Thread t = new Thread(r, threadName);
        t.setDaemon(daemon);
        return t;
      }
    };
  }

  /**
   * Renders the invite layout off-screen: a measure pass capped at 360 by 640 dp, a layout pass
   * and a draw into a bitmap, which is then saved; both bitmaps are recycled only after saveBitmap
   * has written the file.
   */
  public static void shareInviteQrCode() {
    LayoutInflater inflater = LayoutInflater.from(AppHelper.getTopActivity());
    ViewGroup viewRoot = (ViewGroup) inflater.inflate(R.layout.invite_share_layout, null);
    ImageView imageView = viewRoot.findViewById(R.id.invite_share_qr);
    TextView textView = viewRoot.findViewById(R.id.invite_share_id);
    textView.setText(String.valueOf(AccountManager.getInstance().getUserId()));
    Bitmap qrCode = QrCodeEncoder.encode(AccountManager.getInstance().getShareTitle(), dp(156), BitmapFactory.decodeResource(AppHelper.getAppResources(), R.mipmap.ic_launcher));
    imageView.setImageBitmap(qrCode);
    viewRoot.measure(View.MeasureSpec.makeMeasureSpec(dp(360), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(dp(640), View.MeasureSpec.AT_MOST));
    viewRoot.layout(0, 0, viewRoot.getMeasuredWidth(), viewRoot.getMeasuredHeight());
    Bitmap card = Bitmap.createBitmap(viewRoot.getWidth(), viewRoot.getHeight(), Bitmap.Config.ARGB_8888);
    viewRoot.draw(new Canvas(card));
    // The file name is the absolute value of the user id plus the share title's hash code, so the
    // same user and title reuse one file.
    saveBitmap(card, String.valueOf(Math.abs(AccountManager.getInstance().getUserId() + AccountManager.getInstance().getShareTitle().hashCode())));
    card.recycle();
    qrCode.recycle();
  }

  /**
   * A failed save returns a null path, which throws when the File is built and is caught below
   * like any other error.
   */
  public static void shareBitmap(Context context, Bitmap bitmap, String shareTitle) {
    try {
      String saveImagePath = saveBitmap(bitmap, shareTitle);
      File file = new File(saveImagePath);
      Uri contentUri = getFileUri(context, file);
      Intent share = new Intent(Strings.decrypt("", ""));
      share.setType(Strings.decrypt("", ""));
      share.putExtra(Strings.decrypt("", ""), contentUri);
      Intent shareIntent = Intent.createChooser(share, shareTitle);
      List<ResolveInfo> acts = context.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

      // Grants read and write on the content uri to every app that can answer the chooser, since
      // the receiving app is not known in advance.
      for (ResolveInfo act : acts) {
        context.grantUriPermission(act.activityInfo.packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      }

      context.startActivity(shareIntent);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * The existence check runs before the delete, so the image is added to the gallery only the
   * first time a given title is saved; returns the path, or null if compression or writing fails.
   */
  public static String saveBitmap(Bitmap bitmap, String title) {
    String fileName = AppHelper.getApplication().getExternalFilesDir(null) + Strings.decrypt("", "") + title + Strings.decrypt("", "");
    boolean notExists = !PlainFiles.exists(fileName);
    FileUtils.deleteFile(fileName);

    try (FileOutputStream out = new FileOutputStream(fileName)) {
      boolean result = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
      out.flush();
      out.close();
      if (result) {
        if (notExists) {
          AppHelper.runOnUiThread(() -> {
            insertImageToGallery(fileName, title);
          });
        }

        return fileName;
      } else {
        return null;
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return null;
  }

  public static void openUrlDefault(Activity context, String url, String pkgName) {
    openUrlNoFlag(context, url, pkgName);
  }

  /**
   * Tries routes in order: two hidden url prefixes that open the circle screen, then a named
   * package with a launchable activity, then a hidden marker sent to openUri, and otherwise the
   * in-app web activity.
   */
  public static void openUrl(Activity context, String url, String pkgName, boolean external) {
    // a hidden prefix or marker left blank matches no url, as it would otherwise match every one
    if (!Strings.decrypt("", "").isEmpty() && url.startsWith(Strings.decrypt("", ""))) {
      Uri uri = Uri.parse(url);
      // The host must be a decimal integer; anything else throws NumberFormatException straight to
      // the caller.
      int id = Integer.parseInt(uri.getHost());
      context.startActivity((new Intent(context, DrarobexCircleAPPActivity.class)).putExtra(Strings.decrypt("", ""), id));
    } else if (!Strings.decrypt("", "").isEmpty() && url.startsWith(Strings.decrypt("", ""))) {
      Uri uri = Uri.parse(url);
      int id = Integer.valueOf(uri.getHost());
      Intent intent = new Intent(context, DrarobexCircleAPPActivity.class);
      intent.putExtra(Strings.decrypt("", ""), 1);
      intent.putExtra(Strings.decrypt("", ""), id);
      context.startActivity(intent);
    } else if (!isEmptyOrBlank(pkgName)) {
      ResolveInfo ri = findLaunchActivity(pkgName);
      if (ri != null) {
        Intent intent = new Intent();
        intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        // NEW_TASK is needed because the activity is started from the application context, not an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppHelper.getApplication().startActivity(intent);
      } else {
        Intent intent = new Intent(context, DrarobexWebActivity.class);
        intent.setData(Uri.parse(url));
        intent.putExtra(Strings.decrypt("", ""), external);
        context.startActivity(intent);
      }
    } else if (!Strings.decrypt("", "").isEmpty() && url.contains(Strings.decrypt("", ""))) {
      openUri(url);
    } else {
      Intent intent = new Intent(context, DrarobexWebActivity.class);
      intent.setData(Uri.parse(url));
      intent.putExtra(Strings.decrypt("", ""), external);
      context.startActivity(intent);
    }

  }

  /**
   * Uses the application context, so NEW_TASK is required; any failure to resolve or start is
   * printed and swallowed.
   */
  public static void openUri(String url) {
    try {
      Intent intent = new Intent(Strings.decrypt("", ""), Uri.parse(url));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addCategory(Strings.decrypt("", ""));
      AppHelper.getApplication().startActivity(intent);
    } catch (Throwable e) {
      e.printStackTrace();
    }

  }

  /**
   * Depth-first search by reference; the parent itself is not compared, only its descendants.
   */
  public static boolean containsView(ViewGroup parent, View target) {
    int count = parent.getChildCount();

    for (int i = 0; i < count; ++i) {
      View child = parent.getChildAt(i);
      if (child == target) {
        return true;
      }

      if (child instanceof ViewGroup && containsView((ViewGroup) child, target)) {
        return true;
      }
    }

    return false;
  }

  public static void openUrlFlagged(Activity context, String url, String pkgName) {
    openUrl(context, url, pkgName, true);
  }

  // Marks the activity translucent once, then invokes a hidden Activity method through reflection.
  public static void setActivityTranslucent(BaseActivity activity) {
    // The flag is set before the reflective attempt, so a failure is not retried on later calls.
    if (!activity.interactive) {
      activity.interactive = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        activity.setTranslucent(true);
      }

      Class matchedClass = null;

      try {
        Class[] declaredClasses = Activity.class.getDeclaredClasses();
        int length = declaredClasses.length;

        for (int i = 0; i < length; ++i) {
          Class clazz = declaredClasses[i];
          // If several nested classes match, the last one wins.
          if (clazz.getSimpleName().contains(Strings.decrypt("", ""))) {
            matchedClass = clazz;
          }
        }

        Method method = Activity.class.getDeclaredMethod(Strings.decrypt("", ""), matchedClass, ActivityOptions.class);
        method.setAccessible(true);
        method.invoke(activity, null, null);
      } catch (Throwable e) {
        e.printStackTrace();
      }

    }
  }

  public static void openUrlNoFlag(Activity context, String url, String pkgName) {
    openUrl(context, url, pkgName, false);
  }

  /**
   * Maps t from 0 to 1 onto a small sine curve symmetric about 0.5: t=0 gives about -0.233, t=0.5
   * gives 0, t=1 about 0.233.
   */
  public static float sineEase(float t) {
    return (float) Math.sin((float) ((t - 0.5F) * 0.4712389167638204));
  }

  /**
   * Deletes everything inside the directory but not the directory itself; a plain file makes
   * listFiles return null and throws, and the first failed delete throws, leaving the rest in
   * place.
   */
  public static void deleteRecursive(File fileOrDirectory) throws IOException {
    File[] files = fileOrDirectory.listFiles();
    if (files == null) {
      throw new IOException(Strings.decrypt("", "") + fileOrDirectory);
    } else {
      for (File child : files) {
        // A directory must be emptied before delete can succeed on it.
        if (child.isDirectory()) {
          deleteRecursive(child);
        }

        if (!child.delete()) {
          throw new IOException(Strings.decrypt("", "") + child);
        }
      }

    }
  }

  public static void openUrlFlaggedSimple(Activity context, String url) {
    openUrlFlagged(context, url, null);
  }

  public static void openUrlSimple(Activity context, String url) {
    openUrlNoFlag(context, url, null);
  }

  /**
   * Runs a hidden command and takes the text after the first hidden separator, with newlines
   * removed; returns it only if it equals this app's installed APK path, else null.
   */
  public static String verifyApkPath() {
    Runtime runtime = Runtime.getRuntime();

    try {
      Process proc = runtime.exec(String.format(Strings.decrypt("", ""), Strings.decrypt("", "")));
      BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
      StringBuffer output = new StringBuffer();

      int read;
      char[] buffer = new char[1024];

      while ((read = reader.read(buffer)) != -1) {
        output.append(buffer, 0, read);
      }

      reader.close();
      String value = output.toString();
      if (!isEmptyOrBlank(value)) {
        // When the separator is absent, indexOf gives -1, so the whole output is compared.
        String path = value.substring(value.indexOf(Strings.decrypt("", "")) + 1).replaceAll("\n", "");
        return AppHelper.getApplication().getApplicationInfo().sourceDir.equals(path) ? path : null;
      } else {
        return null;
      }
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Writes big-endian: 0x01020304 becomes bytes 1, 2, 3, 4; offset through offset+3 must fit in
   * the array.
   */
  public static final void writeInt(byte[] array, int offset, int value) {
    array[offset] = (byte) (value >> 24 & 255);
    array[offset + 1] = (byte) (value >> 16 & 255);
    array[offset + 2] = (byte) (value >> 8 & 255);
    array[offset + 3] = (byte) (value & 255);
  }

  /**
   * Null is returned as null, and an unsupported hidden charset name returns the input unencoded.
   */
  public static final String urlEncode(String s) {
    if (s == null) {
      return s;
    } else {
      try {
        return URLEncoder.encode(s, Strings.decrypt("", ""));
      } catch (UnsupportedEncodingException e) {
        return s;
      }
    }
  }
}
