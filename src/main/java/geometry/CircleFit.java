package geometry;

/**
 * Least-squares circle through four points (the algebraic fit x² + y² + Dx + Ey + F = 0). The
 * protractor centres its angle wedge on it. compute() fails when the points lie on one line.
 */
public class CircleFit {
    private final double[] xs = new double[4];
    private final double[] ys = new double[4];
    private int centerX, centerY;

    public CircleFit(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        setPoints(x1, y1, x2, y2, x3, y3, x4, y4);
    }

    public void setPoints(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        xs[0] = x1; ys[0] = y1;
        xs[1] = x2; ys[1] = y2;
        xs[2] = x3; ys[2] = y3;
        xs[3] = x4; ys[3] = y4;
    }

    /** Fits the circle; false (and the last centre kept) when the points give no circle. */
    public boolean compute() {
        // Normal equations of the linear fit in D, E, F: rows [x y 1] . [D E F] = -(x² + y²).
        double[][] m = new double[3][4];
        for (int i = 0; i < 4; i++) {
            double[] row = {xs[i], ys[i], 1};
            double rhs = -(xs[i] * xs[i] + ys[i] * ys[i]);
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    m[r][c] += row[r] * row[c];
                }
                m[r][3] += row[r] * rhs;
            }
        }
        double[] s = solve(m);
        if (s == null) {
            return false;
        }
        double cx = -s[0] / 2, cy = -s[1] / 2;
        double r2 = cx * cx + cy * cy - s[2];
        if (r2 <= 0 || Double.isNaN(r2) || Double.isInfinite(r2)) {
            return false;
        }
        centerX = (int) Math.round(cx);
        centerY = (int) Math.round(cy);
        return true;
    }

    /** Gaussian elimination with partial pivoting on a 3x4 augmented matrix; null if singular. */
    private static double[] solve(double[][] m) {
        double scale = 0;
        for (double[] row : m) {
            for (int c = 0; c < 3; c++) {
                scale = Math.max(scale, Math.abs(row[c]));
            }
        }
        for (int col = 0; col < 3; col++) {
            int pivot = col;
            for (int r = col + 1; r < 3; r++) {
                if (Math.abs(m[r][col]) > Math.abs(m[pivot][col])) {
                    pivot = r;
                }
            }
            if (Math.abs(m[pivot][col]) <= 1e-9 * Math.max(scale, 1)) {
                return null;
            }
            double[] tmp = m[col]; m[col] = m[pivot]; m[pivot] = tmp;
            for (int r = 0; r < 3; r++) {
                if (r != col) {
                    double f = m[r][col] / m[col][col];
                    for (int c = col; c < 4; c++) {
                        m[r][c] -= f * m[col][c];
                    }
                }
            }
        }
        return new double[]{m[0][3] / m[0][0], m[1][3] / m[1][1], m[2][3] / m[2][2]};
    }

    public int getCenterX() {
        return centerX;
    }

    public int getCenterY() {
        return centerY;
    }
}
