package sk.melvadex.geometry;

/**
 * Collision detection utilities.
 */
public class Collision {

    /**
     * Detects collision of a ray and an axis-aligned bounding box defined
     * as an array of floats as {xMin, xMax, yMin, yMax, zMin, zMax}.
     *
     * @param rayOrigin    the start of the ray as an array of floats as x/y/z
     * @param rayDirection direction of the ray as an array of 3 floats as x/y/z
     * @param boundingBox  6 floats defining the boundaries: {xMin, xMax, yMin, yMax, zMin, zMax}
     * @return the point of collision as an array of 4 floats as x/y/z/w
     */
    public static float[] intersectRayAABB(float[] rayOrigin, float[] rayDirection, float[] boundingBox) {
        float[] hitPoint = new float[4];
        float[] direction = new float[3];

        float xMin = boundingBox[0];
        float xMax = boundingBox[1];
        float yMin = boundingBox[2];
        float yMax = boundingBox[3];
        float zMin = boundingBox[4];
        float zMax = boundingBox[5];
        float length = (float) Math.sqrt(rayDirection[0] * rayDirection[0] + rayDirection[1] * rayDirection[1] +
                rayDirection[2] * rayDirection[2]);
        // A near-zero direction cannot be normalized, so no hit is reported.
        if (length < 0.0001f) return null;
        // normalized copy, the passed direction is left untouched
        direction[0] = rayDirection[0] / length;
        direction[1] = rayDirection[1] / length;
        direction[2] = rayDirection[2] / length;
        // A zero component gives an infinite inverse rather than an exception, which leaves that
        // axis's slab unbounded when the origin lies inside it.
        float[] inverse = {1.0f / direction[0], 1.0f / direction[1], 1.0f / direction[2]};
        float tMin;
        float tMax;
        // A negative direction meets the max plane first, so the planes are swapped to keep tMin
        // <= tMax.
        if (inverse[0] < 0.0f) {
            tMin = (xMax - rayOrigin[0]) * inverse[0];
            tMax = (xMin - rayOrigin[0]) * inverse[0];
        } else {
            tMin = (xMin - rayOrigin[0]) * inverse[0];
            tMax = (xMax - rayOrigin[0]) * inverse[0];
        }
        float tyMin;
        float tyMax;
        if (inverse[1] < 0.0f) {
            tyMin = (yMax - rayOrigin[1]) * inverse[1];
            tyMax = (yMin - rayOrigin[1]) * inverse[1];
        } else {
            tyMin = (yMin - rayOrigin[1]) * inverse[1];
            tyMax = (yMax - rayOrigin[1]) * inverse[1];
        }
        float tzMin;
        float tzMax;
        if (inverse[2] < 0.0f) {
            tzMin = (zMax - rayOrigin[2]) * inverse[2];
            tzMax = (zMin - rayOrigin[2]) * inverse[2];
        } else {
            tzMin = (zMin - rayOrigin[2]) * inverse[2];
            tzMax = (zMax - rayOrigin[2]) * inverse[2];
        }
        // the slabs must overlap for the ray to hit the box
        if (tMin > tyMax || tyMin > tMax) {
            return null;
        }
        // Narrows the interval to where the x and y slabs overlap before z is tested.
        if (tyMin > tMin) {
            tMin = tyMin;
        }
        if (tyMax < tMax) {
            tMax = tyMax;
        }
        if (tMin > tzMax || tzMin > tMax) {
            return null;
        }
        if (tzMin > tMin) {
            tMin = tzMin;
        }
        if (tzMax < tMax) {
            tMax = tzMax;
        }
        // tMin is a distance along the unit direction. With origin (0,0,-5), direction (0,0,2) and
        // box {-1,1,-1,1,-1,1}, tMin is 4 and the point is (0,0,-1).
        hitPoint[0] = rayOrigin[0] + direction[0] * tMin;
        hitPoint[1] = rayOrigin[1] + direction[1] * tMin;
        hitPoint[2] = rayOrigin[2] + direction[2] * tMin;
        // A w of 1 marks a position in homogeneous coordinates.
        hitPoint[3] = 1f;
        return hitPoint;
    }

    /**
     * Returns distance between two points in 3D.
     */
    public static float distance(float[] p1, float[] p2) {
        return (float) Math.sqrt(((p2[0] - p1[0]) * (p2[0] - p1[0])) +
                ((p2[1] - p1[1]) * (p2[1] - p1[1])) +
                ((p2[2] - p1[2]) * (p2[2] - p1[2])));
    }
}
