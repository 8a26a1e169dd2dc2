/*
 * Checks that a scheduled SQLPatientList query against a database that cannot be reached reports
 * its end through the listener and keeps the failure. It then checks that ErrorListModel shows
 * that failure as one row, with a field name built from the database URL.
 */
package ncase.query;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import ncase.tree.QueryResultListener;

class ErrorListModelTest {
    @Test
    void failedScheduledQueryIsShownAsOneErrorRow() throws Exception {
        SQLPatientList model = new SQLPatientList("jdbc:postgresql://127.0.0.1:1/nowhere");
        model.setLogin("admin:secret");
        model.initFields();
        BlockingQueue<Object> done = new ArrayBlockingQueue<>(1);
        model.addQueryResultListener(new QueryResultListener() {
            public void queryUpdate(Object src, Object node, Object results) {}
            public void queryDone(Object src, Object node) { done.add(src); }
            public void queryDone(Object src, Object node, boolean active) {}
        });
        model.scheduleQuery(0);
        // poll returns null if queryDone does not come within 30 seconds, which fails assertSame;
        // the listener must pass the model itself as source.
        assertSame(model, done.poll(30, TimeUnit.SECONDS));
        assertNotNull(model.getFailure());

        // as the results tree shows it
        ErrorListModel errors = new ErrorListModel(model);
        errors.addElement(model.getFailure().toString());
        assertEquals(1, errors.getSize());
        assertTrue(((String) errors.getElementAt(0)).contains("sql statement failed"));
        assertEquals("ERROR:jdbc:postgresql://127.0.0.1:*", errors.getFields().getFieldName(0));
    }
}
