/*
 * Static helpers with no fields: date formatting and parsing in the China locale, package and
 * signature lookups, JSON for product and registration lists, status bar styling, APK install and
 * a persistent device id. getDeviceId prefers the telephony id and otherwise falls back to a file
 * named "torderaDevice". That file is located through getDataDir, which picks either getSharePath
 * or getDiskCacheDir, so saveDeviceId and loadDeviceId only find each other's file while both
 * resolve the same directory.
 */
package com.tordera.loan.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.tordera.loan.R;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.model.Notification;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    public static int getTodayMmdd() {
        // Formats today as "MMdd" and parses it to an int, so the 5th of March gives 305. Later
        // days in the same year always give larger values.
        return Integer.valueOf(formatTime(System.currentTimeMillis(), "MMdd"));
    }

    /**
     * 通过应用图标名获取该图标的 id.
     *
     * @param resName 在 mipmap 中的图标的名称.
     */
    public static int getMipmapResId(String resName) {
        // Scans the generated R.mipmap constants for a field with exactly this name. An unknown
        // name, or a reflection failure, returns 0, which is not a valid resource id.
        Field[] fields = R.mipmap.class.getFields();
        try {
            for (Field image : fields) {
                if (image.getName().equals(resName)) {
                    // The fields are static, so the instance handed to get() is ignored, but
                    // newInstance() still needs a no-arg constructor.
                    return (int) image.get(R.mipmap.class.newInstance());
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 字符串转为毫秒.
     */
    public static long parseDateTime(String date, String format) throws ParseException {
        // Throws ParseException when the text does not match the pattern; the device's default
        // time zone applies.
        return new SimpleDateFormat(format, Locale.CHINA).parse(date).getTime();
    }

    /**
     * 毫秒转为格式字符串.
     */
    public static String formatTime(long time, String format) {
        return new SimpleDateFormat(format, Locale.CHINA).format(new Date(time));
    }

    public static String getAppSignature(Context context) {
        String md5 = "";
        try {
            // Looks up a literal package name rather than context.getPackageName(), and takes only
            // the first signer.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.tordera.loan", PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;

            // With no signatures the index throws and is caught below, so the method returns "".
            md5 = md5Hex(signs[0].toByteArray());
            Logger.logWarn("获取应用签名__" + md5);
        } catch (Exception e) {
            Logger.logWarn("获取应用签名异常__" + e);
        }
        return md5;
    }

    /**
     * 获取 apk 包名.
     */
    public static String getPackageNameFromApk(Context ctx, String apkPath) {
        if (apkPath != null) {
            // Parses the archive without installing it; the method returns null for a null path or
            // a file that cannot be parsed as a package.
            PackageInfo packageInfo = ctx.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                ApplicationInfo appInfo = packageInfo.applicationInfo;
                return appInfo.packageName;
            }
        }
        return null;
    }

    /**
     * 生成产品列表的 JSON.
     */
    public static String productsToJson(List<LoanProduct> loanProducts) {
        // Builds {"data":[...]} with one object per product, where "name" comes from getLender and
        // "logo" from getIconUrl. A product whose put throws is left out of the array and the rest
        // still go in.
        JSONArray array = new JSONArray();
        JSONObject object = new JSONObject();
        for (int i = 0; i < loanProducts.size(); i++) {
            JSONObject temp = new JSONObject();
            try {
                temp.put("id", loanProducts.get(i).getProductId());
                temp.put("name", loanProducts.get(i).getLender());
                temp.put("url", loanProducts.get(i).getUrl());
                temp.put("logo", loanProducts.get(i).getIconUrl());
                temp.put("browse_time", loanProducts.get(i).getBrowseTime());
                array.put(temp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            object.put("data", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.logInfo(object.toString());
        return object.toString();
    }

    private static String md5Hex(byte[] source) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(source);
        // MD5 gives 16 bytes, so the result is always 32 lowercase hex characters.
        return toHexString(md.digest());
    }

    public static void makeStatusBarTransparent(Activity activity) {
        // From Lollipop on, content is laid out under the status bar and the bar is painted
        // transparent. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor to take
        // effect. Earlier versions are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * 既不是系统应用也不是更新过的系统应用.
     */
    private static boolean isUserApp(ApplicationInfo pInfo) {
        // An app that is preinstalled but later updated is still excluded, because
        // FLAG_UPDATED_SYSTEM_APP is tested as well.
        return ((pInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && (pInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0);
    }

    /**
     * 小时转为当天的时间毫秒.
     */
    public static long parseHourToMillis(String hour) {
        // hour is an hour of day, for example "9" or "09", which gives today at 09:00 local time
        // in millis. Returns 0 if parsing fails.
        long millis = 0;

        String yyyymmdd = AppUtils.formatTime(System.currentTimeMillis(), "yyyy-MM-dd");
        try {
            // Minutes and seconds default to zero. SimpleDateFormat is lenient by default, so an
            // hour of "25" rolls over to 01:00 the next day rather than failing.
            millis = parseDateTime(yyyymmdd + " " + hour, "yyyy-MM-dd HH");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millis;
    }

    public static synchronized String getPackageName(Context context) {
        try {
            // The lookup is for the context's own package name, so the result equals
            // context.getPackageName() unless the lookup throws, in which case the method returns
            // null.
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return info.packageName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 生成注册时间列表的 JSON.
     */
    public static String registrationsToJson(List<Notification> registrations) {
        // "id" is filled from getProductId() and "register_time" from getTime(). Output has the
        // same {"data":[...]} shape as productsToJson.
        JSONArray array = new JSONArray();
        JSONObject object = new JSONObject();
        // A registration whose put throws is left out, as in productsToJson.
        for (int i = 0; i < registrations.size(); i++) {
            JSONObject temp = new JSONObject();
            try {
                temp.put("id", registrations.get(i).getProductId());
                temp.put("register_time", registrations.get(i).getTime());
                array.put(temp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            object.put("data", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.logInfo(object.toString());
        return object.toString();
    }

    private static String toHexString(byte[] b) {
        if (b == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF drops sign extension, and single digits are padded. So 0x0A
            // becomes "0a" and the byte -1 becomes "ff"; null input gives null.
            String temp = Integer.toString(b[i] & 0xFF, 16);
            if (temp.length() == 1) {
                temp = "0" + temp;
            }
            builder.append(temp);
        }
        return builder.toString();
    }

    public static void installApk(Context context, String filePath) {
        Logger.logInfo("installApp = " + filePath);
        // A null path or a missing file only logs and returns; with a null context the intent is
        // built but never started.
        if (filePath == null || !fileExists(filePath)) {
            if (filePath != null)
                Logger.logWarn("installApp err !!!!filePath =" + filePath);
        } else {
            Intent it = new Intent();
            // NEW_TASK lets a non-Activity context start the installer.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.setAction(Intent.ACTION_VIEW);
            File f = new File(filePath);
            Uri uri = Uri.fromFile(f);
            it.setDataAndType(uri, "application/vnd.android.package-archive");
            if (context != null) {
                context.startActivity(it);
            }
        }
    }

    public static List<String> getInstalledPackageNames(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // GET_UNINSTALLED_PACKAGES also lists packages uninstalled with their data kept; these go
        // through the same isUserApp filter.
        int flags = PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_SIGNATURES;

        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(flags);
        List<String> names = new ArrayList<>();
        for (PackageInfo info : packageInfos) {
            if (isUserApp(info.applicationInfo)) {
                names.add(info.packageName);
            }
        }

        return names;
    }

    /**
     * Overwrites any earlier "torderaDevice" file in getDataDir. An IOException is only printed,
     * and a missing file makes getDeviceId generate and save a fresh id on its next fallback.
     */
    private static void saveDeviceId(Context context, String deviceId) {
        Logger.logWarn("saveDeviceId() = " + deviceId);
        String filename = getDataDir(context) + "torderaDevice";

        try (FileOutputStream file = new FileOutputStream(filename)) {
            byte[] bytes = new byte[deviceId.getBytes().length];
            for (int i = 0; i < deviceId.getBytes().length; i++) {
                // Byte i is XORed with (length + 9 - i), since + and - bind tighter than ^. For 16
                // bytes, byte 0 uses 25 and byte 1 uses 24. loadDeviceId reverses this with the
                // same key, so both must change together.
                bytes[i] = (byte) (deviceId.getBytes().length + 9 - i ^ deviceId.getBytes()[i]);
            }
            file.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean fileExists(String strFile) {
        // Returns false for null, and also when exists() is false or throws.
        if (strFile == null)
            return false;

        try {
            File f = new File(strFile);

            if (f.exists())
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static int getAppIconResId(Context context){
        // The icon name comes from the app_icon string resource and is resolved by reflection, so
        // a name with no matching mipmap gives 0.
        return getMipmapResId(context.getResources().getString(R.string.app_icon));
    }

    public static String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            Logger.logWarn("getAppName1 = " + packageInfo.applicationInfo.loadLabel(packageManager));
            // Returns the manifest label as text; null only if the app's own package cannot be
            // found.
            return packageInfo.applicationInfo.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getDeviceId(Context context) {
        boolean exception = false;
        String deviceID = "";
        try {
            // Without the phone-state permission this throws SecurityException, which is caught
            // and marks the fallback path.
            deviceID = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException ex) {
            ex.printStackTrace();
            deviceID = "";
            exception = true;
        }
        // The stored or generated id replaces the telephony id when the permission is missing,
        // when the id is null or empty, or when it contains five zeros in a row.
        if (exception || deviceID == null || deviceID.isEmpty() || deviceID.indexOf("00000") >= 0) {
            String savedId = loadDeviceId(context);
            if (savedId == null) {
                // rand1 is 0 to 9,999,999 and rand2 is 0 to 999,999, so their concatenation has 2
                // to 13 digits. For example, 42 and 7 give "427", which the loop pads to
                // "0000000000427". With the 3-character prefix every generated id is 16
                // characters.
                int rand1 = (int) (Math.random() * 10000000);
                int rand2 = (int) (Math.random() * 1000000);
                String randomId = String.valueOf(rand1) + String.valueOf(rand2);

                while (randomId.length() < 13)
                    randomId = "0" + randomId;

                // 前缀取决于系统返回的原始设备号是否为空
                if (deviceID != null && !deviceID.isEmpty()) {
                    // After a SecurityException deviceID is "", so that case takes the "wzv"
                    // branch; a non-empty id rejected for containing "00000" gets "wz0".
                    deviceID = "wz0" + randomId;
                } else {
                    deviceID = "wzv" + randomId;
                }
                // Only generated ids are saved; a telephony id that passes the checks is returned
                // without being stored.
                saveDeviceId(context, deviceID);
            } else {
                deviceID = savedId;
            }
        }
        Logger.logInfoTag("sdk", "getDeviceID = " + deviceID);
        return deviceID;
    }

    public static String getDataDir(Context context) {
        // The share path is used only if a readable "torderaData" directory already exists inside
        // it. Otherwise the disk cache directory is used.
        String path = getSharePath(context);
        String dataDir = path + "torderaData";
        File dir = new File(dataDir);

        // canRead() is checked too, so a directory that exists but cannot be read also falls back
        // to the disk cache path.
        if (dir.exists() && dir.canRead()) {
            return path;
        } else {
            return getDiskCacheDir(context);
        }
    }

    public static String getSharePath(Context context) {
        String path = "";
        // External storage when mounted, otherwise internal cache. Always ends with "/tordera/".
        // The mkdirs result is ignored.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().getPath() + "/tordera/";
        } else {
            path = context.getCacheDir().getPath() + "/tordera/";
        }

        File dir = new File(path);//写入权限
        if (!dir.exists())
            dir.mkdirs();
        Logger.logWarn("getSharePath = " + path);
        return path;
    }

    /**
     * 获取缓存目录.
     * sd卡与内部， mounted 可读写的sd卡
     */
    public static String getDiskCacheDir(Context context) {
        // Tries "DKtmp/" on the external storage root first. Only if that directory cannot be
        // created does it fall back to the app's external cache dir (when storage is mounted or
        // not removable) or else to the internal cache dir. If both are null, the DKtmp path is
        // still returned.
        String path = Environment.getExternalStorageDirectory().getPath() + "/DKtmp";//写入权限
        path += "/";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
            if (!dir.exists()) {
                Logger.logWarn("getDiskCacheDir not exists= " + dir.getPath());
                if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())
                        && context.getExternalCacheDir() != null) {
                    File tempFile = context.getExternalCacheDir();
                    // Unlike the DKtmp path, the fallback paths have no trailing slash.
                    path = tempFile.getPath();
                } else {
                    if (context.getCacheDir() != null) {
                        File tempFile = context.getCacheDir();
                        path = tempFile.getPath();
                    }
                }
            }
        }

        Logger.logWarn("getDiskCacheDir = " + path);
        return path;
    }

    public static String getVersionName(Context context) {
        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A null versionName becomes the text "null"; a failed lookup gives "".
        return version + "";
    }

    public static int getVersionCode(Context context) {

        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // -1 marks a failed lookup.
        return info == null ? -1 : info.versionCode;
    }

    private static String loadDeviceId(Context context) {
        Logger.logInfo("loadDeviceId()");
        String deviceId = "";

        // Reads the file written by saveDeviceId and undoes the same XOR. available() is taken as
        // the file length.
        String filename = getDataDir(context) + "torderaDevice";
        File f = new File(filename);
        if (!f.exists())
            return null;

        try (FileInputStream file = new FileInputStream(filename)) {
            int length = file.available();

            byte[] buffer = new byte[length];
            byte[] bytes = new byte[length];
            file.read(buffer);

            for (int i = 0; i < length; i++) {
                bytes[i] = (byte) ((length + 9 - i) ^ buffer[i]);
            }

            // Decodes as UTF-8. A read or decode exception is only printed and leaves deviceId as
            // "", which becomes null below.
            deviceId = EncodingUtils.getString(bytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.logWarn("read device id from file() = " + deviceId);
        // A missing file or empty decoded text both yield null, which makes getDeviceId generate
        // a new id.
        if (deviceId.isEmpty())
            deviceId = null;

        return deviceId;
    }
}
