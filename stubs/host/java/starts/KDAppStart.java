// Start of the KD game app under Robolectric, the Android host here: launches KDLauncherActivity as
// Android does on a fresh install and prints what shows. With -DplaceObb=true the expansion files
// that assets/fsExtra.manifest lists are placed first, at their sizes, as Google Play does.
package starts;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.expansion.downloader.Helpers;
import com.g5e.KDDownloadService;
import com.g5e.KDLauncherActivity;
import com.g5e.KDNativeActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KDAppStart {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("placeObb")) {
            placeExpansionFiles(app);
        }
        ServiceController<KDDownloadService> service = bindableDownloadService(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launch: " + launch);
        KDLauncherActivity launcher = Robolectric.buildActivity(KDLauncherActivity.class, launch).setup().get();

        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            System.out.println("service started: " + started.getComponent().getClassName());
            // Robolectric only records startService, so the command is delivered here by hand,
            // with flags 0 and start id 1.
            service.withIntent(started).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            showDownloadDashboard(launcher);
            AlertDialog fatal = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("dialog: " + shadowOf(fatal).getMessage());
            fatal.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("OK pressed, launcher finishing: " + launcher.isFinishing());
            return;
        }

        // Robolectric's clock does not move by itself; this advances it one second so delayed
        // posts up to then run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent game = shadowOf(launcher).getNextStartedActivity();
        System.out.println("launcher finishing: " + launcher.isFinishing());
        System.out.println("game started: " + game.getComponent().getClassName() + " " + game.getExtras());
        // The launcher's start was only recorded, so the game activity is built here from its
        // intent.
        KDNativeActivity activity = Robolectric.buildActivity(KDNativeActivity.class, game).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); ++i) {
            View layer = content.getChildAt(i);
            System.out.println("screen layer " + i + ": " + (layer instanceof ImageView ? "splash (logo)" : layer.getClass().getSimpleName()));
        }
    }

    /**
     * Places each file of assets/fsExtra.manifest ("SIZE /FILE" a line) at its size.
     */
    public static void placeExpansionFiles(Context context) throws Exception {
        BufferedReader manifest = new BufferedReader(new InputStreamReader(context.getAssets().open("fsExtra.manifest")));
        for (String line; (line = manifest.readLine()) != null;) {
            String[] sizeAndPath = line.trim().split(" /", 2);
            File file = new File(Helpers.getSaveFilePath(context), sizeAndPath[1]);
            file.getParentFile().mkdirs();
            RandomAccessFile out = new RandomAccessFile(file, "rw");
            // Only the size matches what Google Play places: the extended bytes' content is not
            // defined by RandomAccessFile.setLength.
            out.setLength(Long.parseLong(sizeAndPath[0]));
            out.close();
            System.out.println("placed " + file + " (" + file.length() + " bytes)");
        }
        manifest.close();
    }

    /**
     * Creates the download service and lets a bind to it reach its binder, as Android would.
     */
    public static ServiceController<KDDownloadService> bindableDownloadService(Context context) {
        // The service is created now, before any bind, and onBind runs once; Android would create
        // it on the first bind or start.
        ServiceController<KDDownloadService> service = Robolectric.buildService(KDDownloadService.class).create();
        Intent bind = new Intent(context, KDDownloadService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(context, KDDownloadService.class), service.get().onBind(bind));
        return service;
    }

    private void showDownloadDashboard(KDLauncherActivity launcher) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("g5launcher")) {
            System.out.println("launcher log: " + item.msg);
        }
        ViewGroup dashboard = launcher.getAbsoluteLayout();
        System.out.println("dashboard " + (dashboard.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        for (int i = 0; i < dashboard.getChildCount(); ++i) {
            View view = dashboard.getChildAt(i);
            System.out.println("  " + view.getClass().getSimpleName()
                    + (view instanceof TextView ? ": " + ((TextView)view).getText() : ""));
        }
        NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + ", opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }
}
