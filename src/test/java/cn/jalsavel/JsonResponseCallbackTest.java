/*
 * Tests how JsonResponseCallback turns a JSON body into an ApiResponse. parseNetworkResponse is
 * called directly on a hand-built okhttp Response, so no request is sent and neither onError nor
 * onResponse ever runs. The three cases cover an object result, an array result, and a status code
 * other than the success code.
 */
package cn.jalsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.jalsavel.model.ApiResponse;

import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonResponseCallbackTest {

    /**
     * Builds a 200 response with an application/json body around the given text. The request URL
     * is only there because Response.Builder requires a request.
     */
    private ApiResponse parse(String json) {
        Response response = new Response.Builder().request(new Request.Builder().url("http://localhost/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.get("application/json"), json)).build();
        return new JsonResponseCallback() {
            public void onError(Call call, Exception e, int id) {
            }

            public void onResponse(ApiResponse response, int id) {
            }
        }.parseNetworkResponse(response, 0);
    }

    @Test
    public void successWithAnObjectGivesNestedMapsAndLists() {
        ApiResponse model = parse("{\"statusCode\":8,\"msg\":\"ok\",\"result\":{\"config\":{\"bsPath\":\"http://x/OnlineCore\"},"
                + "\"custs\":[{\"custId\":5}],\"visitor\":null}}");
        assertTrue(model.isSuccess());
        // Nested objects arrive as Maps, so the config's bsPath is read through two levels of
        // lookup.
        assertEquals("http://x/OnlineCore", ((Map) model.getResultMap().get("config")).get("bsPath"));
        // A JSON array becomes a List of Maps, and a small number stays an Integer, which is why 5
        // compares equal.
        assertEquals(5, ((Map) ((List) model.getResultMap().get("custs")).get(0)).get("custId"));
        // A JSON null keeps its key but maps to null.
        assertTrue(model.getResultMap().containsKey("visitor"));
        assertNull(model.getResultMap().get("visitor"));
        // With an object result, only resultMap is filled.
        assertNull(model.getResultList());
    }

    @Test
    public void successWithAnArrayGivesAListOfMaps() {
        ApiResponse model = parse("{\"statusCode\":8,\"msg\":\"ok\",\"result\":[{\"msgType\":713},{\"msgType\":711}]}");
        assertEquals(711, ((Map) model.getResultList().get(1)).get("msgType"));
        // With an array result, only resultList is filled.
        assertNull(model.getResultMap());
    }

    @Test
    public void anotherCodeKeepsCodeAndMessageButNoResult() {
        ApiResponse model = parse("{\"statusCode\":2,\"msg\":\"unknown appKey\",\"result\":{\"config\":{}}}");
        assertFalse(model.isSuccess());
        assertEquals(2, model.getStatusCode());
        assertEquals("unknown appKey", model.getMsg());
        // Although the body holds a result object, a non-success code leaves resultMap null and
        // keeps only the code and the message.
        assertNull(model.getResultMap());
    }
}
