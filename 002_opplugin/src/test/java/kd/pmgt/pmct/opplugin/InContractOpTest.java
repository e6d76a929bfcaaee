/*
 * Runs income contract operations on stored bills through OperationRunner and checks the result
 * messages, billstatus, the contract status number read by the status helper, and related records
 * such as signing and collection items. bill stores contract 1001, whose two plan rows of 565 add
 * up to its 1130 with tax, so with no extra fields it passes submit; each test appends JSON fields
 * to change one thing. The two parameterized tests list the submit rules and the unaudit and
 * dounsign blockers, one case per row.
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

import java.util.Objects;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.DataStore;
import kd.bos.standin.OperationRunner;

class InContractOpTest {
    private static final String IN = "pmct_incontract";

    @BeforeEach
    void setUp() {
        // Reset clears the previous test's records, since id 1001 and plan rows 11 and 12 are
        // reused.
        OpTestData.reset();
    }

    /** Stores income contract 1001 (type with plan, 2 x 565 = 1130) with the extra fields. */
    private static void bill(String extra) {
        // extra goes after the default plan rows, so a repeated key such as incontpayplanentry is
        // meant to replace them, as the parameterized cases rely on.
        load("{'pmct_incontract': [{'id': 1001, 'billno': 'IC-001', 'org': 1, 'contracttype': 1,"
                + " 'originalamount': 1000, 'originaloftaxamount': 1130,"
                + " 'incontpayplanentry': [{'id': 11, 'payamount': 565}, {'id': 12, 'payamount': 565}]"
                + (extra == null ? "" : ", " + extra) + "}]}");
    }

    private static OperationResult run(String op) {
        return OperationRunner.executeOnStored(IN, op, 1001);
    }

    @Test
    void saveSetsStatusByBillStatus() {
        // Save sets contract status from billstatus: B gives 02, C with auditassign gives 04 plus
        // a pmct_contsign record copying partaperson, and C without it gives 03 and no signing
        // record.
        load("{'pmct_incontract': [{'id': 1002, 'billstatus': 'B', 'originaloftaxamount': 1130},"
                + " {'id': 1003, 'billstatus': 'C', 'auditassign': true, 'partaperson': 'Li'},"
                + " {'id': 1004, 'billstatus': 'C'}]}");

        assertTrue(OperationRunner.executeOnStored(IN, "save", 1002, 1003, 1004).isSuccess());
        assertEquals("02", status(IN, 1002));
        // Save also fills totaloftaxamount from originaloftaxamount, 1130 here.
        assertEquals(1130, DataStore.load(IN, 1002).getBigDecimal("totaloftaxamount").intValue());
        assertEquals("04", status(IN, 1003));
        assertEquals("Li", query("pmct_contsign", "contract", 1003).get(0).getString("partaperson"));
        assertEquals("03", status(IN, 1004));
        assertTrue(query("pmct_contsign", "contract", 1004).isEmpty());
    }

    @Test
    void submitMakesGoodBillInAudit() {
        bill(null);
        OperationResult result = run("submit");

        assertTrue(result.isSuccess(), result.getAllErrorInfo().toString());
        DynamicObject bill = DataStore.load(IN, 1001);
        assertEquals("B", bill.getString("billstatus"));
        assertEquals("02", bill.getDynamicObject("contractstatus").getString("number"));
        // compareTo ignores scale, so 1130 and 1130.00 count as equal.
        assertEquals(0, bill.getBigDecimal("totaloftaxamount").compareTo(bill.getBigDecimal("originaloftaxamount")));
    }

    @Test
    void unsubmitReturnsToDraft() {
        bill("'billstatus': 'B', 'contractstatus': 2");

        assertTrue(run("unsubmit").isSuccess());
        assertEquals("A", DataStore.load(IN, 1001).getString("billstatus"));
        assertEquals("01", status(IN, 1001));
    }

    @Test
    void auditRunsSignedBillAndMakesCollectItems() {
        // auditassign with a signdate takes audit straight to signed status 04; taxrate and
        // avgtaxrate are copied into lsttaxrate and lstavgtaxrate.
        bill("'billstatus': 'B', 'auditassign': true, 'signdate': '2026-03-01', 'taxrate': 1, 'avgtaxrate': 13");

        assertTrue(run("audit").isSuccess());
        DynamicObject bill = DataStore.load(IN, 1001);
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("04", status(IN, 1001));
        assertEquals(1L, bill.getLong("lsttaxrate"));
        assertEquals(13, bill.getBigDecimal("lstavgtaxrate").intValue());
        assertNotNull(query("pmct_contsign", "contract", 1001).get(0).getDate("signdate"));
        // Each plan row gets a collection item whose id is stored in conplanitemid and whose
        // sourcebill is the row id, linking them both ways.
        for (DynamicObject plan : bill.getDynamicObjectCollection("incontpayplanentry")) {
            DynamicObject item = DataStore.load("pmbs_contractcollectitem", plan.getLong("conplanitemid"));
            assertEquals(plan.getPkValue(), item.getLong("sourcebill"));
        }
    }

    @Test
    void unauditReturnsToDraftAndDropsCollectItems() {
        // The one plan row here points at collection item 9, which unaudit must delete and unlink
        // by setting conplanitemid back to 0.
        bill("'billstatus': 'C', 'contractstatus': 4, 'auditassign': true, 'signdate': '2026-03-01',"
                + " 'partaperson': 'Li', 'incontpayplanentry': [{'id': 11, 'payamount': 1130, 'conplanitemid': 9}]");
        load("{'pmbs_contractcollectitem': [{'id': 9, 'contract': 1001, 'sourcebill': 11}]}");

        assertTrue(run("unaudit").isSuccess());
        DynamicObject bill = DataStore.load(IN, 1001);
        assertEquals("A", bill.getString("billstatus"));
        assertEquals("01", status(IN, 1001));
        // Unaudit clears signing details such as partaperson but keeps signdate.
        assertNull(bill.get("partaperson"));
        assertNotNull(bill.get("signdate"));
        assertTrue(query("pmbs_contractcollectitem", "contract", 1001).isEmpty());
        assertEquals(0L, bill.getDynamicObjectCollection("incontpayplanentry").get(0).getLong("conplanitemid"));
    }

    @Test
    void dounsignApprovesAndClearsSigning() {
        bill("'billstatus': 'C', 'contractstatus': 4, 'auditassign': true, 'signdate': '2026-03-01',"
                + " 'signaddress': 'Hall', 'partbphone': '123'");

        // Dounsign drops the contract back to 03 and clears signdate and the other signing
        // details.
        assertTrue(run("dounsign").isSuccess());
        DynamicObject bill = DataStore.load(IN, 1001);
        assertEquals("03", status(IN, 1001));
        assertNull(bill.get("signdate"));
        assertNull(bill.get("signaddress"));
        assertNull(bill.get("partbphone"));
    }

    /** Submit validator: extra fields on the good bill, and the errors they give (none: submitted). */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', textBlock = """
        'auditassign': true | 提交失败，请按要求填写“签约日期
        'listmodelentry': [{'modelname': 'M1', 'sublistentry': [{'sysnumber': '001'}, {'sysnumber': '001'}]}, {'modelname': 'M2', 'sublistentry': [{'sysnumber': '001'}]}] | 清单模板“M1”下系统编码“001”重复。
        'incontpayplanentry': [], 'multipartsettlement': true | 请填写收款计划。
        'incontpayplanentry': [], 'contracttype': 2 |
        'incontpayplanentry': [{'payamount': 1}], 'openedcontract': true |
        'incontpayplanentry': [{'payamount': 1000}] | 提交失败，收款计划含税金额合计不等于含税合同总金额，请修改。
        'multipartsettlement': true | 请设置本合同适用的组织或项目。
        'multipartsettlement': true, 'contproscope': [1] |
        'ismulticurrency': true, 'exchangerate': 0 | 请填写“汇率表”。;请填写“签约币别”。;请填写“汇率”。;请填写“汇率日期”。
        'ismulticurrency': true, 'exratetable': 1, 'currency': 1, 'exchangerate': 7, 'exchangedate': '2026-01-01' |
        """)
    void submitValidatorRules(String extra, String errors) {
        // A blank error column reads as null, meaning submit succeeds with no message; several
        // errors come back joined by ';' in the order the validator adds them, as the
        // multicurrency row shows.
        bill(extra);

        // Rows show the rules: a plan total of 1000 against 1130 fails, contracttype 2 needs no
        // plan, openedcontract skips the total check, and a code is reported only when repeated
        // within one list template.
        assertEquals(Objects.toString(errors, ""), messages(run("submit")));
        // A failed submit leaves the bill in draft A.
        assertEquals(errors == null ? "B" : "A", DataStore.load(IN, 1001).getString("billstatus"));
    }

    /** Unaudit and dounsign of the audited, running bill: collections, invoice request, settlement. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', textBlock = """
        unaudit  |                               | 'pmbs_contractcollectitem': [{'sourcebill': 12, 'collectedcomamt': 5}] | 04 | 反审核失败，第2行收款计划已经发生收款。
        dounsign | 'incontpayplanentry': []      | 'pmbs_contractcollectitem': [{'sourcebill': 1001, 'collectedcomamt': 5, 'autogenerated': true}] | 04 | 反审核失败，该合同已经发生收款。
        unaudit  |                               | 'sim_original_bill': [{'textfield1': 'IC-001', 'orgid': 1}] | 01 | 合同已存在开票申请记录，反审核可能会对财务做账产生影响
        dounsign |                               | 'sim_original_bill': [{'textfield1': 'IC-001', 'orgid': 1}] | 03 |
        unaudit  | 'totalsettleoftaxamount': 1   |                                                              | 04 | 合同已发生结算，不能反审核或解除签约。
        """)
    void unauditAndDounsignChecks(String op, String extra, String records, String status, String messages) {
        // Every case starts from an audited, signed bill at C and 04; records adds bills of other
        // entities, and with none the load gets an empty object.
        bill("'billstatus': 'C', 'contractstatus': 4" + (extra == null ? "" : ", " + extra));
        load("{" + Objects.toString(records, "") + "}");

        // A collection on plan row 12 blocks unaudit naming row 2; with no plan rows, a collection
        // sourced from the contract itself blocks dounsign; an invoice request gives a message on
        // unaudit, which still reaches 01, and none on dounsign, which reaches 03; a settled
        // amount stops unaudit with the ContractValidator message.
        assertEquals(Objects.toString(messages, ""), messages(run(op)));
        // A blocked operation leaves the status at 04.
        assertEquals(status, status(IN, 1001));
    }
}
