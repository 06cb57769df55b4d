/*
 * Holds a player's accumulated play time per device, best solve time per puzzle token and a
 * running total, and moves them between memory, JSON text and encrypted SharedPreferences storage.
 * Loading goes through loadFromJson, which empties the state and then fills the two maps and the
 * total. Saving goes through toString, whose JSON layout is what loadFromJson reads, and save then
 * encrypts that text with the key and IV held from construction. unionWith and clone rebuild
 * entries through the same setters, so their validity rules also apply to merges and copies.
 */
package sk.melvadex.somacube.model.dtos;

import android.content.SharedPreferences;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

import sk.melvadex.utils.Crypto;

public class GameSave {

    /**
     * Key and IV handed to Crypto by the preferences constructor and by save; clone and unionWith
     * pass the same references on to the new save.
     */
    SecretKey m_SecretKey;
    byte[] m_EncryptionInitializationVector;

    /**
     * Per-device play times keyed by device id; the setters remove an entry rather than store a
     * zero time.
     */
    Map<String, Long> m_TotalPlayTimes = new HashMap<String, Long>(2);
    Map<String, Long> m_PuzzlesBestTimes = new HashMap<String, Long>(50);
    /**
     * Running total kept apart from the per-device map: addPuzzlePlayTimeForDevice and
     * loadFromJson update it, setTotalPuzzlePlayTimeForDevice does not, and unionWith recomputes
     * it from the map.
     */
    long m_TotalPlayTime;

    private GameSave() {
    }

    public GameSave(SecretKey secretKey, byte[] encryptionInitializationVector) {
        m_SecretKey = secretKey;
        m_EncryptionInitializationVector = encryptionInitializationVector;
    }

    public GameSave(SecretKey secretKey, byte[] encryptionInitializationVector, SharedPreferences gameSavePreferences, String gameSavePreferencesKey) {
        m_SecretKey = secretKey;
        m_EncryptionInitializationVector = encryptionInitializationVector;

        if (gameSavePreferences == null || gameSavePreferencesKey == null || gameSavePreferencesKey.length() == 0) {
            zero();
            return;
        }

        // A missing entry comes back as the empty default and still goes through decryption; if
        // the decrypted text is null or blank, loadFromJson leaves the save empty.
        String jsonBlob = gameSavePreferences.getString(gameSavePreferencesKey, "");
        String jsonBlobDecrypted = Crypto.decrypt(secretKey, encryptionInitializationVector, jsonBlob);
        loadFromJson(jsonBlobDecrypted);
    }

    public GameSave(SecretKey secretKey, byte[] encryptionInitializationVector, byte[] jsonUtf8Blob) {
        m_SecretKey = secretKey;
        m_EncryptionInitializationVector = encryptionInitializationVector;

        if (jsonUtf8Blob == null) {
            return;
        }

        loadFromJson(new String(jsonUtf8Blob, Charset.forName("utf-8")));
    }

    public void loadFromJson(String jsonBlob) {
        // Clearing first makes a reload replace earlier contents instead of merging with them.
        zero();
        if (jsonBlob == null || jsonBlob.trim().equals("")) {
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonBlob);

            // A missing version key raises JSONException and ends in the empty state below, while
            // a present but different version escapes as an unchecked exception that is not caught
            // here.
            String formatVersion = jsonObj.getString("version");
            if (!formatVersion.equals("1.0")) {
                throw new RuntimeException("Unexpected game save format: " + formatVersion);
            }
            // The total is optional and defaults to 0, whereas both map objects are required, and
            // a missing one also lands in the JSONException handler.
            m_TotalPlayTime = jsonObj.optLong("total_play_time", 0);

            JSONObject totalPlayTimesJson = jsonObj.getJSONObject("devices_puzzles_total_play_times");
            Iterator<String> keys = totalPlayTimesJson.keys();
            while (keys.hasNext()) {
                String keyString = keys.next();
                m_TotalPlayTimes.put(keyString, totalPlayTimesJson.getLong(keyString));
            }

            JSONObject bestTimesJson = jsonObj.getJSONObject("devices_puzzles_best_times");
            keys = bestTimesJson.keys();
            while (keys.hasNext()) {
                String keyString = keys.next();
                m_PuzzlesBestTimes.put(keyString, bestTimesJson.getLong(keyString));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("SomaCube", "Save data has a syntax error: " + jsonBlob, e);
            // Entries copied before the error are discarded, so a syntax error leaves the save
            // fully empty.
            m_TotalPlayTimes.clear();
            m_PuzzlesBestTimes.clear();
            m_TotalPlayTime = 0;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // Unlike a syntax error, a bad number reaches the caller as an unchecked exception,
            // and the maps keep whatever was parsed before it.
            throw new RuntimeException("Save data has an invalid number in it: " + jsonBlob, e);
        }
    }

    public byte[] toBytes() {
        return toString().getBytes();
    }

    @Override
    public String toString() {
        try {
            JSONObject totalPlayTimesJson = new JSONObject();
            JSONObject bestTimesJson = new JSONObject();

            Set<String> deviceIds = m_TotalPlayTimes.keySet();
            for (String deviceIdKey : deviceIds) {
                totalPlayTimesJson.put(deviceIdKey, m_TotalPlayTimes.get(deviceIdKey));
            }

            Set<String> puzzleTokens = m_PuzzlesBestTimes.keySet();
            for (String puzzleTokenKey : puzzleTokens) {
                bestTimesJson.put(puzzleTokenKey, m_PuzzlesBestTimes.get(puzzleTokenKey));
            }

            // Builds the same four top-level entries, with version "1.0", that loadFromJson checks
            // and reads, so this output can be loaded back.
            Map<String, Object> jsonObjEls = new LinkedHashMap<String, Object>(4);
            jsonObjEls.put("version", "1.0");
            jsonObjEls.put("total_play_time", m_TotalPlayTime);
            jsonObjEls.put("devices_puzzles_total_play_times", totalPlayTimesJson);
            jsonObjEls.put("devices_puzzles_best_times", bestTimesJson);

            return new JSONObject(jsonObjEls).toString();

        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException("Error converting save data to JSON.", e);
        }
    }

    /**
     * This routine is used to combine current data together with another loaded save. Semantics:
     *
     * Puzzle play times: in case there is single GameSave having play time record, this has the precedence, otherwise,
     * the biggest play time wins. The total play time is then recalculated from the per-device play times.
     * For best times, the better valid time of the two is kept.
     *
     * @param foreignSave save to combine with
     * @return new game save holding the union of both saves
     */
    public GameSave unionWith(GameSave foreignSave) {
        GameSave myClone = clone();

        // joining puzzle play times
        Set<String> otherDeviceIds = foreignSave.m_TotalPlayTimes.keySet();
        for (String deviceId: otherDeviceIds) {
            long otherPlayTime = foreignSave.getTotalPuzzlePlayTimeForDevice(deviceId);
            if (myClone.m_TotalPlayTimes.containsKey(deviceId)) {
                long ourPlayTime = myClone.getTotalPuzzlePlayTimeForDevice(deviceId);
                if (otherPlayTime > ourPlayTime) {
                    myClone.setTotalPuzzlePlayTimeForDevice(deviceId, otherPlayTime);
                }
            } else {
                myClone.setTotalPuzzlePlayTimeForDevice(deviceId, otherPlayTime);
            }
        }

        // recalculate the total play time
        myClone.m_TotalPlayTime = 0;
        // Only positive entries count, and the sum replaces the cloned running total; for example
        // ours {A: 5000} and foreign {A: 7000, B: 2000} yield {A: 7000, B: 2000} and a total of
        // 9000.
        for (Long playTime : myClone.m_TotalPlayTimes.values()) {
            if (playTime != null && playTime > 0) {
                myClone.m_TotalPlayTime += playTime;
            }
        }


        Set<String> otherPuzzleTokens = foreignSave.m_PuzzlesBestTimes.keySet();
        for (String puzzleToken : otherPuzzleTokens) {
            long otherBestTime = foreignSave.getPuzzleBestTime(puzzleToken);
            // setBestPuzzleTime keeps the lower time, ignores foreign times below 3000, and
            // replaces a stored time below 3000 with any accepted foreign one.
            myClone.setBestPuzzleTime(puzzleToken, otherBestTime);
        }

        return myClone;
    }


    @Override
    public GameSave clone() {
        // Entries are copied through the setters, so a zero device time or a best time below 3000
        // that loadFromJson stored directly is not carried over, while the running total is copied
        // as is.
        GameSave clone = new GameSave(m_SecretKey, m_EncryptionInitializationVector);
        clone.m_TotalPlayTime = m_TotalPlayTime;

        Set<String> deviceIds = m_TotalPlayTimes.keySet();
        for (String deviceId : deviceIds) {
            long totalTimeForDevice = getTotalPuzzlePlayTimeForDevice(deviceId);
            clone.setTotalPuzzlePlayTimeForDevice(deviceId, totalTimeForDevice);
        }

        Set<String> puzzleSolutionTokens = m_PuzzlesBestTimes.keySet();
        for (String puzzleSolutionToken : puzzleSolutionTokens) {
            long bestTimeForPuzzle = getPuzzleBestTime(puzzleSolutionToken);
            clone.setBestPuzzleTime(puzzleSolutionToken, bestTimeForPuzzle);
        }

        return clone;
    }

    public void zero() {
        m_TotalPlayTimes.clear();
        m_PuzzlesBestTimes.clear();
        m_TotalPlayTime = 0;
    }

    public void save(SharedPreferences sharedPrefs, String prefsKey) {
        if (sharedPrefs == null || prefsKey == null || prefsKey.length() == 0) {
            return;
        }

        SharedPreferences.Editor edit = sharedPrefs.edit();
        String jsonBlob = toString();

        // The stored value is the encrypted JSON text, the form the preferences constructor
        // decrypts and loads.
        String jsonBlobEncrypted = Crypto.encrypt(m_SecretKey, m_EncryptionInitializationVector, jsonBlob);

        edit.putString(prefsKey, jsonBlobEncrypted);
        // commit writes synchronously, so the save is persisted before this method returns.
        edit.commit();
    }

    public long getTotalPuzzlePlayTimeForDevice(String deviceId) {
        if (deviceId == null) {
            return 0;
        }

        Long savedValue = m_TotalPlayTimes.get(deviceId);
        return savedValue != null ? savedValue : 0;
    }

    public long getPuzzleBestTime(String puzzleToken) {
        if (puzzleToken == null) {
            // Long.MAX_VALUE stands for no recorded time and compares as worse than any real time.
            return Long.MAX_VALUE;
        }

        Long savedValue = m_PuzzlesBestTimes.get(puzzleToken);
        return savedValue != null ? savedValue : Long.MAX_VALUE;
    }

    public Map<String, Long> getAllBestTimes() {
        return new HashMap<String, Long>(m_PuzzlesBestTimes);
    }

    public void setTotalPuzzlePlayTimeForDevice(String deviceId, long time) {
        // A zero time removes the device entry instead of storing it, and the running total is not
        // adjusted here.
        if (time == 0) {
            if (m_TotalPlayTimes.containsKey(deviceId)) {
                m_TotalPlayTimes.remove(deviceId);
            }
            return;
        }

        m_TotalPlayTimes.put(deviceId, time);
    }

    public void addPuzzlePlayTimeForDevice(String deviceId, long time) {
        // Empty ids and non-positive amounts are ignored, so the device entry and the running
        // total always grow by the same amount.
        if (deviceId == null || deviceId.length() == 0 || time <= 0) {
            return;
        }

        if (m_TotalPlayTimes.containsKey(deviceId)) {
            m_TotalPlayTimes.put(deviceId, m_TotalPlayTimes.get(deviceId) + time);
        } else {
            m_TotalPlayTimes.put(deviceId, time);
        }
        m_TotalPlayTime += time;
    }

    public void setBestPuzzleTime(String puzzleToken, long newTime) {
        // Times below 3000 are rejected; for example, with 45000 stored, 42000 replaces it and
        // 50000 is ignored.
        if (puzzleToken == null || puzzleToken.length() == 0 || newTime < 3000) {
            return;
        }

        if (m_PuzzlesBestTimes.containsKey(puzzleToken)) {
            Long t = m_PuzzlesBestTimes.get(puzzleToken);
            // A stored value below 3000 can only come from loadFromJson, and any accepted new time
            // overwrites it.
            if (newTime < t || t < 3000) {
                m_PuzzlesBestTimes.put(puzzleToken, newTime);
            }
        } else {
            // The no-time value from getPuzzleBestTime never creates a new entry.
            if (newTime == Long.MAX_VALUE) return;
            m_PuzzlesBestTimes.put(puzzleToken, newTime);
        }
    }

    public long getTotalTime() {
        return m_TotalPlayTime;
    }
}
