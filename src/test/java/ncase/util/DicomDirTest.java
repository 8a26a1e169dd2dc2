/*
 * Writes three DICOM images in two studies to a temporary tree, builds a DicomDir over them and
 * reads it back through its study, series and image queries. Each test calls write, which adds
 * every image, checks that a text file is refused, flushes with a file-set ID and reopens the
 * result from its path. One test writes under a name whose file starts with an encrypted-data
 * banner, and another runs the external dcmdump tool over the plain directory.
 */
package ncase.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DicomDirTest
{
    @TempDir
    Path dir;

    String[] files;

    @BeforeEach
    void writeTwoStudies() throws Exception
    {
        String[][] uids = { { "1.2.1", "1.2.1.1", "1.2.1.1.1" }, { "1.2.1", "1.2.1.1", "1.2.1.1.2" },
                            { "1.2.2", "1.2.2.1", "1.2.2.1.1" } };
        files = new String[uids.length];
        for (int i = 0; i < uids.length; i++) {
            // charAt(4) is the study UID's last digit, so images 0 and 1 go to S1 and image 2 goes
            // to S2; the dcmdump test looks for the file ID S1\0.dcm.
            File f = dir.resolve("S" + uids[i][0].charAt(4) + "/" + i + ".dcm").toFile();
            f.getParentFile().mkdirs();
            DicomFile df = DicomFileTest.image(uids[i][0], uids[i][1], uids[i][2]);
            // The raw ISO 2022 name from DicomFileTest.image is dropped, so the plain Patient Name
            // put next is the one stored.
            df.remove("[0x0010][0x0010].raw");
            df.put("[0x0010][0x0010]", "Doe^John");
            Files.write(f.toPath(), df.serializeIOD(true));
            files[i] = f.getPath();
        }
    }

    /**
     * Builds a single field with the name the query asks for, so each returned row carries that
     * one value; callers trim its padding.
     */
    static ListFields fields(String name)
    {
        ListFields lf = new ListFields();
        ListField f = new ListField(0, 63, 0);
        f.setName(name);
        lf.addField(f);
        return lf;
    }

    DicomDir write(String name) throws Exception
    {
        DicomDir dd = new DicomDir();
        dd.path = dir.resolve(name).toString();
        for (int i = 0; i < files.length; i++) assertTrue(dd.addRecord(files[i]));
        Path text = Files.writeString(dir.resolve("notes.txt"), "not an image");
        // A file that is not DICOM is refused, so the directory still holds three image records.
        assertFalse(dd.addRecord(text.toString()));
        dd.flush("TESTSET");
        // Reopening from the path means the checks read the flushed file rather than the records
        // held in memory.
        return new DicomDir(dd.path);
    }

    @Test
    void directoryListsStudiesSeriesAndImages() throws Exception
    {
        DicomDir dd = write("DicomDir");
        // (0004,1130) is the File-set ID, which takes the value passed to flush.
        assertEquals("TESTSET", dd.getString("[0x0004][0x1130]"));
        String[] studies = trim(dd.getStudies(fields("Study UID")));
        Arrays.sort(studies);
        assertArrayEquals(new String[] { "1.2.1", "1.2.2" }, studies);
        assertArrayEquals(new String[] { "1.2.1.1" }, trim(dd.getSeries("1.2.1", fields("Series UID"))));
        String[] images = trim(dd.getImages("1.2.1", "1.2.1.1", fields("Image UID")));
        Arrays.sort(images);
        assertArrayEquals(new String[] { "1.2.1.1.1", "1.2.1.1.2" }, images);
        // A null series returns the study's images; its one image has 4 x 3 = 12 pixels.
        DataFile[] df = dd.getDataFiles("1.2.2", null);
        assertEquals(1, df.length);
        assertEquals("1.2.2.1.1", df[0].getString("[0x0008][0x0018]"));
        assertEquals(12, ((short[])df[0].getData()).length);
    }

    @Test
    void encodedDirectoryReadsBackThroughDicomFile() throws Exception
    {
        DicomDir dd = write("criDmoiD");
        assertTrue(new String(Files.readAllBytes(dir.resolve("criDmoiD"))).startsWith("=======Begin Encrypted Data @#<"));
        assertEquals(2, dd.getStudies(fields("Study UID")).length);
        assertEquals(1, dd.getSeries("1.2.2", fields("Series UID")).length);
    }

    /** dcmdump reads the whole directory: file IDs are components joined by \, without a leading one */
    @Test
    void dcmdumpReadsEveryRecord() throws Exception
    {
        write("DICOMDIR");
        Process p;
        try {
            p = new ProcessBuilder("dcmdump", dir.resolve("DICOMDIR").toString()).redirectErrorStream(true).start();
        } catch (IOException e) {
            // The test is skipped when the tool cannot be started; the return only satisfies
            // definite assignment of p.
            Assumptions.abort("dcmtk's dcmdump is not installed");
            return;
        }
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        // split yields one more piece than there are matches, so subtracting one counts the
        // references, one per image.
        assertEquals(3, out.split("ReferencedFileID").length - 1, out);
        assertTrue(out.contains("[S1\\0.dcm]"), out);
        // A second flush to the same path with one record must replace the earlier directory, so
        // dcmdump then finds a single reference.
        DicomDir fewer = new DicomDir();
        fewer.path = dir.resolve("DICOMDIR").toString();
        assertTrue(fewer.addRecord(files[2]));
        fewer.flush("TESTSET");
        p = new ProcessBuilder("dcmdump", fewer.path).redirectErrorStream(true).start();
        out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        assertEquals(1, out.split("ReferencedFileID").length - 1, out);
    }

    static String[] trim(String[] s)
    {
        for (int i = 0; i < s.length; i++) s[i] = s[i].trim();
        return s;
    }
}
