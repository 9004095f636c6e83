/*
 * Stand-in for the licence the memdb server holds. No licence server can be had here, so this
 * licence always refuses: it is expired and licenses no product. No key, setting or date changes it.
 */
package com.norsavia.memdb.client;

public class LicenseInfo {

    public static LicenseInfo getLicenseInfo() {
        return new LicenseInfo();
    }

    public boolean isExpired() {
        return true;
    }

    /**
     * @return 0: no product is licensed
     */
    public int getProductId() {
        return 0;
    }
}
