package com.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Carries the service's IDownloaderClient calls to the client as messages: the service calls the
 * proxy, and the client's stub turns each message back into the call.
 */
public class DownloaderClientMarshaller {
    /**
     * This is the value startDownloadServiceIfRequired returns, and it always returns
     * DOWNLOAD_REQUIRED.
     */
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    /**
     * The extra of the service's start intent that holds the PendingIntent its notification opens.
     */
    public static final String EXTRA_PENDING_INTENT = "EPI";

    /**
     * Proxy and stub must agree on these codes. The stub ignores any code it does not list.
     */
    private static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    private static final int MSG_ONDOWNLOADPROGRESS = 11;
    private static final String PARAM_OVERALL_TOTAL = "OverallTotal";
    private static final String PARAM_OVERALL_PROGRESS = "OverallProgress";

    /**
     * A RemoteException is printed and dropped, so the caller never learns that the message was
     * lost.
     */
    static void send(Messenger messenger, Message msg) {
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the client as the service sees it: each call becomes a message to the given Messenger.
     */
    public static IDownloaderClient CreateProxy(final Messenger messenger) {
        return new IDownloaderClient() {
            @Override
            public void onServiceConnected(Messenger m) {
                // The client learns of the connection from its own stub.
            }

            @Override
            public void onDownloadStateChanged(int newState) {
                // newState rides in arg1; arg2 is always 0.
                send(messenger, Message.obtain(null, MSG_ONDOWNLOADSTATE_CHANGED, newState, 0));
            }

            @Override
            public void onDownloadProgress(DownloadProgressInfo progress) {
                // Progress goes in a Bundle because the two values are longs, and arg1 and arg2
                // only hold ints.
                Message msg = Message.obtain(null, MSG_ONDOWNLOADPROGRESS);
                Bundle params = new Bundle();
                params.putLong(PARAM_OVERALL_TOTAL, progress.mOverallTotal);
                params.putLong(PARAM_OVERALL_PROGRESS, progress.mOverallProgress);
                msg.setData(params);
                send(messenger, msg);
            }
        };
    }

    /**
     * Returns the client's stub: connect binds to serviceClass and hands the service's Messenger to
     * client.onServiceConnected; the stub's own Messenger delivers the service's reports.
     */
    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            // Handler() takes the looper of the thread that calls CreateStub, so the client's
            // callbacks run on that thread.
            private final Messenger mMessenger = new Messenger(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case MSG_ONDOWNLOADSTATE_CHANGED:
                        client.onDownloadStateChanged(msg.arg1);
                        break;
                    case MSG_ONDOWNLOADPROGRESS:
                        // getLong reads a missing key as 0.
                        Bundle params = msg.getData();
                        client.onDownloadProgress(new DownloadProgressInfo(
                                params.getLong(PARAM_OVERALL_TOTAL), params.getLong(PARAM_OVERALL_PROGRESS)));
                        break;
                    }
                }
            });

            private final ServiceConnection mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    client.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            private boolean mBound;

            @Override
            public void connect(Context c) {
                // mBound records whether bindService succeeded, so disconnect never unbinds a
                // connection that was never made. BIND_AUTO_CREATE is absent, so the binding
                // connects only once the service has been started.
                mBound = c.bindService(new Intent(c, serviceClass), mConnection, Context.BIND_DEBUG_UNBIND);
            }

            @Override
            public void disconnect(Context c) {
                if (mBound) {
                    c.unbindService(mConnection);
                    mBound = false;
                }
            }

            @Override
            public Messenger getMessenger() {
                return mMessenger;
            }
        };
    }

    /**
     * Starts serviceClass with the PendingIntent that its notification opens.
     *
     * @throws NameNotFoundException when the manifest declares no such service
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        ComponentName service = new ComponentName(context, serviceClass);
        // Throws NameNotFoundException before anything starts when serviceClass is not declared;
        // the returned info is not used.
        context.getPackageManager().getServiceInfo(service, 0);
        context.startService(new Intent().setComponent(service).putExtra(EXTRA_PENDING_INTENT, notificationClient));
        // A download is always reported as required; the service itself checks which files are
        // already present.
        return DOWNLOAD_REQUIRED;
    }
}
