package ncase.swing;

import javax.swing.JComponent;

/** Receives drag mode, cine, full screen, selection and cell count notifications from a TvSet. */
public interface TvSetListener {
    void setDragAction(int mode);
    void cineChanged();
    void goFullScreen(JComponent c);
    void selectionChanged();
    void setVisibleCellCount(int n);
    void setVisibleImageCount(int n);
}
