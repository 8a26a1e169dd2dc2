package ncase.swing;

/** A region of interest that marks its pixels in a byte mask (non-zero = inside the mask). */
public interface Mask {
    Object getMaskID();
    void or(byte[] mask, int width, int height);
}
