/*
 * Static Android helpers with several distinct jobs: reflection lookups that walk a class's
 * superclass chain, package-manager queries for launchable activities, link routing that picks an
 * in-app screen, a web screen, an installed app or an external handler, dp-to-pixel and byte-size
 * formatting, bitmap saving and sharing, shell command execution, and per-thread random byte
 * generation. Most string constants are produced at run time by StringDecoder.decode. Shared state
 * sits in public static fields: a click timestamp, lazily cached digest, signature-hash and
 * dimension values that are recomputed while they still look empty, and ThreadLocal holders for a
 * SecureRandom and a reusable 12-byte buffer. saveBitmapToGallery feeds shareBitmap and
 * shareInviteCard, findResolveInfo backs isPackageInstalled and openLinkInternal, and the openLink
 * variants all funnel into openLinkInternal.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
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
import com.drarobex.main.util.Signature;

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

/**
 * 应用工具类
 */
public abstract class AppUtils {

    /**
     * Time in milliseconds of the previous isFastClick call. isFastClick overwrites it on every
     * call, so the 500 ms window is measured from the last call, not from the last click that was
     * let through.
     */
    public static long lastClickTime;

    /**
     * Both charsets are the platform default, so the two fields always hold the same value.
     */
    public static final Charset charsetFirst = Charset.defaultCharset();
    public static final Charset charsetSecond = Charset.defaultCharset();
    /**
     * Pixel size resolved by getCachedDimension; a value of 0 or less means it is not resolved
     * yet, and the resource lookup is retried on the next call.
     */
    public static int cachedDimension;

    /**
     * Twenty-four suffixes checked by hasKnownSuffix; each is decoded once, when the class
     * initializes.
     */
    public static String[] fileSuffixes = {
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", "")
    };

    /**
     * One SecureRandom per thread, created lazily by getThreadRandom. The raw ThreadLocal type is
     * why getThreadRandom casts the stored value.
     */
    public static ThreadLocal threadRandom = new ThreadLocal();
    /**
     * One 12-byte array per thread, created lazily by getThreadBuffer. nextSecureBytes overwrites
     * and returns this same array on every call from a thread, so a caller that keeps the bytes
     * must copy them, as createClientToken does.
     */
    public static final ThreadLocal threadBuffer = new ThreadLocal();

    /**
     * Cached by getSignatureHash; null, or anything isEmptyString treats as empty, makes the next
     * call recompute it.
     */
    public static String signatureHash = null;
    /**
     * Cached by getCachedDigest under the same rule: it is recomputed whenever isEmptyString
     * reports it as empty.
     */
    public static String cachedDigest = null;

    /**
     * Compiled once at class load and used by matchesPattern together with secondPattern.
     */
    public static final Pattern firstPattern = Pattern.compile(
            StringDecoder.decode("", ""));
    public static final Pattern secondPattern = Pattern.compile(
            StringDecoder.decode("", ""));

    /**
     * 获取其他应用的入口
     * @return
     */
    public static CopyOnWriteArrayList getAppEntries() {
        // The decoded action and category are the same ones findResolveInfo uses, so both methods
        // see the same set of activities.
        Intent intent = new Intent();
        intent.setAction(StringDecoder.decode("", ""));
        intent.addCategory(StringDecoder.decode("", ""));
        PackageManager pm = App.getAppContext().getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
        // No matching activity gives null rather than an empty list, so callers must check for
        // null.
        if (activities.isEmpty()) {
            return null;
        } else {
            CopyOnWriteArrayList<AppEntry> list = new CopyOnWriteArrayList<>();
            HashSet<String> packages = new HashSet<>();
            Iterator iterator = activities.iterator();

            // The inner do-while skips every ResolveInfo whose package is already in the set,
            // because HashSet.add returns false for a duplicate. As a result only the first
            // activity of each package yields an entry.
            while(true) {
                ResolveInfo activity;
                do {
                    if (!iterator.hasNext()) {
                        return list;
                    }

                    activity = (ResolveInfo)iterator.next();
                } while(!packages.add(activity.activityInfo.packageName));

                // The app's own package still goes into the set, but it never becomes an entry, so
                // the list holds other apps only.
                if (!App.getAppContext().getPackageName().equals(activity.activityInfo.packageName)) {

                    AppEntry entry = new AppEntry();
                    // Every entry starts unchecked, and its icon and label are loaded through the
                    // same PackageManager that ran the query.
                    entry.checked = false;
                    entry.icon = activity.loadIcon(pm);
                    entry.label =  activity.loadLabel(pm);
                    entry.packageName =  activity.activityInfo.packageName;
                    list.add(entry);
                }
            }
        }
    }

    public static final String getCachedDigest() {
        // The digest is computed at most once per process unless the cached text counts as empty.
        // The concatenation with "" turns the hash result into a String before it is stored.
        if (!isEmptyString(cachedDigest)) {
            return cachedDigest;
        } else {
            return cachedDigest = HashUtils.hash(getAppSignature()) + "";
        }
    }

    /**
     * Execute a command
     *
     * @return
     */
    public static String execCommand(String cmd) {
        // The single-string Runtime.exec splits the command on whitespace and runs it without a
        // shell. Only standard output is collected, read until end of stream, and any IOException
        // yields an empty string.
        Runtime runtime = Runtime.getRuntime();
        try {

            Process proc = runtime.exec(cmd);
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));

            StringBuffer stdout = new StringBuffer();

            // Output is copied in chunks of up to 1024 chars, using only the count returned by
            // each read, so a final partial chunk is not padded.
            char[] buffer = new char[1024];
            int read;
            while( (read = stdInput.read(buffer)) != -1){
                stdout.append(buffer, 0, read);
            }
            stdInput.close();
            return stdout.toString();

        } catch (IOException e) {
            return "";
        }
    }

    public static String getSystemLanguage() {
        // Returns the language code of the default Locale, for example "en"; isTargetLanguage
        // compares against this value.
        return Locale.getDefault().getLanguage();
    }

    /**
     * 获取字段值
     * @param object 对象
     * @param name 名字
     * @return ret
     */
    public static Object getFieldValue(Object object, String name) {
        // A null object gives null at once, before any reflection.
        if(object == null)
            return null;

        Object retVal = null;
        Field field = null;
        Class cls = object.getClass();

        // getDeclaredField sees only fields declared on that exact class and throws when the name
        // is absent. The exception is ignored and the search moves to the superclass, up to Object
        // and then null. The first class that declares the name wins, so a subclass field shadows
        // a superclass field of the same name.
        while (field == null && cls != null) {
            try {
                field = cls.getDeclaredField(name);

                if (field != null) {
                    field.setAccessible(true);
                }
            } catch (Exception ignored) {
            }

            if (field == null) {
                cls = cls.getSuperclass();
            }
        }

        if (field != null) {
            try {
                // Passing the instance also works for static fields. A null return is ambiguous:
                // the field may be missing, access may have failed, or the field may hold null.
                retVal = field.get(object);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        }

        return retVal;
    }

    public static Field findField(Class cls, String name) {

        Field field = null;
        // Same superclass walk as getFieldValue, but it starts from a given class and returns the
        // accessible Field itself, or null when no class in the chain declares the name.
        if (cls == null) {
            return field;
        }

        while (field == null && cls != null) {
            try {
                field = cls.getDeclaredField(name);

                if (field != null) {
                    field.setAccessible(true);
                }
            } catch (Exception ignored) {
            }

            if (field == null) {
                cls = cls.getSuperclass();
            }
        }

        return field;
    }

    /**
     * 获取 URI
     *
     * @param context 上下文
     * @param file 文件
     * @return uri
     */
    public static Uri getFileUri(Context context, File file) {
        // The authority is the package name plus a decoded suffix. It has to match a FileProvider
        // declared by the app, and the file has to lie under that provider's configured paths, or
        // getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(
                context,
                context.getPackageName() + StringDecoder.decode("", ""),
                file
        );
    }

    public static SpannableString styleDigits(String input) {
        SpannableString spannable;
        spannable = new SpannableString(input);
        // Scans for runs of digits, allowing ':' inside a run. For example, "Price 12:30 now"
        // starts a run at index 6, and the space at index 11 closes it, so indexes 6 to 10,
        // "12:30", get styled.
        boolean digitFound = false;
        int start = 0;

        for(int i = 0; i < input.length(); ++i) {
            char c = input.charAt(i);
            if (c >= '0' && c <= '9' && !digitFound) {
                start = i;
                digitFound = true;
            }

            // A run closes on the last character, or on any character that is neither a digit nor
            // ':'. A colon alone never ends a run unless it is the final character.
            if ((i == input.length() - 1 || (c < '0' || c > '9') && c != ':') && digitFound) {
                int end;
                // The last character is included when it is a digit, or in any case when
                // isTargetLanguage is true. For "5x" the span is 0..1 normally, but 0..2 in the
                // target language.
                if ((isTargetLanguage() || c >= '0' && c <= '9') && i == input.length() - 1) {
                    end = input.length();
                } else {
                    end = i;
                }

                // Each run gets three spans: a 20 dp size converted through dpToPx, the main_color
                // colour and bold. The flag is reset so the next digit opens a new run.
                spannable.setSpan(new AbsoluteSizeSpan(dpToPx(20)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(App.getColorCompat(R.color.main_color)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                digitFound = false;
            }
        }

        return spannable;
    }

    public static HashSet setOf(Object... elements) {
        // The initial capacity equals the argument count, and duplicate arguments collapse to one
        // element.
        HashSet set = new HashSet(elements.length);

        Collections.addAll(set, elements);

        return set;
    }

    public static Method findMethod(Class cls, String name, Class... cargs) {

        Method method = null;
        // Same superclass walk as findField. getDeclaredMethod needs the exact declared parameter
        // types, so a subclass type in cargs will not match; the first class that declares the
        // method wins.
        while (method == null && cls != null) {
            try {
                method = cls.getDeclaredMethod(name, cargs);

                if (method != null) {
                    method.setAccessible(true);
                }
            } catch (Exception ignored) {
            }

            if (method == null) {
                cls = cls.getSuperclass();
            }
        }

        return method;
    }

    public static void handleJsonResponse(String response, JsonCallback callback) {
        try {
            JSONObject jsonObj = new JSONObject(response);
            // The status code is read with a default of -1, so a missing or non-numeric code is
            // treated as a failure code.
            int code = jsonObj.optInt(StringDecoder.decode("", ""), -1);

            // Code 1 means success: the payload under a second decoded key is a string that is
            // parsed again as its own JSON object. Code 2 calls no callback at all.
            if (code == 1) {
                jsonObj = new JSONObject(jsonObj.optString(StringDecoder.decode("", "")));

                if (callback != null) {
                    callback.onSuccess(jsonObj);
                }
            } else  if ( code != 2 && callback != null) {
                // Any other code, including -1, is reported with the server's message field, or
                // with the login_activity_fail string when that field is absent.
                callback.onFailure(code, jsonObj.optString(StringDecoder.decode("", ""), App.getAppResources().getString(R.string.login_activity_fail)));
            }


        } catch (Throwable e1) {
            // Throwable is caught, so malformed JSON, a payload that fails to parse, and
            // exceptions thrown from the callback itself all end up here. In that case onFailure
            // is called with code 2, which is why the server's code 2 is not passed on separately.
            // If onSuccess throws, onFailure also runs after it.
            e1.printStackTrace();
            if (callback != null) {
                callback.onFailure(2, App.getAppResources().getString(R.string.login_activity_fail));
            }
        }
    }

    public static byte[] nextSecureBytes() {
        // Fills the thread's shared 12-byte buffer and returns that same array, not a copy.
        byte[] bytes = getThreadBuffer();
        SecureRandom random = getThreadRandom();
        random.nextBytes(bytes);
        // The extra nextInt advances the generator, and its result is discarded.
        random.nextInt();
        return bytes;
    }

    // A fresh random token naming a tunnel channel in its handshake.
    public static byte[] createClientToken() {
        // The clone detaches the token from the per-thread buffer, so later nextSecureBytes calls
        // on this thread cannot change it.
        return nextSecureBytes().clone();
    }
    public static byte[] getThreadBuffer() {
        ThreadLocal cache = threadBuffer;
        byte[] buffer = (byte[]) cache.get();
        // Allocated on first use by each thread, and reused by that thread from then on.
        if (buffer == null) {
            buffer = new byte[12];
            cache.set(buffer);
        }

        return buffer;
    }


    public static int countMatchingFiles() {
        class NameFilter implements FileFilter {
            public boolean accept(File pathname) {
                // Pattern.matches compiles the decoded regex again for every file name it tests,
                // and it requires the whole name to match.
                return Pattern.matches(StringDecoder.decode("", ""), pathname.getName());
            }
        }

        try {
            File dir = new File(StringDecoder.decode("", ""));
            // listFiles returns null when the path is not a readable directory. The length access
            // then throws, the catch returns 1, and so 1 also means the directory could not be
            // listed.
            File[] files = dir.listFiles(new NameFilter());

            return files.length;
        } catch (Exception e) {
            return 1;
        }
    }

    public static long readFileLong() {
        long ret = 0;
        try {
            // The string from getAppSignature is used here as a file path.
            File file = new File(getAppSignature());
            byte[] bytes = FileBytesReader.read(file, 1920431991);
            if (bytes == null) {
                return 0;
            }

            // Only an input of exactly 8 bytes produces a value. More bytes overflow the buffer,
            // and fewer bytes make the absolute getLong(0) run past the limit set by flip. Both
            // throw into the catch, which returns 0.
            ByteBuffer buffer = ByteBuffer.allocate(8);

            buffer.put(bytes);
            buffer.flip();//need flip

            // ByteBuffer is big-endian by default, so bytes 00 .. 00 01 read as 1.
            ret = buffer.getLong(0);
        } catch (Throwable e) {
            e.printStackTrace();
            return ret;
        }

        // One fixed value read from the file is reported as 0, just like a missing or unreadable
        // file.
        if (ret == 3472328296227680304L) {
            return 0;
        }

        return ret;
    }

    public static SecureRandom getThreadRandom() {
        ThreadLocal cache = threadRandom;
        SecureRandom rnd = (SecureRandom) cache.get();
        // Lazily creates one SecureRandom per thread, shared by nextSecureBytes and
        // nextRandomBytes.
        if (rnd == null) {
            rnd = new SecureRandom();
            cache.set(rnd);
        }

        return rnd;
    }

    ////////////////////////////formatFileSize///////////////////////////////

    public static String formatFileSize(long size) {
        String fileSizeString;
        // The thresholds are 1024, 1024², 1024³ and 1024⁴ bytes, and each branch divides by the
        // unit below its threshold. For example, 1536 gives 1536 / 1024.0 = 1.5, which goes to the
        // decoded format. Negative sizes fall into the first branch.
        if(size < 1024L) {
            fileSizeString = size + StringDecoder.decode("", "");
        } else if(size < 1048576L) {
            fileSizeString = String.format(StringDecoder.decode("", ""), size / 1024.0D);
        } else if(size < 1073741824L) {
            fileSizeString = String.format(StringDecoder.decode("", ""), size / 1048576.0D);
        } else if(size < 1099511627776L) {
            fileSizeString = String.format(StringDecoder.decode("", ""), size / 1.073741824E9D);
        } else {
            // Sizes of 1024⁴ bytes or more come back as a bare byte count with no unit.
            fileSizeString = String.valueOf(size);
        }

        return fileSizeString;
    }

    public static String formatFileSizeSimple(long size) {
        String fileSizeString;
        if(size < 1024L) {
            // Same thresholds and divisors as formatFileSize; each branch has its own decoded
            // format or suffix. The difference is that sizes of 1024⁴ or more get a decoded suffix
            // appended.
            fileSizeString = size + StringDecoder.decode("", "");
        } else if(size < 1048576L) {
            fileSizeString = String.format(StringDecoder.decode("", ""), size / 1024.0D);
        } else if(size < 1073741824L) {
            fileSizeString = String.format(StringDecoder.decode("", ""), size / 1048576.0D);
        } else if(size < 1099511627776L) {
            fileSizeString = String.format(StringDecoder.decode("", ""), size / 1.073741824E9D);
        } else {
            fileSizeString = size + StringDecoder.decode("", "");
        }

        return fileSizeString;
    }


    /**
     * 系统语言是否为指定语言
     * @return
     */
    public static boolean isTargetLanguage() {
        // Compares the decoded language code with the default locale's language; styleDigits uses
        // the result to decide the final character of a run.
        return StringDecoder.decode("", "").equals(getSystemLanguage());
    }

    public static int getCachedDimension() {
        // getIdentifier returns 0 when the named resource does not exist. In that case
        // cachedDimension stays 0, and the lookup is repeated on every call.
        if (cachedDimension <= 0) {
            int resId =  App.getAppResources().getIdentifier(StringDecoder.decode("", ""),
                    StringDecoder.decode("", ""), StringDecoder.decode("", ""));
            if (resId > 0) {
                cachedDimension = App.getAppResources().getDimensionPixelSize(resId);
            }

        }

        return cachedDimension;
    }

    public static String execShellLine(String command) {
        BufferedReader in = null;

        try {
            // A decoded prefix is joined to the command, and the single-string exec then splits
            // the result on whitespace.
            Process process =
                    Runtime.getRuntime().exec(StringDecoder.decode("", "") + command);
            in = new BufferedReader(
                    new InputStreamReader(process.getInputStream()), 4096);
            // Only the first line of standard output is read; an empty output gives null.
            String line = in.readLine();

            in.close();
            return  (line != null) ? line : null;

        } catch (IOException e) {
            if (in != null) {
                try { in.close(); } catch (IOException ignored) {}
            }

            // On IOException the method returns null, the same result as when the command prints
            // nothing.
            return null;
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException ignored) {}
            }
        }
    }

    public static long getTodayStartMillis() {
        // Uses the default time zone. A call at 15:42:10.123 returns 00:00:00.000 of the same
        // local date.
        Calendar calender = Calendar.getInstance();
        calender.set(Calendar.SECOND, 0);
        calender.set(Calendar.MINUTE, 0);
        calender.set(Calendar.HOUR_OF_DAY, 0);
        calender.set(Calendar.MILLISECOND, 0);
        return calender.getTimeInMillis();
    }

    /**
     * 根据路径打开文件
     *
     * @param path
     */
    public static final void openFile(Context ctx, String path) {
        // Empty paths, as judged by isEmptyString, are ignored without starting anything.
        if (isEmptyString(path)) {
            return;
        }

        AppLog.log(StringDecoder.decode("", ""), path);

        path.toLowerCase();
        File file = new File(path);
        // A missing or unreadable file is silently skipped.
        if (file.exists() && file.canRead()) {
            Intent intent = new Intent(StringDecoder.decode("", ""));
            // NEW_TASK lets the intent start from a non-Activity context such as the application
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //如果 SDK 版本 >= 24，即： Build.VERSION.SDK_INT >= 24  需要用以下代码
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri uri = FileProvider.getUriForFile(
                        ctx,
                        StringDecoder.decode("", ""),
                        file
                );

                intent.setDataAndType(uri, StringDecoder.decode("", ""));
            } else {
                intent.setDataAndType(Uri.fromFile(file), StringDecoder.decode("", ""));
            }
            // If no installed app handles the intent, startActivity throws, and nothing here
            // catches it.
            ctx.startActivity(intent);
        }
    }


    public static boolean isSubclassOf(Class clazz, Class targetClass) {
        // Follows superclasses only, so implemented interfaces never match. Returns true when
        // clazz equals targetClass itself, and false for a null clazz.
        while (clazz != null) {
            if (clazz.equals(targetClass)) {
                return true;
            }
            clazz = clazz.getSuperclass();
        }

        return false;
    }

    /**
     * 防止快速点击引起的异常
     *
     * @return
     */
    public static synchronized boolean isFastClick() {
        long currentTime = System.currentTimeMillis();
        // The limit is inclusive. Calls at 1000 and 1400 ms make the second one return true; a
        // next call at 2000 ms sees 600 ms and returns false. The very first call compares against
        // 0 and returns false.
        boolean isAllowFastClick = (currentTime - lastClickTime) <= 500;
        lastClickTime = currentTime;
        return isAllowFastClick;
    }


    /**
     * 字符串是否为空或无效字符串
     *
     * @param text 字符串
     * @return 是否为空或无效
     */
    public static boolean isEmptyString(String text) {

        // Null and whitespace-only strings count as empty. Any other string counts as empty only
        // when it equals one decoded sentinel, ignoring case.
        boolean isInValid = text == null || text.trim().length() == 0;
        if (!isInValid) {
            return text.equalsIgnoreCase(StringDecoder.decode("", ""));
        }

        return isInValid;
    }


    /**
     * 是否已安装指定包名的程序
     *
     * @param packinfo
     * @return
     */
    public static final boolean isPackageInstalled(String packageName) {
        // A package is reported only if it has an activity matching findResolveInfo's decoded
        // action and category; an installed package without one gives false.
        return findResolveInfo(packageName) != null;
    }


    /**
     * 字符串是否匹配任一预设正则
     *
     * @param text 变量
     * @return 是否匹配
     */
    public static boolean matchesPattern(String text) {
        // Uses matches(), so the whole string must fit one of the two patterns; a match of a
        // substring is not enough.
        return firstPattern.matcher(text).matches() || secondPattern.matcher(text).matches();
    }

    /**
     * 距离
     *
     * @param p1
     * @param p2
     * @return
     */
    public static int distance(Point p1, Point p2) {
        // Gives the Euclidean distance, truncated toward zero. For example, (0,0) and (3,4) give
        // 5, while (0,0) and (1,1) give 1.41, which becomes 1.
        int dx = p1.x - p2.x;
        int dy = p1.y - p2.y;
        return (int) Math.sqrt((dx * dx) + (dy * dy));
    }


    /**
     * 字符串是否以已知前缀开头或以已知后缀结尾
     *
     * @param key
     * @return
     */
    public static boolean hasKnownSuffix(String key) {
        // Returns true if the key starts with either of two decoded prefixes, or ends with any
        // entry of fileSuffixes, checked in array order.
        if (key.startsWith(StringDecoder.decode("", "")) || key.startsWith(StringDecoder.decode("", ""))) {
            return true;
        }

        for(int i = 0; i < fileSuffixes.length; ++i) {
            String suffix = fileSuffixes[i];

            if(key.endsWith(suffix)) {
                return true;
            }
        }

        return false;
    }


    public static float computeSlope(Point p1, Point p2) {
        // Divides the x difference by the y difference in float, so (4,2) and (0,0) give 2.0.
        // Equal y values give Infinity, or NaN when the points coincide, instead of throwing.
        return (float)(p1.x - p2.x) / (float)(p1.y - p2.y);
    }

    public static final PackageInfo getPackageArchiveInfo(Context ctx,  String packageArchivePath) {
        // Returns null for an empty path, for any exception (which is logged), or when
        // PackageManager cannot parse the archive.
        if (isEmptyString(packageArchivePath)) {
            return null;
        }

        try {
            PackageManager pm = ctx.getPackageManager();
            return  pm.getPackageArchiveInfo(packageArchivePath, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            AppLog.error(e);
            return null;
        }
    }

    public static boolean isValidTitle(String title) {
        // The title must be non-empty and at most 49 chars; whitespace counts toward the length.
        return !TextUtils.isEmpty(title) && title.length() < 50;
    }

    public static final String getSignatureHash() {
        if (!isEmptyString(signatureHash)) {
            return signatureHash;
        }
        try {
            // Reads the app's own APK from its code path, and only the first signature is hashed.
            PackageInfo packageInfo = App.getAppContext().getPackageManager().getPackageArchiveInfo(App.getAppContext().getPackageCodePath(), PackageManager.GET_SIGNATURES);
            String signature = packageInfo.signatures[0].toCharsString();

            // An empty signature leaves the cache unchanged, so the old (empty) value is returned
            // and recomputed on the next call.
            if (!isEmptyString(signature)) {
                signatureHash = HashUtils.hash(signature);
            }

            return signatureHash;
        } catch (Exception e) {
            AppLog.error(e);
            return null;
        }
    }

    public static boolean isValidName(String name) {
        // Non-empty and at most 19 chars.
        return !TextUtils.isEmpty(name) && name.length() < 20;
    }

    /**
     * 应用的类加载器能否加载指定类
     */
    public static boolean isAppClassLoaded() {
        boolean isInit = false;
        try {
            // loadClass either returns a class or throws. Only ClassNotFoundException is caught,
            // so other linkage errors propagate to the caller.
            Class clazz = App.getAppContext().getClassLoader().loadClass(StringDecoder.decode("", ""));
            if (clazz != null) {
                isInit = true;
            }
        } catch (ClassNotFoundException e) {
        }

        return isInit;
    }

    /**
     * 启动app
     * @param context ctx
     * @param applicationId applicationId
     */
    public static final void launchApp(Context context, String applicationId) {
        try {
            // Any failure in resolving or starting the launch intent, including a package with no
            // launcher activity, is logged and swallowed.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(applicationId);
            context.startActivity(launchIntent);
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    /**
     * 应用的类加载器能否加载另一个指定类
     */
    public static boolean isSecondaryClassLoaded() {
        boolean isInit = false;
        try {
            // Same check as isAppClassLoaded, using another decoded class name and the same app
            // class loader.
            Class clazz = App.getAppContext().getClassLoader().loadClass(StringDecoder.decode("", ""));
            if (clazz != null) {
                isInit = true;
            }
        } catch (ClassNotFoundException e) {
        }

        return isInit;
    }

    /***
     * 用外部应用打开链接
     *
     * @param url
     */
    public static void openUri(String url) {
        try {
            // Started from the application context, which is why NEW_TASK is set. Every Throwable
            // is printed, so a URL that no app can handle fails silently.
            Intent intent = new Intent(StringDecoder.decode("", ""), Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(StringDecoder.decode("", ""));
            App.getAppContext().startActivity(intent);
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * 系统类加载器能否加载指定类
     */
    public static boolean isSystemClassLoaded() {
        boolean isInit = false;
        try {
            // Unlike the two checks above, this uses the system class loader and catches every
            // Exception.
            Class clazz = ClassLoader.getSystemClassLoader().loadClass(StringDecoder.decode("", ""));
            if (clazz != null) {
                isInit = true;
            }
        } catch (Exception e) {

        }
        return isInit;
    }

    public static String saveBitmapToGallery(Bitmap bmp, String title) {
        // The target path is the app's external files directory, a decoded separator, the title
        // and a decoded extension, so the same title always maps to the same file.
        String saveImagePath = App.getAppContext().getExternalFilesDir(null) + StringDecoder.decode("", "") + title
                + StringDecoder.decode("", "");

        // Existence is recorded before the delete so the gallery registration below happens only
        // for a file that did not exist before.
        boolean exist = FileUtils.exists(saveImagePath);
        FileUtils.deleteFile(saveImagePath);
        try (FileOutputStream fos = new FileOutputStream(saveImagePath)) {
            // JPEG at quality 100. A false return from compress makes the method return null.
            boolean success=bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            if (success) {
                // The MediaStore insert and the media broadcast are posted to the UI thread, so
                // they run after this method has returned the path.
                if (!exist) {
                    final String imagePath = saveImagePath;
                    App.runOnUiThread(() -> {
                        try {
                            MediaStore.Images.Media.insertImage(App.getAppContext().getContentResolver(),
                                    imagePath, title, null);
                            App.getContext().sendBroadcast(
                                new Intent(StringDecoder.decode("", ""),
                                    Uri.fromFile(new File(imagePath)))
                            );
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    });
                }
            } else {
                saveImagePath = null;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            saveImagePath = null;
        } catch (IOException e) {
            e.printStackTrace();
            saveImagePath = null;
        }

        // Returns the saved path, or null when compression or file I/O failed.
        return saveImagePath;
    }

    public static boolean isLongString(String title) {
        // True when the text, after trimming, has more than 5 chars.
        return !TextUtils.isEmpty(title) && title.trim().length() > 5;
    }


    /**
     * 分享邀请图片
     */
    public static void shareInviteCard() {
        // The card is inflated with no parent and is never attached to a window, so it has to be
        // measured and laid out by hand before drawing.
        View shareView = LayoutInflater.from(App.getContext()).inflate(R.layout.invite_share_layout, null);
        ImageView qrCodeView = shareView.findViewById(R.id.invite_share_qr);
        TextView idView = shareView.findViewById(R.id.invite_share_id);
        idView.setText(AccountManager.getInstance().getUserId() +"");

        // The QR code encodes the share title at 156 dp, with the launcher icon as its logo.
        int qrSize = dpToPx(156);
        Bitmap logo = BitmapFactory.decodeResource(App.getAppResources(), R.mipmap.ic_launcher);
        Bitmap qr = QrCodeEncoder.encode(AccountManager.getInstance().getShareTitle(),  qrSize, logo);

        qrCodeView.setImageBitmap(qr);
        // AT_MOST caps the card at 360×640 dp while letting the layout choose a smaller size.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(dpToPx(360), View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(dpToPx(640), View.MeasureSpec.AT_MOST);

        shareView.measure(widthSpec, heightSpec);
        // Layout sets the view's width and height; without it both stay 0, and createBitmap would
        // throw.
        shareView.layout(0, 0,   shareView.getMeasuredWidth(),  shareView.getMeasuredHeight());

        Bitmap cacheBitmap = Bitmap.createBitmap(shareView.getWidth(), shareView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cacheBitmap);
        shareView.draw(canvas);
        // The file name is the absolute value of the user ID plus the title's hash code. For
        // example, ID 100 and hash -250 give "150". The same user and title always give the same
        // name, so the earlier file is replaced and not registered with the gallery again.
        String text = (Math.abs(AccountManager.getInstance().getUserId() + AccountManager.getInstance().getShareTitle().hashCode())) +"";
        saveBitmapToGallery(cacheBitmap, text);
        // Both bitmaps can be recycled here because saveBitmapToGallery compresses synchronously
        // before it returns.
        cacheBitmap.recycle();
        qr.recycle();
    }

    /**
     * 检查 Build.TAGS 与 Build.FINGERPRINT
     */
    public static boolean checkBuildInfo() {
        String tags = Build.TAGS;
        String fingerprint = Build.FINGERPRINT;
        // True when Build.TAGS equals one decoded string or the fingerprint contains another. The
        // decoded value is the receiver of equals, so a null TAGS just compares false.
        return StringDecoder.decode("", "").equals(tags) || fingerprint.contains(StringDecoder.decode("", ""));
    }

    /**
     * 设置字段值
     * @param object 对象
     * @param name 名字
     * @param value 值
     */
    public static void setFieldValue(Object object, String name, Object value) {
        // Does nothing for a null object or an empty name, and finds the field with the same
        // superclass walk as getFieldValue.
        if (object != null && !TextUtils.isEmpty(name)) {
            Class cls = object.getClass();
            Field field = null;
            while (field == null && cls != null) {
                try {
                    field = cls.getDeclaredField(name);
                    if (field != null) {
                        field.setAccessible(true);
                    }
                } catch (Throwable ignored) {
                }
                if (field == null) {
                    cls = cls.getSuperclass();
                }
            }
            if (field != null) {
                try {
                    // Errors such as a value of the wrong type or a final field are printed, and
                    // the object is left unchanged.
                    field.set(object, value);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                // A missing field is reported on stderr with print, without a trailing newline.
                System.err.print(name + StringDecoder.decode("", "") + object.getClass().getName());
            }
        }
    }

    /**
     * 指定路径中是否有任一存在
     */
    public static boolean anyPathExists() {
        String[] paths = { StringDecoder.decode("", ""),
                StringDecoder.decode("", ""),
                StringDecoder.decode("", ""),
                StringDecoder.decode("", ""),
                StringDecoder.decode("", ""),
                StringDecoder.decode("", ""),
                StringDecoder.decode("", ""),
                StringDecoder.decode("", ""),
                StringDecoder.decode("", ""),
                StringDecoder.decode("", "")};
        // Checks the ten decoded paths in order and stops at the first one that exists.
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static void shareBitmap(Context context, Bitmap image, String title) {
        try {
            // If the save fails, path is null, new File(null) throws, and the catch below ends the
            // share without showing anything.
            String path = saveBitmapToGallery(image, title);
            Uri uri = getFileUri(context, new File(path));

            Intent share = new Intent(StringDecoder.decode("", ""));
            share.setType(StringDecoder.decode("", ""));
            share.putExtra(StringDecoder.decode("", ""), uri);

            Intent shareIntent = Intent.createChooser(share, title);
            List<ResolveInfo> infoList =context.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo info:infoList) {
                // Grants read and write access on the content URI to every package resolved for
                // the chooser intent.
                context.grantUriPermission(info.activityInfo.packageName,uri,Intent.FLAG_GRANT_READ_URI_PERMISSION|
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            context.startActivity(shareIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 执行指定命令，是否有输出
     */
    public static boolean commandHasOutput() {
        boolean ret = false;
        Process process = null;
        BufferedReader reader = null;
        // The array form passes the program and its one argument as they are, with no whitespace
        // splitting.
        String[] command = new String[] { StringDecoder.decode("", ""), StringDecoder.decode("", "") };
        try {
            process = Runtime.getRuntime().exec(command);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            // Only the first line matters: any output at all gives true, and any Throwable gives
            // false.
            if (line != null) {
                ret = true;
            }
        } catch (Throwable th) {
            return false;
        } finally {
            if (process != null) {
                // Destroying the process in finally ends it even when it has not exited yet.
                process.destroy();
            }
        }
        return ret;
    }

    public static void openLink(Activity activity, String url,  String packageName) {
        // Same as openLinkDirect: the external flag is false.
        openLinkDirect(activity, url, packageName);
    }

    public static boolean matchesFormat(String orderCode) {
        // String.matches requires the whole code to match the decoded regex.
        return !TextUtils.isEmpty(orderCode) && orderCode.matches(StringDecoder.decode("", ""));
    }

    public static void openLinkInternal(Activity activity, String url,  String packageName, boolean external) {

        // The first decoded scheme prefix opens DrarobexCircleAPPActivity with the URL host parsed
        // as an int. A non-numeric host throws NumberFormatException, and nothing here catches it.
        if (url.startsWith(StringDecoder.decode("", ""))) {
            Uri uri = Uri.parse(url);
            activity.startActivity(new Intent(activity, DrarobexCircleAPPActivity.class)
                    .putExtra(StringDecoder.decode("", ""), Integer.parseInt(uri.getHost())));
        } else if (url.startsWith(StringDecoder.decode("", ""))) {
            Uri uri = Uri.parse(url);
            int id = Integer.valueOf(uri.getHost());
            Intent intent = new Intent(activity, DrarobexCircleAPPActivity.class);
            intent.putExtra(StringDecoder.decode("", ""), 1);
            intent.putExtra(StringDecoder.decode("", ""), id);
            activity.startActivity(intent);
        } else {
            // When a package name is given and that package has a matching activity, that exact
            // component is launched from the application context with NEW_TASK. Otherwise the URL
            // opens in DrarobexWebActivity.
            if (!isEmptyString(packageName)) {
                ResolveInfo ri = findResolveInfo(packageName);
                if (ri != null) {
                    Intent intent = new Intent();
                    intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getAppContext().startActivity(intent);
                } else {
                    Intent intent = new Intent(activity, DrarobexWebActivity.class);
                    intent.setData(Uri.parse(url));
                    intent.putExtra(StringDecoder.decode("", ""), external);
                    activity.startActivity(intent);
                }
            } else {
                // With no package name, a URL containing a decoded marker goes out through
                // openUri; every other URL opens in DrarobexWebActivity, carrying the external
                // flag.
                if (url.contains(StringDecoder.decode("", ""))) {
                    openUri(url);
                } else {
                    Intent intent = new Intent(activity, DrarobexWebActivity.class);
                    intent.setData(Uri.parse(url));
                    intent.putExtra(StringDecoder.decode("", ""), external);
                    activity.startActivity(intent);
                }
            }
        }
    }

    public static void closeQuietly(Closeable... closeables) {
        // A null array and null entries are skipped. Each close failure is printed, and closing
        // continues with the remaining closeables.
        if (closeables != null) {
            for (Closeable closeable:closeables) {
                if (closeable != null) {
                    try {
                        closeable.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        }
    }

    public static void openLinkInApp(Activity activity,  String url,  String packageName) {
        // Passes true as the external flag.
        openLinkInternal(activity, url, packageName, true);
    }

    public static boolean containsView(ViewGroup parent, View childView) {
        // Depth-first search through all descendants, compared by reference; parent itself never
        // counts as a match.
        final int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = parent.getChildAt(i);
            if (child == childView) {
                return true;
            }

            if (child instanceof ViewGroup && containsView((ViewGroup) child, childView)) {
                return true;
            }
        }
        return false;
    }

    public static float sineEase(float t) {
        // t = 0.5 maps to 0, and inputs the same distance on either side of 0.5 give results of
        // equal size and opposite sign.
        return (float) Math.sin((float) ((t - 0.5f) * 0.4712389167638204));
    }

    public static void openLinkDirect(Activity activity,  String url,  String packageName) {

        // Passes false as the external flag.
        openLinkInternal(activity, url, packageName, false);
    }

    public static void setTranslucentActivity(BaseActivity activity) {
        // The interactive flag is set before the attempt, so it runs at most once per activity,
        // even if the reflection below fails.
        if (activity.interactive) {
            return;
        }
        activity.interactive = true;
        // On API 30 and above the public setTranslucent is called first, and the reflective call
        // below is still attempted after it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            activity.setTranslucent(true);
        }
        try {
            Class[] classes = Activity.class.getDeclaredClasses();
            Class<?> clazzTransParent = null;
            // If several nested classes of Activity match the decoded text, the last one in the
            // array wins.
            for (Class clazz : classes) {
                if (clazz.getSimpleName().contains(StringDecoder.decode("", ""))) {
                    clazzTransParent = clazz;
                }
            }

            Method method = Activity.class.getDeclaredMethod(StringDecoder.decode("", ""), clazzTransParent, ActivityOptions.class);
            method.setAccessible(true);
            // The hidden method is called with null for both arguments, and every Throwable is
            // printed and swallowed.
            method.invoke(activity, null, null);
        } catch (Throwable e1) {
            e1.printStackTrace();
        }
    }

    public static void openLinkNoTitle(Activity activity, String url) {
        // Null package name with the external flag true.
        openLinkInternal(activity, url, null, true);
    }

    public static void deleteRecursively(File f) throws IOException {

        // Deletes everything inside f but never f itself. A null listing, meaning f is not a
        // readable directory, is reported as an IOException.
        File[] files = f.listFiles();

        if (files == null) {
            throw new IOException(StringDecoder.decode("", "") + f);
        }

        for (File child : files){
            if (child.isDirectory()) {
                // A subdirectory is emptied first so its own delete below can succeed.
                deleteRecursively(child);
            }

            // Stops at the first entry that cannot be deleted, leaving that entry and any not yet
            // visited in place.
            if (!child.delete()) {
                throw new IOException(StringDecoder.decode("", "") + child);
            }
        }
    }

    public static void openLinkNoTitleDirect(Activity activity, String url) {
        // Null package name with the external flag false.
        openLinkInternal(activity, url, null, false);
    }

    public static final int dipToPxContext(Context context, int value) {
        return dipToPxRes(context.getResources(), value);
    }


    public static ThreadFactory newThreadFactory(String tname, boolean isDaemon) {
        // Every thread from this factory gets the same name tname and the given daemon flag.
        return new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, tname);
                thread.setDaemon(isDaemon);
                return thread;
            }
        };
    }

    /**
     * 根据给定的参数获取 px
     *
     * @param resource 资源
     * @param value
     * @return
     */
    public static final int dipToPxRes(Resources resource, int value) {

        // Adding 1.0 before truncating rounds up by almost a whole pixel. For example, 10 dp at
        // density 2.0 gives 21 here, but 20 from dpToPxWithContext.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resource.getDisplayMetrics()) + 1.0f);
    }

    public static void showToast(int resId) {
        // Posting to the UI thread makes this callable from any thread; the string is resolved
        // when the runnable runs.
        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.getAppContext(), App.getAppContext().getString(resId), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 根据给定的参数获取 px
     *
     * @param dip   参数
     * @return
     */
    public static final int dpToPx(int dip) {
        // Uses the application context, so it needs no caller context.
        return dpToPxWithContext(App.getAppContext(), dip);
    }



    /**
     * 对文本进行 urlEncode，编码
     *
     * @param src
     * @return
     */
    public static final String urlEncode(String src) {
        // A null input is returned as is. If the decoded encoding name is unsupported, the text is
        // returned unencoded.
        if (src == null) {
            return src;
        }

        try {
            return URLEncoder.encode(src, StringDecoder.decode("", ""));
        } catch (UnsupportedEncodingException e) {
        }

        return src;
    }

    /**
     * 根据给定的参数获取 px
     *
     * @param context 上下文
     * @param dip
     * @return
     */
    public static final int dpToPxWithContext(Context context, int dip) {
        // The density stays 0 when the resources or display metrics are missing, and every result
        // is then 0.
        float density = 0;
        if (context.getResources() != null) {
            if (context.getResources().getDisplayMetrics() != null)
                density = context.getResources().getDisplayMetrics().density;
        }

        // Rounds to the nearest pixel. For example, 15 dp at density 2.75 gives 41.25 + 0.5 =
        // 41.75, which becomes 41.
        return (int) (dip * density + 0.5f);
    }

    /**
     * Write an int as big endian into the given array at the offset
     *
     * @param arr The array to write the big endian to
     * @param offset The offset into the array
     * @param value The value to write into the array
     */
    public static final void writeIntBigEndian(byte[] arr, int offset, int value) {
        int off = offset;

        // Writes four bytes, most significant first, to arr[offset] .. arr[offset + 3]. For
        // example, 0x01020304 becomes 01 02 03 04. The array needs at least offset + 4 bytes, or
        // it throws after a partial write.
        arr[off] = (byte) ((value >> 24) & 0xff);
        ++off;
        arr[off] = (byte) ((value >> 16) & 0xff);
        ++off;
        arr[off] = (byte) ((value >> 8) & 0xff);
        ++off;
        arr[off] = (byte) (value & 0xff);
        ++off;
    }

    public static void initApp(Context ctx) {
    }

    public static String getAppSignature() {
        // The result is hashed by getCachedDigest and used as a file path by readFileLong.
        return Signature.ga();
    }

    /**
     * generate random bytes
     *
     * @return
     */
    public static byte[] nextRandomBytes() {
        // Same steps as nextSecureBytes, but it fills whatever array
        // RandomBytesSource.threadBuffer returns and hands that array back.
        byte[] bytes = RandomBytesSource.threadBuffer();
        SecureRandom random = getThreadRandom();
        random.nextBytes(bytes);
        random.nextInt();
        return bytes;
    }

    /**
     *
     * @param packinfo
     * @return
     */
    public static ResolveInfo findResolveInfo(String packageName) {
        Intent intent = new Intent();
        // Same decoded action and category as getAppEntries, so both methods see the same
        // activities.
        intent.setAction(StringDecoder.decode("", ""));
        intent.addCategory(StringDecoder.decode("", ""));

        PackageManager pm = App.getAppContext().getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
        if (activities != null && activities.size() != 0) {
            for (ResolveInfo ri : activities) {
                // Returns the first activity of that package in PackageManager order; a null
                // packageName throws here.
                if (packageName.equals(ri.activityInfo.packageName)) {
                    return ri;
                }
            }
        }
        return null;
    }
}
