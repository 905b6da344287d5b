/*
 * Plain mutable holder of string fields describing one product, with no behavior.
 */
package com.example.iaplibfforunity;

public class SkuItem {

    public String productId;
    public String price;
    public String desc;
    public String title;
    public String priceCurrencyCode;
    public String formatPrice;
    public String skuType;

}
