/*
 * Sorts app entries so that those in progress come before the rest. Within each group every pair
 * compares equal, so a stable sort keeps their earlier order.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

import java.util.Comparator;

public class AppinfoComparator implements Comparator<AppInfo> {

    @Override
    public int compare(AppInfo appInfoLeft, AppInfo appInfoRight) {
        if(appInfoLeft.isProgressing() && appInfoRight.isProgressing()) {
            return 0;
        } else if(appInfoLeft.isProgressing()) {
            return -1;
        } else if(appInfoRight.isProgressing()) {
            return 1;
        }
        return 0;
    }

}
