package ncase.util;

/**
 * A group of curves of equal length: dimension[0] points, dimension[1] curves, stored curve
 * after curve in one float array. The group is its own only curve group.
 */
public class CurveFile extends DataFile {

    public CurveFile() {
        super(CURVE_FILE);
    }

    /** Allocates curves x points values. */
    public void createCurves(int points, int curves) {
        dimension[0] = points;
        dimension[1] = curves;
        dimension[2] = 1;
        putInteger("dimension[0]", points);
        putInteger("dimension[1]", curves);
        setData(new float[points * curves]);
    }

    public int getNumCurveGroups() {
        return 1;
    }

    public int getNumCurves(int curveGroup) {
        return dimension[1];
    }

    public DataFile getCurveGroup(int curveGroup) {
        return this;
    }

    /** The values of curve curveNum from the point-th point (counted from 1) to its end. */
    public float[] getCurve(int curveGroup, int curveNum, int point) {
        if (!(data instanceof float[]) || curveNum < 0 || curveNum >= dimension[1])
            return null;
        int from = Math.max(0, point - 1);
        float[] c = new float[Math.max(0, dimension[0] - from)];
        System.arraycopy((float[]) data, curveNum * dimension[0] + from, c, 0, c.length);
        return c;
    }
}
