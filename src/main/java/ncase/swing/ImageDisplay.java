package ncase.swing;

import java.awt.Image;

import ncase.util.Hdr;

/** A display that renders its content to an image and names the study shown. */
public interface ImageDisplay {
    Image getRendered(boolean showbar, boolean anno, boolean over, boolean under, int w, int h);
    Hdr getStudyDetails();
}
