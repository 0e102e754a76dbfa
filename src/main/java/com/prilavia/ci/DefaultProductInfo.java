/*
 * Fixed fallback product details, returned by loadProductInfo when no matching manifest exists;
 * ManifestProductInfo extends it and falls back to these values one attribute at a time.
 */
package com.prilavia.ci;

public class DefaultProductInfo implements ProductInfo {
    private final static String banner = "====================================================================\n";
            
    public String getBanner() {
        return banner;
    }

    public int getBannerWidth() {
        return 68;
    }

    public String getProductName() {
        return "Rumi";
    }

    public String getVendorName() {
        return "Example Vendor, Inc";
    }

    public String getComponentVersionString() {
        return "Unknown Version";
    }
}
