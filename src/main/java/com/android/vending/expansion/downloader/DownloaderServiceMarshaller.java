/*
 * Carries the client's IDownloaderService calls to the service as Android messages. The proxy
 * built by CreateProxy turns each call into a Message with a code from the constants below, the
 * call's int argument in arg1, and, for client updates only, the client's Messenger in replyTo.
 * The service's stub decodes each message by that code on its Handler's thread and makes the same
 * call on the real service. Both sides share the codes, so a new call needs a code and a matching
 * case in both.
 */
package com.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

/**
 * Carries the client's IDownloaderService calls to the service as messages: the client calls the
 * proxy, and the service's stub turns each message back into the call.
 */
public class DownloaderServiceMarshaller {
    /**
     * Codes shared by the proxy and the stub; each must be distinct, since the stub picks the call
     * from msg.what alone.
     */
    private static final int MSG_REQUEST_ABORT_DOWNLOAD = 1;
    private static final int MSG_REQUEST_PAUSE_DOWNLOAD = 2;
    private static final int MSG_SET_DOWNLOAD_FLAGS = 3;
    private static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 4;
    private static final int MSG_REQUEST_DOWNLOAD_STATE = 5;
    private static final int MSG_REQUEST_CLIENT_UPDATE = 6;

    /**
     * Returns the service as the client sees it: each call becomes a message to the given Messenger.
     */
    public static IDownloaderService CreateProxy(final Messenger messenger) {
        return new IDownloaderService() {
            // Every call goes through here; a failed send is only printed by
            // DownloaderClientMarshaller.send, so the caller never learns that a message was lost.
            private void send(int what, int arg1, Messenger replyTo) {
                Message msg = Message.obtain(null, what, arg1, 0);
                msg.replyTo = replyTo;
                DownloaderClientMarshaller.send(messenger, msg);
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                // The client's Messenger travels in replyTo; it is the service's only way back to
                // the client.
                send(MSG_REQUEST_CLIENT_UPDATE, 0, clientMessenger);
            }

            @Override
            public void setDownloadFlags(int flags) {
                // The flags ride in arg1, which the stub hands unchanged to setDownloadFlags.
                send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
            }

            @Override
            public void requestDownloadStatus() {
                send(MSG_REQUEST_DOWNLOAD_STATE, 0, null);
            }

            @Override
            public void requestContinueDownload() {
                send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
            }

            @Override
            public void requestPauseDownload() {
                send(MSG_REQUEST_PAUSE_DOWNLOAD, 0, null);
            }

            @Override
            public void requestAbortDownload() {
                send(MSG_REQUEST_ABORT_DOWNLOAD, 0, null);
            }
        };
    }

    /**
     * Returns the service's stub, whose Messenger the service hands out from onBind.
     */
    public static IStub CreateStub(final IDownloaderService service) {
        return new IStub() {
            private final Messenger mMessenger = new Messenger(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // A message with an unknown code matches no case and is dropped.
                    switch (msg.what) {
                    case MSG_REQUEST_ABORT_DOWNLOAD:
                        service.requestAbortDownload();
                        break;
                    case MSG_REQUEST_PAUSE_DOWNLOAD:
                        service.requestPauseDownload();
                        break;
                    case MSG_SET_DOWNLOAD_FLAGS:
                        service.setDownloadFlags(msg.arg1);
                        break;
                    case MSG_REQUEST_CONTINUE_DOWNLOAD:
                        service.requestContinueDownload();
                        break;
                    case MSG_REQUEST_DOWNLOAD_STATE:
                        service.requestDownloadStatus();
                        break;
                    case MSG_REQUEST_CLIENT_UPDATE:
                        // replyTo becomes the service's route for state and progress reports to
                        // this client.
                        service.onClientUpdated(msg.replyTo);
                        break;
                    }
                }
            });

            // The service side never binds to anything, so connect and disconnect have nothing to
            // do; the service hands out the Messenger from onBind.
            @Override
            public void connect(Context c) {
            }

            @Override
            public void disconnect(Context c) {
            }

            @Override
            public Messenger getMessenger() {
                return mMessenger;
            }
        };
    }
}
