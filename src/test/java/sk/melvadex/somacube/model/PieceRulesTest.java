package sk.melvadex.somacube.model;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.TreeSet;

import sk.melvadex.somacube.Host;
import toxi.geom.Quaternion;
import toxi.geom.Vec3D;

/** PolyCube's snap and overlap and Table's bounds, through the calls SomaRenderer makes during a drag. */
@RunWith(RobolectricTestRunner.class)
public class PieceRulesTest {

    final Table table = new Table(24, "table_04.jpg");

    @Before
    public void setUp() {
        Host.reset();
    }

    /** The V piece as SomaRenderer builds it, moved by (x, y): its cells lie at (-x, -y), (1-x, -y), (-x, -y, 1). */
    private static PolyCube v(int x, int y) {
        PolyCube p = new PolyCube(RuntimeEnvironment.getApplication(), "V");
        p.addCube(0, 0, 0);
        p.addCube(1, 0, 0);
        p.addCube(0, 0, 1);
        p.move(x, y, 0);
        return p;
    }

    private static Quaternion turn(float x, float y, float z, float degrees) {
        return Quaternion.createFromAxisAngle(new Vec3D(x, y, z), (float) Math.toRadians(degrees));
    }

    /** The drag's last collision test and the release (SomaRenderer.onTouchUp); returns whether it was red. */
    private boolean drop(PolyCube p, PolyCube other) {
        p.prepareForPolyCubesCollisionTest();
        boolean red = p.checkIntersectionWithPolycube(other);
        p.snapAndFitOnTable(table);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the snap animation
        p.render(new float[16], new float[16], null, 0, -1); // a frame ends it
        return red;
    }

    /** The cells where the piece lies (where it is drawn and picked). */
    private static String cells(PolyCube p) {
        TreeSet<String> s = new TreeSet<>();
        for (UnitCube c : p.m_GlobalCoordUnitCubes) {
            s.add(c.x + "," + c.y + "," + c.z);
        }
        return s.toString();
    }

    @Test
    public void snapOrGoBack() {
        // dragged by (2.4, -1.6, 0.3) and turned 80 degrees about Z: 2 and -2 cells on, turned 90
        PolyCube p = v(0, 0), far = v(-8, -8);
        p.setPositionDelta(table, 2.4f, -1.6f, 0.3f);
        p.setRotationDelta(turn(0, 0, 1, 80));
        assertFalse(drop(p, far));
        assertEquals("[2,-2,0, 2,-2,1, 2,-3,0]", cells(p));
        assertEquals(0, p.m_ModelMatrix[0], 1e-4); // cos 90, as drawn
        assertArrayEquals(new float[4], p.m_PositionDelta, 0);
        // dragged onto another piece and turned: red, then back where and as it was
        PolyCube q = v(0, 0), other = v(-3, 0);
        q.setPositionDelta(table, 2.6f, .2f, 0);
        q.setRotationDelta(turn(1, 0, 0, 50));
        assertTrue(drop(q, other));
        assertFalse(q.m_IsIntersecting);
        assertEquals("[0,0,0, 0,0,1, 1,0,0]", cells(q));
        assertArrayEquals(new float[4], q.m_PositionDelta, 0);
    }

    @Test
    public void tableBounds() {
        // x and y stay within -12..11, z within 0..8: a drag beyond keeps the last offset on that axis
        PolyCube p = v(0, 0), far = v(-8, -8);
        float[][] drags = {{10, 11, 7}, {11, 12, 8}, {-12, -12, -1}, {-13, -13, 0}};
        float[][] kept = {{10, 11, 7}, {10, 11, 7}, {-12, -12, 7}, {-12, -12, 0}};
        for (int i = 0; i < drags.length; i++) {
            p.setPositionDelta(table, drags[i][0], drags[i][1], drags[i][2]);
            assertArrayEquals(kept[i], new float[] {p.m_PositionDelta[0], p.m_PositionDelta[1], p.m_PositionDelta[2]}, 0);
        }
        // turned upside down, the piece would reach below the table: the snap lifts it
        PolyCube q = v(0, 0);
        q.setRotationDelta(turn(1, 0, 0, 170));
        drop(q, far);
        assertEquals("[0,0,0, 0,0,1, 1,0,1]", cells(q));
    }
}
