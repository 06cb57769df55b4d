// Stand-in for toxiclibs' toxi.geom.Vec3D: not the real library; a small replacement written from
// this app's calls (a 3D vector used as a rotation axis).
package toxi.geom;

public class Vec3D {

    public float x, y, z;

    public Vec3D(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
