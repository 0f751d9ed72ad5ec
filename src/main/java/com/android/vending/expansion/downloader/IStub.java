package com.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * The Stub interface that the proxy can use. In order to binding the
 * IDownloaderService.Stub to the IDownloaderService interface and have it
 * callable, we need to have this interface class. This interface class will be
 * what someone would bind to, get passed into the constructor of the
 * DownloaderClient.
 */
public interface IStub {
    /**
     * Tell the service that the client has come to the foreground and wishes to
     * interact with the service.
     * 
     * @param c
     *            the context that will be used to bind to the service
     */
    public void connect(Context c);

    /**
     * Tell the service that the client is leaving the foreground and no longer
     * wishes to interact directly with the service.
     * @param c connection context
     */
    public void disconnect(Context c);

    /**
     * This returns the Messenger object that should be used to talk to the
     * remote service. This returns null if the service is not bound.
     * @return the object to use.
     */
    public Messenger getMessenger();
    
}
