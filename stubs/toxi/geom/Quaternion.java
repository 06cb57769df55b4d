// Stand-in for toxiclibs' toxi.geom.Quaternion: not the real library; a small replacement with
// real quaternion math, holding only the members this app calls.
package toxi.geom;

public class Quaternion {

    public float w, x, y, z;

    /** The identity rotation. */
    public Quaternion() {
        this(1, 0, 0, 0);
    }

    public Quaternion(float w, float x, float y, float z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Quaternion(Quaternion q) {
        this(q.w, q.x, q.y, q.z);
    }

    /** A rotation of the given angle (radians) about the axis, which is normalised first. */
    public static Quaternion createFromAxisAngle(Vec3D axis, float angle) {
        double length = Math.sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z);
        double s = Math.sin(angle / 2.0) / length;
        return new Quaternion((float) Math.cos(angle / 2.0),
                (float) (axis.x * s), (float) (axis.y * s), (float) (axis.z * s));
    }

    /** Scales this quaternion to unit length, in place. */
    public Quaternion normalize() {
        double length = Math.sqrt(dot(this));
        if (length > 0) {
            w /= length;
            x /= length;
            y /= length;
            z /= length;
        }
        return this;
    }

    /** The Hamilton product this × q, as a new quaternion. */
    public Quaternion multiply(Quaternion q) {
        return new Quaternion(
                w * q.w - x * q.x - y * q.y - z * q.z,
                w * q.x + x * q.w + y * q.z - z * q.y,
                w * q.y - x * q.z + y * q.w + z * q.x,
                w * q.z + x * q.y - y * q.x + z * q.w);
    }

    public float dot(Quaternion q) {
        return w * q.w + x * q.x + y * q.y + z * q.z;
    }

    /** {angle in radians, axis x, y, z} with a unit axis (the X axis when there is no turn). */
    public float[] toAxisAngle() {
        double s = Math.sqrt(x * x + y * y + z * z);
        float angle = (float) (2 * Math.atan2(s, w));
        if (s < 1e-12) {
            return new float[]{angle, 1, 0, 0};
        }
        return new float[]{angle, (float) (x / s), (float) (y / s), (float) (z / s)};
    }

    /** Spherical interpolation from this (t = 0) to target (t = 1) the short way, as a new quaternion. */
    public Quaternion interpolateTo(Quaternion target, float t) {
        double cos = dot(target);
        float sign = 1;
        if (cos < 0) {
            // q and -q are the same rotation: go towards the nearer one
            cos = -cos;
            sign = -1;
        }
        double a, b;
        if (cos > 0.9999) {
            // nearly equal: plain linear interpolation avoids dividing by sin(~0)
            a = 1 - t;
            b = t;
        } else {
            double theta = Math.acos(cos);
            double sin = Math.sin(theta);
            a = Math.sin((1 - t) * theta) / sin;
            b = Math.sin(t * theta) / sin;
        }
        b *= sign;
        return new Quaternion((float) (a * w + b * target.w), (float) (a * x + b * target.x),
                (float) (a * y + b * target.y), (float) (a * z + b * target.z));
    }
}
