/*
 * Runs MessageDispatcher synchronously on a batch of agent message maps, against a SessionData
 * seeded with a company, a visitor holding recId 1001, status 2 and agent 6, and one agent with
 * custId 6. Each test then checks three things: the records that DialogDbHelper stored for visitor
 * "v1", the session fields that the batch changed, and the order of the broadcast actions.
 */
package cn.jalsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import cn.jalsavel.db.DialogDbHelper;
import cn.jalsavel.message.MessageDispatcher;
import cn.jalsavel.model.ModelDialogRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageDispatcherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionData data = new SessionData();

    @Before
    public void setUp() throws Exception {
        // Clears the manager singleton, so no manager left by another test class is seen here.
        KSManagerTest.resetKSManager();
        // Map.of maps are immutable, so each one is copied into a HashMap, leaving it mutable in
        // case the session changes it in place.
        data.setCompany(new HashMap<>(Map.of("compId", 101, "appKey", "demo-app-key")));
        data.setVisitor(new HashMap<>(Map.of("visitorId", "v1", "recId", 1001L, "curStatus", 2, "curCsId", 6)));
        data.setCusts(Arrays.asList(new HashMap<>(Map.of("custId", 6, "nickName", "Bob"))));
    }

    /**
     * receiverIds 1001 and senderId 6 match the seeded visitor's recId and current agent id.
     */
    private static Map message(Integer msgType, String content, String sendTime) {
        Map map = new HashMap();
        map.put("receiverIds", 1001);
        map.put("senderName", "Bob");
        map.put("senderId", 6);
        map.put("msgType", msgType);
        map.put("msgContent", content);
        map.put("sendTime", sendTime);
        return map;
    }

    private void dispatch(Map... messages) {
        // run() is called directly, so the whole batch finishes before the assertions.
        new MessageDispatcher(app, data, Arrays.asList(messages)).run();
    }

    private List<ModelDialogRecord> stored() {
        return new DialogDbHelper(app).queryRecords("v1", "");
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void msgTypesBecomeRecordsOfTheirRecTypeAndTheEndClearsTheDialog() {
        dispatch(message(713, "hi", "2026-01-01 10:00:01"), message(716, "a file", "2026-01-01 10:00:02"),
                message(701, "transferred", "2026-01-01 10:00:03"), message(717, "rate us", "2026-01-01 10:00:04"),
                message(705, "ended", "2026-01-01 10:00:05"));
        List<ModelDialogRecord> records = stored();
        assertEquals(5, records.size());
        // Types 713 and 716 give recType 2, types 701 and 705 give 3, and type 717 gives 4.
        assertEquals(Arrays.asList(2, 2, 3, 4, 3), Arrays.asList(records.get(0).getRecType(), records.get(1).getRecType(),
                records.get(2).getRecType(), records.get(3).getRecType(), records.get(4).getRecType()));
        assertEquals("Bob", records.get(0).getSenderName());
        // Only agent text keeps a sender name, and the record made from type 701 has none.
        assertNull(records.get(2).getSenderName());
        assertEquals("┣sdk_content_valuate┫", records.get(3).getRecContent());
        // After type 705, recId and curCsId are cleared and curStatus becomes 6.
        assertNull(data.getRecId());
        assertEquals(Integer.valueOf(6), data.getCurStatus());
        assertNull(data.getCurCsId());
        assertFalse(data.isShielded());
        // The whole batch yields one receiveMessages broadcast, and the visitorSubInfo broadcast
        // goes out before it even though type 705 came last.
        assertEquals(Arrays.asList("ksaction.visitorSubInfo", "ksaction.receiveMessages"), actions());
    }

    @Test
    public void shieldingMarksTheVisitorAndStoresNothing() {
        // Type 706 sets the shielded flag, clears recId, sets status 6 and stores nothing.
        dispatch(message(706, "", "2026-01-01 10:00:01"));
        assertTrue(data.isShielded());
        assertNull(data.getRecId());
        assertEquals(Integer.valueOf(6), data.getCurStatus());
        assertTrue(stored().isEmpty());
        assertEquals(Arrays.asList("ksaction.visitorSubInfo"), actions());
    }

    @Test
    public void anEntryWithoutMsgTypeOrWith721NotJsonDoesNotLoseTheRestOfTheBatch() {
        // A null msgType and a type 721 whose content is not JSON are skipped, while the entries
        // around them are still stored.
        dispatch(message(713, "first", "2026-01-01 10:00:01"), message(null, "?", "2026-01-01 10:00:02"),
                message(721, "not json", "2026-01-01 10:00:02"), message(713, "second", "2026-01-01 10:00:03"));
        List<ModelDialogRecord> records = stored();
        assertEquals(2, records.size());
        // Only "first" and "second" are stored, in that order.
        assertEquals("second", records.get(1).getRecContent());
    }
}
