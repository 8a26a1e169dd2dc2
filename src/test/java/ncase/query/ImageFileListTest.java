/*
 * Builds a folder holding one DICOM file, a JPEG and a tar archive of two more DICOM files, all
 * taken from LocalListsTest.images(), and lists it with ImageFileList. The folder query gives one
 * row per file, with the tar as a single row that expands into its own ImageFileList of the
 * archived entries. Rows are checked for type, patient name, and the SOP instance UID of the file
 * that getDataFiles reads back; the JPEG is read back as a SecondaryCaptureFile.
 */
package ncase.query;

import static ncase.query.LocalListsTest.value;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ncase.util.DicomFile;
import ncase.util.SecondaryCaptureFile;

class ImageFileListTest {
    static final String SOP = "[0x0008][0x0018]";
    @TempDir
    Path dir;

    @Test
    void folderWithDicomJpegAndATarOfDicom() throws Exception {
        DicomFile[] f = LocalListsTest.images();
        Files.write(dir.resolve("IM1"), f[0].serializeIOD(true));
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", dir.resolve("a.jpg").toFile());
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(Files.newOutputStream(dir.resolve("pack.tar")))) {
            for (int i = 1; i < 3; i++) {
                byte[] b = f[i].serializeIOD(true);
                TarArchiveEntry e = new TarArchiveEntry("x" + i + ".dcm");
                // A tar header carries the entry size ahead of its data, so the size must be set
                // before putArchiveEntry and must match the bytes written.
                e.setSize(b.length);
                tar.putArchiveEntry(e);
                tar.write(b);
                tar.closeArchiveEntry();
            }
        }

        ImageFileList folder = new ImageFileList(dir.toString());
        folder.doQuery(null);
        assertEquals(3, folder.size());
        int im = folder.findEntryWithValue("Filename", "IM1");
        assertEquals("DICOM", value(folder, im, "Type"));
        assertEquals("SMITH^JOHN", value(folder, im, "Patient Name"));
        assertEquals("1.2.3.1.1.1", folder.getDataFiles(im, null)[0].getString(SOP).trim());
        assertTrue(folder.getDataFiles(folder.findEntryWithValue("Filename", "a.jpg"), null)[0] instanceof SecondaryCaptureFile);

        String tarRow = (String) folder.getElementAt(folder.findEntryWithValue("Filename", "pack.tar"));
        assertTrue(folder.isExpandable(tarRow));
        ImageFileList tar = (ImageFileList) folder.getExpansionInstance(tarRow);
        tar.doQuery(null);
        assertEquals(2, tar.size());
        assertEquals("1.2.3.2.1.1", tar.getDataFiles(tar.findEntryWithValue("Filename", "x2.dcm"), null)[0].getString(SOP).trim());
    }
}
