/*
 * Checks the time format, the ray-box test with the point distance, and which localization the
 * configured locale selects.
 */
package sk.melvadex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.melvadex.geometry.Collision;
import sk.melvadex.somacube.Consts;
import sk.melvadex.somacube.Host;

@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void timesShowOnlyTheUnitsTheyReach() {
        // Times are rounded to hundredths before they are split: 59,994 ms is 5999.4 hundredths,
        // giving 59.99, but 59,999 ms rounds to 6000 and gives 1:00.00. Minutes and hours appear
        // only once they are reached.
        assertEquals("0.00", TimeUtils.convertTimeInMillisToHMS(0));
        assertEquals("3.00", TimeUtils.convertTimeInMillisToHMS(3004));
        assertEquals("59.99", TimeUtils.convertTimeInMillisToHMS(59_994));
        assertEquals("1:00.00", TimeUtils.convertTimeInMillisToHMS(59_999));
        assertEquals("1:02.05", TimeUtils.convertTimeInMillisToHMS(62_050));
        assertEquals("1:00:00.00", TimeUtils.convertTimeInMillisToHMS(3_600_000));
        assertEquals("2:01:01.01", TimeUtils.convertTimeInMillisToHMS(7_261_010));
    }

    @Test
    public void rayMeetsABoxAtItsNearSideOrMissesIt() {
        float[] box = {-1, 1, -1, 1, -1, 1};
        // The first three values are the entry point: a ray from z = -5 along +z meets the near
        // face at z = -1.
        assertArrayEquals(new float[]{0, 0, -1, 1},
                Collision.intersectRayAABB(new float[]{0, 0, -5}, new float[]{0, 0, 2}, box), 1e-5f);
        assertArrayEquals(new float[]{1, 0.5f, 0.5f, 1},
                Collision.intersectRayAABB(new float[]{5, 0.5f, 0.5f}, new float[]{-3, 0, 0}, box), 1e-5f);
        assertArrayEquals(new float[]{-1, -1, 0, 1},
                Collision.intersectRayAABB(new float[]{-3, -3, 0}, new float[]{1, 1, 0}, box), 1e-5f);
        assertNull(Collision.intersectRayAABB(new float[]{3, 0, -5}, new float[]{0, 0, 1}, box));
        // At x = -1 this ray is already at y = 4, outside the box, so it misses.
        assertNull(Collision.intersectRayAABB(new float[]{-3, 0, 0}, new float[]{1, 2, 0}, box));
        assertNull(Collision.intersectRayAABB(new float[]{0, 0, -5}, new float[]{0, 2.5f, 0}, box));
        assertNull(Collision.intersectRayAABB(new float[]{0, 0, -5}, new float[]{0, 0, 0}, box));
        // The differences 3, -4 and 12 give the square root of 169, which is 13.
        assertEquals(13, Collision.distance(new float[]{1, 2, 3}, new float[]{4, -2, 15}), 1e-5f);
    }

    @Test
    public void localizationIsTheSupportedCountryElseEnglish() {
        // A supported country selects its localization whatever the language, so cs-rSK gives SK;
        // other countries and a bare language give EN.
        for (String[] c : new String[][]{{"sk-rSK", "SK"}, {"cs-rSK", "SK"}, {"en-rGB", "EN"}, {"de-rDE", "EN"}, {"sk", "EN"}}) {
            RuntimeEnvironment.setQualifiers(c[0]);
            assertEquals(c[0], c[1], Consts.Localizations.getCurrent(RuntimeEnvironment.getApplication()));
        }
    }
}
