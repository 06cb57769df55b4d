/*
 * Runs the app's single screen: it hosts the main menu, puzzle picker and game fragments in
 * R.id.container, answers their callbacks, and links local progress to Google Play Games sign-in,
 * achievements, leaderboards and a cloud snapshot. Startup goes first-start or upgrade setup, then
 * loading the encryption key and IV, then building m_GameSave from preferences and the
 * solved-times table, and only then showing the UI. Sign-in success creates the three game
 * clients. It then either uploads local data or merges the cloud save into local storage. Snapshot
 * work goes through waitForClosedAndOpen and processSnapshotOpenResult on pool threads, because
 * conflict resolution blocks while it waits. m_GameSave is the shared summary that solves, cloud
 * loads and cloud saves all read and replace.
 */
package sk.melvadex.somacube;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

import sk.melvadex.android.analytics.Analytics;
import sk.melvadex.playgames.SignInListener;
import sk.melvadex.playgames.SnapshotCoordinator;
import sk.melvadex.somacube.dialogs.PuzzleSolvedDialog;
import sk.melvadex.somacube.fragments.GameFragment;
import sk.melvadex.somacube.fragments.MainScreenFragment;
import sk.melvadex.somacube.fragments.PuzzlePickerFragment;
import sk.melvadex.somacube.fragments.PuzzlePickerPageFragment;
import sk.melvadex.somacube.model.Puzzle;
import sk.melvadex.somacube.model.caches.PuzzlesCache;
import sk.melvadex.somacube.model.daos.DaoFactory;
import sk.melvadex.somacube.model.daos.PuzzlesSolvedTimesDao;
import sk.melvadex.somacube.model.db.SomaCubeDatabase;
import sk.melvadex.somacube.model.dtos.GameSave;
import sk.melvadex.somacube.model.dtos.PuzzleSolvedTime;
import sk.melvadex.utils.Crypto;
import sk.melvadex.utils.Utils;

/**
 * Each fragment's callbacks end here, and this class swaps fragments in the one container with
 * back-stack entries so the Back button returns to the previous screen.
 */
public class MainActivity extends AppCompatActivity implements GameFragment.OnFragmentInteractionListener,
        MainScreenFragment.OnFragmentInteractionListener,
        PuzzlePickerFragment.OnFragmentInteractionListener,
        PuzzlePickerPageFragment.OnFragmentInteractionListener {

    static {
        //Enable the use of VectorDrawable compat on pre LP devices
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * The three game clients are set together in onSignInSucceeded and nulled together in
     * onSignInFailed. isSignedIn tests only mAchievementsClient, so code that passes that check
     * also finds the other two set.
     */
    private SnapshotsClient mSnapshotsClient;
    private AchievementsClient mAchievementsClient;
    private LeaderboardsClient mLeaderboardsClient;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Summary of best times and play time. onPuzzleSolved updates it on the main thread, while
     * cloudLoadData and saveSnapshot replace it with merged copies from pool threads.
     */
    GameSave m_GameSave;

    /**
     * The key and the IV below are passed to every GameSave constructor, so both must be set
     * before loadGameSummary runs.
     */
    SecretKey m_SecretKey;
    byte[] m_EncryptionInitializationVector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // analytics tracking
        FirebaseApp.getInstance();
        // Analytics is wired up before the first trackEvent call a few lines below.
        Analytics.setFirebaseAnalyticsTracker(this);

        // initialize the GoogleSignInClient
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .build();
        // The sign-in client is built once here and reused by silent sign-in, the interactive
        // sign-in intent and sign-out.
        mGoogleSignInClient = GoogleSignIn.getClient(this, signInOptions);

        super.onCreate(savedInstanceState);

        Analytics.trackEvent("UX", "AppStart", null, null);

        // This has to run before the IV preference is read, because on first start
        // initAppsDefaults is what writes encryption_initialization_vector.
        handleAppsFirstStartAndUpgrade();

        // load encryption stuff
        m_SecretKey = loadOrCreateSecretKey(this, "cloud_save_secretkey");
        // The Base64 string kept under encryption_initialization_vector is stored as-is in
        // PuzzlesSolvedTimesDao.HMAC_SECRET_KEY. The same string, decoded with URL_SAFE and
        // NO_WRAP, becomes the IV.
        PuzzlesSolvedTimesDao.HMAC_SECRET_KEY =
                PreferenceManager.getDefaultSharedPreferences(this).getString("encryption_initialization_vector", null);
        m_EncryptionInitializationVector = Base64.decode(PuzzlesSolvedTimesDao.HMAC_SECRET_KEY, Base64.URL_SAFE | Base64.NO_WRAP);

        // pre-load game data
        loadGameSummary();

        // display GUI
        setContentView(R.layout.activity_main);
        // Binding must follow setContentView so the bound views exist in the inflated layout.
        ButterKnife.bind(this);

        // Toggling the "low profile" flag dims the status bar and navigation icons,
        // making UI elements less distracting.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        // The main screen is added only on a fresh start. After recreation the fragment manager
        // restores the container's fragment, and adding again would put a second main screen on
        // top.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, MainScreenFragment.newInstance())
                    .commitAllowingStateLoss();
        }
    }

    /** Handles the redirect from the Google sign-in activity.
     *
     * @param requestCode Code of the type of request.
     * @param resultCode  Whether it was successfully resolved.
     * @param intent      Detailed information about the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // 9001 is the request code used in startSignInIntent.
            case 9001: // sign-in request
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);

                try {
                    // getResult throws ApiException when the sign-in activity returned an error or
                    // was cancelled, which sends control to the catch below.
                    onSignInSucceeded(task.getResult(ApiException.class));
                } catch (ApiException apiException) {
                    String message = apiException.getMessage();
                    // Falls back to a string resource when the exception has no usable message, so
                    // the dialog never shows empty.
                    if (message == null || message.isEmpty()) {
                        message = getString(R.string.signin_other_error);
                    }
                    // Marking a manual sign-out stops onResume from retrying silent sign-in after
                    // an interactive attempt has just failed. A later successful sign-in removes
                    // the flag.
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("KEY_MANUALLY_SIGNED_OUT", true).apply();
                    onSignInFailed();

                    new AlertDialog.Builder(this)
                            .setMessage(message)
                            .setNeutralButton(android.R.string.ok, null)
                            .show();
                }
                break;
        }
    }

    /** Called in Activity's onResume(), tries to sign in silently unless the user signed out manually. */
    @Override
    protected void onResume() {
        super.onResume();

        // Silent sign-in runs on every resume unless the user signed out or the last interactive
        // sign-in failed.
        boolean manuallySignedOut = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("KEY_MANUALLY_SIGNED_OUT", false);
        if (!manuallySignedOut)
            signInSilently();
    }

    @Override
    public void onBackPressed()
    {
        // When the game fragment fills the container it handles Back itself. Any other screen gets
        // the default back-stack behaviour.
        Fragment gameFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (gameFragment != null && gameFragment instanceof GameFragment)
            ((GameFragment)gameFragment).onBackPressed();
        else
            super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void loadGameSummary()
    {
        // The summary starts from the copy saved in preferences under GAME_SUMMARY_FILENAME. Each
        // row of puzzles_solve_times is then passed to setBestPuzzleTime with its id as a decimal
        // string: a row with id 12 and time 45000 becomes setBestPuzzleTime("12", 45000).
        m_GameSave = new GameSave(m_SecretKey, m_EncryptionInitializationVector,
                PreferenceManager.getDefaultSharedPreferences(this), GAME_SUMMARY_FILENAME);

        SQLiteDatabase db = SomaCubeDatabase.getDatabase(this);
        String[] projection = {
                "puzzle_server_id",
                "time"
        };
        String whereClause = null;
        String[] whereArgs = null;
        String groupBy = null;
        String having = null;
        String sortOrder = "puzzle_server_id ASC";

        // The query has no filter, grouping or having clause, so every stored solve time is read,
        // ordered by puzzle id.
        Cursor cursor = db.query("puzzles_solve_times", projection, whereClause, whereArgs, groupBy, having, sortOrder);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                m_GameSave.setBestPuzzleTime(Long.toString(cursor.getLong(cursor.getColumnIndex("puzzle_server_id"))), cursor.getLong(cursor.getColumnIndex("time")));
            }

            // The cursor is closed only when the query returned one; a null cursor simply leaves
            // the summary as loaded from preferences.
            cursor.close();
        }
    }

    private void handleAppsFirstStartAndUpgrade()
    {
        int currentAppVersionCode = Utils.getAppVersionInt(this);
        int lastStoredAppVersionCode = DaoFactory.getAppMetaDataDao(this).getAppVersion();

        // A stored version of -1 means none was ever saved, so this is the first start. A stored
        // version equal to or higher than the current one runs neither branch.
        if (lastStoredAppVersionCode == -1)
        {
            // first start
            initAppsDefaults();
        }
        else if (lastStoredAppVersionCode < currentAppVersionCode)
        {
            // app upgrade
            upgradeApp(lastStoredAppVersionCode, currentAppVersionCode);
        }

        // The current version is written on every start, so an upgrade step runs once per version
        // jump. For example, after going from 4 to 7, the next launch sees 7 and does nothing.
        DaoFactory.getAppMetaDataDao(this).saveAppVersion(currentAppVersionCode);
    }

    private void initAppsDefaults()
    {
        // set default preferences
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        Resources r = getResources();
        editor.putBoolean("prefs_free_camera", r.getBoolean(R.bool.default_prefs_free_camera));
        editor.putBoolean("prefs_show_grid", r.getBoolean(R.bool.default_prefs_show_grid));
        // onSignInSucceeded checks only that this key exists, not its value. Its presence makes
        // the next sign-in upload local data before loading the cloud save.
        editor.putBoolean("cloud_save_needs_sync", true);
        // The IV is 16 random bytes, made only on first start. Every later launch decodes this
        // same value.
        editor.putString("encryption_initialization_vector", Base64.encodeToString(Crypto.generateRandomBytes(16), Base64.URL_SAFE | Base64.NO_WRAP));
        editor.apply();

        // The application context is used because insertPuzzles is static and only needs assets
        // and the database.
        insertPuzzles(getApplicationContext());
    }

    private void upgradeApp(int startVesionCode, int endVersionCode)
    {
        // Stored versions below 5 have both puzzle tables emptied and refilled from assets. An
        // upgrade from 4 to 7 reloads them; one from 5 to 7 leaves them as they are.
        if (startVesionCode < 5)
        {
            SQLiteDatabase db = SomaCubeDatabase.getDatabase(this);

            // Both deletes commit together. The reinsertion afterwards runs in separate per-file
            // transactions, so a bad asset file leaves only that puzzle missing.
            db.beginTransaction();
            db.execSQL("DELETE FROM puzzles");
            db.execSQL("DELETE FROM puzzles_localization");
            db.setTransactionSuccessful();
            db.endTransaction();

            insertPuzzles(getApplicationContext());
        }
    }

    public void onSignInSucceeded(GoogleSignInAccount googleSignInAccount) {
        // connecting succeeded -- SnapshotsClient can now be used
        mAchievementsClient = Games.getAchievementsClient(this, googleSignInAccount);
        mLeaderboardsClient = Games.getLeaderboardsClient(this, googleSignInAccount);
        mSnapshotsClient = Games.getSnapshotsClient(this, googleSignInAccount);

        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(this);
        // Clearing the manual sign-out flag lets onResume sign in silently again on later resumes.
        spref.edit().remove("KEY_MANUALLY_SIGNED_OUT").apply();

        // cloud save data from local phone to cloud and sync
        boolean dataNeedsSync = spref.contains("cloud_save_needs_sync");
        // First sign-in after install or after a sign-out: local data is uploaded first. Otherwise
        // the cloud save is only merged into local storage.
        if (dataNeedsSync) {
            // This writes the merged local summary to the snapshot on its own thread.
            cloudSaveData();

            // This second thread submits every stored solve time as a leaderboard score, and only
            // then calls cloudLoadData. It runs alongside the save thread started just above, and
            // both reach the snapshot through waitForClosedAndOpen.
            new Thread(new Runnable() { public void run() { // also UPLOAD all locally stored and qualified solved times as leaderboard scores
                for (PuzzleSolvedTime pst : DaoFactory.getSolvedTimesDao(MainActivity.this).getAllSolvedTimes()) {
                    // Times whose puzzle id is not found in the cache are skipped rather than
                    // submitted.
                    Puzzle puzzle = PuzzlesCache.getPuzzleWithServerId(MainActivity.this, pst.puzzleServerId);
                    if (puzzle != null)
                        puzzle.submitScore(mLeaderboardsClient, pst.time);
                }

                MainActivity.this.cloudLoadData(); // then sync up with info stored onto cloud at another device
            } }).start();

            // The flag is removed as soon as the threads start, not when they finish. So a failed
            // upload is attempted again only after a later sign-out sets the key once more.
            spref.edit().remove("cloud_save_needs_sync").apply();
        }
        else
        {
            // regular data sync with other devices and restore when app is re-installed
            cloudLoadData();
        }

        // Only a container fragment that implements SignInListener is told about the sign-in;
        // other screens are left as they are.
        Fragment gameFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (gameFragment != null && gameFragment instanceof SignInListener)
            ((SignInListener)gameFragment).onSignInSucceeded();
    }

    public void onSignInFailed() {
        // sign in failed, disable the game services clients
        mAchievementsClient = null;
        mLeaderboardsClient = null;
        mSnapshotsClient = null;

        Fragment gameFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (gameFragment != null && gameFragment instanceof SignInListener)
            ((SignInListener)gameFragment).onSignInFailed();
    }

    public void openLeaderBoardForPuzzle(long puzzleServerId)
    {
        Analytics.trackEvent("UX", "Click", "Leaderboards", null);

        // Without sign-in no leaderboard client exists, so the user gets a toast instead.
        if (isSignedIn()) {
            Puzzle puzzle = PuzzlesCache.getPuzzleWithServerId(this, puzzleServerId);
            puzzle.openLeaderBoard(this, mLeaderboardsClient);

            Analytics.trackEvent("Puzzle", "Open Leaderboard", Long.toString(puzzleServerId), null);
        } else {
            Toast.makeText(this, getString(R.string.signin_not_signed_in), Toast.LENGTH_SHORT).show();
        }
    }

    public void cloudSaveData()
    {
        // When signed out nothing goes to the cloud. The data stays in m_GameSave and local
        // storage until a later sign-in syncs it.
        if (!isSignedIn()) {
            return;
        }

        // save in a new thread
        new Thread(new Runnable() { public void run() {
            // Null metadata makes waitForClosedAndOpen open the snapshot by GAME_SUMMARY_FILENAME.
            saveSnapshot(null);
        } }).start();
    }

    /**
     * Returns a task that first waits for the snapshot file to be reported closed, then opens it.
     * The result is either the data or a conflict that processSnapshotOpenResult must handle.
     */
    private Task<SnapshotsClient.DataOrConflict<Snapshot>> waitForClosedAndOpen(final SnapshotMetadata metadata) {
        // Opening by metadata happens only when non-null metadata carries a unique name; any other
        // case opens by the fixed file name.
        final boolean hasChangeId = metadata != null && metadata.getUniqueName() != null;
        // continueWithTask runs its continuation whether or not the wait succeeded, so the open is
        // attempted either way. The failure listeners only show a dialog.
        return SnapshotCoordinator.getInstance().waitForClosed(GAME_SUMMARY_FILENAME).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                handleException(e, "There wa problem with loading the cloud save.");
            }
        }).continueWithTask(new Continuation<Result, Task<SnapshotsClient.DataOrConflict<Snapshot>>>() {
            @Override
            public Task<SnapshotsClient.DataOrConflict<Snapshot>> then(@NonNull Task<Result> task) throws Exception {
                Task<SnapshotsClient.DataOrConflict<Snapshot>> open = (hasChangeId) ?
                        SnapshotCoordinator.getInstance().open(mSnapshotsClient, metadata) :
                        SnapshotCoordinator.getInstance().open(mSnapshotsClient, GAME_SUMMARY_FILENAME, true);

                // The failure dialog is attached to the open task, which is also the task returned
                // to the caller. A failed open therefore reaches both the dialog and the caller's
                // listener.
                return open.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        handleException(e, "There wa problem with loading the cloud save.");
                    }
                });
            }
        });
    }

    private void cloudLoadData()
    {
        if (!isSignedIn()) {
            return;
        }

        // synchronize with data saved from before (at another phone??) and save new times
        final Activity activity = this;
        waitForClosedAndOpen(null) // off the main thread: a conflict's resolution is waited for
            .addOnSuccessListener(AsyncTask.THREAD_POOL_EXECUTOR, new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                @Override
                public void onSuccess(@NonNull SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict) {
                    // Retry count 0 starts the bounded conflict-resolution loop. This call may
                    // block while conflicts are resolved, hence the pool executor above.
                    Snapshot snapshot = processSnapshotOpenResult(dataOrConflict, 0);
                    GameSave onlineGameSave = readSnapshot(snapshot);
                    if (snapshot != null) // nothing written: close it so the next waitForClosed goes on
                        SnapshotCoordinator.getInstance().discardAndClose(mSnapshotsClient, snapshot);
                    // Null here means no snapshot or unreadable contents. The local summary is
                    // then left as it was, but its times are still copied into the DAO below.
                    if (onlineGameSave != null)
                    {
                        // The union of local and cloud data replaces m_GameSave and is saved to
                        // preferences, so the merge survives a restart even without network.
                        m_GameSave = m_GameSave.unionWith(onlineGameSave);
                        m_GameSave.save(PreferenceManager.getDefaultSharedPreferences(MainActivity.this), GAME_SUMMARY_FILENAME); // save local copy
                    }

                    // Every best time in the summary is written to the solved-times DAO with an
                    // empty account. Key "12" with value 45000 becomes a row for puzzle 12 with
                    // time 45000.
                    Map<String, Long> allBestTimes = m_GameSave.getAllBestTimes();
                    if (activity != null && allBestTimes != null && allBestTimes.size() > 0) {
                        Set<String> puzzleIds = allBestTimes.keySet();
                        for (String puzzleId : puzzleIds) {
                            PuzzleSolvedTime puzzleSolvedTime = new PuzzleSolvedTime();
                            puzzleSolvedTime.puzzleServerId = Long.parseLong(puzzleId);
                            puzzleSolvedTime.time = allBestTimes.get(puzzleId);
                            puzzleSolvedTime.account = "";
                            DaoFactory.getSolvedTimesDao(activity).saveSolvedTime(puzzleSolvedTime);
                        }
                    }
                }
            });
    }

    /**
     * Returns null for a null snapshot or when reading its contents throws IOException. Callers
     * treat null as "nothing read".
     */
    private GameSave readSnapshot(Snapshot snapshot)
    {
        if (snapshot == null) {
            return null;
        }

        try {
            // The cloud bytes are turned back into a GameSave with the same key and IV as the
            // local copy.
            return new GameSave(m_SecretKey, m_EncryptionInitializationVector, snapshot.getSnapshotContents().readFully());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Opens the snapshot, merges its contents into m_GameSave, writes the union back and commits.
     * If the open or the read fails, nothing is written.
     */
    void saveSnapshot(SnapshotMetadata metadata) {
        if (!isSignedIn()) {
            return;
        }

        waitForClosedAndOpen(metadata) // off the main thread: a conflict's resolution is waited for
            .addOnCompleteListener(AsyncTask.THREAD_POOL_EXECUTOR, new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                @Override
                public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                    // A failed open passes null, which processSnapshotOpenResult returns as null,
                    // ending the save without touching the cloud.
                    Snapshot snapshot = processSnapshotOpenResult(task.isSuccessful() ? task.getResult() : null, 0);
                    if (snapshot != null)
                    {
                        GameSave cloudSave = readSnapshot(snapshot);
                        if (cloudSave != null) {
                            m_GameSave = m_GameSave.unionWith(cloudSave);
                            // writeSnapshot commits and closes the snapshot, so a later
                            // waitForClosedAndOpen on the same file can go ahead.
                            writeSnapshot(snapshot, m_GameSave);
                        } else // unread: writing would overwrite the cloud save with local data only
                            SnapshotCoordinator.getInstance().discardAndClose(mSnapshotsClient, snapshot);
                    }
                }
            });
    }

    /**
     * Returns the snapshot to read or write. On a conflict it merges both versions, resolves, and
     * inspects the new open result, recursing with retryCount increased by one.
     */
    @Nullable
    private Snapshot processSnapshotOpenResult(SnapshotsClient.DataOrConflict<Snapshot> result, final int retryCount) {
        if (result == null) {
            return null;
        }

        if (!result.isConflict()) {
            // With no conflict the opened snapshot is returned as-is, and the caller must close
            // it.
            return result.getData();
        }

        final SnapshotsClient.SnapshotConflict conflict = result.getConflict();
        Snapshot snapshot = conflict.getSnapshot();
        final Snapshot conflictSnapshot = conflict.getConflictingSnapshot();
        final SnapshotContents resolvedSnapshotContents = result.getConflict().getResolutionSnapshotContents();
        GameSave mergedGameSave;
        try {
            // Both sides of the conflict are read and combined with unionWith, so no best time
            // from either device is dropped.
            GameSave gameSave1 = new GameSave(m_SecretKey, m_EncryptionInitializationVector,
                    snapshot.getSnapshotContents().readFully());
            GameSave gameSave2 = new GameSave(m_SecretKey, m_EncryptionInitializationVector,
                    conflictSnapshot.getSnapshotContents().readFully());
            mergedGameSave = gameSave1.unionWith(gameSave2);
            // The merged bytes go into the resolution contents that resolveConflict receives
            // below.
            resolvedSnapshotContents.writeBytes(mergedGameSave.toBytes());
            // Played time is set from the merged summary's total, and the description records when
            // the merge happened.
            final SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                    .setPlayedTimeMillis(mergedGameSave.getTotalTime())
                    .setDescription("Modified data at: " + Calendar.getInstance().getTime())
                    .build();
            // The resolve first waits for the file to close and opens it again. The result of that
            // open is not used: the continuation always calls resolveConflict with the first
            // conflict's ids.
            Task<SnapshotsClient.DataOrConflict<Snapshot>> resolveTask =
                    waitForClosedAndOpen(null).continueWithTask(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<SnapshotsClient.DataOrConflict<Snapshot>>>() {
                @Override
                public Task<SnapshotsClient.DataOrConflict<Snapshot>> then(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
                    return SnapshotCoordinator.getInstance().resolveConflict(mSnapshotsClient, conflict.getConflictId(),
                            conflictSnapshot.getMetadata().getSnapshotId(), metadataChange, resolvedSnapshotContents);
                }
            });
            // Tasks.await blocks until the resolve finishes. That is why both callers run this on
            // AsyncTask.THREAD_POOL_EXECUTOR: Tasks.await throws when called on the main thread.
            SnapshotsClient.DataOrConflict<Snapshot> resolveResult = Tasks.await(resolveTask);
            // Calls run with retryCount 0 to 4. After the resolve made at retryCount 4, the check
            // 5 < 5 fails, so that result is not inspected: a toast is posted on the UI thread and
            // null is returned.
            if (retryCount + 1 < 5)
                return processSnapshotOpenResult(resolveResult, retryCount + 1);
            else
                runOnUiThread(new Runnable() { public void run() {
                    Toast.makeText(getBaseContext(), R.string.snapshot_cloud_conflict, Toast.LENGTH_LONG).show();
                } });
            return null;
        } catch (IOException | ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the summary bytes and new metadata, then commits and closes. Null arguments return
     * without closing, so callers pass a snapshot they already checked.
     */
    public void writeSnapshot(Snapshot snapshot, GameSave gameSave) {
        if (snapshot == null || gameSave == null) {
            return;
        }

        snapshot.getSnapshotContents().writeBytes(gameSave.toBytes());
        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                .setPlayedTimeMillis(gameSave.getTotalTime())
                .setDescription("Modified data at: " + Calendar.getInstance().getTime())
                .build();
        SnapshotCoordinator.getInstance().commitAndClose(mSnapshotsClient, snapshot, metadataChange);
    }

    /*
     * Play Button Section. This section contains all of the code that runs when
     * the play button is clicked.
     */

    @Override
    public void onClickPlay() {
        Analytics.trackEvent("UX", "Click", "Play", null);

        // Opens the puzzle picker for Soma cube puzzles. addToBackStack makes Back return to the
        // main screen.
        Fragment fragment = PuzzlePickerFragment.newInstance(PuzzlePickerFragment.PuzzleType.SOMA_CUBE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null).commitAllowingStateLoss();
    }

    /*
     * SIGN-IN OR -OUT BUTTONS SECTION. This section contains the code that
     * handles clicks of the sign-in or -out buttons.
     */

    @Override
    public void onClickSignIn() {
        Analytics.trackEvent("Social", "Login", null, null);
        Analytics.trackScreenView(this, "Log-in");

        // The result comes back in onActivityResult with request code 9001.
        startSignInIntent();
    }

    @Override
    public void onClickSignOut() {
        Analytics.trackEvent("Social", "Logout", null, null);

        // signOut is asynchronous and returns early when not signed in. The steps below run either
        // way and do not wait for it.
        signOut();

        // delete all locally quallified solved times
        new Thread(new Runnable() { public void run() {
            // Locally qualified solve times are deleted off the main thread, so database work does
            // not block the click.
            DaoFactory.getSolvedTimesDao(MainActivity.this).deleteAllLocalTimes();
        } }).start();

        // make sure that even if you're signed out, data will sync back on next sign in
        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = spref.edit();
        // Both flags are set so the next sign-in re-uploads local data and onResume stops signing
        // in silently.
        edit.putBoolean("cloud_save_needs_sync", true);
        edit.putBoolean("KEY_MANUALLY_SIGNED_OUT", true);
        edit.apply();
    }

    /*
     * LEADERBOARD BUTTON SECTION The section contains the code that handles
     * leaderboard clicks (both for board selection and for seeing all
     * leaderboards).
     */

    @Override
    public void onClickLeaderboards() {
        Analytics.trackEvent("UX", "Click", "Leaderboards", null);

        // Without sign-in mLeaderboardsClient is null, so showLeaderboards is reached only after
        // this check.
        if (isSignedIn()) {
            showLeaderboards();
        } else {
            Toast.makeText(this, getString(R.string.signin_not_signed_in), Toast.LENGTH_SHORT).show();
        }
    }

    /*
     * Achievements Button Section. This section contains all of the code that
     * runs when the achievements button is clicked.
     */

    @Override
    public void onClickAchievements() {
        Analytics.trackEvent("UX", "Click", "Achievements", null);
        // showAchievements uses mAchievementsClient directly and relies on this check to have it
        // set.
        if (isSignedIn()) {
            showAchievements();
        } else {
            Toast.makeText(this, getString(R.string.achievements_not_signed_in), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClickGooglePlayGameServices() {
        Analytics.trackEvent("UX", "Click", "GooglePlayGames", null);

        // check if play services are availble first
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        // The Play Games app is opened only when Play services report SUCCESS. Any other status
        // shows the system's error dialog for that status.
        if (result == ConnectionResult.SUCCESS)
        {
            // now try to launch the google play games app
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.google.android.play.games");
            // A null launch intent means the package is not installed or has no launcher entry.
            if (launchIntent != null) {
                startActivity(launchIntent);
                Analytics.trackScreenView(this, "Google Play Games");
            } else {
                Toast.makeText(this, getString(R.string.message_google_play_games_not_installed), Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            // Request code 10 has no case in onActivityResult, so the dialog's outcome is not
            // handled here.
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result, this, 10);
            errorDialog.show();
        }
    }

    @Override
    public void onPuzzlePicked(long puzzleServerId) {
        Analytics.trackEvent("Puzzle", "Open", Long.toString(puzzleServerId), null);

        Fragment fragment = GameFragment.newInstance(puzzleServerId);
        // The game screen replaces the picker on the back stack, so Back from a game returns to
        // the picker.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null) //make sure that Android back-button works
                .commitAllowingStateLoss();
    }

    @Override
    public void onClickPuzzleLeaderboard(long puzzleServerId) {
        openLeaderBoardForPuzzle(puzzleServerId);
    }

    /**
     * Pages 0 and 1 are always open, and Consts.SCREENSHOTS opens every page. From page 2 on, the
     * threshold is (int)(index * 6 + 0.5): page 2 needs 12 solved puzzles, page 3 needs 18.
     */
    @Override
    public boolean isPuzzlesPageUnlocked(int zeroBasedIndex) {
        // The count is queried from the DAO on every call, on the calling thread.
        int solvedPuzzles = DaoFactory.getSolvedTimesDao(this).getNumberOfSolvedPuzzles();
        return (Consts.SCREENSHOTS || zeroBasedIndex < 2 || solvedPuzzles >= (int)(zeroBasedIndex * .5f * 12f + .5f));
    }

    @Override
    public void onClickDifficultPuzzleBadge() {
        Analytics.trackEvent("UX", "Click", "BrainIcon", null);
        Toast.makeText(this, R.string.dialog_puzzle_difficult_message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Nothing to refresh when the picker resumes; the method exists only to satisfy the listener
     * interface.
     */
    @Override
    public void onResumePuzzlePickerScreen() {
    }

    @Override
    public void onPuzzleSolved(final String puzzleName, final long puzzleServerId, final long solveTime) {
        // The solve time is sent both as a timed event and as a plain event keyed by the puzzle
        // id.
        Analytics.trackTimedEvent("SolvedTime", Long.toString(puzzleServerId), solveTime);
        Analytics.trackEvent("Puzzle", "Solved", Long.toString(puzzleServerId), null);

        // setting up achievements
        updateAchievements(true, solveTime);

        // update best time in DB -- what's the best time overall ever?
        PuzzleSolvedTime st = new PuzzleSolvedTime();
        st.puzzleServerId = puzzleServerId;
        st.time = solveTime;
        st.account = "";
        // The DAO returns an id. Only when it is 0 or more is a cloud save started below.
        long addedSolvedTimeId = DaoFactory.getSolvedTimesDao(this).saveSolvedTime(st);

        // save best time in cloud save summary
        m_GameSave.setBestPuzzleTime(Long.toString(puzzleServerId), solveTime);
        // Play time is added under this install's app id, so several devices contribute separate
        // entries to the total.
        m_GameSave.addPuzzlePlayTimeForDevice(DaoFactory.getAppMetaDataDao(this).getAppId(), solveTime);

        if (addedSolvedTimeId >= 0)
            cloudSaveData();

        // The dialog and the score submission run 700 ms later on the UI thread. isSignedIn is
        // checked at that moment, not at the time of the solve.
        getWindow().getDecorView().postDelayed(new Runnable() { public void run() {
            Puzzle puzzle = PuzzlesCache.getPuzzleWithServerId(MainActivity.this, puzzleServerId);

            PuzzleSolvedDialog.getInstance(puzzleName, puzzleServerId, solveTime, puzzle)
                    .show(getSupportFragmentManager(), "dlg_puzzle_solved");

            // Submit the score to the leaderboard.
            if (isSignedIn())
                puzzle.submitScore(mLeaderboardsClient, solveTime);
        } }, 700);
    }

    /**
     * Cancelling or restarting unlocks nothing, but the incremental achievements still gain
     * progress from the time spent.
     */
    @Override
    public void onPuzzleCanceled(String puzzleName, long puzzleServerId, long solveTime) {
        // setting up achievements
        updateAchievements(false, solveTime);
    }

    /**
     * Same as a cancel: only incremental progress is counted for a restart.
     */
    @Override
    public void onPuzzleRestarted(String puzzleName, long puzzleServerId, long solveTime) {
        // setting up achievements
        updateAchievements(false, solveTime);
    }

    @Override
    public void onResumeGameScreen() {
    }

    @Override
    public void onResumeMainMenuScreen() {
    }
    /**
     * Does nothing when signed out. A solve unlocks the fixed achievement id plus every timed
     * achievement beaten; every call, solved or not, adds incremental progress.
     */
    private void updateAchievements(boolean solved, long solveTime)
    {
        if (!isSignedIn())
            return;

        if (solved) {
            mAchievementsClient.unlock("CgkIsdqat5QVEAIQJQ");
            // An achievement unlocks only when the solve time is strictly below its threshold. A
            // time equal to the threshold does not unlock it.
            for (String id : Consts.Gms.ACHIEVEMENTS_PUZZLES_SOLVED_TIMES.keySet())
                if (solveTime < Consts.Gms.ACHIEVEMENTS_PUZZLES_SOLVED_TIMES.get(id)) {
                    mAchievementsClient.unlock(id);
                    Analytics.trackEvent("Game", "Achievement Unlocked", id, null);
                }
        }

        // Progress is solveTime / ratio rounded: 90000 with ratio 60000 gives Math.round(1.5) = 2.
        // A result of 0, for example 20000 / 60000, is skipped.
        Set<String> incrementalAchievementIds = Consts.Gms.ACHIEVEMENTS_INCREMENTAL_RATIOS.keySet();
        for (String id : incrementalAchievementIds)
        {
            double ratio = Consts.Gms.ACHIEVEMENTS_INCREMENTAL_RATIOS.get(id);
            // this is how you increment achievements
            int progress = (int) Math.round(solveTime / ratio);
            if (progress > 0)
                mAchievementsClient.increment(id, progress);
        }
    }

    /*
     * MISC SECTION. Miscellaneous methods.
     *
     */

    private static final String GAME_SUMMARY_FILENAME = "sk.melvadex.somacubegms.snapshot.GAME_SUMMARY";

    /**
     * Static synchronized, so concurrent callers in this process cannot both find no key and each
     * generate a different one.
     */
    private static synchronized SecretKey loadOrCreateSecretKey(Context context, String storageKey)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String secretKey = sharedPreferences.getString(storageKey, null);
        SecretKey toReturn = null;
        // A stored key is deserialized. Otherwise a new key is made and saved under the same
        // preference name.
        if (secretKey != null) {
            toReturn = Crypto.deserializeKey(secretKey);
        } else {
            toReturn = generateAndPersistAppsSecretKey(PreferenceManager.getDefaultSharedPreferences(context), storageKey);
        }

        return toReturn;
    }

    /**
     * Generates an AES-256 key and stores its serialized form. On NoSuchAlgorithmException it
     * stores an empty string and returns null.
     */
    private static SecretKey generateAndPersistAppsSecretKey(SharedPreferences privateSharedPref, String storageKey) {
        SecretKey toReturn = null;
        try {
            toReturn = Crypto.generateAes256Key();

            privateSharedPref.edit().putString(storageKey, Crypto.serializeKey(toReturn)).apply();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            privateSharedPref.edit().putString(storageKey, "").apply();
        }

        return toReturn;
    }

    /**
     * Lists the puzzles asset folder and loads each file ending in .json. Other files are ignored,
     * and an IOException while listing loads nothing.
     */
    private static void insertPuzzles(Context context)
    {
        AssetManager assets = context.getAssets();
        try
        {
            String[] files = assets.list("puzzles");
            if (files != null)
            {
                for (String filename : files)
                {
                    if (filename.endsWith(".json"))
                        loadPuzzleJson(context, assets, "puzzles/" + filename);
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each puzzle file gets its own transaction, so a failure in one file rolls back only that
     * file's rows.
     */
    private static void loadPuzzleJson(Context context, AssetManager assets, String filename)
    {
        SQLiteDatabase db = SomaCubeDatabase.getDatabase(context);
        db.beginTransaction();
        try {
            InputStream inputStream = assets.open(filename);
            String puzzleJson = Utils.convertStreamToString(inputStream, "UTF-8");
            JSONObject jObject = new JSONObject(puzzleJson);

            try {
                // All JSON fields are read before any insert. A missing field throws a
                // JSONException caught below, and the transaction then commits with no rows
                // written.
                long serverId = jObject.getLong("id");
                String leaderboard = jObject.getString("leaderboard_id");
                int difficulty = jObject.getInt("difficulty");
                JSONObject locJObject = jObject.getJSONObject("localized_name");
                // Both arrays are sized to the key count and filled in iterator order, so
                // languages[i] always pairs with localizedNames[i].
                String[] languages = new String[locJObject.length()];
                String[] localizedNames = new String[locJObject.length()];
                Iterator<String> jkeys = locJObject.keys();
                int i = 0;

                while (jkeys.hasNext())
                {
                    languages[i] = jkeys.next();
                    localizedNames[i] = locJObject.getString(languages[i]);
                    i++;
                }

                // Numeric values are formatted into the SQL, while the leaderboard id is bound as
                // a parameter. The columns are: a null row id, the server id, the leaderboard, the
                // difficulty, then -1, -1, 0, -1.
                String insertPuzzleQuery = String.format("INSERT INTO %s VALUES (null, %d, ?, %d, %d, %d, %d, %d);",
                        "puzzles",
                        serverId,
                        difficulty,
                        -1, // solved time in milis
                        -1, // timer start time
                        0,  // was solved
                        -1);// date of solve
                db.execSQL(insertPuzzleQuery, new Object[]{leaderboard});
                for (i = 0; i < languages.length && i < localizedNames.length; i++) {
                    // Formatting null with %s inside quotes stores the text null in the last
                    // column. The language and the name are bound as parameters.
                    String insertLocalizationQuery = String.format("INSERT INTO %s VALUES (null, %d, ?, ?, '%s');",
                            "puzzles_localization",
                            serverId,
                            null);
                    db.execSQL(insertLocalizationQuery, new Object[]{languages[i], localizedNames[i]});
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // This is reached also after the inner JSONException, which commits whatever was
            // inserted so far.
            db.setTransactionSuccessful();
        }
        catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached; otherwise it
            // rolls back.
            db.endTransaction();
        }
    }

    /**
     * Checks if the user is signed in.
     *
     * @return true if signed in, false otherwise.
     */
    public boolean isSignedIn() {
        // the clients are made on sign-in and dropped when it fails, while the last account stays known
        return mAchievementsClient != null && GoogleSignIn.getLastSignedInAccount(this) != null;
    }

    /**
     * If device have a signed-in account, try to sign
     * in.
     */
    private void signInSilently() {
        // Binding the listener to the activity ties its delivery to the activity's lifecycle.
        // Success builds the clients, and failure clears them.
        mGoogleSignInClient.silentSignIn()
                .addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            onSignInSucceeded(task.getResult());
                        } else {
                            onSignInFailed();
                        }
                    }
                });
    }

    /**
     * Start a sign in activity. This starts the full sign in flow if necessary.
     */
    private void startSignInIntent() {
        Intent intent = mGoogleSignInClient.getSignInIntent();
        // The result is delivered to onActivityResult under case 9001.
        startActivityForResult(intent, 9001);
    }

    /**
     * Sign out of Google Play Games
     */
    private void signOut() {
        // When already signed out there is nothing to revoke, and no callback runs.
        if (!isSignedIn()) {
            return;
        }
        mGoogleSignInClient.signOut().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // The outcome is only logged. Both cases mark a manual sign-out and clear
                        // the clients through onSignInFailed.
                        boolean successful = task.isSuccessful();
                        Log.d("SomaCube", "signOut(): " + (successful ? "success" : "failed"));
                        PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("KEY_MANUALLY_SIGNED_OUT", true).apply();
                        onSignInFailed();
                    }
                });
    }

    /**
     * Show achievement
     */
    public void showAchievements() {
        Analytics.trackScreenView(this, "Achievements");
        // This needs mAchievementsClient to be set, so callers check isSignedIn first. Request
        // code 5001 has no handler in onActivityResult.
        mAchievementsClient.getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        startActivityForResult(intent, 5001);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        handleException(e, getString(R.string.achievements_exception));
                    }
                });
    }

    /**
     * Show leaderboard
     */
    public void showLeaderboards() {
        Analytics.trackScreenView(this, "Leaderboards");
        // Needs mLeaderboardsClient to be set. Failures are shown through handleException with the
        // leaderboard message.
        mLeaderboardsClient.getAllLeaderboardsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        startActivityForResult(intent, 5001);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        handleException(e, getString(R.string.leaderboards_exception));
                    }
                });
    }

    /**
     * Handles exceptions
     */
    private void handleException(Exception e, String details) {
        // The status stays 0 for exceptions that are not ApiException, so the dialog always has a
        // number to show.
        int status = 0;

        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            status = apiException.getStatusCode();
        }

        // The format arguments are the details text, the status code and the exception itself, in
        // that order.
        String message = getString(
                R.string.status_exception_error, details, status, e);

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, null)
                .show();

    }

    public Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> getLeaderboards(String puzzleLeaderboardName)
    {
        // Loads the single top all-time public score without forcing a reload. mLeaderboardsClient
        // is null when signed out, so callers must be signed in.
        return mLeaderboardsClient.loadTopScores(puzzleLeaderboardName, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC, 1, false);
    }
}
