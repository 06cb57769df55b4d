/*
 * Drives MainActivity from the main menu's Play button into the puzzle picker, and checks what
 * each puzzle cell shows, which pages are locked, and what tapping a cell, its difficulty badge or
 * its medal does. Each test starts from a fresh activity after Host.reset, and each click is
 * followed by Host.idle so that fragment changes settle before the assertions. Cells are found
 * through the picker's child fragments by their m_PageNumber field. Solved times are written
 * straight through the solved-times DAO, so the lock test leaves the picker and presses Play again
 * to see a new count.
 */
package sk.melvadex.somacube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sk.melvadex.somacube.fragments.GameFragment;
import sk.melvadex.somacube.fragments.PuzzlePickerFragment;
import sk.melvadex.somacube.model.daos.DaoFactory;
import sk.melvadex.somacube.model.dtos.PuzzleSolvedTime;

/** The puzzle picker, opening a puzzle and the puzzle leaderboard, from the main menu's Play. */
@RunWith(RobolectricTestRunner.class)
public class PuzzlePickerTest {
    /**
     * Row container ids of a page, from top to bottom. With four cells per row, three rows hold a
     * page's twelve puzzles.
     */
    private static final int[] ROWS = {R.id.puzzle_picker_row_0, R.id.puzzle_picker_row_1, R.id.puzzle_picker_row_2};
    private MainActivity a;

    @Before
    public void start() {
        Host.reset();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
    }

    private void click(View v) {
        v.performClick();
        Host.idle();
    }

    private Fragment shown() {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The cell of the puzzle at this index (rows of 4) on the page with this number. */
    private View cell(int page, int index) {
        // Searches the picker's child fragments for the page whose m_PageNumber matches. If no
        // fragment in the list has that number, the search ends in the AssertionError below.
        for (Fragment f : shown().getChildFragmentManager().getFragments()) {
            if ((int) getField(f, "m_PageNumber") == page) {
                // Index 5 on a page gives row 5 / 4 = 1, the middle row, and child 5 % 4 = 1, the
                // second cell of that row.
                return ((ViewGroup) f.getView().findViewById(ROWS[index / 4])).getChildAt(index % 4);
            }
        }
        throw new AssertionError("no page " + page);
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    private static int shows(View cell, int id) {
        return cell.findViewById(id).getVisibility();
    }

    /**
     * Saves a solve of the puzzle with this server id, with an empty account and the time in
     * milliseconds. The picker shows 4200 as 4.20s and 65000 as 1:05.00.
     */
    private void solved(long puzzle, long ms) {
        PuzzleSolvedTime t = new PuzzleSolvedTime();
        t.puzzleServerId = puzzle;
        t.time = ms;
        t.account = "";
        DaoFactory.getSolvedTimesDao(a).saveSolvedTime(t);
    }

    @Test
    public void pickerShowsPuzzlesAndLocksLaterPages() {
        // Only puzzles 1 and 2 get times, so the third cell's time label stays empty.
        solved(1, 4200);
        solved(2, 65000);
        click(a.findViewById(R.id.button_play));
        Host.idle();

        // the 30 shipped puzzles make three pages
        assertEquals(3, ((ViewPager) a.findViewById(R.id.view_pager_puzzle_picker)).getAdapter().getCount());
        // Index 0 is the first cell of the top row and index 4 is the first cell of the middle
        // row.
        View cube = cell(0, 0);
        View bathtub = cell(0, 4);
        assertEquals("Cube", text(cube, android.R.id.title));
        assertEquals("Bathtub", text(bathtub, android.R.id.title));
        assertEquals("Roof", text(cell(1, 0), android.R.id.title));
        assertEquals("4.20s", text(cube, R.id.puzzle_solved_time));
        assertEquals("1:05.00", text(cell(0, 1), R.id.puzzle_solved_time));
        assertEquals("", text(cell(0, 2), R.id.puzzle_solved_time));
        assertNotNull(((ImageView) cube.findViewById(R.id.image)).getDrawable());
        assertNotNull(((ImageView) bathtub.findViewById(R.id.image)).getDrawable());
        assertNotNull(((ImageView) cell(2, 0).findViewById(R.id.image)).getDrawable());
        for (int id : new int[] {R.id.puzzle_difficult, R.id.puzzle_difficult_caption}) { // the badge and its word
            assertEquals(View.GONE, shows(cell(0, 3), id)); // difficulty 5
            assertEquals(View.VISIBLE, shows(bathtub, id)); // difficulty 7
        }
        // With two puzzles solved, even the last cell of the second page is unlocked, while all
        // twelve cells of the third page are locked. This matches pagesUnlockBySolvedCount, where
        // page 2 needs 12 solved puzzles.
        assertEquals(View.GONE, shows(cell(1, 11), R.id.puzzle_locked));
        View locked = cell(2, 0);
        assertEquals("Rocket", text(locked, android.R.id.title));
        for (int index = 0; index < 12; index++) {
            assertEquals(View.VISIBLE, shows(cell(2, index), R.id.puzzle_locked));
        }

        // Tapping a locked cell only shows a toast, and the picker stays in the container.
        click(locked);
        assertEquals(a.getString(R.string.message_unlock_puzzle), ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof PuzzlePickerFragment);
        click(bathtub.findViewById(R.id.puzzle_difficult));
        assertEquals(a.getString(R.string.dialog_puzzle_difficult_message), ShadowToast.getTextOfLatestToast());

        // Ten more solves make twelve, the count page 2 needs. The picker is left and opened again
        // so that its cells are built anew, and Rocket's lock is then gone.
        for (long id = 3; id <= 12; id++) {
            solved(id, 5000);
        }
        a.onBackPressed();
        Host.idle();
        click(a.findViewById(R.id.button_play));
        assertEquals(View.GONE, shows(cell(2, 0), R.id.puzzle_locked));
    }

    @Test
    @Config(qualifiers = "sk-rSK")
    public void pickerNamesInSlovak() {
        // Under the sk-rSK qualifier, the same cells take their titles from the Slovak resources.
        click(a.findViewById(R.id.button_play));
        assertEquals("Kocka", text(cell(0, 0), android.R.id.title));
        assertEquals("Vaňa", text(cell(0, 4), android.R.id.title));
    }

    @Test
    public void tapOnPuzzleOpensGame() {
        click(a.findViewById(R.id.button_play));
        // Cells map to server ids index + 1. This opens id 1, goes back, closes the dialog shown
        // on back with its neutral button, and then opens id 5 from the fifth cell.
        open(0, 1);
        a.onBackPressed();
        Host.idle();
        click(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL));
        open(4, 5);
    }

    /**
     * Taps a first-page cell and checks that the game fragment and its renderer both hold the
     * puzzle with this server id. It also checks that the renderer built the seven pieces in the
     * order V, L, T, Z, A, B, P, and that the timer shows 0.00.
     */
    private void open(int index, long id) {
        click(cell(0, index));
        GameFragment game = (GameFragment) shown();
        Object renderer = getField(getField(game, "m_GlView"), "m_Renderer");
        assertEquals(id, (long) getField(getField(game, "m_Puzzle"), "m_ServerId"));
        assertEquals(id, (long) getField(getField(renderer, "m_Puzzle"), "m_ServerId"));
        List<String> pieces = new ArrayList<>();
        for (Object piece : (List<?>) getField(renderer, "m_Polycubes")) {
            pieces.add(getField(piece, "m_Name"));
        }
        assertEquals(Arrays.asList("V", "L", "T", "Z", "A", "B", "P"), pieces);
        View timer = game.getView().findViewById(R.id.label_timer);
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertEquals("0.00", ((TextView) timer).getText().toString());
    }

    @Test
    public void medalOpensPuzzleLeaderboardWhenSignedIn() {
        click(a.findViewById(R.id.button_play));
        // While signed out, the medal only toasts and starts no activity for a result.
        click(cell(0, 2).findViewById(R.id.puzzle_medal));
        assertEquals(a.getString(R.string.signin_not_signed_in), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        a.onBackPressed();
        Host.idle();
        click(a.findViewById(R.id.button_login));
        // The login button starts sign-in with request code 9001, which is answered with RESULT_OK
        // and an account extra.
        ShadowActivity.IntentForResult signIn = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);
        shadowOf(a).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("account", "player"));
        Host.idle(); // the cloud-save threads and their callbacks
        Host.idle();

        click(a.findViewById(R.id.button_play));
        // When signed in, each medal starts the leaderboard activity with request code 5001. The
        // id is soma_puzzle_00 followed by index + 1, so cells 2 and 4 give soma_puzzle_003 and
        // soma_puzzle_005.
        for (int index : new int[] {2, 4}) {
            click(cell(0, index).findViewById(R.id.puzzle_medal));
            ShadowActivity.IntentForResult board = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(5001, board.requestCode);
            assertEquals("soma_puzzle_00" + (index + 1),
                    board.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        }
    }

    @Test
    public void pagesUnlockBySolvedCount() {
        // Before each save, id - 1 puzzles are solved. For every count from 0 to 18, pages 0 and 1
        // are open, page 2 opens from 12, page 3 opens from 18, and page 4 stays shut. For
        // example, at id 13 the count is 12, so page 2 is open and page 3 is not.
        for (long id = 1; id <= 19; id++) {
            long count = id - 1;
            assertTrue(a.isPuzzlesPageUnlocked(0) && a.isPuzzlesPageUnlocked(1));
            assertEquals(count >= 12, a.isPuzzlesPageUnlocked(2));
            assertEquals(count >= 18, a.isPuzzlesPageUnlocked(3));
            assertFalse(a.isPuzzlesPageUnlocked(4));
            solved(id, 5000);
        }
    }
}
