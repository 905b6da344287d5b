/*
 * Reads the display price, currency code and decimal amount of one Play Billing product into
 * package-visible fields. Consumables read the one-time offer; anything else is read as a
 * subscription, using its first offer's last pricing phase.
 */
package com.example.iaplibfforunity;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

public class UnityIAPProductMetadata {

    String productId;
    String isoCurrencyCode;
    String localizedPriceString;
    /**
     * Stays 0.0, with the strings null, when reading the offer throws.
     */
    double localizedPrice;

    public UnityIAPProductMetadata(boolean isConsumable, String productId, ProductDetails productDetails)
    {
        this.productId = productId;
        try
        {
            // A false flag always takes the subscription path, even for a non-consumable one-time
            // product.
            if (isConsumable)
            {
                ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                this.localizedPriceString = oneTimePurchaseOfferDetails.getFormattedPrice();
                this.isoCurrencyCode = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
                // Micros are millionths of a unit, so 1990000 becomes 1.99.
                localizedPrice = oneTimePurchaseOfferDetails.getPriceAmountMicros() / 1000000.0;
            }
            else
            {
                ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails().get(0); // 기본 주문을 가져옴(Default Base Offer)
                List<ProductDetails.PricingPhase> pricingPhaseList = subscriptionOfferDetails.getPricingPhases().getPricingPhaseList();
                // An empty phase list makes size() - 1 equal -1, which throws and is caught below.
                ProductDetails.PricingPhase basePricingPhase = pricingPhaseList.get(pricingPhaseList.size() - 1);  // 세일 정보 제외한 가격 정보 얻기
                this.localizedPriceString = basePricingPhase.getFormattedPrice();
                this.isoCurrencyCode = basePricingPhase.getPriceCurrencyCode();
                localizedPrice = basePricingPhase.getPriceAmountMicros() / 1000000.0;
            }

        }
        catch (Exception e)
        {
            // Missing offer details leave the price fields unset
        }
    }
}
