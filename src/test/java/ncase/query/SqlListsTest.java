/*
 * Runs the SQL list models against a MariaDB and a PostgreSQL database named dicomtest on
 * localhost. setUp creates an admin/pw login on both databases and starts an FTP server with the
 * same account. fill rebuilds the cache tables from the bundled mysql.sql script, inserts two
 * patients, and writes their image files: P1's under the temp folder and P2's under the FTP root.
 * Each test calls fill first, so every test starts from the same rows. The tests then build lists
 * through list(), query them, drill down with expand, and check row counts, filters, admin
 * deletion and copying to a file: folder.
 */
package ncase.query;

import static ncase.query.LocalListsTest.expand;
import static ncase.query.LocalListsTest.value;
import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import ncase.ftp.FTPClientTest;
import ncase.util.DataFile;
import ncase.util.DicomFile;

/** The SQL lists over the cache schema, filled with two patients, on MariaDB and PostgreSQL. */
class SqlListsTest {
    /**
     * Both URLs name the same database, so the parameterized tests run each case once per server.
     */
    static final String MARIA = "jdbc:mysql://localhost:3306/dicomtest", PG = "jdbc:postgresql://localhost:5432/dicomtest";
    /**
     * The SOP instance UID tag in the bracketed key form that DicomFile.put and getString take.
     * fill writes it, and the tests read it back to identify images.
     */
    static final String SOP = "[0x0008][0x0018]";
    /**
     * Static, so the one temp folder is shared by the whole class: local images, the FTP root and
     * copied studies all live under it.
     */
    @TempDir
    static Path dir;
    /**
     * Started once in setUp and stopped in stop; ftpHost goes into P2's instance host as "ftp/"
     * plus the host.
     */
    static FtpServer ftp;
    static String ftpHost;

    @BeforeAll
    static void setUp() throws Exception {
        // the lists log in to the database and the FTP server alike; "admin" may delete
        try (Connection c = DriverManager.getConnection(MARIA, "root", "")) {
            // IF NOT EXISTS lets the user creation succeed on a server where an earlier run
            // already made the user.
            c.createStatement().execute("CREATE USER IF NOT EXISTS 'admin'@'%' IDENTIFIED BY 'pw'");
            c.createStatement().execute("GRANT ALL ON dicomtest.* TO 'admin'@'%'");
        }
        try (Connection c = DriverManager.getConnection(PG, "postgres", "")) {
            // PostgreSQL has no IF NOT EXISTS for roles, so the block ignores duplicate_object
            // instead. Table grants come later in fill, once the tables exist.
            c.createStatement().execute("DO $$BEGIN CREATE ROLE admin LOGIN PASSWORD 'pw'; EXCEPTION WHEN duplicate_object THEN NULL; END$$");
        }
        // The FTP account matches the database login, so the single "admin:pw" login set by list()
        // serves both. Its root is dir/ftp, where fill writes P2's file.
        ftp = FTPClientTest.start(0, "admin", "pw", Files.createDirectories(dir.resolve("ftp")));
        ftpHost = FTPClientTest.host(ftp);
    }

    @AfterAll
    static void stop() {
        ftp.stop();
    }

    /** Schema from the shipped file; patient P1 (local files) and P2 (an image on the FTP server). */
    static Connection fill(String url) throws Exception {
        // Only the exact PG URL selects the postgres account; any other URL is treated as MariaDB.
        boolean pg = url.equals(PG);
        Connection c = DriverManager.getConnection(url, pg ? "postgres" : "root", "");
        try (InputStream in = SQLListModel.class.getResourceAsStream("/sql/mysql.sql")) {
            Statement s = c.createStatement();
            // Dropping all five tables makes each fill start empty; without this, rows would pile
            // up and the counts in the delete test would be wrong.
            s.execute("DROP TABLE IF EXISTS PatientLevel, StudyLevel, SeriesLevel, ImageLevel, InstanceTable");
            // Removes "--" comments up to the end of the line, then splits on ";". Blank pieces,
            // such as the one after the final semicolon, are skipped. This requires that no
            // statement contain a semicolon of its own.
            for (String ddl : new String(in.readAllBytes()).replaceAll("--.*", "").split(";"))
                if (ddl.trim().length() > 0)
                    s.execute(ddl);
            // The tables belong to postgres here, so admin needs table grants. On MariaDB the
            // schema-wide grant from setUp already covers them.
            if (pg)
                s.execute("GRANT ALL ON ALL TABLES IN SCHEMA public TO admin");
        }
        // InetAddress.toString gives "hostname/address"; this is P1's instance host, against
        // "ftp/" plus the host for P2.
        String here = InetAddress.getLocalHost().toString();
        // Column meanings: name, ID, birth date, sex, study UID, study date, modality, referring
        // physician, instance host, image folder. P1's folder is absolute; P2's path is relative
        // to the FTP root.
        String[][] pat = { { "SMITH^JOHN", "P1", "19600101", "M", "1.2.3.1", "20200115", "CT", "DRWHO", here, dir.resolve("local/st1/se1").toString() },
            { "JONES^ANN", "P2", "19700202", "F", "1.2.3.2", "20210610", "MR", "DRNO", "ftp/" + ftpHost, "/st2/se2" } };
        // p = 0 is P1 with two images and p = 1 is P2 with one; 2 - p is that image count in every
        // level's row.
        for (int p = 0; p < 2; p++) {
            String[] v = pat[p];
            // Values are positional and must follow the column order of each table in the script,
            // because insert names no columns.
            insert(c, "PatientLevel", v[0], v[1], Integer.valueOf(v[2]), 0, v[3], 1, 1, 2 - p, 20240101, 120000, "SCP", "CALLING", "---------", "");
            insert(c, "StudyLevel", Integer.valueOf(v[5]), 93000 + p * 60000, "A" + p, "ST" + p, v[4], v[7], "DESC" + p, "", "", "", 1, 2 - p, 20240101,
                120000, "SCP", "CALLING", "---------", v[1], v[6], "HOSP", "PROC" + p);
            // The series UID is the study UID plus ".1", e.g. 1.2.3.1.1.
            insert(c, "SeriesLevel", v[6], "1", v[4] + ".1", "", "SERIES" + p, "HEAD", "", 2 - p, 20240101, 120000, "SCP", "CALLING", "---------", v[4],
                Integer.valueOf(v[5]), 34200);
            for (int i = 1; i <= 2 - p; i++) {
                // For example, P1's second image gets SOP 1.2.3.1.1.2 and path
                // <dir>/local/st1/se1/2.dcm; P2's only image gets 1.2.3.2.1.1 and /st2/se2/1.dcm.
                String sop = v[4] + ".1." + i, path = v[9] + "/" + i + ".dcm";
                insert(c, "ImageLevel", "" + i, sop, "1.2.840.10008.5.1.4.1.1.7", 1, "MONOCHROME2", 2, 2, 16, 16, 0, "", 20240101, 120000, "SCP",
                    "CALLING", "---------", v[4] + ".1", "", 1, "");
                insert(c, "InstanceTable", sop, "SCP", v[8], path, 100, "CALLING");
                DicomFile df = new DicomFile(2, 2);
                df.put("[0x0010][0x0020]", v[1]);
                df.put("[0x0020][0x000d]", v[4]);
                df.put("[0x0020][0x000e]", v[4] + ".1");
                df.put(SOP, sop);
                // P2's file goes under dir/ftp, so the FTP server serves it at the path stored in
                // InstanceTable.
                df.path = (p == 0 ? path : dir.resolve("ftp").toString() + path);
                Files.createDirectories(Path.of(df.path).getParent());
                df.flush(false);
            }
        }
        return c;
    }

    static void insert(Connection c, String table, Object... values) throws Exception {
        // One placeholder per value, e.g. three values give "VALUES (?,?,?)". At least one value
        // is required.
        PreparedStatement s = c.prepareStatement("INSERT INTO " + table + " VALUES (" + "?,".repeat(values.length - 1) + "?)");
        for (int i = 0; i < values.length; i++)
            s.setObject(i + 1, values[i]);
        s.execute();
    }

    /**
     * The login is set before initFields, and the object comes back typed as T, so callers keep
     * the subclass.
     */
    static <T extends SQLListModel> T list(T l) {
        l.setLogin("admin:pw");
        l.initFields();
        return l;
    }

    @ParameterizedTest
    @ValueSource(strings = { MARIA, PG })
    void patientStudySeriesImageAndFiles(String url) throws Exception {
        // Only the fill is needed here; the lists open their own connections from the URL and
        // login.
        fill(url).close();
        SQLPatientList patients = list(new SQLPatientList(url));
        patients.doQuery();
        assertEquals(2, patients.size());
        // The lowercase pattern is expected to match SMITH^JOHN.
        patients.setParameter("[0x0010][0x0010]", "smith*");
        patients.doQuery();
        assertEquals(1, patients.size());
        SQLListModel studies = expand(patients, 0);
        assertEquals(1, studies.size());
        assertEquals("1.2.3.1", value(studies, 0, "Study UID"));
        SQLListModel series = expand(studies, 0);
        assertEquals("CT", value(series, 0, "Modality"));
        SQLListModel images = expand(series, 0);
        assertEquals(List.of("1", "2"), List.of(value(images, 0, "Image Number"), value(images, 1, "Image Number")));
        // Row 1 of the image list is the second image, so its SOP is 1.2.3.1.1.2; trim removes
        // padding from the read value.
        assertEquals("1.2.3.1.1.2", images.getDataFiles(1, null)[0].getString(SOP).trim());
        // A single series row yields the files of both its images.
        assertEquals(2, series.getDataFiles(0, null).length);

        patients.setParameter("[0x0010][0x0010]", "JONES*");
        patients.doQuery();
        // P2's image is fetched over FTP from the "ftp/" host and path in InstanceTable.
        DataFile[] overFtp = expand(expand(patients, 0), 0).getDataFiles(0, null);
        assertEquals("1.2.3.2.1.1", overFtp[0].getString(SOP).trim());
    }

    @ParameterizedTest
    @ValueSource(strings = { MARIA, PG })
    void studyRootFilters(String url) throws Exception {
        fill(url).close();
        SQLStudyRootList root = list(new SQLStudyRootList(url));
        // With no filter, P2's study is expected before P1's.
        assertEquals(List.of("1.2.3.2", "1.2.3.1"), studies(root, null, null));
        assertEquals(List.of("1.2.3.2"), studies(root, "[0x0010][0x0010]", "jo*"));
        assertEquals(List.of("1.2.3.1"), studies(root, "[0x0010][0x0020]", "P1"));
        // Date ranges are "from-to", and either end may be left open, as the next two lines show.
        assertEquals(List.of("1.2.3.1"), studies(root, "[0x0008][0x0020]", "20200101-20201231"));
        assertEquals(List.of("1.2.3.2"), studies(root, "[0x0008][0x0020]", "20210101-"));
        assertEquals(List.of("1.2.3.1"), studies(root, "[0x0008][0x0020]", "-20201231"));
        assertEquals(List.of("1.2.3.2"), studies(root, "[0x0008][0x0061]", "MR"));
        // "|" separates alternatives: CT matches P1 and M* matches P2's MR.
        assertEquals(2, studies(root, "[0x0008][0x0061]", "CT|M*").size());
        assertEquals(List.of("1.2.3.1"), studies(root, "[0x0008][0x0090]", "DRW*|NONE"));
    }

    static List<String> studies(SQLStudyRootList root, String key, String value) throws Exception {
        // A null key passes an empty table, which the first assertion expects to give both
        // studies, even after earlier filters.
        Hashtable p = new Hashtable();
        if (key != null)
            p.put(key, value);
        root.setParameters(p);
        root.doQuery();
        String[] uids = new String[root.size()];
        for (int i = 0; i < uids.length; i++)
            uids[i] = value(root, i, "Study UID");
        return List.of(uids);
    }

    @ParameterizedTest
    @ValueSource(strings = { MARIA, PG })
    void adminDeleteRemovesRowsAndFiles(String url) throws Exception {
        // fill's connection stays open here so the rows left after the delete can be counted.
        try (Connection c = fill(url)) {
            SQLStudyRootList root = list(new SQLStudyRootList(url));
            root.doQuery();
            String row = (String) root.getElementAt(root.findEntryWithValue("Patient ID", "P1"));
            assertTrue(root.isDeletable(row));
            // The same row stops being deletable under a login other than admin.
            root.setLogin("clerk:pw");
            assertFalse(root.isDeletable(row));
            root.setLogin("admin:pw");
            root.deleteEntry(row);
            // After deleting P1's study, one row is left in each table: P2's study, series, image
            // and instance.
            assertEquals(List.of(1, 1, 1, 1), List.of(count(c, "StudyLevel"), count(c, "SeriesLevel"), count(c, "ImageLevel"), count(c, "InstanceTable")));
            // The folder st1 itself is removed, not just the image files inside it.
            assertFalse(Files.exists(dir.resolve("local/st1")));
        }
    }

    static int count(Connection c, String table) throws Exception {
        ResultSet r = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + table);
        r.next();
        return r.getInt(1);
    }

    /** A study row of either root opens its series' files, and is sent to a file: archive folder by the explorer's copier (its source the tree's top list). */
    @Test
    void studySentFromTheSqlSource() throws Exception {
        fill(MARIA).close();
        SQLStudyRootList root = list(new SQLStudyRootList(MARIA));
        root.doQuery();
        SQLPatientList patients = list(new SQLPatientList(MARIA));
        patients.doQuery();
        // The study list under P1, opened from the patient root.
        SQLListModel studies = expand(patients, patients.findEntryWithValue("Patient ID", "P1"));
        assertEquals(2, root.getDataFiles(root.findEntryWithValue("Patient ID", "P1"), null).length);
        assertEquals(2, studies.getDataFiles(0, null).length);
        // For i = 0 the study root is its own top list; for i = 1 the study list hangs under the
        // patient list.
        SQLListModel[] lists = { root, studies }, tops = { root, patients };
        for (int i = 0; i < 2; i++) {
            SQLListModel top = tops[i];
            // The provider returns top only for top's last query and null otherwise. The row is
            // P1's row in the root list, or row 0 in the expanded study list.
            TransferManagerTest.send(q -> q.equals(top.getLastQuery()) ? top : null, top.getLastQuery(),
                lists[i].getDataURLs(i == 0 ? root.findEntryWithValue("Patient ID", "P1") : 0), "file://" + dir.resolve("sent" + i));
            // Both of P1's images arrive in each target folder.
            assertEquals(2, TransferManagerTest.images(dir.resolve("sent" + i)));
        }
    }
}
