package kd.pmgt.pmct.opplugin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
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

    /** The messages of an operation's result, joined by ";". */
    static String messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(i -> i.getMessage()).collect(Collectors.joining(";"));
    }

    /** The number of a stored bill's contract status. */
    static String status(String entity, long id) {
        return DataStore.load(entity, id).getDynamicObject("contractstatus").getString("number");
    }

    /** The stored records whose field equals the value. */
    static List<DynamicObject> query(String entity, String field, Object value) {
        return DataStore.query(entity, new QFilter[]{new QFilter(field, "=", value)}, null);
    }
}
