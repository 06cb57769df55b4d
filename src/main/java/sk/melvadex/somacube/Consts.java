/*
 * Holds the app-wide constants: 28 rotation quaternions for axis-aligned orientations, tint
 * colours, the supported localization codes and two tables keyed by achievement id strings. Every
 * quaternion is built once when the class loads, by composing an axis-angle turn about X or Y with
 * a turn about Z, and all of them are then gathered in a fixed order into one array that callers
 * can index. Localizations.getCurrent reads the device configuration and falls back to "EN" when
 * its country code is not supported. The collections are public and mutable, so any code that
 * writes to them changes what every later reader sees.
 */
package sk.melvadex.somacube;

import android.content.Context;
import android.graphics.Color;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import toxi.geom.Quaternion;
import toxi.geom.Vec3D;

public class Consts {

    public static final Boolean SCREENSHOTS = false;

    // ---------- MATH RELATED CONSTS ----------
    private static final float EPSILON_FLOAT = 0.00001f;

    // zero rotations around Z use a tiny EPSILON angle instead of 0.0 radians
    public static final Quaternion QUAT_Z_0_X_0 = Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), EPSILON_FLOAT)
            .normalize();
    /**
     * Pure Z turns have a single factor; each degree value goes through Math.toRadians in double
     * and is then cast to float, so 90 degrees becomes about 1.5707964 rather than exactly pi over
     * 2.
     */
    public static final Quaternion QUAT_Z_90_X_0 = Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), (float) Math.toRadians(90))
            .normalize();
    public static final Quaternion QUAT_Z_180_X_0 = Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), (float) Math.toRadians(180))
            .normalize();
    public static final Quaternion QUAT_Z_270_X_0 = Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), (float) Math.toRadians(270))
            .normalize();

    /**
     * From here on each constant multiplies an X or Y turn (left factor) by a Z turn (right
     * factor). Quaternion products do not commute, so swapping the factors gives a different
     * orientation, and normalize rescales the product to unit length against float rounding.
     */
    public static final Quaternion QUAT_Z_0_X_90 = Quaternion.createFromAxisAngle(new Vec3D(1, 0, 0), (float) Math.toRadians(90))
            .multiply(Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), EPSILON_FLOAT)).normalize();
    public static final Quaternion QUAT_Z_90_X_90 = Quaternion.createFromAxisAngle(new Vec3D(1, 0, 0), (float) Math.toRadians(90))
            .multiply(Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), (float) Math.toRadians(90))).normalize();
    public static final Quaternion QUAT_Z_180_X_90 = Quaternion.createFromAxisAngle(new Vec3D(1, 0, 0), (float) Math.toRadians(90))
            .multiply(Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), (float) Math.toRadians(180))).normalize();
    public static final Quaternion QUAT_Z_270_X_90 = Quaternion.createFromAxisAngle(new Vec3D(1, 0, 0), (float) Math.toRadians(90))
            .multiply(Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), (float) Math.toRadians(270))).normalize();

    public static final Quaternion QUAT_Z_0_X_180 = Quaternion.createFromAxisAngle(new Vec3D(1, 0, 0), (float) Math.toRadians(180))
            .multiply(Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), EPSILON_FLOAT)).normalize();
    public static final Quaternion QUAT_Z_90_X_180 = Quaternion.createFromAxisAngle(new Vec3D(1, 0, 0), (float) Math.toRadians(180))
            .multiply(Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), (float) Math.toRadians(90))).normalize();
    public static final Quaternion QUAT_Z_180_X_180 = Quaternion.createFromAxisAngle(new Vec3D(1, 0, 0), (float) Math.toRadians(180))
            .multiply(Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), (float) Math.toRadians(180))).normalize();
    public static final Quaternion QUAT_Z_270_X_180 = Quaternion.createFromAxisAngle(new Vec3D(1, 0, 0), (float) Math.toRadians(180))
            .multiply(Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), (float) Math.toRadians(270))).normalize();

    public static final Quaternion QUAT_Z_0_X_270 = Quaternion.createFromAxisAngle(new Vec3D(1, 0, 0), (float) Math.toRadians(270))
            .multiply(Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), EPSILON_FLOAT)).normalize();
    public static final Quaternion QUAT_Z_90_X_270 = Quaternion.createFromAxisAngle(new Vec3D(1, 0, 0), (float) Math.toRadians(270))
            .multiply(Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), (float) Math.toRadians(90))).normalize();
    public static final Quaternion QUAT_Z_180_X_270 = Quaternion.createFromAxisAngle(new Vec3D(1, 0, 0), (float) Math.toRadians(270))
            .multiply(Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), (float) Math.toRadians(180))).normalize();
    public static final Quaternion QUAT_Z_270_X_270 = Quaternion.createFromAxisAngle(new Vec3D(1, 0, 0), (float) Math.toRadians(270))
            .multiply(Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), (float) Math.toRadians(270))).normalize();

    /**
     * The Y groups reuse the same four Z steps about axis (0, 1, 0); there is no Y 0 group, since
     * with no Y turn it would equal the first four pure Z constants.
     */
    public static final Quaternion QUAT_Z_0_Y_90 = Quaternion.createFromAxisAngle(new Vec3D(0, 1, 0), (float) Math.toRadians(90))
            .multiply(Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), EPSILON_FLOAT)).normalize();
    public static final Quaternion QUAT_Z_90_Y_90 = Quaternion.createFromAxisAngle(new Vec3D(0, 1, 0), (float) Math.toRadians(90))
            .multiply(Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), (float) Math.toRadians(90))).normalize();
    public static final Quaternion QUAT_Z_180_Y_90 = Quaternion.createFromAxisAngle(new Vec3D(0, 1, 0), (float) Math.toRadians(90))
            .multiply(Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), (float) Math.toRadians(180))).normalize();
    public static final Quaternion QUAT_Z_270_Y_90 = Quaternion.createFromAxisAngle(new Vec3D(0, 1, 0), (float) Math.toRadians(90))
            .multiply(Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), (float) Math.toRadians(270))).normalize();

    public static final Quaternion QUAT_Z_0_Y_180 = Quaternion.createFromAxisAngle(new Vec3D(0, 1, 0), (float) Math.toRadians(180))
            .multiply(Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), EPSILON_FLOAT)).normalize();
    public static final Quaternion QUAT_Z_90_Y_180 = Quaternion.createFromAxisAngle(new Vec3D(0, 1, 0), (float) Math.toRadians(180))
            .multiply(Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), (float) Math.toRadians(90))).normalize();
    public static final Quaternion QUAT_Z_180_Y_180 = Quaternion.createFromAxisAngle(new Vec3D(0, 1, 0), (float) Math.toRadians(180))
            .multiply(Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), (float) Math.toRadians(180))).normalize();
    public static final Quaternion QUAT_Z_270_Y_180 = Quaternion.createFromAxisAngle(new Vec3D(0, 1, 0), (float) Math.toRadians(180))
            .multiply(Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), (float) Math.toRadians(270))).normalize();

    public static final Quaternion QUAT_Z_0_Y_270 = Quaternion.createFromAxisAngle(new Vec3D(0, 1, 0), (float) Math.toRadians(270))
            .multiply(Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), EPSILON_FLOAT)).normalize();
    public static final Quaternion QUAT_Z_90_Y_270 = Quaternion.createFromAxisAngle(new Vec3D(0, 1, 0), (float) Math.toRadians(270))
            .multiply(Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), (float) Math.toRadians(90))).normalize();
    public static final Quaternion QUAT_Z_180_Y_270 = Quaternion.createFromAxisAngle(new Vec3D(0, 1, 0), (float) Math.toRadians(270))
            .multiply(Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), (float) Math.toRadians(180))).normalize();
    public static final Quaternion QUAT_Z_270_Y_270 = Quaternion.createFromAxisAngle(new Vec3D(0, 1, 0), (float) Math.toRadians(270))
            .multiply(Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), (float) Math.toRadians(270))).normalize();

    /**
     * Entries come in seven groups of four, in the order no turn, X 90, X 180, X 270, Y 90, Y 180,
     * Y 270, with the Z step 0, 90, 180, 270 inside each group. So index = 4 * group + step; for
     * example, index 5 is group 1, step 1, which is QUAT_Z_90_X_90.
     */
    public static final Quaternion[] QUATERNIONS_AXIS_ALIGNED_ORIENTATIONS = {
            QUAT_Z_0_X_0, QUAT_Z_90_X_0, QUAT_Z_180_X_0, QUAT_Z_270_X_0,
            QUAT_Z_0_X_90, QUAT_Z_90_X_90, QUAT_Z_180_X_90, QUAT_Z_270_X_90,
            QUAT_Z_0_X_180, QUAT_Z_90_X_180, QUAT_Z_180_X_180, QUAT_Z_270_X_180,
            QUAT_Z_0_X_270, QUAT_Z_90_X_270, QUAT_Z_180_X_270, QUAT_Z_270_X_270,
            QUAT_Z_0_Y_90, QUAT_Z_90_Y_90, QUAT_Z_180_Y_90, QUAT_Z_270_Y_90,
            QUAT_Z_0_Y_180, QUAT_Z_90_Y_180, QUAT_Z_180_Y_180, QUAT_Z_270_Y_180,
            QUAT_Z_0_Y_270, QUAT_Z_90_Y_270, QUAT_Z_180_Y_270, QUAT_Z_270_Y_270,
    };

    // ---------- COLORS RELATED CONSTS ----------
    public static final int TINT_COLOUR_BUTTONS_ICONS = Color.argb(80, 0, 0, 0);
    /**
     * Float colours hold four components on a 0 to 1 scale instead of the 0 to 255 ints that
     * Color.argb takes; this one and the next share a last component of 1.0 and differ only in
     * which of the first two components is 1.
     */
    public static final float[] TINT_COLOUR_POLYCUBE_SELECTED = new float[]{0.0f, 1.0f, 0.0f, 1.0f};
    public static final float[] TINT_COLOUR_POLYCUBE_INTERSECTING = new float[]{1.0f, 0.0f, 0.0f, 1.0f};

    // ---------- LOCALIZATION RELATED CONSTS ----------
    public static class Localizations {
        /**
         * Holds upper-case country codes; getCurrent only returns a value present here, so adding
         * a code to this set is what makes it selectable. The initial capacity of 4 only sizes the
         * table and does not cap the set.
         */
        public static final HashSet<String> SUPPORTED = new HashSet<>(4);

        static {
            SUPPORTED.add("EN");
            SUPPORTED.add("SK");
        }

        /**
         * Returns the upper-cased country of the configuration locale, not its language: sk_SK
         * gives "SK", while en_US gives "US", which is not in SUPPORTED, so "EN" comes back
         * instead.
         */
        public static String getCurrent(Context context) {
            Locale locale = context.getResources().getConfiguration().locale;
            // The null check lets a configuration without a locale fall through to the default
            // instead of throwing on getCountry.
            if (locale != null && SUPPORTED.contains(locale.getCountry().toUpperCase())) {
                return locale.getCountry().toUpperCase();
            }
            return "EN";
        }
    }

    // ---------- GOOGLE PLAY SERVICES RELATED CONSTS ----------
    public static class Gms {

        // achievements solved puzzles related consts
        public static final Map<String, Long> ACHIEVEMENTS_PUZZLES_SOLVED_TIMES = new HashMap<>(6);

        static {
            // Values are durations in milliseconds: 1000L * 60 * 5 is 300000 ms, five minutes,
            // down to 1000L * 10 = 10000 ms, and the L suffix keeps the arithmetic in long. A
            // HashMap does not keep this insertion order, so callers that need the entries by
            // duration must sort them.
            ACHIEVEMENTS_PUZZLES_SOLVED_TIMES.put("CgkIsdqat5QVEAIQKg", 1000L * 60 * 5);
            ACHIEVEMENTS_PUZZLES_SOLVED_TIMES.put("CgkIsdqat5QVEAIQJg", 1000L * 60);
            ACHIEVEMENTS_PUZZLES_SOLVED_TIMES.put("CgkIsdqat5QVEAIQJw", 1000L * 30);
            ACHIEVEMENTS_PUZZLES_SOLVED_TIMES.put("CgkIsdqat5QVEAIQKA", 1000L * 20);
            ACHIEVEMENTS_PUZZLES_SOLVED_TIMES.put("CgkIsdqat5QVEAIQKQ", 1000L * 10);
        }

        /**
         * Each key maps to a double factor (1000.0, 2000.0 or 8000.0). Like the map above, it is
         * filled in a static block the first time Gms is initialized, and the capacity argument
         * does not limit its size.
         */
        public static final Map<String, Double> ACHIEVEMENTS_INCREMENTAL_RATIOS = new HashMap<>(4);

        static {
            ACHIEVEMENTS_INCREMENTAL_RATIOS.put("CgkIsdqat5QVEAIQKw", 1000.0);
            ACHIEVEMENTS_INCREMENTAL_RATIOS.put("CgkIsdqat5QVEAIQLA", 2000.0);
            ACHIEVEMENTS_INCREMENTAL_RATIOS.put("CgkIsdqat5QVEAIQLQ", 8000.0);
        }
    }

}
