/*
 * Checks that DialogDbHelper stores one dialog line only once, both through saveRecord and through
 * saveRecords, and that getLastAddTime follows the newest stored line. The single test runs as one
 * sequence, and each assertion depends on the rows that the earlier steps left behind.
 */
package cn.jalsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.jalsavel.db.DialogDbHelper;
import cn.jalsavel.model.ModelDialogRecord;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialogDbHelperTest {
    private final DialogDbHelper db = new DialogDbHelper(RuntimeEnvironment.getApplication());

    /**
     * Every record shares recId 1001, visitor "v1" and recType 2, so only the content, the add
     * time and the localId vary between records.
     */
    private ModelDialogRecord record(String content, String addTime, String localId) {
        ModelDialogRecord rec = new ModelDialogRecord();
        rec.setRecId(1001L);
        rec.setVisitorId("v1");
        rec.setRecType(2);
        rec.setRecContent(content);
        rec.setAddTime(addTime);
        rec.setLocalId(localId);
        return rec;
    }

    @Test
    public void aRecordSavedTwiceIsStoredOnce() {
        // An empty table yields "", not null.
        assertEquals("", db.getLastAddTime());
        assertTrue(db.saveRecord(record("hello", "2026-01-01 10:00:00", null)));
        // The identical record is refused, and saveRecord reports that refusal as false.
        assertFalse(db.saveRecord(record("hello", "2026-01-01 10:00:00", null)));
        // With a localId, recId and localId alone tell a record apart.
        assertTrue(db.saveRecords(Arrays.asList(record("hi", "2026-01-01 10:00:01", "m1"), record("hi again", "2026-01-01 10:00:02", "m1"))));
        // An empty localId behaves like no localId: the record matches the first "hello" line and
        // is refused.
        assertFalse(db.saveRecords(Arrays.asList(record("hello", "2026-01-01 10:00:00", ""))));
        // Only "hello" and "hi" are stored, which gives 2 rows.
        assertEquals(2, db.queryRecords("v1", "").size());
        // The newest stored add time belongs to "hi", because "hi again" was never stored.
        assertEquals("2026-01-01 10:00:01", db.getLastAddTime());
    }
}
