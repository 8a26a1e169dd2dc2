/*
 * Checks that QueryFactory.createQuery picks a list class for each source type and URL. The list
 * must carry the source's name, login, service options, proxy flag and store URL, and a reference
 * to the source itself. source builds every DataSource from the same settings, so only the type
 * and URL vary between cases. A "web" type must fail with QueryException.
 */
package ncase.query;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import ncase.util.DataSource;
import ncase.util.QueryException;

/** QueryFactory picks the list model by URL kind and source type and applies the source's settings. */
class QueryFactoryTest {
    static DataSource source(String type, String url) {
        DataSource ds = new DataSource();
        ds.type = type;
        ds.queryString = url;
        ds.name = "Src " + type;
        ds.login = "u:p";
        // Services are key=value pairs separated by ";", so maxq must come back as "5" from
        // getServiceOption.
        ds.services = "perms=QR;maxq=5";
        ds.storeURL = "file:/tmp/store";
        ds.isProxy = true;
        return ds;
    }

    @Test
    void eachKindGetsItsListWithTheSettings() throws Exception {
        // Each case is type, URL and expected class; Local and Folder both use file: URLs yet get
        // different classes, so the type decides.
        Object[][] cases = {
            { "dicom", "dicom://127.0.0.1:104/PACS/ME", DicomPatientList.class },
            { "dicom_s", "dicom_s://127.0.0.1:104/PACS/ME", DicomStudyRootList.class },
            { "jdbc", "jdbc:mysql://127.0.0.1:3306/dicom", SQLPatientList.class },
            { "jdbc_s", "jdbc:postgresql://127.0.0.1:5432/dicom", SQLStudyRootList.class },
            { "Local", "file:/../DicomDir", DicomStudyRootList.class },
            { "Folder", "file:/tmp/images", ImageFileList.class },
            { "ftp", "ftp://127.0.0.1/micas", MicasFileList.class } };
        for (Object[] c : cases) {
            DataSource ds = source((String) c[0], (String) c[1]);
            DefaultListModel m = (DefaultListModel) QueryFactory.createQuery(ds);
            assertEquals(c[2], m.getClass(), ds.queryString);
            assertEquals(ds.name, m.getName());
            assertEquals("u:p", m.login);
            assertEquals("5", m.getServiceOption("maxq"));
            assertTrue(m.getProxy());
            assertEquals("file:/tmp/store", m.getStorageURL());
            assertSame(ds, m.getDataSource());
            // Fields must be set for every kind right after creation, with no initFields call.
            assertNotNull(m.getFields(), ds.queryString);
            assertNotNull(m.getThumbnailServer());
        }
        assertThrows(QueryException.class, () -> QueryFactory.createQuery(source("web", "https://127.0.0.1/archive")));
    }
}
