/*
 * Tests AndroidPluginUtil, the static helpers Unity's C# calls for device information, sharing,
 * toasts, vibration, notification permission and consent. Before each test a bare activity becomes
 * UnityPlayer.currentActivity and the recorded Unity messages are cleared. Each test sets Android
 * state through Robolectric shadows (telephony, Wi-Fi, package manager, permissions). It then
 * checks a return value, the intent the activity started, or the recorded UnitySendMessage calls.
 * Work posted to the main looper is run by idling it before checking callbacks.
 */
package wonder.city.unity.wkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AndroidPluginUtilTest
{
    private Activity activity;
    private Application app;

    @Before
    public void startGame()
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = activity.getApplication();
        // One test sets this static field to null, so it is reset before every test.
        UnityPlayer.currentActivity = activity;
        UnityPlayer.messages.clear();
    }

    private ShadowActivity game()
    {
        return shadowOf(activity);
    }

    /**
     * Registers a package with the shadow package manager, setting only its name and versionCode.
     */
    private void install(String packageName, int versionCode)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void sdkLevel()
    {
        // The test expects Robolectric to run at API level 35.
        assertEquals(35, AndroidPluginUtil.GetSDKLevel());
        assertTrue(AndroidPluginUtil.isAndroid13OrNewer());
    }

    @Test
    public void mccIsTheOperatorsFirstThreeDigitsAndAnEmptyOperatorComesBack()
    {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator string is MCC then MNC, so "46001" gives "460". An empty operator is
        // expected back unchanged, not as an error.
        shadowOf(phone).setNetworkOperator("46001");
        assertEquals("460", AndroidPluginUtil.GetMcc());
        shadowOf(phone).setNetworkOperator("");
        assertEquals("", AndroidPluginUtil.GetMcc());
    }

    @Test
    public void simCountryIso()
    {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("br");
        assertEquals("br", AndroidPluginUtil.GetSimCountryIso());
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void languageIsTheLocalesCountry()
    {
        // The qualifier sets French (Canada). The helper is expected to return the country "CA",
        // not the language "fr".
        assertEquals("CA", AndroidPluginUtil.GetLanguage());
    }

    @Test
    public void bssidOfTheConnectedWifi()
    {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // A connection with no BSSID set is expected to give an empty string.
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().build());
        assertEquals("", AndroidPluginUtil.GetBSSID());
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setBssid("00:11:22:33:44:55").build());
        assertEquals("00:11:22:33:44:55", AndroidPluginUtil.GetBSSID());
    }

    @Test
    public void googlePlayInstalled()
    {
        // Play counts as installed only once the com.android.vending package exists; none is
        // installed at start.
        assertFalse(AndroidPluginUtil.GetGooglePlayInstalled());
        install("com.android.vending", 1);
        assertTrue(AndroidPluginUtil.GetGooglePlayInstalled());
    }

    @Test
    public void appInstalledTime()
    {
        // Sets firstInstallTime on the shadow's record for this app, which the helper is expected
        // to return unchanged.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = 1700000000000L;
        assertEquals(1700000000000L, AndroidPluginUtil.GetAppInstalledTime());
    }

    @Test
    public void finishSendsTheTaskToTheBackground()
    {
        AndroidPluginUtil.FinishByAndroid();
        // FinishByAndroid is expected to move the task to the back.
        assertTrue(game().isTaskMovedToBack());
    }

    @Test
    public void webViewSeedIsDeletedOnlyForTheVersionRange() throws Exception
    {
        // The directory sits next to files, in the app's data directory.
        File dir = new File(app.getFilesDir().getParent(), "app_webview");
        dir.mkdirs();
        File seed = new File(dir, "variations_seed");
        File seedNew = new File(dir, "variations_seed_new");
        seed.createNewFile();
        seedNew.createNewFile();

        // With WebView versionCode 438910535 both files stay; with 438908603 both are deleted, so
        // deletion depends on the installed version.
        install("com.google.android.webview", 438910535);
        AndroidPluginUtil.checkDeleteWebViewFile();
        assertTrue(seed.exists() && seedNew.exists());

        install("com.google.android.webview", 438908603);
        AndroidPluginUtil.checkDeleteWebViewFile();
        assertFalse(seed.exists() || seedNew.exists());
    }

    @Test
    public void toastLengthZeroIsShortOthersLongEmptyNone()
    {
        // An empty text shows no toast. Length 0 maps to LENGTH_SHORT and any other value, 2 here,
        // to LENGTH_LONG.
        AndroidPluginUtil.Toast("", 0);
        assertEquals(0, ShadowToast.shownToastCount());
        AndroidPluginUtil.Toast("saved", 0);
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        AndroidPluginUtil.Toast("level up", 2);
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertEquals("level up", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vibratesOnceForTheGivenTime()
    {
        // Only the duration, the second argument, is checked.
        AndroidPluginUtil.setVibrator(128, 300);
        assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void shareStartsAChooserOnlyWhenSomethingTakesPlainText()
    {
        // With nothing that handles text/plain, Share starts no activity.
        AndroidPluginUtil.Share("my score");
        assertNull(game().getNextStartedActivity());

        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo taker = new ResolveInfo();
        taker.activityInfo = new ActivityInfo();
        taker.activityInfo.packageName = "com.example.chat";
        taker.activityInfo.name = "Share";
        // Once one activity takes ACTION_SEND of text/plain, Share starts a chooser wrapping an
        // ACTION_SEND whose EXTRA_TEXT is the shared text.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, taker);
        AndroidPluginUtil.Share("my score");
        Intent chooser = game().getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("my score", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareWithBroadcastCallsUnityBackThroughTheReceiver() throws Exception
    {
        assertEquals("water.sort.puzzle.color.sorting.games", app.getPackageName());
        assertTrue(AndroidPluginUtil.ShareWithBroadcast("my score"));
        Intent chooser = game().getNextStartedActivity();
        // The chooser carries an IntentSender for its result. Sending it here acts as the user
        // picking a target, and should reach Unity as Main.HandleShareCallback() with an empty
        // message once the looper runs.
        IntentSender sender = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        sender.sendIntent(app, 0, null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("Main.HandleShareCallback()"), UnityPlayer.messages);
    }

    @Test
    public void notificationPermissionIsAskedOnlyWhenNotGranted()
    {
        AndroidPluginUtil.requestNotificationPermission();
        ShadowActivity.PermissionsRequest asked = game().getLastRequestedPermission();
        // With the permission not granted, POST_NOTIFICATIONS is requested with request code 100.
        assertEquals(100, asked.requestCode);
        assertEquals(Arrays.asList("android.permission.POST_NOTIFICATIONS"), Arrays.asList(asked.requestedPermissions));

        // A fresh activity has an empty request record, which proves the second call asks nothing
        // once the permission is granted.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = other;
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        AndroidPluginUtil.requestNotificationPermission();
        assertNull(shadowOf(other).getLastRequestedPermission());
    }

    @Test
    public void notificationStatusIsOneZeroOrTwoOnAnException()
    {
        // The status is 0 when the permission is not granted, 1 when granted, and 2 when the check
        // throws; a null current activity is used to make it throw.
        assertEquals(0, AndroidPluginUtil.getNotifEnableStatus());
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        assertEquals(1, AndroidPluginUtil.getNotifEnableStatus());
        UnityPlayer.currentActivity = null;
        assertEquals(2, AndroidPluginUtil.getNotifEnableStatus());
    }

    @Test
    public void opensThisAppsNotificationSettings()
    {
        AndroidPluginUtil.openNotificationSettingsForApp();
        Intent settings = game().getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        // The settings intent names this app through the APP_PACKAGE extra.
        assertEquals(app.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void umpCallsUnityBackOncePerProcess()
    {
        // invoked is static and survives between tests, so it is reset to make this the process's
        // first request.
        AndroidPluginUtil.invoked = false;
        AndroidPluginUtil.requestUMP("Obj", "Method");
        // Nothing is sent until the consent update, posted to the main looper, runs.
        assertTrue(UnityPlayer.messages.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        AndroidPluginUtil.requestUMP("Obj", "Method");
        shadowOf(Looper.getMainLooper()).idle();
        AndroidPluginUtil.showUMPDialog();
        // The second request and showUMPDialog add nothing, so only one Obj.Method() arrives in
        // total.
        assertEquals(Collections.singletonList("Obj.Method()"), UnityPlayer.messages);
    }
}
