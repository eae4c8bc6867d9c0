/*
 * Checks that SessionData picks the current agent by matching the visitor's curCsId against the
 * custs list. The test runs as one sequence, so each step builds on the state the previous step
 * left.
 */
package cn.jalsavel;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionDataTest {

    /**
     * A HashMap is built by hand because Map.of rejects null values, and null values are needed
     * below.
     */
    private static Map<String, Object> map(String key, Object value, String key2, Object value2) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        map.put(key2, value2);
        return map;
    }

    private final List<Map> custs = Arrays.asList(map("custId", 5, "nickName", "Alice"), map("custId", 6, "nickName", "Bob"));

    @Test
    public void currentCustFollowsTheVisitorsCurCsId() {
        SessionData data = new SessionData();
        data.setCusts(custs);
        // Without a visitor, setCusts picks no one.
        assertEquals("", data.getCustNickName());

        data.setVisitor(map("visitorId", "v1", "curCsId", 6));
        data.setCusts(custs);
        // The visitor's curCsId 6 selects the cust with custId 6.
        assertEquals("Bob", data.getCustNickName());

        data.updateVisitor(map("curCsId", 5, "curStatus", 3));
        // updateVisitor switches the pick to custId 5.
        assertEquals("Alice", data.getCustNickName());
        data.updateVisitor(map("curCsId", null, "recId", null));
        // A null curCsId does not clear the current pick.
        assertEquals("Alice", data.getCustNickName());
        data.setCusts(null);
        // setCusts(null) leaves the current pick in place.
        assertEquals("Alice", data.getCustNickName());
    }
}
