package com.dorsazo.server.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ashy.earl.common.app.App;
import ashy.earl.common.data.JsonParser;

import com.dorsazo.data.DispatchVersion;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class KvStorageTest {
    private static final JsonParser<String> PARSER = new JsonParser<String>() {
        @Override
        public String onParse(JSONObject json) {
            return json.optString("v");
        }

        @Override
        public JSONObject toJson(String data) {
            try {
                return new JSONObject().put("v", data);
            } catch (JSONException e) {
                return null;
            }
        }
    };

    @Test
    public void keepsReadsRemovesAndRunsFirstCreateOnce() throws Exception {
        App.appOnCreate(RuntimeEnvironment.getApplication());
        KvStorage kv = KvStorage.get();
        KvStorage.DataConvert<String> json = new KvStorage.JsonConvert<>(PARSER);
        KvStorage.DataConvert<DispatchVersion> serial = kv.getConvert(DispatchVersion.Companion.serializer());
        int[] created = new int[2];

        kv.setupFirstCreateListener(() -> created[0]++);
        kv.saveDataAsync("a", json, "one", null);
        kv.saveDataSynced("b", serial, new DispatchVersion("env", Collections.emptyList(), 5));
        ServerModulesTest.waitDbLoop();
        kv.setupFirstCreateListener(() -> created[1]++);
        ServerModulesTest.waitDbLoop();

        assertEquals(1, created[0]);
        assertEquals(0, created[1]);
        assertEquals("one", kv.readData("a", json));
        assertEquals(5, kv.readDataSynced("b", serial).getScreenId());
        assertEquals("{\"v\":\"one\"}", kv.read("a"));
        kv.removeKeysSynced("a", "b");
        assertNull(kv.readData("a", json));
        assertNull(kv.read("b"));
    }
}
