/*
 * Connects a base activity to Google Play Billing: OnInitHandle builds the client and connects,
 * and failed connections retry after a delay that doubles each time. OnRequestProduct queries
 * product details per type, and RecieveProducts caches them by ID in skuDetailsLiveDataMap.
 * OnBuyProduct launches a purchase only for IDs already cached, keeping the pending ID and
 * consumable flag in fields. onPurchasesUpdated then feeds FlowFinish, which consumes or
 * acknowledges the matching purchase token and reports BuyComplete or BuyFail. Two query methods
 * send owned subscription or one-time product IDs as JSON through SendUnityMessage.
 */
package com.example.iaplibfforunity;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseMainActivity implements PurchasesUpdatedListener
        , BillingClientStateListener{
    @Override
    public boolean IsIAPSupported() {
        // Answers true without checking the client; real availability is reported later as
        // InitSuccess or InitFailed from onBillingSetupFinished.
        return true;
    }
    private BillingClient billingClient;
    /*
    全局缓存的商品详情数据表
     */
    private Map<String, ProductDetails> skuDetailsLiveDataMap = new HashMap<>();
    /**
     * IDs from the most recent request of each type; RecieveProducts walks these arrays, not the
     * returned details, so only requested IDs are cached.
     */
    private String [] inapp_cacheRequestList;
    private String [] subs_cacheRequestList;
    /**
     * Static and bound to the main looper, so every reconnect attempt runs on the main thread and
     * the handler is shared across instances.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Product of the single purchase in flight; null means nothing is pending, and FlowFinish then
     * ignores purchase results.
     */
    private String buyProductId;
    /**
     * Set together with buyProductId; FlowFinish reads it to choose between consumeAsync and
     * acknowledgePurchase.
     */
    private boolean isConsumable;
    /**
     * Delay for the next reconnect; doubles after each scheduled retry and returns to the start
     * value on successful setup.
     */
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    /**
     * Start delay of 10 s; with the 15-minute cap below, retries wait 10, 20, 40, 80, 160, 320 and
     * 640 s, then stay at 900 s because 1280 exceeds the cap.
     */
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1L * 10 * 1000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L;
    //初始化内购
    @Override
    protected void OnInitHandle(String key){
        super.OnInitHandle(key);
        AndroidLogUtil.Log("谷歌内购初始化开始");

        // Only the exception is logged here, and no InitFailed message is sent; if build throws,
        // billingClient stays null, which the purchase queries check for.
        try{
                    //实例化BillingClient
                    billingClient = BillingClient
                    .newBuilder(CurrentActivity())
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
            //谷歌gp支付驱动连接服务，实现内购并且后续支付页面将展示
            billingClient.startConnection(this);
        }
        catch(Exception e){
            AndroidLogUtil.Log("谷歌内购初始化立刻失败："+e.getMessage());
        }
    }
    //延迟重连谷歌支付服务，重连间隔按指数递增
    private void retryBillingServiceConnectionWithExponentialBackoff(){
        // The current delay is used for this retry, and the doubling happens afterwards, so the
        // first retry waits the full start value.
        handler.postDelayed(() -> {
            AndroidLogUtil.Log("谷歌内购初始化重试...");
            //谷歌gp支付驱动连接服务，实现内购并且后续支付页面将展示
            billingClient.startConnection(this);
        }, reconnectMilliseconds);
        // Doubling is capped so the delay never exceeds RECONNECT_TIMER_MAX_TIME_MILLISECONDS.
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    @Override
    protected void OnRequestProduct(final String finalType, String[] productIDs){
        super.OnRequestProduct(finalType,productIDs);
        // Any type other than "inapp" is cached as a subscription request.
        final boolean is_INAPP = "inapp".equals(finalType);//（产品数据类型）
        //订阅或者内购的产品数据查询变动
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for(String pid : productIDs){
            QueryProductDetailsParams.Product pro =  QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(pid)
                    .setProductType(finalType)
                    .build();
            productList.add(pro);
        }
        //请求的数据类型
        if(is_INAPP){
            // Stored before the query starts because the callback reads these arrays; a second
            // request of the same type issued before the first returns replaces the list the first
            // callback will use.
            inapp_cacheRequestList = productIDs;
        }else{
            subs_cacheRequestList = productIDs;
        }
        //billing 7不接受空的商品列表：没有要请求的商品，直接完成解析
        if(productList.isEmpty()){
            // Resolves synchronously with an empty result, so RecieveProductInfo is still called
            // and callers always see completion.
            RecieveProducts(is_INAPP,new ArrayList<>());
            return;
        }
        QueryProductDetailsParams.Builder querySkuDetailsParams =  QueryProductDetailsParams.newBuilder();
        querySkuDetailsParams.setProductList(productList);
        AndroidLogUtil.Log("开始请求商品数据: " + finalType);
        //执行结果为ProductDetailsResponseListener
        //ProductDetailsResponseListener->onProductDetailsResponse（）
        //->responseCode（代表请求结果）+skuDetailsList（代表商品详情信息）
        billingClient.queryProductDetailsAsync(querySkuDetailsParams.build(), new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> skuDetailsList) {
                int responseCode = result.getResponseCode();
                //响应码为0，代表请求成功
                AndroidLogUtil.Log("请求商品数据结束："+result + " code:"+GetResponseText(responseCode));
                // Any non-OK code caches nothing and reports RequestProductsFail; the query is not
                // retried.
                if(responseCode != BillingClient.BillingResponseCode.OK){
                    AndroidLogUtil.Log("请求商品数据失败:"+finalType+result.getDebugMessage());
                    RequestProductsFail();
                    return;
                }
                AndroidLogUtil.Log("请求商品数据成功，准备解析："+finalType);
                RecieveProducts(is_INAPP,skuDetailsList);
            }
        });
    }
    /*
     *请求商品信息/接收商品信息
     */
    private void RecieveProducts(boolean is_INAPP,List<ProductDetails> skuDetailsList) {
        //自定义商品信息
        String[] cache_list = is_INAPP?inapp_cacheRequestList:subs_cacheRequestList;
        // Each requested ID is matched by a linear scan of the returned details, so the work is
        // requested count times returned count.
        if(cache_list.length > 0) {
            for(String pid : cache_list){
                // Blank IDs in the request are skipped rather than looked up.
                if(TextUtils.isEmpty(pid)){
                    continue;
                }
                //根据商品ID遍历
                ProductDetails proDetail = null;
                for (ProductDetails detail : skuDetailsList) {
                    if(detail.getProductId().equals(pid)){
                        proDetail = detail;
                        break;
                    }
                }
                // A missing ID only logs; an entry cached by an earlier request for that ID stays
                // in the map.
                if(proDetail == null){
                    AndroidLogUtil.Log("解析商品数据过程：未找到该产品信息:" + pid);
                    continue;
                }
                // Entries are overwritten by ID and never removed, so the map grows across
                // requests of both types.
                skuDetailsLiveDataMap.put(pid,proDetail);
            }
        }
        //完成商品信息解析
        RecieveProductInfo(is_INAPP);
    }

    /**
     * Returns the first non-empty offer token, or "" for null details or details without
     * subscription offers, e.g. a one-time product.
     */
    private static String getOfferToken(ProductDetails skuDetails) {
        String offerToken = "";
        //对于内购商品类型，不需要这个Token，仅对订阅类型获取
        if(skuDetails == null){
            return offerToken;
        }
        List<ProductDetails.SubscriptionOfferDetails> offerDeatils = skuDetails.getSubscriptionOfferDetails();
        if(offerDeatils == null){
            return offerToken;
        }
        for (ProductDetails.SubscriptionOfferDetails dt: offerDeatils) {
            if(dt==null)
                continue;
            String token = dt.getOfferToken();
            if(TextUtils.isEmpty(token))
                continue;
            offerToken = token;
            break;
        }
        return offerToken;
    }
    /*
     发起购买订阅请求
    */

    //购买商品
    @Override
    protected void OnBuyProduct(String productId,boolean isConsumable) {
        super.OnBuyProduct(productId,isConsumable);
        //根据商品ID拿到商品信息
        ProductDetails skuDetails = skuDetailsLiveDataMap.get(productId);
        //查到门店商品信息
        if(skuDetails != null){
            //准备发起购买商品流程的BillingClient
            buyProductId = productId;
            // Stored before launching so onPurchasesUpdated can tie the result to this product.
            this.isConsumable = isConsumable;
            // Get the token that represents the offer that the user is purchasing.
            List<BillingFlowParams.ProductDetailsParams> mProductDetailParams = new ArrayList<>();
            // For subscriptions this is the first offer that has a token; for one-time products it
            // is "".
            String token = getOfferToken(skuDetails);
            BillingFlowParams.ProductDetailsParams.Builder parmBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
            //内购商品没有offerToken，而billing 7不接受空的offerToken
            if(!TextUtils.isEmpty(token)){
                // The token is set only when present; a one-time product gets ProductDetailsParams
                // with no offer token.
                parmBuilder.setOfferToken(token);
            }
            BillingFlowParams.ProductDetailsParams parm = parmBuilder
                    .setProductDetails(skuDetails)
                    .build();
            mProductDetailParams.add(parm);
            // Exactly one product is sent per billing flow.
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(mProductDetailParams)
                    .build();
            //拉起内购窗口
            AndroidLogUtil.Log("开始购买："+productId);
            // A launch exception is only logged; buyProductId stays set, so a later purchase
            // result is still treated as this product's.
            try{
                billingClient.launchBillingFlow(CurrentActivity(),billingFlowParams);
            }catch (Exception e){
                AndroidLogUtil.Log("开始购买失败，购买出错:"+productId + e.getMessage());
            }
        }else{
            // An uncached product only logs; no BuyFail is reported, so callers must request
            // products first.
            AndroidLogUtil.Log("开始购买失败，未请求到商品数据:"+productId);
        }
    }





    /**
     购买商品，用户取消购买等购买过程的回调，在其它地方都没有
     **/
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responsecode = billingResult.getResponseCode();
        AndroidLogUtil.Log("购买结束："+responsecode + "|"+GetResponseText(responsecode)+"|" +billingResult.getDebugMessage());//谷歌内购支付结束的打印
        // ITEM_ALREADY_OWNED (7) takes the success path, e.g. rebuying an unconsumed item;
        // FlowFinish then needs a matching purchase in the list or it reports unknown
        // purchaseToken.
        if(responsecode != BillingClient.BillingResponseCode.OK
                && responsecode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){//code为0和7都认为支付成功
            AndroidLogUtil.Log("购买商品失败: "+GetResponseText(responsecode));
            FlowFinish(false,billingResult.getDebugMessage(),purchases);
        }else{
            AndroidLogUtil.Log("购买商品预成功，待核销校验...");
            FlowFinish(true,null,purchases);//在此调用谷歌内购支付流程结束的处理方法
        }
    }
    //支付结束
    private void FlowFinish(Boolean _isSuccess,String _msg,List<Purchase> purchases){
        //购买失败
        if(!_isSuccess){
            // A failure with no pending product is ignored, so unrelated failure callbacks never
            // reach BuyFail.
            if(buyProductId != null){
                CallBackBuyFail(_msg);
            }
            return;
        }
        if(buyProductId == null){
            return;
        }
        String orderToken = null;
        // The pending ID is copied and cleared before the async consume or acknowledge, so a
        // repeated callback finds null and stops at the check above.
        String pid = buyProductId;
        buyProductId = null;
        //在购买记录中查找与当前购买商品匹配的记录
        if(purchases != null){
            for (Purchase p:purchases) {
                for (String product : p.getProducts()) {
                    // Matches when a purchased product ID contains pid and the purchase is
                    // PURCHASED; pending purchases are passed over and leave orderToken null.
                    if(product.contains(pid) && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                        orderToken = p.getPurchaseToken();
                        break;
                    }
                    if(orderToken != null){
                        break;
                    }
                }
            }
        }
        //对可消耗的商品类型自动核销
        if(isConsumable){
            // Without a token nothing can be consumed, so the buy fails with the product ID in the
            // message.
            if(orderToken == null){
                BuyFail(pid,"unknown purchaseToken:"+pid);
                return;
            }
            //需要验证消耗状态
            ConsumeParams params = ConsumeParams.newBuilder()
                    .setPurchaseToken(orderToken)
                    .build();
            //开始调用消耗商品的方法执行结果为ConsumeResponseListener
            //result代表消耗结果，consumeToken为被消耗的购买凭证
            billingClient.consumeAsync(params,(result,consumeToken)->{
                // BuyComplete is reported only after the consume succeeds; any other code reports
                // the debug message as the failure.
                if(result.getResponseCode()== BillingClient.BillingResponseCode.OK){//判断状态码为0则表示成功
                    BuyComplete(pid);
                }else{
                    BuyFail(pid,result.getDebugMessage());
                }
            });
            return;
        }
        //处理非消耗性商品核销
        if(orderToken == null){
            // The same missing-token rule holds for the acknowledge path.
            BuyFail(pid,"unknown purchaseToken:"+pid);
            return;
        }
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(orderToken)
                        .build();
        //开始调用核销(认购)商品的方法执行结果为AcknowledgePurchaseResponseListener,result代表核销结果
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, result ->{
            // Non-consumables are acknowledged rather than consumed, so they stay owned and later
            // appear in OnQueryNonConsumablePurchases.
            if(result.getResponseCode() == BillingClient.BillingResponseCode.OK){//判断状态码为0则表示核销成功
                BuyComplete(pid);
            }else{
                BuyFail(pid,result.getDebugMessage());
            }
        });
    }
    private void CallBackBuyFail(String msg){
        // Clears the pending product before reporting, like the success path in FlowFinish.
        String pid = buyProductId;
        buyProductId = null;
        BuyFail(pid,msg);
    }
    //谷歌内购连接服务断连监听
    @Override
    public void onBillingServiceDisconnected() {
        AndroidLogUtil.Log("谷歌内购初始化失败");
        // Each disconnect schedules another connection attempt with the growing delay.
        retryBillingServiceConnectionWithExponentialBackoff();
    }

    /*
     * 初始化内购结束后会触发onBillingSetupFinished方法，并通过billingResult返回是否初始化成功
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        AndroidLogUtil.Log("谷歌内购初始化结束: "+debugMessage+"("+GetResponseText(responseCode)+")");
        if(responseCode == BillingClient.BillingResponseCode.OK){
            // Resets the backoff so a later disconnect starts again at 10 s.
            reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
            AndroidLogUtil.Log("谷歌内购初始化成功");
            SendUnityMessage("InitSuccess","");
        }else if(responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                || responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE){
            AndroidLogUtil.Log("谷歌内购初始化错误："+responseCode+"|"+debugMessage);
            // These two codes send InitFailed with the numeric code as text and schedule no retry.
            SendUnityMessage("InitFailed",""+responseCode);
            // These response codes are not recoverable.
            return;
        }else{
            // Any other code is treated as transient and retried with backoff.
            retryBillingServiceConnectionWithExponentialBackoff();
        }

    }

    @Override
    protected void OnQuerySubscriptionPurchases(){
        super.OnQuerySubscriptionPurchases();
        // Guards against init having failed before the client was built.
        if(billingClient == null){
            return;
        }
        AndroidLogUtil.Log("开始查询已订阅商品情况");
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
        billingClient.queryPurchasesAsync(
                queryPurchasesParams,
                new PurchasesResponseListener(){
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases){
                        AndroidLogUtil.Log("查询已订阅商品情况结束");
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                            //将已订阅结果发送到Unity
                            JSONObject js = new JSONObject();
                            JSONArray jsonArray = new JSONArray();
                            // Only PURCHASED and acknowledged subscriptions are reported; pending
                            // or unacknowledged ones are left out.
                            if(purchases.size() > 0){
                                for (Purchase p : purchases) {
                                    int purchasestate = p.getPurchaseState();//该回调结果为1时则表示支付成功，即Purchase.PurchaseState.PURCHASED
                                    if(Purchase.PurchaseState.PURCHASED == purchasestate && p.isAcknowledged()){
                                        for (String s : p.getProducts()) {
                                            if(TextUtils.isEmpty(s)){
                                                continue;
                                            }
                                            jsonArray.put(s);
                                        }
                                    }
                                }
                            }
                            try {
                                // Sent as {"skuItems":[...]}, with an empty array when nothing
                                // qualifies.
                                js.put("skuItems",jsonArray);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            AndroidLogUtil.Log("查询已订阅商品情况成功");
                            SendUnityMessage("QuerySubscriptionResult",js.toString());
                        }else{
                            // On failure nothing is sent, so the receiver gets no
                            // QuerySubscriptionResult.
                            AndroidLogUtil.Log("查询已订阅商品情况失败");
                        }
                    }
                }
        );
    }
    @Override
    protected void OnQueryNonConsumablePurchases() {
        super.OnQueryNonConsumablePurchases();
        if(billingClient == null){
            return;
        }
        AndroidLogUtil.Log("开始查询已永久购买商品情况");
        // Same flow as the subscription query but for INAPP items, reported as
        // QueryNonConsumableResult.
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(
                queryPurchasesParams,
                new PurchasesResponseListener(){
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases){
                        AndroidLogUtil.Log("查询已永久购买商品情况结束");
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                            //将已购买结果发送到Unity
                            JSONObject js = new JSONObject();
                            JSONArray jsonArray = new JSONArray();
                            if(purchases.size() > 0){
                                for (Purchase p : purchases) {
                                    int purchasestate = p.getPurchaseState();//该回调为1时支付表示成功
                                    // Only acknowledged purchases count, which are the ones
                                    // FlowFinish acknowledged for non-consumables.
                                    if(Purchase.PurchaseState.PURCHASED == purchasestate && p.isAcknowledged()){
                                        for (String s : p.getProducts()) {
                                            if(TextUtils.isEmpty(s)){
                                                continue;
                                            }
                                            jsonArray.put(s);//拿到所购买的商品数据
                                        }
                                    }
                                }
                            }
                            try {
                                js.put("skuItems",jsonArray);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            AndroidLogUtil.Log("查询已永久购买商品情况成功");
                            SendUnityMessage("QueryNonConsumableResult",js.toString());
                        }else{
                            // As with subscriptions, a failed query sends no message.
                            AndroidLogUtil.Log("查询已永久购买商品情况失败");
                        }
                    }
                }
        );
    }
    //状态码转换为文本
    private String GetResponseText(int code){
        // Converts response codes to names for logs only; any code not listed becomes "UnKnown".
        switch (code){
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "SERVICE_TIMEOUT";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.OK:
                return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR:
                return "ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            default:
                return "UnKnown";
        }
    }
}
