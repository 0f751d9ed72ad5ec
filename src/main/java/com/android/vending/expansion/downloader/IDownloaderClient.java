package com.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Callbacks that the DownloaderService makes to its client, through the Messenger that the client
 * stub hands to the service.
 */
public interface IDownloaderClient {
    /**
     * Codes 1-5 are progress states, 6-14 are pauses and 15-19 are failures. Helpers maps each
     * code to a string, so a new code needs a case there.
     */
    static final int STATE_IDLE = 1;
    static final int STATE_FETCHING_URL = 2;
    static final int STATE_CONNECTING = 3;
    static final int STATE_DOWNLOADING = 4;
    static final int STATE_COMPLETED = 5;

    static final int STATE_PAUSED_NETWORK_UNAVAILABLE = 6;
    static final int STATE_PAUSED_BY_REQUEST = 7;

    /**
     * Both cellular states wait for the user to allow a download over the cellular connection.
     */
    static final int STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION = 8;
    /**
     * KDDownloadService sets this state when the active network is mobile and
     * FLAGS_DOWNLOAD_OVER_CELLULAR is clear.
     */
    static final int STATE_PAUSED_NEED_CELLULAR_PERMISSION = 9;
    static final int STATE_PAUSED_WIFI_DISABLED = 10;
    static final int STATE_PAUSED_NEED_WIFI = 11;
    static final int STATE_PAUSED_ROAMING = 12;
    static final int STATE_PAUSED_NETWORK_SETUP_FAILURE = 13;
    static final int STATE_PAUSED_SDCARD_UNAVAILABLE = 14;

    static final int STATE_FAILED_UNLICENSED = 15;
    static final int STATE_FAILED_FETCHING_URL = 16;
    static final int STATE_FAILED_SDCARD_FULL = 17;
    static final int STATE_FAILED_CANCELED = 18;
    static final int STATE_FAILED = 19;

    /**
     * Called once the client is bound to the service.
     *
     * @param m the service's Messenger, for DownloaderServiceMarshaller.CreateProxy
     */
    void onServiceConnected(Messenger m);

    /**
     * Called when the download state changes; the service may repeat a state.
     *
     * @param newState one of the STATE_* constants
     */
    void onDownloadStateChanged(int newState);

    /**
     * Called as bytes arrive.
     *
     * @param progress the overall totals of the download
     */
    void onDownloadProgress(DownloadProgressInfo progress);
}
