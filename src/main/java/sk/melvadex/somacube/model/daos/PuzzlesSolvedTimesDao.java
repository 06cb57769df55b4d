/*
 * Keeps the player's solve times in the local SQLite table puzzles_solve_times and signs each row
 * with an HMAC-SHA256 over its nonce, puzzle id and time, keyed by the static HMAC_SECRET_KEY.
 * saveSolvedTime drops times under 3000 and times no better than the stored best, gives the record
 * a fresh nonce and signature, and inserts it. The table's unique constraint on puzzle_server_id
 * with ON CONFLICT REPLACE means the insert replaces the earlier row, so one time per puzzle is
 * kept. Readers rebuild each row and discard any whose stored signature does not match.
 */
package sk.melvadex.somacube.model.daos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import sk.melvadex.somacube.model.db.SomaCubeDatabase;
import sk.melvadex.somacube.model.dtos.PuzzleSolvedTime;
import sk.melvadex.utils.Crypto;

public class PuzzlesSolvedTimesDao {

    /***********************************************
     *  Constants
     ***********************************************/

    // Key used to sign solved time records
    static public String HMAC_SECRET_KEY;

    /***********************************************
     *  Members
     ***********************************************/

    final SomaCubeDatabase db;

    /***********************************************
     *  Constructor
     ***********************************************/

    public PuzzlesSolvedTimesDao(Context context) {
        // Uses the shared database helper, so every DAO instance works on the same connection.
        db = SomaCubeDatabase.getInstance(context);
    }

    /***********************************************
     *  Public methods
     ***********************************************/

    public PuzzleSolvedTime getBestSolvedTimeForPuzzle(long puzzleServerId) {

        SQLiteDatabase sqliteDb = db.getWritableDatabase();

        // Ordering by time ascending with a limit of one reads only the fastest stored time for
        // the puzzle.
        Cursor cursor = sqliteDb.query(
            "puzzles_solve_times",
            null,
            "puzzle_server_id = " + puzzleServerId,
            null,
            null,
            null,
            "time ASC",
            "1"
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // A row whose signature fails comes back as null, so a tampered best time reads as
                // no best time.
                PuzzleSolvedTime bestTime = getPuzzleSolvedTimeFromCursor(cursor);
                cursor.close();
                return bestTime;
            }
            else {
                cursor.close();
            }
        }

        return null;
    }

    public List<PuzzleSolvedTime> getAllSolvedTimes() {

        // Prepare folder for solved times
        List<PuzzleSolvedTime> solvedTimes = new ArrayList<PuzzleSolvedTime>(32);

        SQLiteDatabase sqliteDb = db.getWritableDatabase();

        Cursor cursor = sqliteDb.rawQuery("SELECT * FROM puzzles_solve_times", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {

                // Create solved time entity, add only if valid
                PuzzleSolvedTime solvedTime = getPuzzleSolvedTimeFromCursor(cursor);
                if (solvedTime != null) {
                    solvedTimes.add(solvedTime);
                }
            }
            cursor.close();
        }

        return solvedTimes;
    }

    public long saveSolvedTime(PuzzleSolvedTime solvedTime) {

        // Validate parameters
        if (
            solvedTime == null ||
            solvedTime.time < 3000
        ) {
            // Times below 3000 are refused with -1, the same result as a worse time; e.g. 2999 is
            // refused and 3000 passes this check.
            return -1;
        }

        // Generate a new nonce
        solvedTime.nonce = Base64
            .encodeToString(Crypto.generateRandomBytes(32), Base64.URL_SAFE | Base64.NO_WRAP)
            .substring(0, 16);

        // Prepare record
        final ContentValues values = new ContentValues(4);
        values.put("puzzle_server_id", solvedTime.puzzleServerId);
        values.put("time", solvedTime.time);
        values.put("account", solvedTime.account);
        values.put("nonce", solvedTime.nonce);
        // Must follow the nonce assignment, because the nonce is part of the signed string.
        values.put("hmac", computeSolvedTimeHmac(solvedTime));

        // Check if record already exists and if new time is worse
        // than previously stored, do not save
        final PuzzleSolvedTime currentBestTime = getBestSolvedTimeForPuzzle(solvedTime.puzzleServerId);
        // A missing or invalid stored row, or a stored time below 3000, does not block the save;
        // e.g. with 5000 stored, a new 5000 is refused and 4999 is inserted.
        if (
            currentBestTime != null &&
            currentBestTime.time >= 3000 &&
            currentBestTime.time <= solvedTime.time
        ) {
            return -1;
        }

        // Insert new record
        return db
            .getWritableDatabase()
            .insert("puzzles_solve_times", null, values);
    }

    public int getNumberOfSolvedPuzzles() {

        int numOfSolvedPuzzles = 0;

        // Prepare query
        String sql = "SELECT COUNT (DISTINCT puzzle_server_id) FROM puzzles_solve_times";

        // Execute
        SQLiteDatabase sqliteDb = db.getWritableDatabase();
        Cursor cursor = sqliteDb.rawQuery(sql, null);

        // Check results
        if (cursor != null) {

            // Parse results
            if (cursor.moveToFirst()) {
                // Counts distinct puzzle ids directly in SQL, without checking signatures, so rows
                // that the readers would discard are still counted.
                numOfSolvedPuzzles = cursor.getInt(0);
            }
            cursor.close();
        }

        // Return
        return numOfSolvedPuzzles;
    }

    public int deleteAllLocalTimes() {
        SQLiteDatabase sqliteDb = db.getWritableDatabase();
        // A null where clause deletes every row; the return value is the number of rows removed.
        return sqliteDb.delete("puzzles_solve_times", null, null);
    }

    /***********************************************
     *  Private methods
     ***********************************************/

    private static PuzzleSolvedTime getPuzzleSolvedTimeFromCursor(Cursor cursor) {

        PuzzleSolvedTime solvedTime = new PuzzleSolvedTime();
        solvedTime.puzzleServerId = cursor.getLong(cursor.getColumnIndex("puzzle_server_id"));
        solvedTime.time = cursor.getLong(cursor.getColumnIndex("time"));
        solvedTime.account = cursor.getString(cursor.getColumnIndex("account"));
        solvedTime.nonce = cursor.getString(cursor.getColumnIndex("nonce"));
        final String hmac = cursor.getString(cursor.getColumnIndex("hmac"));

        // Validate integrity
        final String recomputedHmac = computeSolvedTimeHmac(solvedTime);
        // A row is accepted only when both signatures exist, are at least 64 characters long and
        // match byte for byte; MessageDigest.isEqual takes the same time wherever the first
        // difference is.
        if (
            hmac == null ||
            hmac.length() < 64 ||
            recomputedHmac == null ||
            recomputedHmac.length() < 64 ||
            !MessageDigest.isEqual(hmac.getBytes(), recomputedHmac.getBytes())
        ) {
            return null;
        }

        return solvedTime;
    }

    private static String computeSolvedTimeHmac(PuzzleSolvedTime solvedTime) {

        // Parameters should not be null
        if (solvedTime == null || solvedTime.nonce == null) {
            // A null nonce gives a null HMAC, which getPuzzleSolvedTimeFromCursor treats as
            // invalid.
            return null;
        }

        // Compute time data HMAC
        final String timeData = "" +
            '$' + solvedTime.nonce +
            '?' + '_' + solvedTime.puzzleServerId +
            '%' + solvedTime.time +
            '^' + '-' + "puzzles_solve_times" +
            '`';

        return Crypto.computeSha256Hmac(HMAC_SECRET_KEY, timeData);
    }
}
