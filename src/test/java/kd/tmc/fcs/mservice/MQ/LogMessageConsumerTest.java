/*
 * Delivers log messages, each a map of type and data, straight to LogMessageConsumer and checks
 * both the acker's answer and the rows written for bank logs, repeat-control logs and tda logs. A
 * fake acker records each answer as "ack id" or "deny id". A user logged in once for the class is
 * expected as the logs' user or creator. A type that no consumer takes is checked to be
 * acknowledged.
 */
package kd.tmc.fcs.mservice.MQ;

import static kd.tmc.fcs.TestSupport.login;
import static kd.tmc.fcs.TestSupport.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.SysParamService;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.bean.TdaLog;

/**
 * Log messages delivered to the consumer that the MQ host calls.
 */
class LogMessageConsumerTest {

    private static long userId;

    /**
     * Holds each answer in order. A new instance per test (the JUnit default) starts it empty, so
     * each test's first message is msg-0.
     */
    private final List<String> answers = new ArrayList<>();

    private final MessageAcker acker = new MessageAcker() {
        @Override
        public void ack(String messageId) {
            answers.add("ack " + messageId);
        }

        @Override
        public void deny(String messageId) {
            answers.add("deny " + messageId);
        }
    };

    @BeforeAll
    static void logIn() {
        userId = login("mq consumer");
    }

    /**
     * Numbers the message by the answers so far and returns the newest answer; this fails with an
     * index error if the consumer answered nothing.
     */
    private String deliver(String type, List<?> data) {
        Map<String, Object> message = new HashMap<>();
        message.put("type", type);
        message.put("data", data);
        String messageId = "msg-" + answers.size();
        new LogMessageConsumer().onMessage(message, messageId, false, acker);
        return answers.get(answers.size() - 1);
    }

    private static DynamicObjectCollection query(String entityName, String fields, String field, Object value) {
        return QueryServiceHelper.query(entityName, fields, new QFilter(field, "=", value).toArray());
    }

    /**
     * The first message saves two new logs (initSave true). A detail without logType takes the
     * log's bankLogType, so the rows read pay then query. A log without details gets one row,
     * built from its account number (resolved to the saved bank account) with its sourceId as the
     * bill id.
     */
    @Test
    void bankLogsAreSavedThenUpdatedAndAnUnknownUpdateIsDenied() {
        long accountId = (Long) save("bd_accountbanks", "number", "6222-01").getPkValue();
        String withDetails = "{\"id\":71001,\"initSave\":true,\"time\":1700000000000,\"bankLogType\":\"pay\",\"executor\":\"amy\","
                + "\"sendInfo\":\"<req/>\",\"detailList\":[{\"billId\":1,\"payAmt\":10.5},{\"billId\":2,\"logType\":\"query\"}]}";
        String withoutDetails = "{\"id\":71002,\"initSave\":true,\"time\":1700000000000,\"bankLogType\":\"pay\","
                + "\"accountBankNo\":\"6222-01\",\"sourceId\":5,\"payTotalAmt\":99}";
        assertEquals("ack msg-0", deliver("banklog", Arrays.asList(withDetails, withoutDetails)));

        DynamicObject first = BusinessDataServiceHelper.loadSingle(71001L, "bei_banklog");
        DynamicObjectCollection firstRows = first.getDynamicObjectCollection("entryentity");
        assertEquals(2, firstRows.size());
        assertEquals("pay", firstRows.get(0).getString("e_banklogtype"));
        assertEquals("query", firstRows.get(1).getString("e_banklogtype"));
        DynamicObjectCollection secondRows = BusinessDataServiceHelper.loadSingle(71002L, "bei_banklog")
                .getDynamicObjectCollection("entryentity");
        assertEquals(1, secondRows.size());
        assertEquals(accountId, secondRows.get(0).getLong("e_acctbank"));
        assertEquals(5L, secondRows.get(0).getLong("e_billid"));
        // The request text goes to the bei_banklog_new row with the same id.
        assertEquals("<req/>", query("bei_banklog_new", "sendinfo_tag", "id", 71001L).get(0).getString("sendinfo_tag"));
        assertEquals(1, query("bei_banklog_new", "id", "id", 71002L).size());

        // Without initSave the log updates 71001: its type becomes receipt, and its two entries
        // are replaced by the one with bill 3.
        String update = "{\"id\":71001,\"time\":1700000000000,\"bankLogType\":\"receipt\",\"receiveInfo\":\"<ok/>\","
                + "\"detailList\":[{\"billId\":3}]}";
        assertEquals("ack msg-1", deliver("banklog", Collections.singletonList(update)));
        first = BusinessDataServiceHelper.loadSingle(71001L, "bei_banklog");
        assertEquals("receipt", first.getString("banklogtype"));
        assertEquals(1, first.getDynamicObjectCollection("entryentity").size());
        assertEquals(3L, first.getDynamicObjectCollection("entryentity").get(0).getLong("e_billid"));
        DynamicObject firstNew = query("bei_banklog_new", "opname,receiveinfo_tag", "id", 71001L).get(0);
        assertEquals("receipt", firstNew.getString("opname"));
        assertEquals("<ok/>", firstNew.getString("receiveinfo_tag"));

        // 71009 was never saved and is not an initial save, so the message is denied, and 71010
        // from the same message is expected not to be stored either.
        String unknown = "{\"id\":71009,\"time\":1700000000000,\"bankLogType\":\"pay\"}";
        String fresh = "{\"id\":71010,\"initSave\":true,\"time\":1700000000000,\"bankLogType\":\"pay\"}";
        assertEquals("deny msg-2", deliver("banklog", Arrays.asList(fresh, unknown)));
        assertNull(BusinessDataServiceHelper.loadSingle(71010L, "bei_banklog"));
        assertEquals(0, query("bei_banklog_new", "id", "id", 71010L).size());
    }

    @Test
    void repeatControlLogKeepsTheWholeExceptionBesideTheCutOne() {
        // 300 characters: the exception column is expected cut to 255, while exception_TAG keeps
        // all of them.
        String exception = StringUtils.repeat("x", 300);
        String log = "{\"repeatset\":8,\"sourceBillType\":\"cas_paybill\",\"sourceBillId\":81,\"time\":1700000000000,"
                + "\"traceId\":\"trace-repeat\",\"exception\":\"" + exception + "\",\"logType\":\"repeatctrl\",\"checkresult\":\"pass\"}";
        assertEquals("ack msg-0", deliver("repeatctrl", Collections.singletonList(log)));
        DynamicObjectCollection rows = query("fcs_repeatctrlnew_log", "username,exception,exception_TAG,sourcebillid,checkresult",
                "traceid", "trace-repeat");
        assertEquals(1, rows.size());
        // username is the name of the user logged in by logIn.
        assertEquals("mq consumer", rows.get(0).getString("username"));
        assertEquals(255, rows.get(0).getString("exception").length());
        assertEquals(exception, rows.get(0).getString("exception_TAG"));
        assertEquals(81L, rows.get(0).getLong("sourcebillid"));
    }

    @Test
    void tdaLogsAreStoredOnlyWhileTheParameterIsOn() {
        TdaLog log = new TdaLog();
        log.setOrgView(3L);
        log.setTraceid("trace-tda");
        log.setDesc("snapshot");
        // With istdalogenable off, the log is still acknowledged but no row is written.
        SysParamService.setParam("istdalogenable", false);
        assertEquals("ack msg-0", deliver("tdalog", Collections.singletonList(log)));
        assertEquals(0, query("fcs_tdalog", "id", "traceid", "trace-tda").size());

        SysParamService.setParam("istdalogenable", true);
        assertEquals("ack msg-1", deliver("tdalog", Collections.singletonList(log)));
        DynamicObjectCollection rows = query("fcs_tdalog", "creator,billstatus,desc,orgview", "traceid", "trace-tda");
        assertEquals(1, rows.size());
        // Stored rows carry the logged-in user as creator and billstatus A.
        assertEquals(userId, rows.get(0).getLong("creator"));
        assertEquals("A", rows.get(0).getString("billstatus"));
        assertEquals("snapshot", rows.get(0).getString("desc"));

        // In one message, a log without orgView is expected to be skipped while the one with it is
        // stored.
        TdaLog withoutView = new TdaLog();
        withoutView.setTraceid("trace-tda-noview");
        TdaLog withView = new TdaLog();
        withView.setOrgView(3L);
        withView.setTraceid("trace-tda-view");
        assertEquals("ack msg-2", deliver("tdalog", Arrays.asList(withoutView, withView)));
        assertEquals(0, query("fcs_tdalog", "id", "traceid", "trace-tda-noview").size());
        assertEquals(1, query("fcs_tdalog", "id", "traceid", "trace-tda-view").size());
    }

    @Test
    void aTypeThatNoConsumerTakesIsAcknowledged() {
        // The answer is an acknowledgement, not a deny, so the message is not redelivered.
        assertEquals("ack msg-0", deliver("unknownlog", Collections.singletonList("{}")));
    }
}
