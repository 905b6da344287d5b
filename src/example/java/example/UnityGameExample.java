/*
 * Runs the plug-in's Unity-facing calls once under Robolectric and prints each result, so the
 * output reads like one game session. UnityPlayer.currentActivity is set first because the
 * plug-in's calls work on that activity. Then come the AndroidPluginUtil queries and the consent
 * request, followed by MainActivity's init, product request, purchase and purchase queries. Idling
 * the main looper lets posted work and callbacks run, and the number of messages UnityPlayer
 * recorded is printed last.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.example.iaplibfforunity.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wonder.city.unity.wkandroid.AndroidPluginUtil;

/**
 * Unity's part and no more: the game's activity, then the plug-in called as the game's C# calls it.
 * Started by the README's example command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample
{
    @Test
    public void play()
    {
        // Must come before any plug-in call: the tests expect CurrentActivity() to return this
        // field, and getNotifEnableStatus to give 2 when the field is null.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        System.out.println("GetSDKLevel: " + AndroidPluginUtil.GetSDKLevel());
        System.out.println("isAndroid13OrNewer: " + AndroidPluginUtil.isAndroid13OrNewer());
        System.out.println("GetLanguage: " + AndroidPluginUtil.GetLanguage());
        System.out.println("GetGooglePlayInstalled: " + AndroidPluginUtil.GetGooglePlayInstalled());
        System.out.println("GetAppInstalledTime: " + AndroidPluginUtil.GetAppInstalledTime());
        System.out.println("getNotifEnableStatus: " + AndroidPluginUtil.getNotifEnableStatus());
        System.out.println("ShareWithBroadcast: " + AndroidPluginUtil.ShareWithBroadcast("Come and sort some water!"));
        // The consent answer is posted to the main looper, so its UnitySendMessage only arrives
        // during the idles below.
        AndroidPluginUtil.requestUMP("Main", "OnUMPResult");

        MainActivity iap = new MainActivity();
        System.out.println("IsIAPSupported: " + iap.IsIAPSupported());
        // This instance keeps its own billing client, so the tests expect it to report
        // IAPManager.InitFailed(3) here; the third argument "true" turns logging on.
        iap.Init("IAPManager", "public-key", "true");
        shadowOf(Looper.getMainLooper()).idle();
        iap.RequstProduct("{\"productIds\":[\"remove_ads\"]}", "{\"productIds\":[\"vip_weekly\"]}");
        iap.BuyProduct("{\"productId\":\"remove_ads\",\"isConsumable\":false}");
        iap.QuerySubscriptionPurchases();
        iap.QueryNonConsumablePurchases();
        shadowOf(Looper.getMainLooper()).idle();
        // Counts every UnitySendMessage made above, because UnityPlayer appends each call to
        // messages.
        System.out.println("Unity got " + UnityPlayer.messages.size() + " messages");
    }
}
