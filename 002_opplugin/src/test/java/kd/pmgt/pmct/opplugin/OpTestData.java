package kd.pmgt.pmct.opplugin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.standin.DataLoader;
import kd.bos.standin.DataStore;

/**
 * Test data: an empty store with the base data, and records given as JSON.
 */
final class OpTestData {

    private OpTestData() {
    }

    static void reset() {
        DataStore.clear();
        DataLoader.load(OpTestData.class.getResourceAsStream("/basedata.json"));
    }

    /** Loads records written with single quotes for readability. */
    static void load(String json) {
        DataLoader.load(new ByteArrayInputStream(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8)));
    }
}
