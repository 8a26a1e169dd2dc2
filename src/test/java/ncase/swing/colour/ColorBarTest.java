package ncase.swing.colour;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ColorBarTest {
    private static void mouse(ColorBar bar, int id, int y) {
        bar.dispatchEvent(new MouseEvent(bar, id, 0, InputEvent.BUTTON1_DOWN_MASK, 10, y, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    void dragMovesWindowAndContainerTellsListeners() throws Exception {
        ColorBarContainer c = new ColorBarContainer();
        ColorBar bar = c.getBar();
        bar.setSize(48, 200);
        bar.setAbsMinMax(0, 1000);
        c.setAbsolute(true);
        c.setWindowLevel(20, 60);
        LinkedBlockingQueue<ColorBarEvent> got = new LinkedBlockingQueue<>();
        c.addColorBarListener(got::add);

        // the 40% point of a 200 pixel bar dragged 20 pixels up: the window moves 10%
        mouse(bar, MouseEvent.MOUSE_PRESSED, 120);
        mouse(bar, MouseEvent.MOUSE_DRAGGED, 100);
        mouse(bar, MouseEvent.MOUSE_RELEASED, 100);
        ColorBarEvent e = got.poll(5, TimeUnit.SECONDS);
        assertNotNull(e);
        assertEquals(3, e.eventType);
        assertSame(bar, e.eventSource);
        assertEquals(300, bar.getAbsBackground(), 1e-6);
        assertEquals(700, bar.getAbsSaturation(), 1e-6);

        // an absolute window (TvLut, presets) read back in percent
        c.setAbsWindow(500, 200);
        assertEquals(40, c.getWindowBackground(), 1e-6);
        assertEquals(60, c.getWindowSaturation(), 1e-6);
        // TvLut's end of drag is passed on at once, with the bar as source
        bar.colorBarChange(new ColorBarEvent(this, 3, true));
        assertTrue(got.stream().anyMatch(x -> x.eventSource == bar && x.eventType == 3 && x.windowSelected));
    }
}
