/*
 * Builds product details from JAR manifests on the class path and falls back to DefaultProductInfo
 * values one attribute at a time. A static initializer reads every META-INF/MANIFEST.MF once, when
 * the class loads. It keeps the manifests whose Implementation-Vendor equals one fixed string and
 * indexes them by Implementation-Title. loadProductInfo then looks products up in that map.
 */
package com.prilavia.ci;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class ManifestProductInfo extends DefaultProductInfo
{
    /**
     * Filled only by the static block; if two matching manifests share a title, the one read later
     * replaces the earlier one.
     */
    private final static Map<String, ManifestProductInfo> productManifests = new HashMap<String, ManifestProductInfo>();
    static {
        try {
            // read all vendor tagged manifests
            Enumeration<URL> resources = DefaultProductInfo.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
            while (resources.hasMoreElements()) {
                InputStream in = resources.nextElement().openStream();
                try {
                    Manifest manifest = new Manifest(in);
                    Attributes attributes = manifest.getMainAttributes();
                    String vendorId = attributes.getValue("Implementation-Vendor");
                    // The continue still runs the finally block, so the stream is closed for
                    // skipped manifests too.
                    if (vendorId == null) continue;
                    if (vendorId.equals("N5 Technologies, Inc")) {
                        String productName = attributes.getValue("Implementation-Title");
                        productManifests.put(productName, new ManifestProductInfo(manifest));
                    }
                } catch (IOException ioe) {
                    // skip unreadable manifest
                } finally {
                    in.close();
                }
            }
        } catch (IOException ioe) {
            // A failure while listing resources ends the scan; manifests already read stay in the
            // map.
            System.err.println("Error reading product manifests " + ioe.getMessage());
        } 
    }

    private final String version;
    private final String vendorId;
    private final String productName;

    private ManifestProductInfo(Manifest manifest)
    {
        version     = manifest.getMainAttributes().getValue("Implementation-Version");
        vendorId    = manifest.getMainAttributes().getValue("Implementation-Vendor");
        productName = manifest.getMainAttributes().getValue("Implementation-Title");
    }

    @Override
    public String getComponentVersionString()
    {
        return (this.version == null ? super.getComponentVersionString() : this.version);
    }

    public String getProductName() {
        return (this.productName == null ? super.getProductName() : this.productName);
    }

    public String getVendorName() {
        return (this.vendorId == null ? super.getVendorName() : this.vendorId);
    }
    
    public static final ProductInfo loadProductInfo(String productName)
    {
        ProductInfo pi = productManifests.get(productName);
        // Unknown names, and every name when the scan found nothing, get a new DefaultProductInfo
        // instead of null.
        if (pi == null) pi = new DefaultProductInfo();
        return pi;
    }
}
