package com.android.vending.expansion.downloader;

/**
 * Overall progress of the expansion file download, in bytes.
 */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;

    /**
     * Both values are byte counts over all expansion files together, not per file.
     */
    public DownloadProgressInfo(long overallTotal, long overallProgress) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
    }
}
