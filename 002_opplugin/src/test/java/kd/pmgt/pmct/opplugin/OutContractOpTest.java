/*
 * Tests the outgoing-contract operations by running each one through OperationRunner on a bill
 * stored for that test. setUp rebuilds the store, and bill then stores contract 2001 with extra
 * JSON fields. After the operation runs, the test checks the bill status, the contract status
 * number, the linked records and the ";"-joined messages. Bid messages 51 and 52 and their
 * contractcode lists show how save, submit and delete link and unlink bill 2001. The parameterized
 * test drives the submit validator, with one group of field changes per row.
 */
package kd.pmgt.pmct.opplugin;

import static kd.pmgt.pmct.opplugin.OpTestData.load;
import static kd.pmgt.pmct.opplugin.OpTestData.messages;
import static kd.pmgt.pmct.opplugin.OpTestData.query;
import static kd.pmgt.pmct.opplugin.OpTestData.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;
import kd.bos.standin.OperationRunner;

class OutContractOpTest {
    private static final String OUT = "pmct_outcontract";
    /**
     * This is expected as the only message when the bill's party B (1) differs from the
     * succeedbidder of its bid result (bid 51 names 2). Submit and audit still go through with it.
     */
    private static final String PARTB_WARNING = "合同乙方与招标结果不同，请确认是否继续提交！";

    /** An audited supplier identification of project 1, an effective agreement of org 1 and type 2, bids 51 and 52. */
    @BeforeEach
    void setUp() {
        OpTestData.reset();
        // Bid 51 names bidder 2 and already lists contract 2002, and bid 52 lists 2001. The tests
        // can then watch 2001 leave 52 and join 51 after 2002. A test's own later load of the same
        // id, such as supplier ident 71, is expected to take the place of this record.
        load("{'pmfs_supplierident': [{'id': 71, 'billstatus': 'C', 'project': 1}],"
                + " 'pmct_strategicagreement': [{'agreementtype': 2, 'agreementstate': '1', 'orgscopeentry': [{'scopeorg': 1}]}],"
                + " 'pmbs_bidmessage': [{'id': 51, 'succeedbidder': 2, 'contractcode': [2002]}, {'id': 52, 'contractcode': [2001]}]}");
    }

    /** Stores outgoing contract 2001 (type with plan, one row of 1130, party B 1) with the extra fields. */
    private static void bill(String extra) {
        // The single pay-plan row equals originaloftaxamount (1130), so the pay-plan total check
        // passes unless a row overrides outcontpayplanentry. extra is spliced in after a comma, so
        // it must be JSON members; the tests expect a repeated key such as outcontpayplanentry to
        // take the place of the base one.
        load("{'pmct_outcontract': [{'id': 2001, 'billno': 'OC-001', 'org': 1, 'project': 1, 'contracttype': 1,"
                + " 'partb': 1, 'originaloftaxamount': 1130, 'outcontpayplanentry': [{'id': 21, 'payamount': 1130}]"
                + (extra == null ? "" : ", " + extra) + "}]}");
    }

    private static OperationResult run(String op) {
        // The operation always targets stored bill 2001, so bill must be called first.
        return OperationRunner.executeOnStored(OUT, op, 2001);
    }

    /** The contracts a bid message lists. */
    private static List<Object> codes(long bid) {
        // assertEquals on lists is order-sensitive, so the tests also check that save appends 2001
        // after the existing 2002.
        return QFilter.pathValues(DataStore.load("pmbs_bidmessage", bid), "contractcode");
    }

    @Test
    void saveRunsSignedBillAndRelinksBids() {
        // With auditassign on an audited bill, save is expected to set status "04" and create a
        // pmct_contsign record that copies partbperson. It also moves 2001 from bid 52 to bid 51.
        bill("'billstatus': 'C', 'auditassign': true, 'partbperson': 'Wang', 'bidresult': [51]");

        assertTrue(run("save").isSuccess());
        assertEquals("04", status(OUT, 2001));
        assertEquals("Wang", query("pmct_contsign", "contract", 2001).get(0).getString("partbperson"));
        assertEquals(List.of(2002L, 2001L), codes(51));
        assertEquals(List.of(), codes(52));
    }

    @Test
    void submitWarnsOnOtherWinnerAndGoesOn() {
        bill("'bidresult': [51]");
        OperationResult result = run("submit");

        assertEquals(PARTB_WARNING, messages(result));
        assertEquals("B", DataStore.load(OUT, 2001).getString("billstatus"));
        assertEquals("02", status(OUT, 2001));
        assertEquals(List.of(2002L, 2001L), codes(51));
    }

    @Test
    void unsubmitReturnsToDraft() {
        bill("'billstatus': 'B', 'contractstatus': 2");

        assertTrue(run("unsubmit").isSuccess());
        assertEquals("A", DataStore.load(OUT, 2001).getString("billstatus"));
        assertEquals("01", status(OUT, 2001));
    }

    @Test
    void auditWarnsAndMakesPayItems() {
        // Audit makes one pay item for the plan row. The row's conplanitemid points to that item,
        // and the item's sourcebill points back to row id 21.
        bill("'billstatus': 'B', 'bidresult': [51]");
        OperationResult result = run("audit");

        assertEquals(PARTB_WARNING, messages(result));
        DynamicObject bill = DataStore.load(OUT, 2001);
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("03", status(OUT, 2001));
        long itemId = bill.getDynamicObjectCollection("outcontpayplanentry").get(0).getLong("conplanitemid");
        assertEquals(21L, DataStore.load("pmbs_contractpayitem", itemId).getLong("sourcebill"));
    }

    @Test
    void unauditReturnsToDraftAndDropsPayItems() {
        // The bill starts audited, with row 21 linked to pay item 9. Unaudit must delete that
        // item, reset conplanitemid to 0 and clear partaperson as well as the statuses.
        bill("'billstatus': 'C', 'contractstatus': 3, 'auditassign': true, 'partaperson': 'Li',"
                + " 'outcontpayplanentry': [{'id': 21, 'payamount': 1130, 'conplanitemid': 9}]");
        load("{'pmbs_contractpayitem': [{'id': 9, 'contract': 2001, 'sourcebill': 21}]}");

        assertTrue(run("unaudit").isSuccess());
        DynamicObject bill = DataStore.load(OUT, 2001);
        assertEquals("A", bill.getString("billstatus"));
        assertEquals("01", status(OUT, 2001));
        assertNull(bill.get("partaperson"));
        assertTrue(query("pmbs_contractpayitem", "contract", 2001).isEmpty());
        assertEquals(0L, bill.getDynamicObjectCollection("outcontpayplanentry").get(0).getLong("conplanitemid"));
    }

    @Test
    void dounsignApprovesAndClearsSigning() {
        // Dounsign steps "04" back to "03" and clears the signing fields signdate and partbperson.
        bill("'billstatus': 'C', 'contractstatus': 4, 'auditassign': true, 'signdate': '2026-03-01', 'partbperson': 'Wang'");

        assertTrue(run("dounsign").isSuccess());
        DynamicObject bill = DataStore.load(OUT, 2001);
        assertEquals("03", status(OUT, 2001));
        assertNull(bill.get("signdate"));
        assertNull(bill.get("partbperson"));
    }

    @Test
    void deleteUnlinksFromBids() {
        bill("'bidresult': [51]");
        // Bid 51 lists 2001 before 2002 here. Delete must remove only 2001, leaving [2002].
        load("{'pmbs_bidmessage': [{'id': 51, 'contractcode': [2001, 2002]}]}");

        assertTrue(run("delete").isSuccess());
        assertNull(DataStore.load(OUT, 2001));
        assertEquals(List.of(2002L), codes(51));
    }

    @Test
    void bidLinkNeedsAuditedSupplierIdent() {
        // Supplier ident 71 is now only submitted (B), so save links nothing to bid 51. It still
        // removes 2001 from bid 52.
        load("{'pmfs_supplierident': [{'id': 71, 'billstatus': 'B', 'project': 1}]}");
        bill("'bidresult': [51]");

        assertTrue(run("save").isSuccess());
        assertEquals(List.of(2002L), codes(51));
        assertEquals(List.of(), codes(52));
    }

    @Test
    void dounsignRefusedWhenSettled() {
        // A nonzero totalsettleoftaxamount blocks dounsign. The status stays "04" and signdate is
        // kept.
        bill("'billstatus': 'C', 'contractstatus': 4, 'signdate': '2026-03-01', 'totalsettleoftaxamount': 1");

        assertEquals("合同已发生结算，不能反审核或解除签约。", messages(run("dounsign")));
        assertEquals("04", status(OUT, 2001));
        assertNotNull(DataStore.load(OUT, 2001).get("signdate"));
    }

    /** Submit validator: extra fields on the good bill, the messages they give and the bill status after. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', textBlock = """
        'auditassign': true | A | 提交失败，请按要求填写“签约日期
        'outcontpayplanentry': [] | A | 请填写付款计划。
        'outcontpayplanentry': [{'payamount': 1}], 'multipartsettlement': true | A | 提交失败，付款计划含税金额合计不等于含税合同总金额，请修改。
        'multipartsettlement': true | A | 请设置本合同适用的组织或项目。
        'multipartsettlement': true, 'contorgscope': [2] | B |
        'listmodelentry': [{'modelname': 'M1', 'sublistentry': [{'sysnumber': '001'}, {'sysnumber': '001'}]}, {'modelname': 'M2', 'sublistentry': [{'sysnumber': '001'}]}] | A | 清单模板“M1”下系统编码“001”重复。
        'ismulticurrency': true, 'exchangerate': 0 | A | 请填写“汇率表”。;请填写“签约币别”。;请填写“汇率”。;请填写“汇率日期”。
        'contracttype': 2, 'outcontpayplanentry': [] | B | 本项内容属于战略协议范畴，请确认是否不按战略协议执行！
        'contracttype': 2, 'outcontpayplanentry': [], 'strategicagreement': 1 | B |
        """)
    void submitValidatorRules(String extra, String billStatus, String messages) {
        // Each row gives the extra fields, the expected billstatus and the ";"-joined messages. An
        // empty last column arrives as null, which Objects.toString turns into "". For example,
        // multipartsettlement alone stays A with a scope message, but adding contorgscope [2]
        // reaches B silently. contracttype 2 without a strategicagreement warns yet still reaches
        // B.
        bill(extra);

        assertEquals(Objects.toString(messages, ""), messages(run("submit")));
        assertEquals(billStatus, DataStore.load(OUT, 2001).getString("billstatus"));
    }
}
