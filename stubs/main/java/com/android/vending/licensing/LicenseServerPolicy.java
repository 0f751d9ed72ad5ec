// Stand-in for the Google Play licence server and its expansion-file policy. It always refuses the
// licence, so it never hands out an expansion file.
package com.android.vending.licensing;

import com.android.vending.expansion.downloader.IExpansionPolicy;

public class LicenseServerPolicy implements IExpansionPolicy {
    public static final int NOT_LICENSED = 0x0231;

    @Override
    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(NOT_LICENSED);
    }

    @Override
    public int getExpansionURLCount() {
        return 0;
    }

    @Override
    public String getExpansionURL(int index) {
        return null;
    }

    @Override
    public String getExpansionFileName(int index) {
        return null;
    }

    @Override
    public long getExpansionFileSize(int index) {
        return -1;
    }
}
