package ncase.swing;

/** Source of overlay objects, such as a TvObject with its annotations. */
public interface OverlayObjectGenerator {
    void addOverlayObjectListener(OverlayObjectListener l);
    OverlayObject[] getOverlayObjects();
}
