package com.fenletix.packking;

import static com.fenletix.packking.AppTestSupport.ANDROID_DATA_DIR;
import static com.fenletix.packking.AppTestSupport.click;
import static com.fenletix.packking.AppTestSupport.findAll;
import static com.fenletix.packking.AppTestSupport.linkAndroidDataDir;
import static com.fenletix.packking.AppTestSupport.settle;
import static com.fenletix.packking.AppTestSupport.startNext;
import static com.fenletix.packking.AppTestSupport.visibleTexts;
import static com.fenletix.packking.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.fenletix.packking.activity.BackupActivity;
import com.fenletix.packking.activity.ListOverviewActivity;
import com.fenletix.packking.activity.UpgradeBillingActivity;
import com.fenletix.packking.database.IngredientSQLiteHelper;
import com.fenletix.packking.helper.IngredientDataContentProvider;
import com.fenletix.packking.helper.ListSettingsHelper;
import com.fenletix.packking.helper.SharedPrefsHelper;
import com.fenletix.packking.models.ListSettingsItem;
import com.fenletix.packking.stubs.DriveStandInServer;
import com.google.android.gms.auth.api.signin.SignInActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * J22: backup of the database to the Drive stand-in (reached as www.googleapis.com through the
 * hosts file and trust store that pom.xml hands to the test JVM) and its restore.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    private DriveStandInServer drive;

    @Before
    public void setUp() throws Exception {
        // the spinners animate forever: frames then run only as the clock advances
        ShadowChoreographer.setPaused(true);
        // Listens on 443 because the app calls it over HTTPS under the Drive host name.
        drive = DriveStandInServer.start(443);
        linkAndroidDataDir();
    }

    @After
    public void tearDown() throws Exception {
        drive.stop();
        // Deletes only the symbolic link, not Robolectric's data folder it points to.
        Files.deleteIfExists(ANDROID_DATA_DIR);
    }

    @Test
    public void backupUploadsTheDatabaseAndRestoreBringsItBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ListSettingsItem trip = upgradedUsersTripRome(app);
        int tripId = trip.getmPermanentId();
        // Writes a settings file named after the trip's permanent id, so the test can later check
        // that the restore removes per-trip settings. commit() writes synchronously, so the file
        // exists for the next check.
        app.getSharedPreferences(ListSettingsHelper.LIST_SETTINGS + tripId, 0).edit().putBoolean("seen", true).commit();
        File tripSettings = new File(app.getDataDir(), "shared_prefs/" + ListSettingsHelper.LIST_SETTINGS + tripId + ".xml");
        assertTrue(tripSettings.exists());

        ListOverviewActivity overview = overviewListing("Rome");
        BackupActivity backup = backedUp(overview);
        // On the screen that just uploaded, the restore button stays gone.
        assertEquals(View.GONE, backup.findViewById(R.id.restoreButton).getVisibility());
        // Pulls the digits after "size" from the JSON listing, with or without quotes. Because of
        // the greedy lead, the last size wins, so a listing with one file of "20480" gives 20480.
        String size = driveListing().replaceAll("(?s).*\"size\":\"?(\\d+).*", "$1");

        // Deletes the trip's row through the provider, expecting exactly one row, so the local
        // database now differs from the backup.
        assertEquals(1, app.getContentResolver().delete(Uri.parse(IngredientDataContentProvider.CONTENT_URI_LISTSETTINGS + "/" + trip.getmId()), null, null));
        BackupActivity again = openBackup(overview);
        waitUntil(() -> again.findViewById(R.id.restoreButton).getVisibility() == View.VISIBLE);
        String info = visibleTexts(again.getWindow().getDecorView());
        assertTrue(info, info.contains(again.getString(R.string.google_drive) + ": 20"));
        // The info shows the size in whole kilobytes by integer division, for example 20480 / 1024
        // = 20.
        assertTrue(info, info.contains(Long.parseLong(size) / 1024 + " " + again.getString(R.string.backup_file_kb)));
        File download = again.getDatabasePath("packking_backup.db");
        // Polls until the downloaded copy is as long as the size Drive listed.
        waitUntil(() -> download.length() == Long.parseLong(size));
        // Reads the activity's private flag, because the restore is confirmed only after the
        // download is done.
        waitUntil(() -> ReflectionHelpers.<Boolean>getField(again, "backupDownloaded"));

        click(again, R.id.restoreButton);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming starts the restore, which ends the process.
        assertProcessExits();

        // Opens the replaced database file directly and read-only. Rome is back even though its
        // row was deleted at 939.
        SQLiteDatabase restored = SQLiteDatabase.openDatabase(again.getDatabasePath("ingredient.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = restored.rawQuery("SELECT title FROM listsettings", null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Rome", cursor.getString(0));
        cursor.close();
        restored.close();
        // The restore removed the trip's settings file written at 930.
        assertFalse(tripSettings.exists());
    }

    @Test
    public void lostConnectionShowsTheErrorsAndKeepsTheDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        upgradedUsersTripRome(app);
        ListOverviewActivity overview = overviewListing("Rome");
        backedUp(overview);

        BackupActivity again = openBackup(overview);
        // one main-thread message at a time until sign-in has started the listing; its answer then
        // waits, and the connection is lost before the download
        while (mainQueue().contains("gms.tasks")) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        while (!mainQueue().contains("BackupActivity")) {
            Thread.sleep(10);
        }
        drive.stop();
        waitUntil(() -> again.findViewById(R.id.restoreButton).getVisibility() == View.VISIBLE);
        // The restore runs with nothing downloaded, because the connection was lost first.
        click(again, R.id.restoreButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(again.getString(R.string.backup_restore_failed), ShadowToast.getTextOfLatestToast());
        // A new helper reads the local database, showing the failed restore left Rome in place.
        Cursor trips = new IngredientSQLiteHelper(app).getReadableDatabase().rawQuery("SELECT title FROM listsettings", null);
        assertTrue(trips.moveToFirst());
        assertEquals("Rome", trips.getString(0));
        trips.close();

        // Uploads run off the main thread, so the upload failure toast is polled for rather than
        // checked at once.
        backUpThroughTheGate(again);
        waitUntil(() -> again.getString(R.string.backup_upload_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static ListSettingsItem upgradedUsersTripRome(Application app) {
        // The upgraded flag is what makes the backup menu item visible, which openBackup asserts.
        new SharedPrefsHelper(app).writeBool(SharedPrefsHelper.GLOBAL_UPGRADED, true);
        ListSettingsItem trip = new ListSettingsItem();
        trip.setmTitle("Rome");
        IngredientSQLiteHelper.writeTripToDatabase(app, trip);
        return trip;
    }

    private static ListOverviewActivity overviewListing(String title) {
        ListOverviewActivity overview = Robolectric.buildActivity(ListOverviewActivity.class).setup().get();
        // Trips load in the background, so the title is polled for in the shown texts.
        waitUntil(() -> visibleTexts(overview.getWindow().getDecorView()).contains(title));
        return overview;
    }

    /** Opens backup from the overview and uploads the database once the button shows. */
    private static BackupActivity backedUp(ListOverviewActivity overview) {
        BackupActivity backup = openBackup(overview);
        waitUntil(() -> backup.findViewById(R.id.backupButton).getVisibility() == View.VISIBLE);
        backUpThroughTheGate(backup);
        waitUntil(() -> driveListing().contains("packking_backup.db"));
        return backup;
    }

    private static String mainQueue() {
        StringBuilder queue = new StringBuilder();
        // Looper.dump writes one line per queued message, and the second test searches this text
        // for class names.
        Looper.getMainLooper().dump(queue::append, "");
        return queue.toString();
    }

    /** Picks backup, which the upgrade screen must allow first; the test answers it as paid. */
    private static void backUpThroughTheGate(BackupActivity backup) {
        click(backup, R.id.backupButton);
        // Backup first starts UpgradeBillingActivity for a result, and the test answers it as paid
        // without running it.
        ShadowActivity.IntentForResult upgrade = shadowOf(backup).getNextStartedActivityForResult();
        assertEquals(UpgradeBillingActivity.class.getName(), upgrade.intent.getComponent().getClassName());
        shadowOf(backup).receiveResult(upgrade.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void backupIsOfferedOnlyAfterTheUpgrade() {
        // This test writes no upgraded flag, so the backup item must stay hidden.
        ListOverviewActivity overview = Robolectric.buildActivity(ListOverviewActivity.class).setup().get();
        settle();
        assertFalse(menu(overview).findItem(R.id.action_backup).isVisible());
    }

    private static Menu menu(ListOverviewActivity overview) {
        // The menu is read from the first Toolbar in the window.
        return findAll(overview.getWindow().getDecorView(), Toolbar.class).get(0).getMenu();
    }

    /** Picks backup in the overview menu, which only upgraded users see, and signs in. */
    private static BackupActivity openBackup(ListOverviewActivity overview) {
        assertTrue(menu(overview).findItem(R.id.action_backup).isVisible());
        // Calls the menu handler directly instead of tapping the item.
        overview.onOptionsItemSelected(new RoboMenuItem(R.id.action_backup));
        BackupActivity backup = startNext(overview, BackupActivity.class);
        // BackupActivity starts sign-in for a result at once. The real SignInActivity runs here,
        // and its result code and intent are handed back to the backup screen.
        ShadowActivity.IntentForResult signIn = shadowOf(backup).getNextStartedActivityForResult();
        SignInActivity account = Robolectric.buildActivity(SignInActivity.class, signIn.intent).setup().get();
        settle();
        shadowOf(backup).receiveResult(signIn.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        return backup;
    }

    /** The app-data folder as the Drive stand-in lists it. */
    private static String driveListing() {
        // The fields parameter asks for name and size, which the size regex at 937 relies on.
        try (InputStream in = new URL("https://www.googleapis.com/drive/v3/files?spaces=appDataFolder&fields=files(name,size)").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The restore ends the process with System.exit; here that exit becomes an exception. */
    private static void assertProcessExits() {
        SecurityManager before = System.getSecurityManager();
        // Every other permission check is allowed, and only exit is turned into a
        // SecurityException carrying the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The restore runs while the looper settles, so the exit is expected inside this call.
            settle();
            fail("the restore did not restart the app");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restoring the previous manager keeps later tests able to exit normally.
            System.setSecurityManager(before);
        }
    }
}
