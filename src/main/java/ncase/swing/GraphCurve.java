package ncase.swing;

import ncase.util.DataFile;

/**
 * One curve of a curve group: its values, their range, and the time of each sample (for time
 * series the end of its frame from the group's "start time"/"duration", otherwise, or without
 * those, the sample number).
 */
public class GraphCurve {
    private DataFile cfl;
    private int curveNo;
    private float[] data;
    private float min, max;

    public GraphCurve(DataFile curveGroup, int curveNo, float[] data) {
        cfl = curveGroup;
        this.curveNo = curveNo;
        this.data = data;
        for (int i = 0; data != null && i < data.length; i++) {
            if (i == 0 || data[i] < min) min = data[i];
            if (i == 0 || data[i] > max) max = data[i];
        }
    }

    public void destroy() {
        data = null;
        cfl = null;
    }

    public DataFile getCfl() { return cfl; }

    public float[] getData() { return data; }

    public float getMaximum() { return max; }

    public float getMinimum() { return min; }

    /** The curve's subtype (0 time series, 2 histogram, 7 waveform, 8 ECG). */
    public int getType() { return cfl.subtype; }

    public float getTimeInSeconds(int sample) {
        float t = cfl.getFloat("start time", sample) + cfl.getFloat("duration", sample);
        return cfl.subtype != 0 || t == 0 ? sample : t;
    }

    public String getTitle() { return cfl.getString("label", "Curve"); }

    public String getDescription() { return cfl.getString("process", "Curve " + (curveNo + 1)); }
}
