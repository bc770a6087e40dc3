package geometry;

/**
 * Where two lines meet, each given by two points, and the angle between two rays.
 */
public class LineIntersection {

    /**
     * Intersects line (x1,y1)-(x2,y2) with line (x3,y3)-(x4,y4) and writes the point to out[0],
     * out[1]. Returns 1 when the point lies on both segments, 0 when the lines meet beyond a
     * segment's end, and -1 (out untouched) when they are parallel or a line has no length.
     */
    public static int intersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, double[] out) {
        double d = (double) (x2 - x1) * (y4 - y3) - (double) (y2 - y1) * (x4 - x3);
        if (d == 0) {
            return -1;
        }
        double t = ((double) (x3 - x1) * (y4 - y3) - (double) (y3 - y1) * (x4 - x3)) / d;
        double u = ((double) (x3 - x1) * (y2 - y1) - (double) (y3 - y1) * (x2 - x1)) / d;
        out[0] = x1 + t * (x2 - x1);
        out[1] = y1 + t * (y2 - y1);
        return (t >= 0 && t <= 1 && u >= 0 && u <= 1) ? 1 : 0;
    }

    /** The angle in radians (0..π) at vertex between the rays to p1 and to p2 (3-component points). */
    public static double angleBetween(double[] vertex, double[] p1, double[] p2) {
        double ax = p1[0] - vertex[0], ay = p1[1] - vertex[1], az = p1[2] - vertex[2];
        double bx = p2[0] - vertex[0], by = p2[1] - vertex[1], bz = p2[2] - vertex[2];
        double cx = ay * bz - az * by, cy = az * bx - ax * bz, cz = ax * by - ay * bx;
        double cross = Math.sqrt(cx * cx + cy * cy + cz * cz);
        double dot = ax * bx + ay * by + az * bz;
        return Math.atan2(cross, dot);
    }
}
