/*
 * Feeds JsonResponseParser literal reply bodies and checks both its result and what it writes into
 * ResponseData. On retCode 0 with an array in data, it runs the delegate and records retCode,
 * retMsg and the raw body; any other shape gives null; a body that is not JSON throws
 * JsonException.
 */
package com.taldatec.request.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.taldatec.common.json.Json;
import com.taldatec.common.json.JsonArray;
import com.taldatec.common.json.JsonException;
import com.taldatec.common.json.JsonObject;
import com.taldatec.request.ResponseData;
import com.taldatec.request.ResponseParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The {retCode,retMsg,data[]} reply parsed as the home and library lists are.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonResponseParserTest {

    /** Collects each item's "title" as VideoMaterialCacheFactory's delegate walks the array. */
    private static final ResponseParser<JsonArray, List<String>> TITLES =
            new ResponseParser<JsonArray, List<String>>() {
        // Each good item gives "title/video_size", for example "a/12"; a failing item gives
        // "error@index" and the walk goes on.
        @Override
        public List<String> parse(JsonArray data, ResponseData raw) {
            final List<String> titles = new ArrayList<>();
            data.forEach(new Json.ArrayCallback<JsonObject>() {
                @Override
                public void onItem(JsonObject item, int index, int count) {
                    // getLong on a missing key throws inside onItem, which sends that item to
                    // onError with its index.
                    titles.add(item.getString("title") + "/" + item.getLong("video_size"));
                }

                @Override
                public void onError(JsonException ex, int index, int count) {
                    titles.add("error@" + index);
                }
            });
            return titles;
        }
    };

    @Test
    public void successDeliversEachItemAndABadItemGoesToOnError() {
        ResponseData data = new ResponseData();
        String body = "{\"retCode\":0,\"retMsg\":\"ok\",\"data\":["
                + "{\"title\":\"a\",\"video_size\":12},{\"title\":\"b\"},{\"title\":\"c\",\"video_size\":3}]}";
        List<String> result = new JsonResponseParser<>(TITLES).parse(body, data);
        // the item without video_size fails alone; the walk goes on
        assertEquals("[a/12, error@1, c/3]", String.valueOf(result));
        assertEquals(0, data.retCode);
        assertEquals("ok", data.retMsg);
        // The raw body is kept word for word next to the parsed fields.
        assertEquals(body, data.rawBody);
    }

    @Test
    public void noResultUnlessRetCodeIsZeroAndDataIsAnArray() {
        ResponseData data = new ResponseData();
        // retCode 3 gives null even though data holds a valid item, yet retCode and retMsg are
        // still recorded.
        assertNull(new JsonResponseParser<>(TITLES).parse(
                "{\"retCode\":3,\"retMsg\":\"busy\",\"data\":[{\"title\":\"a\",\"video_size\":1}]}", data));
        assertEquals(3, data.retCode);
        assertEquals("busy", data.retMsg);

        // data is an object here, not an array, so there is no result.
        assertNull(new JsonResponseParser<>(TITLES).parse("{\"retCode\":0,\"data\":{}}", data));
        assertNull(new JsonResponseParser<>(TITLES).parse("{\"data\":[]}", data));
        // With no retCode in the body, the recorded retCode is Integer.MIN_VALUE.
        assertEquals(Integer.MIN_VALUE, data.retCode);
    }

    @Test(expected = JsonException.class)
    public void aBodyThatIsNotJsonThrowsJsonException() {
        // An HTML error page is not JSON, so parse throws instead of returning null.
        new JsonResponseParser<>(TITLES).parse("<html>502</html>", new ResponseData());
    }
}
