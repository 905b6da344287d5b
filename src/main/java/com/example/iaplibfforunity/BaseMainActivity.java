/*
 * Bridges Unity and a store implementation: Unity calls the public methods, which post work to the
 * main thread, parse JSON arguments and pass the results to protected On* hooks that are empty
 * here and overridden by subclasses. Outcomes travel back through BuyComplete, BuyFail,
 * RequestProductsFail and RecieveProductInfo into SendUnityMessage, and CallUnity delivers them by
 * reflection to UnityPlayer.UnitySendMessage. The static UNITY_GO_NAME names the receiving game
 * object and EnableLog gates logging for the whole library. Both are set by Init; until Init's
 * posted task runs, messages go to the default name.
 */
package com.example.iaplibfforunity;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BaseMainActivity
{
    public static String UNITY_GO_NAME = "SelfIAP";
    public static boolean EnableLog = false;
    private Activity unityActivity;
    private Context context;

    /**
     * Every entry point posts here, so the hooks run on the UI thread in the order the calls were
     * made.
     */
    protected Handler uiHandler = new Handler(Looper.getMainLooper());

    public void Init(final String goName, final String googlePlayPublicKey, final String enable_log) {

        // Set at once on the caller's thread, while the game object name waits for the posted
        // task; any value but exactly "true", null included, turns logging off.
        EnableLog = "true".equals(enable_log);

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                UNITY_GO_NAME = goName;
                //唤醒原生init函数
                OnInitHandle(googlePlayPublicKey);

            }
        });
    }

    //向渠道请求商品数据; 格式: {"productIds": [SKU1, SKU2, ...]}
    public final void RequstProduct(final String inapp_idsJson, final String subs_idsJson) {

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each type is parsed on its own, so bad inapp JSON sends a failure message but
                // the subs request still goes ahead.
                RequstTypeProduct("inapp",inapp_idsJson);
                RequstTypeProduct("subs",subs_idsJson);
            }
        });
    }

    /**
     * Runs on the caller's thread when called directly, because only RequstProduct posts it to the
     * handler.
     */
    public final void RequstTypeProduct(final String type,final String idsJson)
    {
        // Stays null if any parse step throws. For example, {"productIds":["a","b"]} gives
        // ["a","b"], while invalid JSON or a missing key gives null and a failure message. An
        // empty array gives a zero-length array, so the hook is still called.
        String[] productIds = null;
        try
        {
            JSONObject productIdsObj = new JSONObject(idsJson);
            JSONArray productIdArray =  productIdsObj.getJSONArray("productIds");
            productIds = new String[productIdArray.length()];
            for (int i = 0; i < productIdArray.length();i++) {
                productIds[i] = productIdArray.getString(i);
            }
        }
        catch (Exception ex){
        }

        if(productIds != null) {
            OnRequestProduct(type, productIds);
        }
        else
        {
            AndroidLogUtil.Log("准备请求商品数据失败: "+type);
            RequestProductsFail();
        }
    }




    /**
     * 调用谷歌支付，无论成功或者失败，都必须告知android
     * @param productJson productId : string, isConsumable: bool
     */
    public final void BuyProduct(final String productJson) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    JSONObject json = new JSONObject(productJson);
                    // A missing key or wrong type throws here; the hook is then skipped and the
                    // failure is only logged, with nothing sent to Unity.
                    String sku = json.getString("productId");
                    boolean isConsume = json.getBoolean("isConsumable");
                    OnBuyProduct(sku, isConsume);
                } catch (Exception ex) {
                    AndroidLogUtil.Log("开始购买失败：" + ex.getMessage());
                }
            }
        });
    }



    /**
     * 查询订阅类型的商品数据，必须告知android
     */
    public final void QuerySubscriptionPurchases()
    {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                OnQuerySubscriptionPurchases();
            }
        });
    }

    /**
     * 查询非消耗型的商品信息，必须告知android
     */
    public final void QueryNonConsumablePurchases()
    {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                OnQueryNonConsumablePurchases();
            }
        });
    }

    //region 由子类实现的渠道回调

    protected  void OnInitHandle(String googlePlayPublicKey)
    {
    }

    protected  void OnRequestProduct(String type, String[] ids)
    {

    }

    protected void OnBuyProduct(String productId, boolean isConsume)
    {
    }

    protected void OnQuerySubscriptionPurchases()
    {

    }

    protected void OnQueryNonConsumablePurchases()
    {

    }


    //endregion

    //region Android向Unity发送消息

    /**
     * 支付成功，告知Unity
     * @param productId : 商品id
     */
    protected void BuyComplete(String productId)
    {
        AndroidLogUtil.Log("购买商品成功："+productId);

        SendUnityMessage("ProductBuyComplete", productId);
    }

    protected void BuyFail(String productId,String errorDescription)
    {
        AndroidLogUtil.Log("购买商品失败："+productId+"|"+errorDescription);
        // Unity receives only the product id; the error description goes to the log.
        SendUnityMessage("ProductBuyFailed",productId);
    }

    /**
     * 请求商品信息失败
     */
    protected void RequestProductsFail()
    {
        // Payload is empty, so Unity cannot tell which product type failed.
        SendUnityMessage("ProductRequestFail","");
    }

    /**
     * 成功返回商品信息，告知Unity
     * @param is_INAPP 是否为inapp类型商品，否则为subs
     */
    protected void RecieveProductInfo( boolean is_INAPP) {
        // Uses the same type names that RequstProduct passes to the hooks.
        String type = is_INAPP?"inapp": "subs";
        AndroidLogUtil.Log("解析商品数据成功："+type);

        SendUnityMessage("RecieveProductInfos",type);
    }

    //android调用unity函数
    public void SendUnityMessage(String func,String msg) {
        CallUnity(UNITY_GO_NAME,func,msg);
    }

    //endregion

    //受中转的unity调用android方法
    public  boolean IsIAPSupported(){
        // Not final, so a subclass can report support.
        return false;
    }

    public Activity CurrentActivity()
    {
        return getActivity();
    }

    //region Unity与Android的互相调用

    boolean CallUnity(String gameObjectName ,String functionName, String args) {
        Class _unityPlayer = null;
        try {
            _unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Method m  = _unityPlayer.getMethod("UnitySendMessage", new Class[]{String.class, String.class, String.class});
            // UnitySendMessage is static, so the receiver argument is ignored. Returns false and
            // prints the message if the class is absent or the call throws.
            m.invoke(_unityPlayer, gameObjectName, functionName, args);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return false;
        }
        return true;
    }

    Activity getActivity() {
        if(unityActivity == null) {
            try {
                Class<?> _unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
                Field mainActivity = _unityPlayer.getDeclaredField("currentActivity");
                // Reads the static currentActivity field and caches it. If the lookup fails, the
                // field stays null and is retried on the next call.
                unityActivity = (Activity) mainActivity.get(_unityPlayer);
                context = unityActivity;
            }
            catch(ClassNotFoundException e) {
                System.out.println( e.getMessage() );
            }
            catch(IllegalAccessException e) {
                System.out.println( e.getMessage() );
            }
            catch(NoSuchFieldException e) {
                System.out.println( e.getMessage() );
            }
        }
        return unityActivity;
    }
    //endregion
}
