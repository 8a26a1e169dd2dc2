package ncase.swing;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TvSetDragModeTest {

    /** The toolbar sends "select=none" in lower case: Deselect All, which keeps the current drag mode. */
    @Test
    void lowerCaseDeselectAllKeepsTheDragMode() {
        TvSet set = new TvSet();
        set.setDragMode(TvSet.DRAG_WINDOW, null);
        set.setDragMode(TvSet.SELECT_POINT, "none");
        assertEquals(TvSet.DRAG_WINDOW, set.getDragMode());
    }
}
