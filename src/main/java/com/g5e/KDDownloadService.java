/*
 * Downloads the game's expansion files once the licence policy allows it, and reports every state
 * change and progress to the bound client and to a notification. A start command or a client
 * request runs requestContinueDownload, which starts a licence check through the policy; allow
 * runs download on a new thread, and dontAllow ends in a failed state. The client sends its
 * Messenger through onClientUpdated and then receives the current state. The worker thread and the
 * calls arriving from the client share m_Running and m_StopRequested: pause and abort set the stop
 * flag, and the worker checks it between chunks.
 */
package com.g5e;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Messenger;

import com.android.vending.expansion.downloader.DownloadProgressInfo;
import com.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.android.vending.expansion.downloader.Helpers;
import com.android.vending.expansion.downloader.IDownloaderClient;
import com.android.vending.expansion.downloader.IDownloaderService;
import com.android.vending.expansion.downloader.IExpansionPolicy;
import com.android.vending.expansion.downloader.IStub;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.LicenseServerPolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Fetches the game's expansion files once the licence check allows it. The launcher starts it with
 * the PendingIntent that its notification opens, binds to it, and hears of every state and of the
 * progress through the client's Messenger.
 */
public class KDDownloadService extends Service implements IDownloaderService, LicenseCheckerCallback {
    private static final int NOTIFICATION_ID = 1;

    /**
     * The stub's Messenger is what onBind returns, so every client call arrives through its
     * Handler.
     */
    private final IStub m_ServiceStub = DownloaderServiceMarshaller.CreateStub(this);
    private IExpansionPolicy m_Policy;
    private IDownloaderClient m_Client;
    private PendingIntent m_PendingIntent;
    /**
     * m_State is set by setState alone and replayed to a client that connects later;
     * STATE_COMPLETED blocks any further start.
     */
    private int m_State = IDownloaderClient.STATE_IDLE;
    private int m_Flags;
    private long m_OverallTotal;
    private long m_OverallProgress;
    // A licence check or a download is under way; m_StopRequested ends the download.
    private volatile boolean m_Running;
    private volatile boolean m_StopRequested;

    @Override
    public void onCreate() {
        super.onCreate();
        m_Policy = new LicenseServerPolicy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without the extra keeps the PendingIntent from an earlier start, which the
        // notification needs.
        if (intent != null && intent.hasExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT)) {
            m_PendingIntent = intent.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
        }
        requestContinueDownload();
        // START_NOT_STICKY: if the process is killed, the system does not restart the service; the
        // launcher must start it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return m_ServiceStub.getMessenger().getBinder();
    }

    //
    // IDownloaderService
    //
    @Override
    public void onClientUpdated(Messenger clientMessenger) {
        // Reports from here on go to the newly given client, and it gets the current state at
        // once.
        m_Client = DownloaderClientMarshaller.CreateProxy(clientMessenger);
        requestDownloadStatus();
    }

    @Override
    public void setDownloadFlags(int flags) {
        m_Flags = flags;
    }

    @Override
    public void requestDownloadStatus() {
        if (m_Client != null) {
            m_Client.onDownloadStateChanged(m_State);
            // Progress is sent only once download has summed a non-zero total, so a client
            // connecting before then hears the state alone.
            if (m_OverallTotal > 0) {
                m_Client.onDownloadProgress(new DownloadProgressInfo(m_OverallTotal, m_OverallProgress));
            }
        }
    }

    /**
     * Starts over with the licence check, unless one is under way or the files are complete.
     */
    @Override
    public void requestContinueDownload() {
        // A second start while a check or download is running, or after completion, does nothing;
        // a paused, failed or cancelled service starts over from the licence check.
        if (m_Running || m_State == IDownloaderClient.STATE_COMPLETED) {
            return;
        }
        m_Running = true;
        // The stop flag is cleared so that a restart after pause runs its download loop.
        m_StopRequested = false;
        setState(IDownloaderClient.STATE_FETCHING_URL);
        // The policy answers through allow or dontAllow.
        m_Policy.checkAccess(this);
    }

    @Override
    public void requestPauseDownload() {
        m_StopRequested = true;
        setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
    }

    @Override
    public void requestAbortDownload() {
        m_StopRequested = true;
        setState(IDownloaderClient.STATE_FAILED_CANCELED);
        stopSelf();
    }

    //
    // LicenseCheckerCallback
    //
    @Override
    public void allow(int reason) {
        // The download blocks on the network, so it runs on its own thread; m_Running stays true
        // until that thread ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download();
                } catch (IOException e) {
                    e.printStackTrace();
                    setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
                } finally {
                    // Cleared however download ends, so a later requestContinueDownload can start
                    // again.
                    m_Running = false;
                }
            }
        }).start();
    }

    @Override
    public void dontAllow(int reason) {
        // Cleared so that a later request can retry the licence check.
        m_Running = false;
        setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
    }

    /**
     * Fetches each of the policy's files that is not yet present at its size, over cellular only
     * when FLAGS_DOWNLOAD_OVER_CELLULAR is set.
     */
    private void download() throws IOException {
        int count = m_Policy.getExpansionURLCount();
        // Totals are recomputed for every run; for example, files of 100 and 50 MB with the first
        // already in place start at 100 of 150 MB.
        m_OverallTotal = 0;
        m_OverallProgress = 0;
        for (int i = 0; i < count; ++i) {
            m_OverallTotal += m_Policy.getExpansionFileSize(i);
        }

        File dir = new File(Helpers.getSaveFilePath(this));
        dir.mkdirs();
        byte[] buffer = new byte[16384];
        for (int i = 0; i < count; ++i) {
            String name = m_Policy.getExpansionFileName(i);
            // A file present at its size counts as done; one of any other size, such as a partial
            // file left by a pause, is deleted and fetched again.
            if (Helpers.doesFileExist(this, name, m_Policy.getExpansionFileSize(i), true)) {
                m_OverallProgress += m_Policy.getExpansionFileSize(i);
                continue;
            }
            // The download ends here and isNetworkAllowed has already set the paused state; files
            // already done stay in place, and a later start rechecks them.
            if (!isNetworkAllowed()) {
                return;
            }
            setState(IDownloaderClient.STATE_CONNECTING);
            InputStream in = new URL(m_Policy.getExpansionURL(i)).openStream();
            OutputStream out = new FileOutputStream(new File(dir, name));
            try {
                setState(IDownloaderClient.STATE_DOWNLOADING);
                // Reading stops when read returns 0 or -1.
                for (int n; (n = in.read(buffer)) > 0;) {
                    // A pause or abort ends the download between chunks; the finally block still
                    // closes both streams, and the partial file stays behind.
                    if (m_StopRequested) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    m_OverallProgress += n;
                    // Each chunk of up to 16384 bytes sends one progress report to the client.
                    requestDownloadStatus();
                }
            } finally {
                out.close();
                in.close();
            }
        }
        // Reached only after every file was skipped as complete or fetched to the end.
        setState(IDownloaderClient.STATE_COMPLETED);
    }

    private boolean isNetworkAllowed() {
        NetworkInfo network = ((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            setState(IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE);
            return false;
        }
        // A cellular connection is used only when the client has set FLAGS_DOWNLOAD_OVER_CELLULAR
        // through setDownloadFlags.
        if (network.getType() == ConnectivityManager.TYPE_MOBILE && (m_Flags & FLAGS_DOWNLOAD_OVER_CELLULAR) == 0) {
            setState(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
            return false;
        }
        return true;
    }

    /**
     * Tells the client and the notification of the state; the notification opens the launcher
     * through the PendingIntent it passed.
     */
    private void setState(int state) {
        // Called from both the client's calls and the worker thread; the state is stored before
        // anyone is told, so requestDownloadStatus replays the newest one.
        m_State = state;
        if (m_Client != null) {
            m_Client.onDownloadStateChanged(state);
        }
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(getString(Helpers.getDownloaderStringResourceIDFromState(state)))
                .setContentIntent(m_PendingIntent)
                .build();
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }
}
