/*
 * Backs up the local ingredient SQLite database to the Drive app-data folder and restores it from
 * there. On create it merges temp database files into the main one and starts a sign-in. A
 * successful sign-in builds the Drive client, sets isLoggedIn, and lists app-data files on a
 * worker thread. That listing shows the newest backup and downloads it to a side file next to the
 * live database. Restore swaps that file in for the live database and restarts the process, while
 * backup uploads the live database only after the upgrade screen returns RESULT_OK.
 */
package com.fenletix.packking.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.fenletix.packking.R;
import com.fenletix.packking.database.IngredientSQLiteHelper;
import com.fenletix.packking.helper.AnalyticsHelper;
import com.fenletix.packking.helper.ListSettingsHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BackupActivity extends AppCompatActivity {
    private static final String TAG = "BackupActivity";

    /**
     * Scopes given to the Drive credential after sign-in, and asked for by the sign-in request.
     * DRIVE_APPDATA is needed because uploads and listings use appDataFolder.
     */
    private final String[] SCOPES = { DriveScopes.DRIVE_APPDATA, DriveScopes.DRIVE_FILE };

    /**
     * Request codes that onActivityResult matches to tell which launched activity has returned.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1;
    private static final int REQUEST_CODE_OPEN_DOCUMENT = 2;
    private static final int REQUEST_CODE_UPGRADE_APP = 44;

    /**
     * The downloaded backup sits in the same database directory as the live file, under the backup
     * name. Uploads use that name too, and the listing searches for it.
     */
    private static final String DATABASE_NAME = "ingredient.db";
    private static final String DATABASE_BACKUPNAME = "packking_backup.db";

    /**
     * Application context, used for toasts, database deletion and the restart alarm.
     */
    Context mContext;

    /**
     * Null until the sign-in success listener builds it. Callers reach Drive only after checking
     * isLoggedIn, either directly or through uploadBackup.
     */
    Drive googleDriveService;
    /**
     * Becomes true only in the sign-in success listener and is never reset here.
     */
    boolean isLoggedIn;
    boolean explainedGoogleDrive;
    /**
     * Set once getFileFromDrive has written the whole download; only then may a restore
     * replace the live database.
     */
    volatile boolean backupDownloaded;

    private Tracker mTracker;

    //--- Binders -----------------------------
    @BindView(R.id.toolbar) Toolbar toolbar;
    /**
     * Filled by ButterKnife.bind in onCreate. restoreButton is made visible only once a backup is
     * found, and backupButton's visibility is set by setBackupButton.
     */
    @BindView(R.id.lastBackupInfo) TextView tvBackupInfo;
    @BindView(R.id.restoreInfo) TextView tvRestoreInfo;
    @BindView(R.id.restoreButton) Button restoreButton;
    @BindView(R.id.backupButton) Button backupButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        setContentView(R.layout.activity_backup);

        // Binding must come before initToolbar, because it is what fills the toolbar field.
        ButterKnife.bind(this);
        initToolbar();

        //Make sure there are no remainders of previous tempdb, merge before entering
        IngredientSQLiteHelper db = new IngredientSQLiteHelper(mContext);
        db.mergeTempDbFilesIntoMainDb();

        //Analytics
        mTracker = ((AnalyticsHelper) getApplication()).getDefaultTracker();
        Log.i(TAG, "Setting screen: " + TAG);
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // A sign-in starts on every create. Backup info, the download and the backup button all
        // wait for its result.
        requestSignIn();
    }

    @Override
    protected void onResume() {
        super.onResume();
        explainedGoogleDrive = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void explainGoogleDriveDialog() {
        //Explain, than switch to Gdrive upload
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.backup_authorize_google_drive))
                .setMessage(getString(R.string.backup_authorize_drive));
        builder.setPositiveButton(R.string.backup_action_authorize, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface p1, int p2) {
                explainedGoogleDrive = true;
                requestSignIn();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface p1, int p2) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void requestSignIn() {
        Log.d(TAG, "Requesting sign-in");

        // The scopes asked for here match SCOPES, so the credential built after sign-in can be
        // granted both.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE), new Scope(DriveScopes.DRIVE_APPDATA))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);

        // The result of the sign-in Intent is handled in onActivityResult.
        startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    @OnClick(R.id.backupButton)
    void uploadBackup() {
        // A signed-in tap does not upload directly. It opens the upgrade screen with a source tag,
        // and startUpload runs only if that screen returns RESULT_OK. A tap while signed out only
        // sends the analytics event below.
        if (isLoggedIn) {
            Intent intent = new Intent(BackupActivity.this, UpgradeBillingActivity.class);
            intent.putExtra("SOURCEREQUEST", "BackupActivity_Backup");
            startActivityForResult(intent, REQUEST_CODE_UPGRADE_APP);
        }

        mTracker = ((AnalyticsHelper) getApplication()).getDefaultTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(TAG)
                .setAction("BackupButton")
                .build());
    }

    @OnClick(R.id.restoreButton)
    void restore() {
        // A signed-in user is asked to confirm, and the restore itself still refuses if no
        // complete download exists. A signed-out tap starts sign-in again instead.
        if (isLoggedIn) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.question_sure).setMessage(R.string.backup_restorebutton_message);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface p1, int p2) {
                    replaceCurrentDatabaseWithBackUp();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface p1, int p2) {

                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {requestSignIn();}

        mTracker = ((AnalyticsHelper) getApplication()).getDefaultTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(TAG)
                .setAction("RestoreButton")
                .build());
    }

    /**
     * Must run on the main thread; uploadToDrive reaches it through runOnUiThread. Each error
     * toast also records its own analytics event.
     */
    private void showBackupErrorToast() {
        Toast.makeText(mContext, R.string.backup_upload_failed, Toast.LENGTH_LONG).show();


        mTracker = ((AnalyticsHelper) getApplication()).getDefaultTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(TAG)
                .setAction("BackupError")
                .build());
    }

    private void showRestoreErrorToast() {
        Toast.makeText(mContext, R.string.backup_restore_failed, Toast.LENGTH_LONG).show();


        mTracker = ((AnalyticsHelper) getApplication()).getDefaultTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(TAG)
                .setAction("RestoreError")
                .build());
    }

    private void showSuccessToast() {
        Toast.makeText(mContext, R.string.backup_prepared, Toast.LENGTH_LONG).show();


        mTracker = ((AnalyticsHelper) getApplication()).getDefaultTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(TAG)
                .setAction("BackupSuccess")
                .build());
    }


    /**
     * Downloads the given Drive file on a new thread into the backup path. The flag is cleared
     * first, so a restore tapped mid-download is refused.
     */
    private void getFileFromDrive(final File file) {
        Log.d(TAG, "getFileFromDrive(): " + file.getName());
        final Handler handler = new Handler();
        backupDownloaded = false;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Derived from the live path by swapping the file name, e.g.
                // ".../databases/ingredient.db" becomes ".../databases/packking_backup.db".
                final String filePath = getDatabasePath(DATABASE_NAME).getPath().replace(DATABASE_NAME, DATABASE_BACKUPNAME);

                if (file != null) {
                    // Removes any earlier download and its side files before the new one is
                    // written.
                    mContext.deleteDatabase(DATABASE_BACKUPNAME);
                    Log.d(TAG, "file: " + file.getName() + ", " + file.getModifiedTime().toString());
                    String fileId = file.getId();
                    // Try-with-resources closes the stream on success or failure. A failed
                    // download leaves backupDownloaded false, so restore shows an error rather
                    // than using a partial file.
                    try (FileOutputStream fileWriter = new FileOutputStream(filePath)) {
                        googleDriveService.files().get(fileId).executeMediaAndDownloadTo(fileWriter);
                        // Set only after executeMediaAndDownloadTo has returned, meaning the whole
                        // body is on disk. The field is volatile, so the main thread sees the
                        // write.
                        backupDownloaded = true;
                    } catch (IOException e) { System.out.println(e.toString());
                    } catch (Exception e) { System.out.println(e.toString()); }

                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //download is done..
                    }
                });
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Without a complete download it only shows the restore error. Otherwise the live database is
     * deleted first, which also removes its journal and WAL files, so none of them can be applied
     * to the restored file. The restart happens only if the rename succeeds.
     */
    private void replaceCurrentDatabaseWithBackUp() {
        Log.i(TAG, "replaceCurrentDatabaseWithBackUp()");
        if (!backupDownloaded) {
            showRestoreErrorToast();
            return;
        }
        final java.io.File originalDbFile = getDatabasePath(DATABASE_NAME);
        mContext.deleteDatabase(DATABASE_NAME);

        String backupPath	 = getDatabasePath(DATABASE_BACKUPNAME).getPath();
        java.io.File backupDbFile	 = new java.io.File(backupPath);
        boolean result = backupDbFile.renameTo(originalDbFile);

        if (result) {
            triggerRebirth();
        }
    }

    /**
     * Clears every shared-preferences file, schedules a relaunch of this activity, then ends the
     * process. All in-memory state is dropped, so the new process opens the restored database
     * file.
     */
    public void triggerRebirth() {
        Context context = mContext;
        ListSettingsHelper.deleteAllSharedPreferencesFiles(context);

        // Restart the activity shortly after the process exits
        Intent restartIntent = new Intent(context, BackupActivity.class);
        int restartRequestCode = 123456;
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code, so only
        // one relaunch is queued.
        PendingIntent restartPendingIntent = PendingIntent.getActivity(context, restartRequestCode, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm uses wall-clock time and fires 100 ms from now. It is held by the system alarm
        // service, so it outlives the exit below.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartPendingIntent);

        System.exit(0);
    }

    /**
     * Does nothing when signed out. Otherwise it lists the app-data files on a worker thread and
     * picks the newest one with the backup name. It posts the info update and download to the main
     * thread, then posts setBackupButton.
     */
    private void getBackupInfoAndDownload() {
        if (isLoggedIn) {
            // Called from the sign-in success listener, which runs on the main thread, so posts to
            // this Handler run there too.
            final Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                public void run() {
                    Log.d(TAG, "Thread()");

                    try {
                        // The appDataFolder space holds files only this app can reach. The fields
                        // mask limits the response to what the loop and the info text use, and the
                        // list is sorted by modifiedTime, oldest first.
                        FileList result = googleDriveService.files().list()
                                .setSpaces("appDataFolder")
                                .setFields("nextPageToken, files(id, name, size, modifiedTime)")
                                .setOrderBy("modifiedTime")
                                .execute();
                        List<File> files = result.getFiles();
                        // Walk the list from newest to oldest
                        for (int i = 1; i <= files.size(); i++) {

                            File file = files.get(files.size() - i);
                            System.out.printf("Thread() Found file: %s (%s), %s, %s\n",
                                    file.getName(), file.getId(), file.getSize(), file.getModifiedTime().toString());
                            // Each upload creates a new file, so several may share this name. The
                            // break means only the newest one is shown and downloaded.
                            if (file.getName().equals(DATABASE_BACKUPNAME)) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (file != null) {
                                            //Restore button will be hidden, unless there is a backupfile present.
                                            setTvBackupInfo(file);
                                            getFileFromDrive(file);
                                        }
                                    }
                                });
                                break;
                            }
                        }
                        // Posted whether or not a backup matched, and after any match post, so the
                        // Handler's FIFO order runs it last.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setBackupButton();
                            }
                        });
                    } catch (IOException e) {
                        // On a listing failure neither post runs, so setBackupButton is not
                        // called.
                        Log.i(TAG, "Thread ERROR");
                        System.out.println(e.toString());
                    }
                }
            };
            new Thread(runnable).start();
        }
    }

    private void setTvBackupInfo(File backupFile) {
        if (getDatabasePath(DATABASE_BACKUPNAME) != null) {
            tvBackupInfo.setText("There is a  backup available.");
            // Size is shown in whole KB by long division, e.g. 5000 bytes gives 5000/1024 = 4.
            tvBackupInfo.setText(getString(R.string.google_drive) + ": " + backupFile.getModifiedTime().toString()
                    + "\n" + getString(R.string.backup_file_size) + ": " + (backupFile.getSize()/1024) + " " + getString(R.string.backup_file_kb));

            tvRestoreInfo.setText(R.string.backup_restore_info);
            // The restore button is made visible only here, once a backup has been found.
            restoreButton.setVisibility(View.VISIBLE);
        }
    }

    private void setBackupButton() {
        //Only offer an upload when there are existing lists
        int existingLists = getIntent().getIntExtra("ExistingLists", 0);
        if (existingLists > 0) { backupButton.setVisibility(View.VISIBLE);
        } else { backupButton.setVisibility(View.GONE);
        }

    }

    //Toolbars
    private void initToolbar() {
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here, because setSupportActionBar has just installed the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                // A cancelled sign-in or one with no data is ignored. isLoggedIn stays false, and
                // a later restore tap starts sign-in again.
                if (resultCode == RESULT_OK && resultData != null)
                {
                    Log.d(TAG, "onActivityResult REQUEST_CODE_SIGN_IN OK");
                    handleSignInResult(resultData);
                }
            break;

            case REQUEST_CODE_OPEN_DOCUMENT:
                if (resultCode == RESULT_OK && resultData != null) {
                    resultData.getData();
                }
            break;

            case REQUEST_CODE_UPGRADE_APP:
                    // Only RESULT_OK from the upgrade screen starts the upload; any other code
                    // just logs.
                    if (resultCode == RESULT_OK) {
                        Log.i(TAG,"RESULT_OK");
                        startUpload();
                    } else if (resultCode == RESULT_CANCELED) {
                        Log.i(TAG,"RESULT_CANCELED");
                    }
            break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * The upload runs on a new thread because uploadToDrive makes a blocking network call.
     */
    private void startUpload() {
        Log.d(TAG, "startUpload()");
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Uploads the live database file itself, under the backup name that the listing
                // later searches for.
                uploadToDrive(DATABASE_BACKUPNAME, getDatabasePath(DATABASE_NAME), "application/x-sqlite3");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //done
                    }
                });
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Makes a blocking network call, so it must run off the main thread. A failure is logged and
     * shown.
     */
    private void uploadToDrive(String filename, java.io.File localFile, String mimeType) {
        Log.i(TAG, "uploadToDrive(): "+filename);
        File file = new File();
        file.setName(filename);
        // The appDataFolder parent puts the file in the space that getBackupInfoAndDownload lists.
        file.setParents(Collections.singletonList("appDataFolder"));

        FileContent mediaContent = new FileContent(mimeType, localFile);
        try {
            File uploadFile = googleDriveService.files().create(file, mediaContent)
                    .setFields("id, name, modifiedTime")
                    .execute();
            Log.i(TAG, "File ID: " + uploadFile.getId()+", Name: " + uploadFile.getName()+", lastModified: "+ uploadFile.getModifiedTime());
        } catch (IOException e) {
            Log.i(TAG, e.toString());
            // This runs on the worker thread, so the toast is handed to the main thread.
            runOnUiThread(() -> showBackupErrorToast());
        }

    }

    private void handleSignInResult(Intent result) {
        Log.d(TAG, "handleSignInResult()");
        GoogleSignIn.getSignedInAccountFromIntent(result).addOnSuccessListener(googleAccount -> {
            Log.d(TAG, "Signed in as " + googleAccount.getEmail());

            // The credential gets both SCOPES. Selecting the signed-in account decides which
            // account the OAuth token is fetched for.
            GoogleAccountCredential credential =
                    GoogleAccountCredential.usingOAuth2(this, Arrays.asList(SCOPES));
            credential.setSelectedAccount(googleAccount.getAccount());
            googleDriveService =
                    new Drive.Builder(
                            AndroidHttp.newCompatibleTransport(),
                            new GsonFactory(),
                            credential)
                            .setApplicationName("PackKing")
                            .build();

            // Must be set before the call below, which returns early while it is false.
            isLoggedIn = true;
            getBackupInfoAndDownload();

        }).addOnFailureListener(exception -> Log.e(TAG, "Unable to sign in.", exception));
    }

}
