package com.android.vending.expansion.downloader;

import com.android.vending.licensing.LicenseCheckerCallback;

/**
 * Supplies the list of expansion files for the running APK. Indexes run from zero to
 * getExpansionURLCount() minus one; out-of-range indexes give null for strings and -1 for sizes,
 * so callers must check before using the result.
 */
public interface IExpansionPolicy {
    /**
     * Policy implementation should do any access checks and other work
     * necessary and either send the DownloaderClient one of the messages
     * indicating status.
     * @param callback callback to caller on the status of the request
     */
    public abstract void checkAccess(LicenseCheckerCallback callback);

    /**
     * Get the number of expansion URLs. This is the number of expansion files
     * associated with the currently running version of the APK.
     * 
     * @return the number of URLs
     */
    public abstract int getExpansionURLCount();

    /**
     * Get the expansion URL for the given index.
     * 
     * @param index the index associated with the URL.
     * @return expansion URL or null if index is not valid
     * 
     */
    public abstract String getExpansionURL(int index);

    /**
     * Get the expansions filename
     * 
     * @param index the index associated with the filename
     * @return the filename for the expansion or null if index is not valid
     */
    public abstract String getExpansionFileName(int index);

    /**
     * Get the expansions file size
     * 
     * @param index the index associated with the filename
     * @return the filesize for the expansion or -1 if index is not valid
     */
    public abstract long getExpansionFileSize(int index);
}
