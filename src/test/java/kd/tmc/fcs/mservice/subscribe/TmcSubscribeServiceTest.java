/*
 * Exercises TmcSubscribeService.subscribe through the fbd_subscribe and fbd_billpool entities.
 * Each test registers a bos_entityobject by number and links an fbd_subscribe row to it with
 * enable set. It then passes subscribe a JSON array of two records for that entity and reads
 * fbd_billpool back through pool. Each test uses its own entity number, so the datasource filter
 * sees only that test's rows.
 */
package kd.tmc.fcs.mservice.subscribe;

import static kd.tmc.fcs.TestSupport.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class TmcSubscribeServiceTest {

    /**
     * The first test reads rows.get(1) as the P-2 record, so it relies on the query returning rows
     * in the order they were saved.
     */
    private static DynamicObjectCollection pool(String entityName) {
        return QueryServiceHelper.query("fbd_billpool", "datasource,billno,billid,operatekey,billstatus",
                new QFilter("datasource", "=", entityName).toArray());
    }

    /**
     * Gives two records: P-1 (billid 11, audit) and P-2 (billid 12, submit).
     */
    private static String records(String entityName) {
        return "[{\"entityname\":\"" + entityName + "\",\"billno\":\"P-1\",\"billid\":11,\"operatekey\":\"audit\"},"
                + "{\"entityname\":\"" + entityName + "\",\"billno\":\"P-2\",\"billid\":12,\"operatekey\":\"submit\"}]";
    }

    @Test
    void enabledSubscriptionPutsEachRecordInTheBillPool() {
        save("fbd_subscribe", "datasource", save("bos_entityobject", "number", "sub_paybill").getPkValue(), "enable", "1");
        new TmcSubscribeService().subscribe(records("sub_paybill"));
        DynamicObjectCollection rows = pool("sub_paybill");
        assertEquals(2, rows.size());
        DynamicObject second = rows.get(1);
        assertEquals("P-2", second.getString("billno"));
        assertEquals(12L, second.getLong("billid"));
        assertEquals("submit", second.getString("operatekey"));
        // The records carry no status, so the test expects subscribe to give every pooled row
        // billstatus A.
        assertEquals("A", second.getString("billstatus"));
    }

    @Test
    void aRowTheSaveRejectsDiscardsTheWholeBatch() {
        save("fbd_subscribe", "datasource", save("bos_entityobject", "number", "sub_rejectbill").getPkValue(), "enable", "1");
        // Turning the second billid into the text P-2 makes that row fail. Zero rows means the
        // valid P-1 row must be dropped as well.
        new TmcSubscribeService().subscribe(records("sub_rejectbill").replace("\"billid\":12", "\"billid\":\"P-2\""));
        assertEquals(0, pool("sub_rejectbill").size());
    }

    @Test
    void noEnabledSubscriptionSavesNothing() {
        save("fbd_subscribe", "datasource", save("bos_entityobject", "number", "sub_recbill").getPkValue(), "enable", "0");
        new TmcSubscribeService().subscribe(records("sub_recbill"));
        // This entity has no fbd_subscribe row at all, unlike sub_recbill, which has a disabled
        // one.
        new TmcSubscribeService().subscribe(records("sub_unknownbill"));
        assertEquals(0, pool("sub_recbill").size());
        assertEquals(0, pool("sub_unknownbill").size());
    }
}
