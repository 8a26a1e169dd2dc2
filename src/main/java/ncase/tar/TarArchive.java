package ncase.tar;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import ncase.util.AdacFile;
import ncase.util.DataFile;
import ncase.util.DicomFile;
import ncase.util.StreamUtil;
import ncase.util.ZCatInputStream;

/**
 * A tar archive read once from a stream: lists its entries or reads one entry as a DataFile.
 */
public class TarArchive {
    private final TarArchiveInputStream tar;
    private TarProgressDisplay display;

    public TarArchive(InputStream in) {
        tar = new TarArchiveInputStream(in);
    }

    public void setTarProgressDisplay(TarProgressDisplay display) {
        this.display = display;
    }

    /** The next entry, null at the end; throws when the data is not a tar archive. */
    public TarArchiveEntry getNextEntry() throws IOException {
        TarArchiveEntry e = tar.getNextEntry();
        if (e == null && tar.getBytesRead() < 512)
            throw new IOException("Not a tar archive");
        return e;
    }

    /** Reports every entry name to the progress display. */
    public void listContents() throws IOException {
        for (TarArchiveEntry e; (e = getNextEntry()) != null; )
            if (display != null)
                display.showTarProgressMessage(e.getName());
    }

    private byte[] readEntry(String name) throws IOException {
        for (TarArchiveEntry e; (e = getNextEntry()) != null; )
            if (e.getName().equals(name))
                return StreamUtil.readAll(tar);
        throw new FileNotFoundException("No tar entry " + name);
    }

    /** A DICOM entry (".gz" entries gunzipped). */
    public DataFile getDataFile(String entry) throws IOException {
        return new DicomFile(readEntry(entry), entry.endsWith(".gz"));
    }

    /** An ADAC entry (".z" entries UNIX compressed), read through a temporary file. */
    public DataFile getAdacDataFile(String entry) throws Exception {
        byte[] data = readEntry(entry);
        if (entry.endsWith(".z") || entry.endsWith(".Z"))
            data = StreamUtil.readAll(new ZCatInputStream(new ByteArrayInputStream(data)));
        File tmp = File.createTempFile("adac", ".img");
        tmp.deleteOnExit();
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        return new AdacFile(tmp.getPath());
    }

    public void closeArchive() throws IOException {
        tar.close();
    }
}
