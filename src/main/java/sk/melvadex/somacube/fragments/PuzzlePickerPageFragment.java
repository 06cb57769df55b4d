/*
 * Shows one page of twelve puzzles, laid out as three rows of four cells and filled from a SQLite
 * query that skips page × 12 rows. onCreate reads the page number and builds a Glide request
 * builder shared by every page. onCreateView tints each cell, sets its fonts and applies the lock
 * state. onResume restarts loader 0, and onLoadFinished writes each cell's name, thumbnail,
 * difficulty badge and best time and tags the cell with its server id. The hosting activity must
 * implement OnFragmentInteractionListener: it decides whether the page is unlocked and receives
 * every click.
 */
package sk.melvadex.somacube.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;

import sk.melvadex.somacube.Consts;
import sk.melvadex.somacube.R;
import sk.melvadex.somacube.model.daos.DaoFactory;
import sk.melvadex.somacube.model.db.SomaCubeDatabase;
import sk.melvadex.somacube.model.dtos.PuzzleSolvedTime;
import sk.melvadex.utils.FontUtils;
import sk.melvadex.utils.TimeUtils;

/**
 * Fragment with list of puzzles
 */
public class PuzzlePickerPageFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    //region
    static DrawableRequestBuilder<Uri> s_PuzzleThumbnailsGlideRequestBuilder;
    /**
     * Set in onAttach and cleared in onDetach; onClick ignores clicks while this is null.
     */
    private OnFragmentInteractionListener m_Listener;
    /**
     * Holds -1 when the fragment was created without arguments; that value still reaches the
     * listener and the loader query.
     */
    int m_PageNumber;
    /**
     * Refreshed by unlockPageIfAvailable. It decides whether a tap on a cell opens the puzzle or
     * shows the unlock toast.
     */
    private boolean m_PageUnlocked;
    /**
     * Each of the three rows is expected to hold 12 / 3 = 4 cell views, addressed by child index.
     */
    private ViewGroup[] m_PuzzleRowsContainers;
    //endregion

    public PuzzlePickerPageFragment() {
    }

    /**
     * Keeps the page number in the argument bundle, which Android restores when it re-creates the
     * fragment, under the key that onCreate reads back.
     */
    public static Fragment newInstance(int pageNumber) {
        Bundle args = new Bundle();
        args.putInt("com.example.params.page_number", pageNumber);

        Fragment fragment = new PuzzlePickerPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    //region lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once, with the application context, and then reused by every page instance for
        // thumbnail loads.
        if (s_PuzzleThumbnailsGlideRequestBuilder == null) {
            // No disk cache for thumbnails loaded from assets
            s_PuzzleThumbnailsGlideRequestBuilder =
                    Glide.with(getActivity().getApplicationContext())
                            .from(Uri.class)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .crossFade();
        }

        Bundle args = getArguments();
        // With no arguments the page number falls back to -1.
        if (args != null) {
            m_PageNumber = args.getInt("com.example.params.page_number");
        } else {
            m_PageNumber = -1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_puzzle_picker_page,
                container, false);

        // The cells per row are derived as 12 divided by this array's length, so changing the row
        // count changes the row width.
        m_PuzzleRowsContainers = new ViewGroup[3];
        m_PuzzleRowsContainers[0] = (ViewGroup) rootView.findViewById(R.id.puzzle_picker_row_0);
        m_PuzzleRowsContainers[1] = (ViewGroup) rootView.findViewById(R.id.puzzle_picker_row_1);
        m_PuzzleRowsContainers[2] = (ViewGroup) rootView.findViewById(R.id.puzzle_picker_row_2);

        for (int row = 0; row < m_PuzzleRowsContainers.length; row++) {
            // With three rows, columns = 12 / 3 = 4; each row layout must have at least four
            // children, or getChildAt returns null.
            for (int index = 0,
                 columns = 12 / m_PuzzleRowsContainers.length;
                 index < columns; index++) {

                // Each puzzle in list
                ViewGroup puzzleList = (ViewGroup) m_PuzzleRowsContainers[row].getChildAt(index);
                ImageButton button = (ImageButton) puzzleList.findViewById(R.id.puzzle_medal);
                button.setColorFilter(
                        Consts.TINT_COLOUR_BUTTONS_ICONS, PorterDuff.Mode.MULTIPLY);
                ImageView imageDifficult = (ImageView) puzzleList
                        .findViewById(R.id.puzzle_difficult);
                imageDifficult.setColorFilter(
                        Consts.TINT_COLOUR_BUTTONS_ICONS, PorterDuff.Mode.MULTIPLY
                );
                // The lock overlay is tinted through its background drawable instead of a view
                // colour filter.
                puzzleList.findViewById(R.id.puzzle_locked)
                        .getBackground()
                        .setColorFilter(
                                Consts.TINT_COLOUR_BUTTONS_ICONS, PorterDuff.Mode.MULTIPLY);

                FontUtils.applyAppTypeFace(FontUtils.FontWeight.BOLD,
                        puzzleList.findViewById(android.R.id.title));
                FontUtils.applyAppTypeFace(FontUtils.FontWeight.REGULAR,
                        puzzleList.findViewById(R.id.puzzle_solved_time));
            }
        }

        // This needs m_Listener, which onAttach has already set by the time onCreateView runs.
        unlockPageIfAvailable();

        // Creating loader in onResume
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that doesn't implement the interface fails at attach time with a message
            // naming the activity.
            m_Listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The lock state is asked for again each time the fragment starts, so a page unlocked
        // meanwhile drops its overlay.
        unlockPageIfAvailable();
    }

    private void unlockPageIfAvailable() {
        m_PageUnlocked = m_Listener.isPuzzlesPageUnlocked(m_PageNumber);
        // GONE hides the overlay on an unlocked page; VISIBLE covers each cell on a locked one.
        int lockVisibility = m_PageUnlocked ? View.GONE : View.VISIBLE;

        // Covers every cell: four columns in each of the three rows, twelve overlays in all.
        for (int index = 0,
                     columns = 12 / m_PuzzleRowsContainers.length;
             index < columns; index++) {
            // Row 0
            m_PuzzleRowsContainers[0].getChildAt(index)
                    .findViewById(R.id.puzzle_locked)
                    .setVisibility(lockVisibility);
            // Row 1
            m_PuzzleRowsContainers[1].getChildAt(index)
                    .findViewById(R.id.puzzle_locked)
                    .setVisibility(lockVisibility);
            // Row 2
            m_PuzzleRowsContainers[2].getChildAt(index)
                    .findViewById(R.id.puzzle_locked)
                    .setVisibility(lockVisibility);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Use restartLoader() instead of initLoader() to requery the cursor.
        Bundle args = new Bundle(2);
        // These keys are read back in onCreateLoader; for example, page 2 gives an offset of 2 ×
        // 12 = 24.
        args.putInt("page", m_PageNumber);
        args.putInt("puzzlesPerPage", 12);

        // Loader id 0 here matches destroyLoader(0) in onStop, so each resume builds a fresh
        // query.
        getLoaderManager().restartLoader(0, args, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        m_Listener = null;
    }
    //endregion

    //region View.onClickListener
    @Override
    public void onClick(View view) {
        if (m_Listener == null) {
            return;
        }

        // The medal and difficulty badge are checked before the lock state, so they respond on
        // locked pages too.
        if (view.getId() == R.id.puzzle_medal) {
            // Open leaderboard
            Object tag = ((View) view.getParent().getParent()).getTag();
            m_Listener.onClickPuzzleLeaderboard(Long.parseLong(tag.toString()));
        } else if (view.getId() == R.id.puzzle_difficult) {
            // Explain difficulty badge
            m_Listener.onClickDifficultPuzzleBadge();
        } else if (m_PageUnlocked) {
            // Open puzzle in game
            m_Listener.onPuzzlePicked(Long.parseLong(view.getTag().toString()));
        } else {
            // Page is still locked
            Toast.makeText(getActivity(), R.string.message_unlock_puzzle, Toast.LENGTH_SHORT)
                    .show();
        }
    }
    //endregion

    //region LoaderManager.LoaderCallbacks
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The current language code becomes the first query parameter and selects the localization
        // rows.
        String localization = Consts.Localizations.getCurrent(getContext());

        String query = "SELECT * FROM puzzles p LEFT JOIN puzzles_localization l"
                + " ON (p.server_id = l.puzzle_server_id)"
                + " WHERE lang = ?"
                + " ORDER BY p.server_id ASC LIMIT ?,?";
        // LIMIT takes offset then count. For page 1 this gives "12" and "12", the 13th to 24th
        // puzzles by server_id.
        String[] params = {
                localization,
                Integer.toString(args.getInt("puzzlesPerPage") * args.getInt("page")),
                Integer.toString(args.getInt("puzzlesPerPage"))
        };

        // The loader runs the query on the app's shared SomaCubeDatabase instance.
        return new SQLiteCursorLoader(
                getActivity(), SomaCubeDatabase.getInstance(getActivity()), query, params);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // If the fragment is no longer attached, the cursor is closed and no views are touched.
        if (getActivity() == null) {
            if (data != null) {
                data.close();
            }
            return;
        }

        Context context = getActivity().getApplicationContext();

        if (data != null) {
            // LIMIT returns at most 12 rows, so row stays between 0 and 2.
            for (int index = 0; data.moveToNext(); index++) {
                // Each puzzle in list
                int row = index / (12 / m_PuzzleRowsContainers.length);
                int column =
                        index - (12 / m_PuzzleRowsContainers.length) * row;
                ViewGroup puzzleList = (ViewGroup) m_PuzzleRowsContainers[row].getChildAt(column);

                ((TextView) puzzleList.findViewById(android.R.id.title)).setText(
                        data.getString(data.getColumnIndex("name")));

                Long serverId = data.getLong(data.getColumnIndex("server_id"));
                // Pads the id to at least three digits: 7 gives "0007".substring(1) = "007", 42
                // gives "042", and 1234 stays "1234".
                String id = ("000" + serverId).substring(serverId.toString().length());

                // The thumbnail path is built from that padded id under the assets folder; the
                // shared builder skips disk caching.
                s_PuzzleThumbnailsGlideRequestBuilder
                        .load(Uri.parse("file:///android_asset/" + "puzzles/thumbnails/" + id + ".png"))
                        .into((ImageView) puzzleList.findViewById(R.id.image));

                // Tag for leaderboard and onClick handler
                puzzleList.setTag(serverId);
                // The server id in the cell's tag is what onClick parses to pick the puzzle or
                // open its leaderboard.
                puzzleList.setOnClickListener(this);
                puzzleList.findViewById(R.id.puzzle_medal).setOnClickListener(this);
                puzzleList.findViewById(R.id.puzzle_difficult).setOnClickListener(this);

                // Puzzle difficulty
                int difficulty = data.getInt(data.getColumnIndex("difficulty"));
                View viewDifficult = puzzleList.findViewById(R.id.puzzle_difficult);
                // The badge shows only for difficulty above 5, and its caption copies the badge's
                // visibility.
                viewDifficult.setVisibility(difficulty > 5 ?
                                View.VISIBLE : View.GONE);
                puzzleList.findViewById(R.id.puzzle_difficult_caption)
                        .setVisibility(viewDifficult.getVisibility());

                // Puzzle solved time
                PuzzleSolvedTime solvedTime =
                        DaoFactory.getSolvedTimesDao(getActivity()).getBestSolvedTimeForPuzzle(serverId);
                TextView time = (TextView) puzzleList.findViewById(R.id.puzzle_solved_time);
                // With no recorded time, the text view keeps whatever it already shows.
                if (solvedTime != null) {
                    // Times under 60000 ms get an "s" suffix; for example, 45000 ms is shown with
                    // "s" appended.
                    time.setText(
                            TimeUtils.convertTimeInMillisToHMS(solvedTime.time)
                                    + ((solvedTime.time < 60000) ? "s" : ""));
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
    //endregion

    //region Interface
    public interface OnFragmentInteractionListener {
        /**
         * Called from onCreateView and onStart with this page's number to set the lock overlays
         * and click behaviour.
         */
        boolean isPuzzlesPageUnlocked(int pageNumber);
        void onPuzzlePicked(long serverId);
        void onClickPuzzleLeaderboard(long serverId);
        void onClickDifficultPuzzleBadge();
    }
    //endregion

}
