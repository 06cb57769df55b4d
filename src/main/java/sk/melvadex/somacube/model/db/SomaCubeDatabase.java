/*
 * Opens the app's SQLite database soma_cube.db through one process-wide helper and defines its
 * schema: a puzzles table, a localization table indexed on puzzle id and language, and the
 * solve-times table. getInstance creates the helper once from the application context, and
 * getDatabase returns its writable connection. On any version change, up or down, the two puzzle
 * tables are dropped and recreated, while the solve-times table is kept because it is created only
 * if missing.
 */
package sk.melvadex.somacube.model.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.ref.WeakReference;

@SuppressLint("SimpleDateFormat")
public class SomaCubeDatabase extends SQLiteOpenHelper {

    /*******************************************************
     * Constants
     *******************************************************/

    private static final String DATABASE_NAME = "soma_cube.db";
    /**
     * Changing this number makes existing installs run onUpgrade or onDowngrade the next time the
     * database is opened.
     */
    private static final int DATABASE_VERSION = 101;

    /*******************************************************
     * Static members
     *******************************************************/

    private static SomaCubeDatabase Instance;
    /**
     * Set by the first constructor call only and held weakly, so this static field does not keep
     * the context alive.
     */
    static WeakReference<Context> AppContext;

    /*******************************************************
     * Constructor(s)
     *******************************************************/

    private SomaCubeDatabase(Context context) {
        // The file is not opened here; SQLiteOpenHelper opens or creates it on the first
        // getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        if (AppContext == null) {
            AppContext = new WeakReference<Context>(context.getApplicationContext());
        }
    }

    /*******************************************************
     * Public static methods
     *******************************************************/

    public synchronized static SomaCubeDatabase getInstance(Context context) {
        if (Instance == null) {
            // Built from the application context, so the shared instance does not pin whatever
            // activity was passed in.
            Instance = new SomaCubeDatabase(context.getApplicationContext());
        }

        return Instance;
    }

    public synchronized static SQLiteDatabase getDatabase(Context context) {
        return SomaCubeDatabase.getInstance(context).getWritableDatabase();
    }

    /*******************************************************
     * SQLiteOpenHelper methods
     *******************************************************/

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Puzzles table

        db.execSQL(
            "CREATE TABLE puzzles ( " +
                "_id INTEGER PRIMARY KEY, " +
                "server_id INTEGER NOT NULL, " +
                "leaderboard_id VARCHAR(128), " +
                "difficulty INTEGER NOT NULL, " +
                "best_global_time INTEGER, " +
                "best_my_time INTEGER, " +
                "global_rating FLOAT, " +
                "my_rating INT, " +
                "UNIQUE (server_id) ON CONFLICT REPLACE );"
        );

        // Puzzle localization table

        db.execSQL(
            "CREATE TABLE puzzles_localization ( " +
                "_id INTEGER PRIMARY KEY, " +
                "puzzle_server_id INTEGER NOT NULL, " +
                "lang VARCHAR(2) NOT NULL, " +
                "name VARCHAR(16) NOT NULL, " +
                "description TEXT );"
        );

        // Puzzle localization index

        db.execSQL("CREATE INDEX puzzles_localization_lang_puzzle_server_id_idx ON puzzles_localization (puzzle_server_id, lang)");

        // Puzzles_solve_times

        db.execSQL(
            "CREATE TABLE IF NOT EXISTS puzzles_solve_times ( " +
                "_id INTEGER PRIMARY KEY, " +
                "puzzle_server_id INTEGER NOT NULL, " +
                "time INTEGER NOT NULL, " +
                "account VARCHAR(64), " +
                "nonce VARCHAR(16), " +
                "hmac VARCHAR(64), " +
                "UNIQUE (puzzle_server_id) ON CONFLICT REPLACE );"
        );
    }

    /**
     * Only the puzzle tables are dropped; dropping puzzles_localization also drops its index, so
     * onCreate can recreate both. The IF NOT EXISTS on the solve-times statement lets onCreate run
     * again without failing on the surviving table, so stored times and their signatures survive
     * upgrades.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS puzzles");
        db.execSQL("DROP TABLE IF EXISTS puzzles_localization");
        onCreate(db);
    }

    /**
     * Handled like an upgrade; without this override SQLiteOpenHelper throws on a downgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS puzzles");
        db.execSQL("DROP TABLE IF EXISTS puzzles_localization");
        onCreate(db);
    }
}
