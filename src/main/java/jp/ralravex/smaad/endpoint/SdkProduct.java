/*
 * Lists the two SDK products, each with the version string that buildUrl sends as its version
 * parameter.
 */
package jp.ralravex.smaad.endpoint;

public enum SdkProduct {
    Media("4.0.6"), Advertiser("4.0.6");

    private String version;

    SdkProduct(String sdkVersion) {
        this.version = sdkVersion;
    }

    public String getVersion() {
        return this.version;
    }
}
