/*
 * Static bridge methods that a Unity game calls to reach Android services. Each one reads
 * UnityPlayer.currentActivity at call time and most turn a missing service or lookup failure into
 * an empty string, -1, false or silence instead of an exception. Device queries return plain
 * values, while the consent and share flows report back asynchronously through
 * UnityPlayer.UnitySendMessage. Shared static state is limited to a cached WifiManager and the
 * invoked flag, which lets the consent result reach Unity at most once per process.
 */
package wonder.city.unity.wkandroid;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Every member is static and dereferences UnityPlayer.currentActivity when called, so calls need a
 * running Unity activity.
 */
public class AndroidPluginUtil
{
    /**
     * android版本
     */
    public static int GetSDKLevel()
    {
        // Raw API level, e.g. 33 on Android 13, for comparison against Build.VERSION_CODES values
        // on the Unity side.
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * 获取手机所在国家(mcc)
     */
    public static String GetMcc()
    {
        TelephonyManager phoneMgr = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneMgr == null)
        {
            return "";
        }

        // The network operator string is the MCC followed by the MNC, e.g. "310260", so the first
        // three characters, "310", are the country code.
        String iso = phoneMgr.getNetworkOperator();
        if(TextUtils.isEmpty(iso))
        {
            // TextUtils.isEmpty is also true for null, so this branch can hand back null as well
            // as an empty string.
            return iso;
        }
        else
        {
            return iso.substring(0,3);
        }
    }

    /**
     * 获取手机所在国家(sim)
     */
    public static String GetSimCountryIso()
    {
        TelephonyManager phoneMgr = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneMgr == null)
        {
            return "";
        }

        // Two-letter ISO country code of the SIM provider; empty when there is no SIM.
        return phoneMgr.getSimCountryIso();
    }

    /**
     * 获取系统区域设置的国家代码
     */
    public static String GetLanguage()
    {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        // Reads the primary locale through the deprecated Configuration.locale field; getCountry
        // gives the region part, e.g. "GB" for en_GB, not a language, and is empty for a locale
        // without a region.
        Locale locale = context.getResources().getConfiguration().locale;
        if (locale != null)
        {
            return locale.getCountry();
        }
        else
        {
            return "";
        }
    }

    /**
     * 获取当前wifi的BSSID
     */
    private static WifiManager wifi = null;
    /**
     * The WifiManager is looked up once and cached in the static field; if the lookup yields null,
     * the field stays null and the next call retries.
     */
    public static String GetBSSID() {
        if (wifi == null)
        {
            wifi = (WifiManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        if (wifi == null)
        {
            return "";
        }
        // getBSSID can be null when no access point is associated, which is mapped to an empty
        // string below.
        String result = wifi.getConnectionInfo().getBSSID();
        if (result != null)
        {
            return result;
        }

        return "";
    }
    /**
     * 后退到桌面
     */
    public static void FinishByAndroid()
    {
        try
        {
            // moveTaskToBack(true) moves the whole task to the background without finishing the
            // activity, so the game resumes where it was; failures are swallowed.
            UnityPlayer.currentActivity.moveTaskToBack(true);
        }
        catch (Exception e)
        {

        }
    }
    // 对特定版本范围的WebView，删除其variations_seed文件
    public static void checkDeleteWebViewFile() {
        try
        {
            Context appContext = UnityPlayer.currentActivity.getApplicationContext();
            if (appContext == null)
            {
                return;
            }

            // getPackageInfo throws NameNotFoundException when this package is not installed; the
            // outer catch swallows it and nothing is deleted.
            PackageInfo currentWebViewPackage = appContext.getPackageManager().getPackageInfo("com.google.android.webview", 0);
            // Only versionCodes inside this closed range trigger deletion; every other WebView
            // build leaves the files untouched.
            if (currentWebViewPackage.versionCode >= 438908603 && currentWebViewPackage.versionCode <= 438910534)
            {
                // The parent of getFilesDir() is the app's data directory, giving paths such as
                // <data dir>/app_webview/variations_seed; delete results are not checked.
                String packagePath = appContext.getFilesDir().getParent();
                String webViewDir = packagePath + "/app_webview/";
                File variationSeed = new File(webViewDir + "variations_seed");
                File variationSeedNew = new File(webViewDir + "variations_seed_new");

                if (variationSeed.exists())
                {
                    variationSeed.delete();
                }
                if (variationSeedNew.exists())
                {
                    variationSeedNew.delete();
                }
            }
        }
        catch (Exception e)
        {

        }
    }
    /***土司***/
    public static void Toast(String str, int length)
    {
        // Null or empty text shows nothing.
        if (!TextUtils.isEmpty(str))
        {
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            // A length of 0 selects LENGTH_SHORT; any other value, negatives included, selects
            // LENGTH_LONG.
            if(length == 0)
            {
                Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(context, str, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * 震动接口
     * @param amplitude 震动强度，范围为[1,255]
     * @param time  振动时间
     */
    public static void setVibrator(int amplitude, int time)
    {
        Context appContext = UnityPlayer.currentActivity.getApplicationContext();
        if (appContext == null)
        {
            return;
        }
        //震动类
        Vibrator mVibrator = (Vibrator) (appContext.getSystemService(Context.VIBRATOR_SERVICE));
        if (!mVibrator.hasVibrator())
        {
            return;
        }

        // API 26 and later use a VibrationEffect carrying the amplitude; older releases call
        // vibrate(long), which has no amplitude control, so only the duration applies there.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Arguments are duration in milliseconds, then amplitude; createOneShot throws for a
            // duration of 0 or less, or an amplitude outside 1..255 other than
            // VibrationEffect.DEFAULT_AMPLITUDE, and this call sits outside the try block.
            VibrationEffect vibrationEffect = VibrationEffect.createOneShot(time, amplitude);
            if (vibrationEffect != null)
            {
                try
                {
                    mVibrator.vibrate(vibrationEffect);
                }
                catch (Exception e)
                {

                }
            }
        }
        else
        {
            mVibrator.vibrate(time);
        }
    }

    public static boolean GetGooglePlayInstalled()
    {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        if(context == null)
        {
            return false;
        }

        PackageManager pkgManager = context.getPackageManager();
        if(pkgManager==null)
        {
            return false;
        }
        // Scans installed applications for the package name com.android.vending and stops at the
        // first match; a null or empty list yields false.
        List<ApplicationInfo> appInfos = pkgManager.getInstalledApplications(0);
        if (appInfos != null && appInfos.size() != 0)
        {
            for (int i = 0; i < appInfos.size(); i++)
            {
                ApplicationInfo data = appInfos.get(i);
                if (data != null && !TextUtils.isEmpty(data.packageName) && data.packageName.equals("com.android.vending"))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static long GetAppInstalledTime()
    {
        // -1 means unknown: it is returned when there is no context or PackageManager, or when the
        // package lookup throws.
        long installedTime = -1;

        Context context = UnityPlayer.currentActivity.getApplicationContext();
        if(context == null)
        {
            return installedTime;
        }

        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null)
        {
            return installedTime;
        }

        PackageInfo packageInfo = null;
        try
        {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        }
        catch (Exception e)
        {

        }

        if (packageInfo != null)
        {
            // firstInstallTime is milliseconds since the epoch and keeps its value across app
            // updates.
            installedTime = packageInfo.firstInstallTime;
        }

        return installedTime;
    }

    public static void Share(String content)
    {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        if (context == null)
        {
            return;
        }

        PackageManager manager = context.getPackageManager();
        if (manager == null)
        {
            return;
        }

        Intent it = new Intent();
        it.setAction(Intent.ACTION_SEND);
        it.putExtra(Intent.EXTRA_TEXT, content);
        it.setType("text/plain");
        // A null title makes the chooser use the system's default heading.
        Intent intent = Intent.createChooser(it, null);
        // Resolution is checked on the inner send intent, so when no app accepts text/plain no
        // chooser is opened.
        if (it.resolveActivity(manager) != null)
        {
            // Started from the activity rather than the application context, so no
            // FLAG_ACTIVITY_NEW_TASK is needed.
            UnityPlayer.currentActivity.startActivity(intent);
        }
    }
    /**
     * Returns true only after the chooser has been started, which happens on API 22 and later; on
     * older releases nothing opens and false is returned.
     */
    public static boolean ShareWithBroadcast(String content)
    {
        boolean result = false;
        Context ctx = UnityPlayer.currentActivity.getApplicationContext();
        if (ctx == null)
        {
            return result;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            Intent it = new Intent();
            it.setAction(Intent.ACTION_SEND);
            it.putExtra(Intent.EXTRA_TEXT, content);
            it.setType("text/plain");

            PendingIntent callbackIntent = null;
            // On API 31 and later a PendingIntent must declare its mutability, so FLAG_IMMUTABLE
            // is added; FLAG_UPDATE_CURRENT with the fixed request code 103 reuses one pending
            // intent for every share.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)
            {
                callbackIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity,103,new Intent(UnityPlayer.currentActivity, MyBroadcastReceiver.class),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            else
            {
                callbackIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity,103,new Intent(UnityPlayer.currentActivity, MyBroadcastReceiver.class),PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // The IntentSender fires a broadcast to MyBroadcastReceiver when the user picks a
            // share target; cancelling the chooser sends nothing.
            Intent intent = Intent.createChooser(it, null,callbackIntent.getIntentSender());
            UnityPlayer.currentActivity.startActivity(intent);
            result = true;
        }

        return result;
    }
    public static void requestNotificationPermission() {
        // Only API 33 and later have the runtime POST_NOTIFICATIONS permission; on older releases
        // this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                if (ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity, "android.permission.POST_NOTIFICATIONS")
                        != PackageManager.PERMISSION_GRANTED) {
                    // The grant result is delivered to the activity's onRequestPermissionsResult
                    // with request code 100, not returned here.
                    ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 100);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Returns 1 for enabled, 0 for disabled and 2 when the check throws; on API 33 and later the
     * runtime permission decides, below that the app's notification switch read through
     * NotificationManagerCompat does.
     */
    public static int getNotifEnableStatus() {
        boolean isEnable = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity, "android.permission.POST_NOTIFICATIONS")
                        == PackageManager.PERMISSION_GRANTED) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                isEnable = NotificationManagerCompat.from(UnityPlayer.currentActivity).areNotificationsEnabled();
            }
        } catch (Exception e) {
            return 2;
        }
        return isEnable ? 1 : 0;
    }

    /**
     * Same API 33 threshold that the notification permission methods above branch on.
     */
    public static boolean isAndroid13OrNewer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return false;
    }

    //打开通知设置界面
    public static void openNotificationSettingsForApp() {
        try{
            // The activity itself is the context, so startActivity needs no
            // FLAG_ACTIVITY_NEW_TASK.
            Context context = UnityPlayer.currentActivity;
            // Links to this app's notification settings.
            String packageName = context.getPackageName();
            Intent intent = new Intent();
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            // The app_package and app_uid extras serve older settings screens, while the
            // APP_PACKAGE extra below serves newer ones, so the screen finds this app on either.
            intent.putExtra("app_package", packageName);
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
            // for Android 8 and above
            intent.putExtra("android.provider.extra.APP_PACKAGE", packageName);
            context.startActivity(intent);
        }catch(Exception e){
    
        }
    }
    //初始化UMP请求
    static boolean invoked = false;
    /**
     * Sends one result string to callbackObjName.callbackMethodName: empty for success, or error
     * text; invokeUMPCallback lets only the first result across all paths through.
     */
    public static void requestUMP(String callbackObjName ,String callbackMethodName)
    {
        try{
            Activity activity = UnityPlayer.currentActivity;
            ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(activity).setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA).build();


            // setTagForUnderAgeOfConsent(false) marks the user as not under the age of consent.
            ConsentRequestParameters params = new ConsentRequestParameters
                    .Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();

            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
            ConsentInformation.OnConsentInfoUpdateSuccessListener successListener = new ConsentInformation.OnConsentInfoUpdateSuccessListener()
            {
                @Override
                public void onConsentInfoUpdateSuccess()
                {
                    // The form appears only when consent is required and not yet obtained;
                    // otherwise the listener runs at once with a null error.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, new ConsentForm.OnConsentFormDismissedListener()
                    {
                        @Override
                        public void onConsentFormDismissed(FormError loadAndShowError)
                        {
                            // Null means success and becomes an empty string; otherwise the error
                            // code and message are joined with no separator, e.g. code 2 and
                            // message "x" give "2x".
                            String info = loadAndShowError==null?"":loadAndShowError.getErrorCode() + loadAndShowError.getMessage();
                            invokeUMPCallback(callbackObjName, callbackMethodName,info);
                        }
                    });
                }
            };
            ConsentInformation.OnConsentInfoUpdateFailureListener failureListener = new ConsentInformation.OnConsentInfoUpdateFailureListener()
            {
                @Override
                public void onConsentInfoUpdateFailure(FormError requestConsentError)
                {
                    String info = requestConsentError.getErrorCode() + requestConsentError.getMessage();
                    invokeUMPCallback(callbackObjName, callbackMethodName,info);
                }
            };
            // The update request is asynchronous; the success or failure listener runs later,
            // after this method has returned.
            consentInformation.requestConsentInfoUpdate(activity,params,successListener,failureListener);

            // canRequestAds reflects consent stored from an earlier session, so a returning user
            // is reported ready at once with an empty string, and the later listener result is
            // then dropped by the invoked guard.
            boolean canAds = consentInformation.canRequestAds();
            if(canAds)
            {
                invokeUMPCallback(callbackObjName, callbackMethodName,"");
            }
        }catch (Exception e)
        {
            invokeUMPCallback(callbackObjName, callbackMethodName,e.getMessage());
        }
    }
    /**
     * The static invoked flag is set before sending and never reset, so only the first call in the
     * process reaches Unity and every later call, even from a second requestUMP, is ignored.
     */
    public static void invokeUMPCallback(String objName, String methodName,String info)
    {
        if (invoked == true)
        {
            return;
        }
        else
        {
            invoked = true;
        }
        UnityPlayer.UnitySendMessage(objName, methodName, info);
    }
    //打开UMP设置界面
    public static void showUMPDialog()
    {
        try{
            Activity activity = UnityPlayer.currentActivity;
            // The privacy options form is shown from the UI thread via runOnUiThread; its dismiss
            // result is ignored.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UserMessagingPlatform.showPrivacyOptionsForm(activity, new ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public void onConsentFormDismissed(@Nullable FormError formError) {

                        }
                    });
                }
            });
        }catch (Exception ex)
        {
            //do nothing
        }
    }

    /**
     * Receives the broadcast that ShareWithBroadcast attaches to its chooser and tells the Unity
     * object Main to run HandleShareCallback with an empty argument; the chosen target carried in
     * the intent is not read.
     */
    public static class MyBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            UnityPlayer.UnitySendMessage("Main","HandleShareCallback","");
        }
    }
}
