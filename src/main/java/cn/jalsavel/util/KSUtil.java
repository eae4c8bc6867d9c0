/*
 * Static helpers over Android APIs: an info-level log line under one fixed tag, the app's label
 * and version name, the device's build fields, the ANDROID_ID secure setting, and broadcasts that
 * carry a single "data" extra. None of them keeps any state, so they can be called in any order.
 */
package cn.jalsavel.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.Serializable;

public class KSUtil {

    public static void print(String msg) {
        Log.i("KSSdk", msg);
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getAppVersion(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A missing versionName and any lookup failure both give "", so this method never
            // returns null.
            return versionName == null ? "" : versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getUniqueId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 发送广播，data 放在 extra "data" 中
     */
    public static void sendBroadcast(Context context, String action, Object data) {
        Intent intent = new Intent(action);
        // If data does not implement Serializable, this cast throws ClassCastException before
        // anything is sent. A List of ModelDialogRecord passes only when the list class itself is
        // serializable.
        intent.putExtra("data", (Serializable) data);
        context.sendBroadcast(intent);
    }
}
