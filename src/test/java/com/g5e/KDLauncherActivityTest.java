/*
 * Drives the launcher screen under Robolectric through its start paths. When the expansion files
 * are already on disk, it goes straight to the game activity. When they are missing or the wrong
 * size, it starts the download service, whose licence check is refused, so the tests see the
 * failure dialog, the notification and the dashboard. The launch helper binds the download
 * service, builds the launcher, hands any service start it requested to that service and drains
 * the main looper. Two static helpers, the asset manifest reader and the legacy asset cleanup, are
 * also checked directly.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.android.vending.expansion.downloader.Helpers;
import com.android.vending.expansion.downloader.IDownloaderClient;
import com.android.vending.expansion.downloader.IDownloaderService;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import starts.KDAppStart;

@RunWith(RobolectricTestRunner.class)
public class KDLauncherActivityTest {
    /**
     * Name of the main expansion file under Helpers.getSaveFilePath; the first test expects the
     * game to receive its full path.
     */
    private static final String OBB = "main.1.com.g5e.obb";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on each launch call and read afterwards to inspect the running service's fields.
     */
    private ServiceController<KDDownloadService> service;
    /**
     * Null when the launcher found its files and started no service, which is how the tests tell
     * the two start paths apart.
     */
    private Intent startedService;

    private KDLauncherActivity launch() {
        // The controller exists before the activity is built, so the same service instance later
        // receives the start command and can have its fields read.
        service = KDAppStart.bindableDownloadService(app);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        KDLauncherActivity launcher = Robolectric.buildActivity(KDLauncherActivity.class, intent).setup().get();
        // Robolectric only records startService calls; the service runs only once the recorded
        // intent is passed to the controller below.
        startedService = shadowOf(app).getNextStartedService();
        if (startedService != null) {
            service.withIntent(startedService).startCommand(0, 1);
        }
        // Drains the main looper so work posted by the launcher and the service during start has
        // run before any assertion.
        idle();
        return launcher;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(AlertDialog dialog, int button) {
        // AlertDialog buttons act through a posted message, so the looper is idled to let a
        // dismissal or finish take effect.
        dialog.getButton(button).performClick();
        idle();
    }

    private String notificationText() {
        NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the first notification only; with none posted, get(0) throws
        // IndexOutOfBoundsException and the test fails.
        return shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void launchesGameWithExpansionFilesPresent() throws Exception {
        // The files are in place and a stray legacy.pak sits in the external files directory, so
        // the launcher should skip the download and remove that file.
        KDAppStart.placeExpansionFiles(app);
        File legacy = new File(app.getExternalFilesDir(null), "legacy.pak");
        assertTrue(legacy.createNewFile());

        KDLauncherActivity launcher = launch();
        assertNull(startedService);
        // The game is not started during setup; it starts only after the 500 ms of looper time
        // below.
        assertNull(shadowOf(launcher).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(KDNativeActivity.class.getName(), game.getComponent().getClassName());
        // The game receives the expansion file's absolute path and the external files directory as
        // intent extras.
        assertEquals(new File(Helpers.getSaveFilePath(app), OBB).getAbsolutePath(), game.getStringExtra("KD_OBB_PATH"));
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), game.getStringExtra("KD_LAUNCH_DATAPATH"));
        assertTrue(launcher.isFinishing());
        assertFalse(legacy.exists());
    }

    @Test
    public void missingFileDownloadIsRefusedUnlicensed() {
        KDLauncherActivity launcher = launch();
        assertEquals(KDDownloadService.class.getName(), startedService.getComponent().getClassName());
        // Without the files, the launcher shows a dashboard: a layout with a ColorDrawable
        // background of 0xA0000000 and two children, which a later test reads as a progress bar
        // and a text.
        assertEquals(0xA0000000, ((android.graphics.drawable.ColorDrawable)launcher.getAbsoluteLayout().getBackground()).getColor());
        assertEquals(2, launcher.getAbsoluteLayout().getChildCount());

        // The licence check fails, so the launcher shows a fatal dialog and hides the dashboard,
        // and the service posts a notification with the same message.
        String unlicensed = app.getString(R.string.state_failed_unlicensed);
        AlertDialog fatal = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(fatal.isShowing());
        assertEquals(unlicensed, shadowOf(fatal).getMessage().toString());
        assertEquals(View.GONE, launcher.getAbsoluteLayout().getVisibility());

        NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(unlicensed, notificationText());
        // Tapping the notification reopens the launcher.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(KDLauncherActivity.class.getName(), opens.getComponent().getClassName());

        // The fatal dialog's neutral button closes the launcher.
        click(fatal, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void downloadStatesReachTheDashboard() {
        KDLauncherActivity launcher = launch();
        // The unlicensed dialog from start is dismissed, so the state calls below are driven by
        // hand alone.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        launcher.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
        assertEquals(View.VISIBLE, launcher.getAbsoluteLayout().getVisibility());
        android.widget.ProgressBar bar = (android.widget.ProgressBar)launcher.getAbsoluteLayout().getChildAt(0);
        android.widget.TextView text = (android.widget.TextView)launcher.getAbsoluteLayout().getChildAt(1);
        assertEquals(app.getString(R.string.state_downloading), text.getText().toString());
        // A downloading state switches the bar to determinate progress.
        assertFalse(bar.isIndeterminate());

        // The byte counts are scaled before they reach the bar: 3,000,000,000 total and
        // 1,500,000,000 done give a max of 11,718,750 and progress 5,859,375, each count divided
        // by 256, which keeps the total below Integer.MAX_VALUE.
        launcher.onDownloadProgress(new com.android.vending.expansion.downloader.DownloadProgressInfo(3000000000L, 1500000000L));
        assertEquals(11718750, bar.getMax());
        assertEquals(5859375, bar.getProgress());

        // A state repeated changes nothing: the text set by hand stays.
        text.setText("unchanged");
        launcher.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
        assertEquals("unchanged", text.getText().toString());
    }

    @Test
    public void backDialogButtons() {
        KDLauncherActivity launcher = launch();

        // Back asks for confirmation. The negative button dismisses and keeps the launcher, the
        // neutral button finishes with the download paused by request, and the positive button
        // finishes too.
        launcher.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.text_close), shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertFalse(launcher.isFinishing());

        launcher.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(launcher.isFinishing());
        assertEquals(app.getString(R.string.state_paused_by_request), notificationText());

        // The first launcher is already finishing, so a second launch gives a fresh launcher and
        // service for the positive button.
        launcher = launch();
        launcher.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void cellularDialogButtons() {
        KDLauncherActivity launcher = launch();

        // A pause that needs cellular permission hides the dashboard behind a dialog.
        launcher.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        AlertDialog cell = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(cell.isShowing());
        assertEquals(app.getString(R.string.text_paused_cellular), shadowOf(cell).getMessage().toString());
        assertEquals(View.GONE, launcher.getAbsoluteLayout().getVisibility());

        // The neutral button opens the Wi-Fi settings and leaves the dialog in place, so the
        // positive button is clicked on the same dialog.
        click(cell, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());

        click(cell, AlertDialog.BUTTON_POSITIVE);
        // The positive button sets the service's m_Flags to exactly FLAGS_DOWNLOAD_OVER_CELLULAR.
        assertEquals(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR, (int)ReflectionHelpers.getField(service.get(), "m_Flags"));
        // Continuing checks the licence again, which the licence server refuses.
        assertEquals(app.getString(R.string.state_failed_unlicensed), notificationText());
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void fileOfWrongSizeIsDownloaded() throws Exception {
        // A 1-byte file under the expected name does not count as present, so the launcher still
        // starts the download, which ends in the unlicensed failure.
        File obb = new File(Helpers.getSaveFilePath(app), OBB);
        obb.getParentFile().mkdirs();
        RandomAccessFile file = new RandomAccessFile(obb, "rw");
        file.setLength(1);
        file.close();

        launch();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.state_failed_unlicensed), notificationText());
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void manifestLineWithoutSlashEndsTheRead() {
        Set assets = new HashSet();
        // Each line holds a size and a path whose leading slash is dropped, so "34 /b/c.obb" is
        // stored as b/c.obb with size 34. The line "broken" has no slash and stops the read with
        // StringIndexOutOfBoundsException, so d.obb is never added.
        assertThrows(StringIndexOutOfBoundsException.class, () ->
                KDLauncherActivity.readAssetDescriptors(assets, new StringReader("12 /a.obb\n12 /a.obb\n34 /b/c.obb\nbroken\n56 /d.obb\n")));
        // The repeated a.obb line adds no second entry, so only a.obb and b/c.obb remain.
        assertEquals(2, assets.size());
        assertTrue(assets.toString().contains("file=b/c.obb, size=34"));
    }

    @Test
    public void deleteLegacyAssetsDeletesWhatTheFilterAccepts() throws Exception {
        File root = app.getExternalFilesDir(null);
        File asset = new File(root, "sub/asset.pak");
        File origin = new File(root, "asset.origin");
        File download = new File(root, "Downloads/file.pak");
        for (File f : new File[] {asset, origin, download}) {
            f.getParentFile().mkdirs();
            assertTrue(f.createNewFile());
        }

        // The cleanup reaches into subdirectories. The .pak under sub is deleted, while the
        // .origin file and anything under Downloads are kept, and the emptied directory itself
        // stays.
        KDLauncherActivity.deleteLegacyAssets(root);
        assertFalse(asset.exists());
        assertTrue(origin.exists());
        assertTrue(download.exists());
        assertTrue(asset.getParentFile().exists());
    }
}
