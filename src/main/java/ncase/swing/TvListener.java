package ncase.swing;

/** Receives TvEvents (scroll, colour change, MIP ready) from Tvs and panes. */
public interface TvListener {
    void tvActionPerformed(TvEvent e);
}
