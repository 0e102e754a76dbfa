/*
 * Contract for reading a product's name, vendor, version and banner text.
 */
package com.prilavia.ci;

public interface ProductInfo {
    String getBanner();
    int getBannerWidth();
    String getProductName();
    String getVendorName();
    String getComponentVersionString();
}
