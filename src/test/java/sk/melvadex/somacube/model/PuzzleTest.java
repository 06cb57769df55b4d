package sk.melvadex.somacube.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.melvadex.somacube.Consts;
import sk.melvadex.somacube.Host;
import sk.melvadex.somacube.model.caches.PuzzlesCache;
import toxi.geom.Quaternion;

@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {

    // the pieces as SomaRenderer.initData builds them; id k of a puzzle cell is the k-th of them
    private static final String NAMES = "VLTZABP";
    private static final int[][][] PIECES = {
            {{0, 0, 0}, {1, 0, 0}, {0, 0, 1}},
            {{-1, 0, 0}, {0, 0, 0}, {1, 0, 0}, {-1, 0, 1}},
            {{-1, 0, 0}, {0, 0, 0}, {1, 0, 0}, {0, 0, 1}},
            {{-1, 0, 0}, {0, 0, 0}, {0, 0, 1}, {1, 0, 1}},
            {{0, 0, 0}, {0, 0, 1}, {0, 1, 0}, {1, 1, 0}},
            {{0, 0, 0}, {0, 0, 1}, {0, -1, 0}, {1, -1, 0}},
            {{0, 0, 0}, {0, 0, 1}, {0, 1, 0}, {1, 0, 0}}};

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void everyShippedPuzzleIs27CellsThatItsPiecesFillInEachTurnAboutZ() throws IOException {
        int files = 0;
        for (String f : RuntimeEnvironment.getApplication().getAssets().list("puzzles")) {
            files += f.endsWith(".json") ? 1 : 0;
        }
        assertTrue(files >= 25);
        for (long id = 1; id <= files; id++) { // ids 1..N with no gaps; a duplicate cell throws in addCube
            Puzzle puzzle = puzzle(id);
            assertEquals("puzzle " + id, 27, puzzle.m_UnitCubes.size());
            for (int turn = 0; turn < 4; turn++) {
                assertTrue("puzzle " + id + " turned " + turn * 90, solved(puzzle, place(puzzle, turn)));
            }
        }
    }

    @Test
    public void overlapWrongSizeOrGapIsNotSolved() {
        Puzzle cube = puzzle(1);
        List<PolyCube> pieces = place(cube, 1);
        shift(pieces.get(0), 0, 1, 0); // V onto its neighbour, the box stays 3x3x3
        assertFalse(solved(cube, pieces));
        shift(pieces.get(0), 0, -1, 3); // V above the cube
        assertFalse(solved(cube, pieces));

        Puzzle steps = puzzle(2);
        pieces = place(steps, 0);
        shift(pieces.get(5), 0, 0, 1); // B one up into the open step: same box, a hole left behind
        assertFalse(solved(steps, pieces));
    }

    private static Puzzle puzzle(long id) {
        return PuzzlesCache.getPuzzleWithServerId(RuntimeEnvironment.getApplication(), id);
    }

    /** The seven pieces on the puzzle's cells, all turned by turn * 90 degrees about Z and moved. */
    private static List<PolyCube> place(Puzzle puzzle, int turn) {
        List<PolyCube> pieces = new ArrayList<>();
        for (int k = 0; k < 7; k++) {
            Set<UnitCube> cells = new HashSet<>();
            for (UnitCube c : puzzle.m_UnitCubes) {
                int x = c.x, y = c.y;
                for (int t = 0; t < turn; t++) {
                    int s = x;
                    x = -y;
                    y = s;
                }
                if (c.code == k + 1) {
                    cells.add(new UnitCube(x + 7, y - 4, c.z + 2));
                }
            }
            PolyCube piece = new PolyCube(RuntimeEnvironment.getApplication(), NAMES.substring(k, k + 1));
            for (int[] c : PIECES[k]) {
                piece.addCube(c[0], c[1], c[2]);
            }
            pieces.add(fit(piece, cells));
        }
        return pieces;
    }

    /** Turns the piece to each axis-aligned orientation and moves it onto the cells until it covers them. */
    private static PolyCube fit(PolyCube piece, Set<UnitCube> cells) {
        for (Quaternion q : Consts.QUATERNIONS_AXIS_ALIGNED_ORIENTATIONS) {
            piece.setRotationDelta(q);
            shift(piece, 0, 0, 20);
            int[] from = bounds(piece.getAfterSnapGlobalUnitCubes(), 0);
            int[] to = bounds(cells, 0);
            shift(piece, to[0] - from[0], to[1] - from[1], to[2] - from[2]);
            if (piece.getAfterSnapGlobalUnitCubes().equals(cells)) {
                return piece;
            }
        }
        throw new AssertionError(piece.m_Name + " does not cover " + cells.size() + " cells");
    }

    /** Moves the piece's cells by dx, dy, dz (PolyCube.move counts the other way). */
    private static void shift(PolyCube piece, int dx, int dy, int dz) {
        piece.move(-dx, -dy, -dz);
        piece.prepareForPolyCubesCollisionTest();
    }

    /** Minimum corner (plus 0) or exclusive maximum corner (plus 1) of the cells. */
    private static int[] bounds(Set<UnitCube> cells, int plus) {
        int[] b = null;
        for (UnitCube c : cells) {
            int[] v = {c.x + plus, c.y + plus, c.z + plus};
            if (b == null) {
                b = v;
            }
            for (int i = 0; i < 3; i++) {
                b[i] = plus == 0 ? Math.min(b[i], v[i]) : Math.max(b[i], v[i]);
            }
        }
        return b;
    }

    /** The bounding box as the renderer computes it, then isSolved. */
    private static boolean solved(Puzzle puzzle, List<PolyCube> pieces) {
        Set<UnitCube> all = new HashSet<>();
        for (PolyCube p : pieces) {
            all.addAll(p.getAfterSnapGlobalUnitCubes());
        }
        return puzzle.isSolved(pieces, bounds(all, 0), bounds(all, 1));
    }
}
