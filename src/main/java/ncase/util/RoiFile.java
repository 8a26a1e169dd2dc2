package ncase.util;

import java.util.Vector;

/**
 * A DataFile holding the regions of interest (PolyRoi) that go with an image.
 */
public class RoiFile extends DataFile {

    private Vector rois = new Vector();

    public RoiFile() {
        super(ROI_FILE);
    }

    public void addRoi(PolyRoi roi) {
        rois.addElement(roi);
    }

    public Object[] getRoiArray() {
        return rois.toArray();
    }
}
