/*
 * Reads puzzle definitions from JSON files bundled in the app assets and turns them into Puzzle
 * objects. getPuzzleJson maps an id to a zero-padded file name and parses the whole file;
 * getPuzzle then builds the puzzle from its name in the requested language, difficulty,
 * leaderboard id, a fixed seven-color palette and, optionally, its unit cubes. Any read or parse
 * failure is printed and reported to the caller as null.
 */
package sk.melvadex.somacube.model.daos;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.melvadex.somacube.model.Puzzle;
import sk.melvadex.somacube.model.UnitCube;
import sk.melvadex.utils.Utils;

public class PuzzlesDao {

    /*******************************************************
     * Members
     *******************************************************/

    private Context m_AppContext;

    /*******************************************************
     * Constructor(s)
     *******************************************************/

    public PuzzlesDao(Context context) {
        m_AppContext = context.getApplicationContext();
    }

    public JSONObject getPuzzleJson(long puzzleId) {

        AssetManager assetManager = m_AppContext.getAssets();
        // Ids are padded to at least three digits, e.g. 7 becomes puzzles/007.json, while 1234
        // becomes puzzles/1234.json.
        String pathInAssetFolder = "puzzles/" + String.format("%03d", puzzleId) + ".json";
        JSONObject jsonObject;

        try {

            InputStream fileReader = assetManager.open(pathInAssetFolder);

            // The whole asset is read into one UTF-8 string before JSON parsing.
            jsonObject = new JSONObject(Utils.convertStreamToString(fileReader, "UTF-8"));
        }
        catch (IOException e) {
            e.printStackTrace();
            // A missing asset or unreadable stream yields null, as does malformed JSON below.
            return null;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonObject;
    }

    public Puzzle getPuzzle(long puzzleServerId, String language, boolean loadPolycubes) {

        JSONObject jsonObject = getPuzzleJson(puzzleServerId);
        if (jsonObject == null) {
            return null;
        }

        // getJSONObject, getInt, getString and getJSONArray throw JSONException when a key is
        // absent or has the wrong type, making the whole call return null; this includes a
        // language missing from localized_name.
        try {

            // Extract layout data
            final JSONObject localized_name = jsonObject.getJSONObject("localized_name");
            final int difficulty = jsonObject.getInt("difficulty");
            final String leaderBoardID = jsonObject.getString("leaderboard_id");
            // The cube array is required even when loadPolycubes is false, so a file without it
            // fails either way.
            final JSONArray polycubes = jsonObject.getJSONArray("polycubes");

            // Create puzzle entity
            Puzzle puzzle = new Puzzle(
                puzzleServerId,
                localized_name.getString(language),
                difficulty,
                leaderBoardID
            );
            // Fully opaque seven-entry palette, identical for every puzzle regardless of its file
            // contents.
            int colors[] = new int[7];
            colors[0] = Color.argb(0xFF, 0xFF, 0x00, 0xFF);
            colors[1] = Color.argb(0xFF, 0xFF, 0x00, 0x00);
            colors[2] = Color.argb(0xFF, 0xFF, 0xFF, 0x00);
            colors[3] = Color.argb(0xFF, 0x00, 0x00, 0xFF);
            colors[4] = Color.argb(0xFF, 0x00, 0xFF, 0x00);
            colors[5] = Color.argb(0xFF, 0xC0, 0xC0, 0xC0);
            colors[6] = Color.argb(0xFF, 0x00, 0xFF, 0xFF);
            puzzle.setPolycubeColors(colors);

            // Extract polycubes
            if (loadPolycubes) {
                // Each array entry becomes one unit cube built from its integer x, y, z and id
                // fields, added in file order.
                for (int i = 0; i < polycubes.length(); i++) {
                    final JSONObject unitCube_JSON = polycubes.getJSONObject(i);
                    final UnitCube unitCube = new UnitCube(
                        unitCube_JSON.getInt("x"),
                        unitCube_JSON.getInt("y"),
                        unitCube_JSON.getInt("z"),
                        unitCube_JSON.getInt("id")
                    );
                    puzzle.addCube(unitCube);
                }
            }

            return puzzle;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
