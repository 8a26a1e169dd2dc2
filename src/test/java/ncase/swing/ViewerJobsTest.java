package ncase.swing;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

import ncase.query.StudySelector;
import ncase.query.TransferManagerTest;
import ncase.swing.colour.ColorBarContainer;
import ncase.swing.colour.PresetWindowMenu;
import ncase.util.AVIFile;
import ncase.util.DicomFile;
import ncase.util.DicomUID;
import ncase.util.ImageFile;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;

/** Studies opened on a SplashPage as the workstation opens them, then worked on through the viewer and the explorer's page commands (subset, reports, print). */
public class ViewerJobsTest {
    @TempDir
    Path dir;

    /** A w x w x frames 16-bit image read back from its DICOM bytes: a disc of 1000 + 20 * column, 2000 at its centre (wider in later frames). */
    static DicomFile image(String modality, String series, int instance, int w, int frames, String type) throws Exception {
        ImageFile f = new ImageFile();
        f.createData(w, w, frames);
        short[] d = (short[])f.getData();
        for (int i = 0; i < d.length; i++) {
            int x = i % w, y = i / w % w, k = i / w / w;
            double r = Math.hypot(x - w / 2.0, y - w / 2.0);
            d[i] = (short)(r < w * 0.1 + k ? 2000 : r < w * 0.4 ? 1000 + 20 * x : 0);
        }
        DicomFile df = new DicomFile(f);
        String[] tags = { "[0x0008][0x0060]", modality, "[0x0010][0x0010]", "Test^Patient", "[0x0020][0x000d]", "1.2.3",
            "[0x0020][0x000e]", series, "[0x0020][0x0013]", "" + instance, "[0x0028][0x0004]", "MONOCHROME2",
            "[0x0028][0x0030]", "2\\2", "[0x0018][0x0050]", "2", "[0x0020][0x0032]", "0\\0\\" + 2 * instance,
            "[0x0020][0x0037]", "1\\0\\0\\0\\1\\0", "[0x0008][0x0008]", type, "[0x0028][0x1050]", "1000", "[0x0028][0x1051]", "2000" };
        for (int i = 0; i < tags.length; i += 2) df.put(tags[i], tags[i + 1]);
        return new DicomFile(df.serializeIOD(true));
    }

    SplashPage open(Vector files, String props) throws Exception {
        Path p = dir.resolve("desktop.txt");
        Files.writeString(p, props);
        NCaseUI.init(p.toString());
        SplashPage page = new SplashPage();
        page.setSize(800, 600);
        SwingUtilities.invokeAndWait(() -> page.setDataSet(files, true));
        SwingUtilities.invokeAndWait(() -> layout(page));
        return page;
    }

    public static void layout(Container c) {
        c.doLayout();
        for (Component k : c.getComponents())
            if (k instanceof Container) layout((Container)k);
    }

    /** The grey level painted at x,y. */
    static int grey(Component c, int x, int y) {
        BufferedImage bi = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = bi.getGraphics();
        c.paint(g);
        g.dispose();
        return bi.getRGB(x, y) & 0xff;
    }

    /** Two CT series give two Tvs, one pane per slice; a window preset from the colour bar's menu reaches the pixels and the file. */
    @Test
    void seriesShownAndWindowedByPreset() throws Exception {
        Vector v = new Vector();
        for (int i = 1; i <= 3; i++) v.add(image("CT", "1.2.3.1", i, 64, 1, "ORIGINAL\\PRIMARY\\AXIAL"));
        v.add(image("CT", "1.2.3.2", 1, 64, 1, "ORIGINAL\\PRIMARY\\AXIAL"));
        SplashPage page = open(v, "WindowPreset[0]=Soft,CT,900,1400,HU,wb");
        TvContainer tv = page.getTv();
        assertEquals(2, tv.getNumSeries());
        assertEquals(3, tv.getTv(0).getPaneCount());
        assertEquals(1, tv.getTv(1).getPaneCount());
        // the first pane fills the top left 188 x 300: the disc ring left of its centre holds about 1300
        int before = grey(page, 50, 150);
        assertTrue(before > 100 && before < 200, "window 0..2000: " + before);

        ColorBarContainer cbc = tv.getColorBar();
        JMenuItem soft = (JMenuItem)new PresetWindowMenu(cbc, "CT").getMenuComponent(0);
        soft.doClick();
        for (int i = 0; i < 50 && grey(page, 50, 150) == before; i++) Thread.sleep(100);
        int after = grey(page, 50, 150);
        assertTrue(after > before + 30 && after < 255, "window 900..1400: " + after);
        assertEquals("500\\500", tv.getTv(0).getDataFile().getString("[0x0028][0x1051]"));
    }

    static int orientationLabels(Tv tv) {
        int n = 0;
        OverlayObject[] oo = tv.getPane(0).getOverlayObjects();
        for (int i = 0; oo != null && i < oo.length; i++)
            if (oo[i] instanceof OrientationOverlayObject) n++;
        return n;
    }

    static Crosshair crosshair(Container c, int plane) {
        for (Component k : c.getComponents()) {
            if (k instanceof Crosshair && ((Crosshair)k).getPlane() == plane) return (Crosshair)k;
            Crosshair x = k instanceof Container ? crosshair((Container)k, plane) : null;
            if (x != null) return x;
        }
        return null;
    }

    /** An axial NM volume opens as MIP, axial, coronal and sagittal; a click on the axial moves the coronal section, and
     * slice 5 set on the stack shows slice 5. */
    @Test
    void axialNmVolumeTriangulates() throws Exception {
        Vector v = new Vector();
        v.add(image("NM", "1.2.3.9", 1, 32, 16, "ORIGINAL\\PRIMARY\\RECON TOMO\\EMISSION"));
        SplashPage page = open(v, "");
        TriangulationTv mpr = ((TriangulationSet)page.getTv()).getMPR(0);
        assertEquals(4, mpr.getScrollableCount());
        assertEquals(4, orientationLabels(mpr.getTv(1)));
        // the axial's R/L/A/P do not hold for the sections
        assertEquals(0, orientationLabels(mpr.getTv(2)));
        assertEquals(0, orientationLabels(mpr.getTv(3)));
        assertEquals(16, mpr.getTv(2).getDataFile().getInteger("axial start").intValue());

        Crosshair axial = crosshair(mpr, CrosshairEvent.AXIAL_PLANE);
        SwingUtilities.invokeAndWait(() -> {
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
                axial.dispatchEvent(new MouseEvent(axial, id, 0, InputEvent.BUTTON1_DOWN_MASK,
                    axial.getWidth() / 2, axial.getHeight() / 4, 1, false, MouseEvent.BUTTON1));
        });
        assertEquals(8, mpr.getTv(2).getDataFile().getInteger("axial start").intValue());
        SwingUtilities.invokeAndWait(() -> mpr.setAxialLimits(5, 0, false));
        assertEquals(5, mpr.getTv(1).getDataFile().getInteger("axial start").intValue());
        // the coronal, bottom left, shows the volume
        assertTrue(grey(page, 188, 520) > 100);
    }

    /** Save as AVI from a cine Tv (its menu command and file chooser, in a window): the program opens the clip it wrote. */
    @Test
    @EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
    @Timeout(120)
    void cineSavedAsAviOpens() throws Exception {
        Path avi = dir.resolve("clip.avi");
        LoginTest.runMain(ViewerJobsTest.class, dir, "avi", dir.toString(), avi.toString());
        AVIFile clip = new AVIFile(avi.toString());
        assertEquals(4, clip.dimension[2]);
        // the disc at 2000 (white) grows by an image pixel a frame
        for (int k = 0, before = 0; k < 4; k++) {
            BufferedImage f = (BufferedImage)clip.getImage(k);
            int white = 0, w = f.getWidth(), y = f.getHeight() / 2;
            for (int x = w / 4; x < w * 3 / 4; x++)
                if ((f.getRGB(x, y) & 0xffffff) == 0xffffff) white++;
            assertTrue(white > before, "frame " + k + ": " + white);
            before = white;
        }
    }

    /** Under X: a 4-frame NM cine in a window, saved by its Tv's "Save AVI" command, the file chooser answered with args[1]. */
    static void saveAvi(final String[] args) throws Exception {
        boolean done = false;
        try {
            ViewerJobsTest t = new ViewerJobsTest();
            t.dir = Paths.get(args[0]);
            Vector v = new Vector();
            v.add(image("NM", "1.2.3.7", 1, 32, 4, "ORIGINAL\\PRIMARY\\DYNAMIC"));
            final SplashPage page = t.open(v, "");
            JFrame frame = new JFrame();
            frame.getContentPane().add(page);
            frame.setSize(800, 600);
            frame.setVisible(true);
            final JMenuItem save = new JMenuItem();
            save.putClientProperty("TvObject", page.getTv().getTv(0));
            final boolean[] saved = new boolean[1];
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    page.getTv().getTvSet().actionPerformed(new ActionEvent(save, ActionEvent.ACTION_PERFORMED, "save=Save AVI clip (.avi)"));
                    saved[0] = true;
                }
            });
            final JFileChooser[] fc = new JFileChooser[1];
            for (int i = 0; i < 100 && fc[0] == null; i++) {
                Thread.sleep(100);
                Window[] w = Window.getWindows();
                for (int j = 0; j < w.length && fc[0] == null; j++)
                    if (w[j].isShowing()) fc[0] = LoginTest.find(w[j], JFileChooser.class, null);
            }
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    fc[0].setSelectedFile(new File(args[1]));
                    fc[0].approveSelection();
                }
            });
            for (int i = 0; i < 600 && !saved[0]; i++) Thread.sleep(100);
            done = saved[0];
        } catch (Throwable e) {
            e.printStackTrace();
        }
        System.exit(done ? 0 : 1);
    }

    /** Sends a viewer command for the Tv at the point, as the Tv menus do, and lays the page out. */
    static void command(SplashPage page, Tv tv, Point at, String cmd) throws Exception {
        JMenuItem item = new JMenuItem(cmd);
        item.setActionCommand(cmd);
        item.putClientProperty("TvObject", tv);
        item.putClientProperty("Point", at);
        item.addActionListener(page.getTv().getTvSet());
        SwingUtilities.invokeAndWait(item::doClick);
        SwingUtilities.invokeAndWait(() -> layout(page));
    }

    /** Presses the component, drags it by dx,dy in that many steps and releases it. */
    static void drag(Component c, int dx, int dy, int steps) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i <= steps + 1; i++) {
                int id = i == 0 ? MouseEvent.MOUSE_PRESSED : i > steps ? MouseEvent.MOUSE_RELEASED : MouseEvent.MOUSE_DRAGGED;
                int x = dx * Math.min(i, steps) / steps, y = dy * Math.min(i, steps) / steps;
                c.dispatchEvent(new MouseEvent(c, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, x, y, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    /** Where the handle's centre lies on the Tv. */
    static Point on(Draggable d) {
        Component o = d.getParent();
        return new Point(o.getX() + d.getX() + d.getWidth() / 2, o.getY() + d.getY() + d.getHeight() / 2);
    }

    /**
     * A measured line's end dragged 40 px at once (then the page laid out again) and back in steps: the other end
     * stays, the dragged one follows the mouse and stays inside its line, the length comes back.
     */
    @Test
    void lineEndDragsWithTheMouse() throws Exception {
        Vector v = new Vector();
        v.add(image("CT", "1.2.3.1", 1, 64, 1, "ORIGINAL\\PRIMARY\\AXIAL"));
        SplashPage page = open(v, "");
        command(page, page.getTv().getTv(0), new Point(100, 150), "measure=Line");
        OverlayPointer line = (OverlayPointer)page.getTv().getTvSet().getTvLayer(TvSet.OVERLAY).getComponent(0);
        String length = line.getMeasurement(0);
        Draggable focus = line.getDraggable("focus"), tail = line.getDraggable("tail");
        Point f = on(focus), t = on(tail);
        drag(tail, 40, 0, 1);
        SwingUtilities.invokeAndWait(() -> layout(page));
        assertEquals(f, on(focus));
        assertEquals(new Point(t.x + 40, t.y), on(tail));
        assertTrue(new Rectangle(line.getSize()).contains(tail.getBounds()));
        drag(tail, -40, 0, 10);
        assertEquals(t, on(tail));
        assertEquals(length, line.getMeasurement(0));
    }

    /** The file read back from its DICOM bytes after a curve (group 5000: a TAC of these counts, no time column) is added. */
    static DicomFile withCurve(DicomFile f, int... counts) throws Exception {
        MessageItem m = f.toDicomMessage();
        m.addShort("[0x5000][0x0005]", 1);
        m.addShort("[0x5000][0x0010]", counts.length);
        m.addString("[0x5000][0x0020]", "TAC");
        m.addShort("[0x5000][0x0103]", 0);
        byte[] b = new byte[counts.length * 2];
        for (int i = 0; i < counts.length; i++) {
            b[2 * i] = (byte)counts[i];
            b[2 * i + 1] = (byte)(counts[i] >> 8);
        }
        m.putValue("[0x5000][0x3000]", b, "OW");
        return new DicomFile(new DicomFile(m).serializeIOD(true));
    }

    /** A curve without times, as a curve object and in an NM dynamic (shown in a popup on it), plots across its graph. */
    @Test
    void curvesWithoutTimesPlotAgainstTheSampleNumber() throws Exception {
        DicomFile object = new DicomFile();
        String[] tags = { "[0x0008][0x0016]", DicomUID.CURVE_STORE, "[0x0008][0x0018]", "1.2.3.7.1", "[0x0008][0x0060]", "NM",
            "[0x0010][0x0010]", "Test^Patient", "[0x0020][0x000d]", "1.2.3", "[0x0020][0x000e]", "1.2.3.7" };
        for (int i = 0; i < tags.length; i += 2) object.put(tags[i], tags[i + 1]);
        DicomFile[] files = { object, image("NM", "1.2.3.5", 1, 32, 8, "ORIGINAL\\PRIMARY\\DYNAMIC") };
        for (int k = 0; k < files.length; k++) {
            Vector v = new Vector();
            v.add(withCurve(files[k], 10, 50, 30, 80, 20, 60, 40, 90));
            TvGraph graph = LoginTest.find(open(v, "Tv.autoCine=false"), TvGraph.class, null);
            BufferedImage bi = new BufferedImage(graph.getWidth(), graph.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics g = bi.getGraphics();
            graph.paint(g);
            g.dispose();
            // the curve: what is neither the background (corner) nor the graph paper (inside its top left)
            int background = bi.getRGB(0, 0), paper = bi.getRGB(50, 34), left = bi.getWidth(), right = 0;
            for (int y = 0; y < bi.getHeight(); y++)
                for (int x = 0; x < bi.getWidth(); x++)
                    if (bi.getRGB(x, y) != background && bi.getRGB(x, y) != paper) {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                    }
            assertTrue(right - left > graph.getWidth() / 2 && right < graph.getWidth() - 16, k + ": " + left + ".." + right);
        }
    }

    /** Under X (a dialog needs one): the cine job of the main below. */
    @Test
    @EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
    @Timeout(120)
    void cineStartPauseStepRestart() throws Exception {
        Path props = dir.resolve("desktop.txt");
        Files.writeString(props, "Tv.autoCine=false\n");
        LoginTest.runMain(ViewerJobsTest.class, dir, "cine", props.toString());
    }

    static void check(boolean ok, String what) {
        if (ok) return;
        System.out.println("failed: " + what);
        System.exit(1);
    }

    /**
     * Opens an NM dynamic of 8 frames on a page in a frame, opens the Cine dialog from the Tv's cine command and
     * works its buttons: start (the frames run), pause (the button turns into restart), one step, restart; then pauses
     * and moves the rate slider (the button follows the state). Exits 0 when each gave the right state.
     */
    static void cine(String[] args) throws Exception {
        NCaseUI.init(args[0]);
        Vector v = new Vector();
        v.add(image("NM", "1.2.3.5", 1, 32, 8, "ORIGINAL\\PRIMARY\\DYNAMIC"));
        SplashPage page = new SplashPage();
        SwingUtilities.invokeAndWait(() -> {
            JFrame f = new JFrame();
            f.getContentPane().add(page);
            f.setSize(800, 600);
            f.setVisible(true);
            page.setDataSet(v, true);
        });
        SwingUtilities.invokeAndWait(() -> layout(page));
        Tv tv = page.getTv().getTv(0);
        command(page, tv, new Point(50, 50), "cine=Control");
        CineController cine = null;
        for (Window w : Window.getWindows())
            if (w instanceof CineController && w.isShowing()) cine = (CineController)w;
        check(cine != null, "the Cine dialog shows");
        for (String b : new String[] { ">>", "||", ">|", ">" }) {
            int frame = tv.getCineFrame();
            AbstractButton button = LoginTest.find(cine, AbstractButton.class, b);
            check(button != null, "a button " + b);
            SwingUtilities.invokeAndWait(button::doClick);
            check(tv.getCineActive(), b + ": cine on");
            check(tv.getCinePaused() == (b.equals("||") || b.equals(">|")), b + ": paused " + tv.getCinePaused());
            if (b.equals(">>")) {
                for (int i = 0; i < 30 && tv.getCineFrame() == frame; i++) Thread.sleep(100);
                check(tv.getCineFrame() != frame, ">>: the frames run");
            }
            if (b.equals(">|")) check(tv.getCineFrame() == (frame + 1) % 8, "a step from frame " + frame + " gives " + tv.getCineFrame());
        }
        SwingUtilities.invokeAndWait(LoginTest.find(cine, AbstractButton.class, "||")::doClick);
        JSlider rate = LoginTest.find(cine, JSlider.class, null);
        SwingUtilities.invokeAndWait(() -> rate.setValue(20));
        check(LoginTest.find(cine, AbstractButton.class, tv.getCinePaused() ? ">" : "||") != null, "the rate slider keeps the button in step");
        System.exit(0);
    }

    /** The page as the explorer's selected tab, where ExplorerTool's report and subset commands find it. */
    static StudySelector explorer(SplashPage page) {
        StudySelector ss = new StudySelector();
        ss.addTab("Page", page);
        ss.setSelectedComponent(page);
        return ss;
    }

    /** Choose Subset & Save: without a chosen subset the page's images go to the subset cache, readable as DICOM. */
    @Test
    void chosenSubsetSaved() throws Exception {
        Vector v = new Vector();
        v.add(image("CT", "1.2.3.1", 1, 64, 1, "ORIGINAL\\PRIMARY\\AXIAL"));
        v.add(image("CT", "1.2.3.2", 1, 64, 1, "ORIGINAL\\PRIMARY\\AXIAL"));
        StudySelector ss = explorer(open(v, "ChosenSubset.path=" + dir.resolve("subset")));
        SwingUtilities.invokeAndWait(() -> ss.setSplashType("subset"));
        // pressed after the subset page has taken its images (queued on the event thread)
        SwingUtilities.invokeAndWait(() -> LoginTest.find((Container)ss.getSelectedComponent(), JButton.class, "Save").doClick());
        Vector series = new Vector();
        for (Path f : Files.newDirectoryStream(dir.resolve("subset"), "*.dcm.gz"))
            series.add(new DicomFile(f.toString()).getString("[0x0020][0x000e]").trim());
        Collections.sort(series);
        assertEquals(List.of("1.2.3.1", "1.2.3.2"), series);
    }

    /** The report pages of the explorer's report menu run through the stand-ins: perfusion and MUGA list the page's images, OrthoView gets them as DICOM files; "splash" brings the page back. */
    @Test
    void reportPagesThroughTheStandIns() throws Exception {
        Vector v = new Vector();
        for (int i = 1; i <= 2; i++) v.add(image("NM", "1.2.3.5", i, 32, 1, "ORIGINAL\\PRIMARY"));
        SplashPage page = open(v, "DicomCache.path=" + dir.resolve("cache"));
        StudySelector ss = explorer(page);
        String[] types = { "perfusion", "template=muga" }, titles = { "Cardiac Perfusion", "Muga Report" };
        for (int i = 0; i < types.length; i++) {
            ss.setSplashType(types[i]);
            String text = LoginTest.find((Container)ss.getSelectedComponent(), JTextArea.class, null).getText();
            assertEquals(titles[i] + "\n\nTest^Patient  00000000    32x32\nTest^Patient  00000000    32x32\n", text);
            ss.setSplashType("splash");
            assertSame(page, ss.getSelectedComponent());
        }
        ss.setSplashType("ortho");
        JList files = LoginTest.find((Container)ss.getSelectedComponent(), JList.class, null);
        assertEquals(2, files.getModel().getSize());
        assertEquals("1.2.3.5", new DicomFile(files.getModel().getElementAt(1).toString()).getString("[0x0020][0x000e]").trim());
        ss.setSplashType("splash");
        assertSame(page, ss.getSelectedComponent());
    }

    /** Page print through the print dialog to a PostScript stream service, and DICOM print (layout 1,2) of three images to dcmtk's dcmprscp: two films, with image boxes 1, 2 and 1. */
    @Test
    @EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
    @Timeout(120)
    void pagePrintAndDicomPrint() throws Exception {
        int port = TransferManagerTest.freePort();
        Path db = Files.createDirectories(dir.resolve("db"));
        Files.writeString(dir.resolve("print.cfg"), "[[GENERAL]]\n[DATABASE]\nDirectory = " + db + "\n[PRINT]\nDirectory = " + dir
            + "\n[[COMMUNICATION]]\n[PRINTSCP]\nAetitle = PRINTSCP\nHostname = localhost\nPort = " + port
            + "\nType = LOCALPRINTER\nDisplayFormat = 1,1\\1,2\nFilmSizeID = 14INX17IN\n");
        Process scp;
        try {
            scp = new ProcessBuilder("dcmprscp", "-c", dir.resolve("print.cfg").toString()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("scp.log").toFile()).start();
        } catch (IOException e) {
            assumeTrue(false, "dcmtk's dcmprscp is not installed: " + e);
            return;
        }
        try {
            LoginTest.runMain(ViewerJobsTest.class, dir, "print", dir.toString(), "dicom://127.0.0.1:" + port + "/PRINTSCP/PJ_SCU");
        } finally {
            scp.destroy();
        }
        String ps = Files.readString(dir.resolve("page.ps"), StandardCharsets.ISO_8859_1);
        assertTrue(ps.startsWith("%!PS-Adobe-3.0"));
        assertEquals(1, ps.split("%%Page: ").length - 1);
        assertEquals(3, ps.split(" colorimage").length - 1, "the three panes' images");
        Vector films = new Vector(); // the film box and the image boxes of each stored print object
        for (Path sp : Files.newDirectoryStream(db, "SP_*")) {
            DicomFile f = new DicomFile(sp.toString());
            String film = f.getString("[0x2130][0x0030][0].[0x2010][0x0010]");
            for (int i = 0; f.getString("[0x2130][0x0040][" + i + "].[0x2020][0x0010]") != null; i++)
                film += " " + f.getString("[0x2130][0x0040][" + i + "].[0x2020][0x0010]");
            films.add(film);
        }
        Collections.sort(films);
        assertEquals(List.of("STANDARD\\1,2 1", "STANDARD\\1,2 1 2"), films, Files.readString(dir.resolve("scp.log")));
    }

    /** Runs an explorer's print job on the event thread and presses Print in the modal dialog it shows (choosing the layout, where offered). */
    static void print(Runnable job, String layout) throws Exception {
        boolean[] done = { false };
        SwingUtilities.invokeLater(() -> {
            job.run();
            done[0] = true;
        });
        for (int i = 0; i < 300 && !done[0]; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows())
                    if (w instanceof Dialog && w.isShowing()) {
                        select(w, layout);
                        LoginTest.find(w, AbstractButton.class, "Print").doClick();
                    }
            });
        }
        if (!done[0]) System.exit(1);
    }

    /** Selects the item in the combo boxes in c that hold it. */
    static void select(Container c, String item) {
        for (Component k : c.getComponents()) {
            if (k instanceof JComboBox)
                for (int i = 0; i < ((JComboBox)k).getItemCount(); i++)
                    if (item.equals(((JComboBox)k).getItemAt(i))) ((JComboBox)k).setSelectedIndex(i);
            if (k instanceof Container) select((Container)k, item);
        }
    }

    /** The page of three images in the explorer on a frame, printed with the print dialog's Print to a PostScript file service, then DICOM printed to the printer URL in the 1,2 layout; exits 0 once both returned. */
    static void printJob(String[] args) throws Exception {
        ViewerJobsTest t = new ViewerJobsTest();
        t.dir = Path.of(args[0]);
        FileOutputStream out = new FileOutputStream(t.dir.resolve("page.ps").toFile());
        StreamPrintService service = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(DocFlavor.SERVICE_FORMATTED.PRINTABLE,
            "application/postscript")[0].getPrintService(out);
        PrintServiceLookup.registerServiceProvider(new PrintServiceLookup() {
            public PrintService getDefaultPrintService() {
                return service;
            }

            public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
                return new PrintService[] { service };
            }

            public PrintService[] getPrintServices() {
                return getPrintServices(null, null);
            }

            public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
                return new MultiDocPrintService[0];
            }
        });
        Vector v = new Vector();
        for (int i = 1; i <= 3; i++) v.add(image("CT", "1.2.3.1", i, 64, 1, "ORIGINAL\\PRIMARY\\AXIAL"));
        StudySelector ss = explorer(t.open(v, "DicomPrint.printer[0]=" + args[1]));
        JFrame f = new JFrame();
        f.getContentPane().add(ss);
        f.setSize(800, 600);
        SwingUtilities.invokeAndWait(() -> f.setVisible(true));
        print(ss::printSplash, "");
        out.close();
        print(ss::dicomPrint, "1,2");
        System.exit(0);
    }

    /** The window jobs the tests start in a JVM of their own: "avi" (folder, file), "cine" (settings) or "print" (folder, printer URL). */
    public static void main(String[] args) throws Exception {
        String[] rest = java.util.Arrays.copyOfRange(args, 1, args.length);
        if ("avi".equals(args[0])) saveAvi(rest);
        else if ("cine".equals(args[0])) cine(rest);
        else printJob(rest);
    }
}

