/*
 * Tests ImageFile on small volumes whose pixel values equal their index: sagittal frames built in
 * the background into a target file that reports progress, coronal and group extraction, and
 * reversing gated frames.
 */
package ncase.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ImageFileTest
{
    /** 3 x 2 pixels, frames as given, pixel value = its index. */
    static ImageFile volume(int type, int frames)
    {
        ImageFile f = new ImageFile();
        f.createData(3, 2, frames);
        f.setImageType(type);
        short[] d = (short[])f.getData();
        for (int i = 0; i < d.length; i++) d[i] = (short)i;
        return f;
    }

    /** The triangulation views: sagittals (mirrored rows) built in the background, events from the target. */
    @Test
    void sagittalFramesAreReportedByTheTarget() throws Exception
    {
        ImageFile axials = volume(5, 2), target = new ImageFile();
        ArrayBlockingQueue<DataFileEvent> done = new ArrayBlockingQueue<>(10);
        // Only the event at 100 percent is queued; poll waits 5 seconds, and a missing event gives
        // null.
        axials.sagittalFrames(e -> { if (e.percentThru == 100) done.add(e); }, target);
        assertSame(target, done.poll(5, TimeUnit.SECONDS).eventSource);
        assertArrayEquals(new int[] {2, 2, 3}, target.dimension);
        // With value = frame*6 + row*3 + column, column 0 holds 0, 3 in frame 0 and 6, 9 in frame
        // 1; the first sagittal has one row per axial frame with its rows reversed, giving 3, 0,
        // 9, 6.
        assertArrayEquals(new short[] {3, 0, 9, 6}, java.util.Arrays.copyOf((short[])target.getData(), 4));
        assertArrayEquals(new short[] {0, 1, 2, 6, 7, 8}, (short[])axials.coronal(0, 1, 1).getData());
        assertArrayEquals(new short[] {3, 4, 5, 6, 7, 8}, (short[])axials.group(0, 1, 2).getData());
    }

    /** Gated axials: reversing keeps each slice's phases together. */
    @Test
    void gatedFramesReverseSlicesNotPhases() throws Exception
    {
        ImageFile g = volume(9, 4);
        // (0054,0071) is Number of Time Slots, so 4 frames with 2 phases form 2 slices.
        g.put("[0x0054][0x0071]", "2");
        g.putString("[0x0020][0x0013]", 0, "1");
        g.reverseFrames();
        assertEquals(2, g.getStackHeight());
        // The first value is now 12 = 2*6, the start of frame 2, so slice 2 moves first with its
        // phases in order, and frame 0's instance number moves to index 2.
        assertEquals(12, ((short[])g.getData())[0]);
        assertEquals("1", g.getString("[0x0020][0x0013]", 2));
    }
}
