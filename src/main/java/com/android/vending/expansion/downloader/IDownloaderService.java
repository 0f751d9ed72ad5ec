package com.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Public API for controlling the DownloaderService. Call into the remote
 * DownloaderService via these methods.
 */
public interface IDownloaderService {

    /**
     * Bit flag for data being allowed over the cellular connection.
     */
    public static final int FLAGS_DOWNLOAD_OVER_CELLULAR = 1 << 0;

    /**
     * Call this from the client when you want to make sure the service is
     * still updated with the latest Messenger object.
     *
     * @param clientMessenger the client Messenger object.
     */
    void onClientUpdated(Messenger clientMessenger);

    /**
     * Requests for the downloader service to set flags regarding whether or not
     * we can download over cellular.
     *
     */
    void setDownloadFlags(int flags);

    /**
     * Requests that the download status be sent. Service should send back a
     * return message with DownloadStatus as the object.
     */
    void requestDownloadStatus();

    /**
     * Used as an alternative to the UI To allow the user to continue the
     * download.
     */
    void requestContinueDownload();

    /**
     * Used to request that the download be paused (for whatever reason). Will
     * cause the service to set the status to PAUSED_BY_APP
     */
    void requestPauseDownload();

    /**
     * Asks the service to abort the current download. The remaining requests are asynchronous; any
     * status update comes back through the client Messenger supplied to onClientUpdated, so
     * callers should not expect an immediate result from these methods.
     */
    void requestAbortDownload();
}
