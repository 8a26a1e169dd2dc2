package ncase.dicom;

import com.jaltetia.dicom.util.fs.ArchiveFS;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DicomFile;
import ncase.util.Hdr;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;

/**
 * Applies a header edit to the DICOM files (those below the row a list's local edit names in
 * (0009,4000), else the cached ones), their .hd indexes and, when DicomService.db is
 * set, the database rows (a cache kept in a database has no .hd indexes). The edit names the level (0008,0052), the current keys of what to edit
 * (patient ID at PATIENT level, else the study, series and SOP instance UIDs it carries) and the new
 * values as Hdr lines in (0007,0013). Each file is reported to the edit listeners as DataFileEvents
 * START_EDIT, EDIT_PROGRESS and END_EDIT, the end of the edit as EDIT_FINISHED.
 */
public class DicomFileEditor extends Thread {
    /** Database rows an edited tag updates: tag, table, column, key tag, key column (ID changes last). */
    private static final String[][] COLUMNS = {
        {"[0x0010][0x0010]", "PatientLevel", "PatNam", "[0x0010][0x0020]", "PatID"},
        {"[0x0010][0x0030]", "PatientLevel", "PatBirDat", "[0x0010][0x0020]", "PatID"},
        {"[0x0010][0x0040]", "PatientLevel", "PatSex", "[0x0010][0x0020]", "PatID"},
        {"[0x0008][0x0050]", "StudyLevel", "AccNum", "[0x0020][0x000d]", "StuInsUID"},
        {"[0x0020][0x0010]", "StudyLevel", "StuID", "[0x0020][0x000d]", "StuInsUID"},
        {"[0x0008][0x1030]", "StudyLevel", "StuDes", "[0x0020][0x000d]", "StuInsUID"},
        {"[0x0008][0x103e]", "SeriesLevel", "SerDes", "[0x0020][0x000e]", "SerInsUID"},
        {"[0x0018][0x0015]", "SeriesLevel", "BodParExa", "[0x0020][0x000e]", "SerInsUID"},
        {"[0x0010][0x0020]", "StudyLevel", "PatParent", "[0x0010][0x0020]", "PatParent"},
        {"[0x0010][0x0020]", "PatientLevel", "PatID", "[0x0010][0x0020]", "PatID"},
    };

    private final MessageItem edit;
    private final Object source;
    private final boolean local;
    private final Vector listeners = new Vector();
    private String error;

    public DicomFileEditor(DicomMessage message, boolean local) {
        this(message.getObjectMessage(), message, local);
    }

    public DicomFileEditor(MessageItem edit, boolean local) {
        this(edit, edit, local);
    }

    private DicomFileEditor(MessageItem edit, Object source, boolean local) {
        super("DicomFileEditor");
        this.edit = edit;
        this.source = source;
        this.local = local;
    }

    public void addEditListener(DataFileListener l) {
        listeners.addElement(l);
    }

    /** The failure of the edit, null when it succeeded. */
    public String getError() {
        return error;
    }

    public void run() {
        int edited = 0;
        try {
            String level = edit == null ? null : edit.getString("[0x0008][0x0052]");
            if (level == null) throw new DicomException("no edit level");
            level = level.trim();
            String[] keys = "PATIENT".equals(level) ? new String[] {"[0x0010][0x0020]"}
                : new String[] {"[0x0020][0x000d]", "[0x0020][0x000e]", "[0x0008][0x0018]"};
            if (key(keys[0]) == null) throw new DicomException("no " + level + " key to edit");
            Hdr values = new Hdr();
            values.loadFromText(edit.getString("[0x0007][0x0013]", ""));
            NCaseUI.trace("DicomFileEditor", (local ? "local " : "") + level + " edit, reason: " + edit.getString("[0x0009][0x4000]"), 3);

            DicomCacheService cache = new DicomCacheService();
            Vector files = new Vector();
            String[] roots = NCaseUI.getLocalStorageRoots();
            // a list's local edit names the folder (or file) of its row in (0009,4000)
            String row = edit.getString("[0x0009][0x4000]", "").trim();
            if (local && row.startsWith("file:/")) {
                File f = new File(row.substring(6));
                files.addAll(Arrays.asList(new ArchiveFS(f.isDirectory() ? f.getPath() : f.getParent()).listDicomFiles()));
                roots = new String[0];
            }
            for (int r = 0; r < roots.length; r++) {
                String base = roots[r].startsWith("file:/") ? roots[r].substring(6) : roots[r];
                if (key("[0x0020][0x000d]") != null) base = cache.findLocalStudy(base, NCaseUI.uidToDirectory(key("[0x0020][0x000d]")));
                if (base != null) files.addAll(Arrays.asList(new ArchiveFS(base).listDicomFiles()));
            }
            for (int i = 0; i < files.size(); i++) {
                String path = ((File) files.elementAt(i)).getPath();
                DicomFile df = new DicomFile(true, path);
                MessageItem mi = df.toDicomMessage();
                boolean match = true;
                for (int k = 0; k < keys.length; k++)
                    match &= key(keys[k]) == null || key(keys[k]).equals(mi.getUID(keys[k]));
                if (!match) continue;
                fire(DataFileEvent.START_EDIT, i + 1, files.size());
                for (Enumeration e = values.keys(); e.hasMoreElements();) {
                    String tag = (String) e.nextElement();
                    if (tag.startsWith("[0x")) mi.addString(tag, values.getString(tag));
                }
                df.path = path + ".edited";
                df.flush();
                new File(path).delete();
                if (!new File(df.path).renameTo(new File(path))) throw new DicomException("cannot replace " + path);
                fire(DataFileEvent.EDIT_PROGRESS, i + 1, files.size());
                if (new File(new File(path).getParent(), "imagedb.hd").exists()) cache.addImageIndex(path, mi);
                edited++;
                fire(DataFileEvent.END_EDIT, i + 1, files.size());
            }
            if (edited == 0) throw new DicomException("nothing found to edit");
            if (cache.db != null) updateRows(cache.db, values);
        } catch (Exception e) {
            error = e.toString();
            NCaseUI.trace("DicomFileEditor", error, 2);
        }
        fire(DataFileEvent.EDIT_FINISHED, edited, edited);
    }

    /** The edit's current value of a key, null when it carries none. */
    private String key(String tag) {
        String v = edit.getUID(tag);
        return v == null || v.length() == 0 ? null : v;
    }

    private void updateRows(String db, Hdr values) throws Exception {
        Connection con = DriverManager.getConnection(db, NCaseUI.getString("DicomService.storageuser", "admin"),
            NCaseUI.getString("DicomService.storagepw", "CHANGE_ME"));
        try {
            for (int i = 0; i < COLUMNS.length; i++) {
                String v = values.getString(COLUMNS[i][0]);
                if (v == null || key(COLUMNS[i][3]) == null) continue;
                PreparedStatement stm = con.prepareStatement(
                    "UPDATE " + COLUMNS[i][1] + " SET " + COLUMNS[i][2] + "=? WHERE " + COLUMNS[i][4] + "=?");
                stm.setObject(1, "PatBirDat".equals(COLUMNS[i][2]) ? (Object) Integer.valueOf(v.length() > 0 ? v : "0") : v);
                stm.setString(2, key(COLUMNS[i][3]));
                stm.executeUpdate();
                stm.close();
            }
        } finally {
            con.close();
        }
    }

    private void fire(int eventId, int imagen, int total) {
        DataFileEvent e = new DataFileEvent(this, source, total > 0 ? imagen * 100 / total : 100, eventId, imagen, total);
        for (int i = 0; i < listeners.size(); i++)
            ((DataFileListener) listeners.elementAt(i)).dataUpdate(e);
    }
}
