/*
 * Tests the settlement operations: audit adds a settlement's amounts to its contract and to the
 * contract listings, and unaudit takes them off again. Validators reporting under one title refuse
 * several bills in one run, begin dates out of order, a settled total above the contract, and
 * unaudit while contract cost bills reference the settlement. setUp stores contract 3001, listing
 * 3101 and submitted settlement 3201 on 3001. Tests add settlements through settle and read
 * numbers back as plain strings.
 */
package kd.pmgt.pmct.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.DataStore;
import kd.bos.standin.OperationRunner;

class OutContractSettleOpTest {

    private static final String SETTLE = "pmct_outcontract_settle";

    @BeforeEach
    void setUp() {
        OpTestData.reset();
        // Contract 3001 starts at 1000 for both totals. Settlement 3201 carries 200 tax-inclusive
        // and 150 calofamt, and its one listing row carries quantity 5, amount 200 and tax 20 for
        // listing 3101.
        OpTestData.load("{'pmct_outcontract': [{'id': 3001, 'totalsettleoftaxamount': 1000, 'totalcalofamt': 1000},"
                + " {'id': 3002}],"
                + " 'pmct_contractlist': [{'id': 3101, 'lstsettleqty': 12, 'lstsettleoftaxamount': 500, 'lstsettletaxamt': 30}],"
                + " 'pmct_outcontract_settle': [{'id': 3201, 'billno': 'ST-3201', 'billstatus': 'B', 'contract': 3001,"
                + " 'begindate': '2026-03-01', 'settleoftaxamount': 200, 'calofamt': 150,"
                + " 'totalsettleoftaxamount': 1200, 'conttotaloftaxamount': 5000,"
                + " 'listmodelentry': [{'listentry': [{'listing': 3101, 'thisqty': 5, 'thisoftaxmount': 200,"
                + " 'lstamount': 180, 'thistax': 20}]}]}]}");
    }

    private static OperationResult run(String op, Object... ids) {
        return OperationRunner.executeOnStored(SETTLE, op, ids);
    }

    private static void settle(String fields) {
        OpTestData.load("{'pmct_outcontract_settle': [" + fields + "]}");
    }

    /**
     * Each error is rendered as "pk title: message", so the assertions pin both the reporting bill
     * and the check.
     */
    private static List<String> messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(i -> i.getPkValue() + " " + i.getTitle() + ": " + i.getMessage())
                .collect(Collectors.toList());
    }

    private static String value(String entity, Object id, String field) {
        // stripTrailingZeros plus toPlainString turns 1200.00 into "1200" rather than "1.2E+3", so
        // the comparisons ignore stored scale.
        return DataStore.load(entity, id).getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    private static String status(Object id) {
        return DataStore.load(SETTLE, id).getString("billstatus");
    }

    @Test
    void takesOneBillPerRun() {
        settle("{'id': 3202, 'billstatus': 'B', 'contract': 3002, 'begindate': '2026-03-01'}");

        OperationResult result = run("audit", 3201, 3202);

        // Two ids in one audit are refused as a whole, with a single error on 3201. Both bills
        // stay B and the contract total is untouched.
        assertFalse(result.isSuccess());
        assertEquals(List.of("3201 日期检查: 由于存在日期校验，提交、审核和反审核操作每次只能操作一张单据。"), messages(result));
        assertEquals("B", status(3201));
        assertEquals("B", status(3202));
        assertEquals("1000", value("pmct_outcontract", 3001, "totalsettleoftaxamount"));
    }

    @Test
    void auditAddsToContractAndListings() {
        OperationResult result = run("audit", 3201);

        assertTrue(result.isSuccess(), messages(result).toString());
        assertEquals("C", status(3201));
        // Each value is the setUp value plus the settlement's: 1000+200=1200, 1000+150=1150,
        // 12+5=17, 500+200=700 and 30+20=50.
        assertEquals("1200", value("pmct_outcontract", 3001, "totalsettleoftaxamount"));
        assertEquals("1150", value("pmct_outcontract", 3001, "totalcalofamt"));
        assertEquals("17", value("pmct_contractlist", 3101, "lstsettleqty"));
        assertEquals("700", value("pmct_contractlist", 3101, "lstsettleoftaxamount"));
        assertEquals("50", value("pmct_contractlist", 3101, "lstsettletaxamt"));
    }

    @Test
    void unauditTakesItOffAgain() {
        // Unaudit after a successful audit must bring every total back to its setUp value.
        run("audit", 3201);

        OperationResult result = run("unaudit", 3201);

        assertTrue(result.isSuccess(), messages(result).toString());
        assertEquals("A", status(3201));
        assertEquals("1000", value("pmct_outcontract", 3001, "totalsettleoftaxamount"));
        assertEquals("1000", value("pmct_outcontract", 3001, "totalcalofamt"));
        assertEquals("12", value("pmct_contractlist", 3101, "lstsettleqty"));
        assertEquals("500", value("pmct_contractlist", 3101, "lstsettleoftaxamount"));
        assertEquals("30", value("pmct_contractlist", 3101, "lstsettletaxamt"));
    }

    @Test
    void submitComparesWithSubmittedAndAuditedAuditWithAuditedOnly() {
        // 3203 is dated before a submitted and an audited settlement: one error only.
        settle("{'id': 3203, 'contract': 3001, 'begindate': '2026-01-01'},"
                + " {'id': 3204, 'billstatus': 'C', 'contract': 3001, 'begindate': '2026-02-01'},"
                + " {'id': 3205, 'billstatus': 'B', 'contract': 3001, 'begindate': '2026-02-10'},"
                + " {'id': 3206, 'billstatus': 'B', 'contract': 3001, 'begindate': '2026-02-20'}");
        String error = " 日期检查: 结算开始日期须晚于同一合同其他已提交或已审核结算单的开始日期。";

        assertEquals(List.of("3203" + error), messages(run("submit", 3203)));
        assertEquals("A", status(3203));
        // Later settlements that are only submitted (3206, 3201) do not block the audit.
        assertTrue(run("audit", 3205).isSuccess());
        assertTrue(run("audit", 3201).isSuccess());
        // An audited later settlement (3201) does.
        assertEquals(List.of("3206" + error), messages(run("audit", 3206)));
        // The refused audit leaves 3206 submitted.
        assertEquals("B", status(3206));
    }

    @Test
    void unauditRefusedWhileLaterAuditedSettlementExists() {
        settle("{'id': 3204, 'billstatus': 'C', 'contract': 3001, 'begindate': '2026-01-01'},"
                + " {'id': 3205, 'billstatus': 'C', 'contract': 3001, 'begindate': '2026-02-01'},"
                + " {'id': 3206, 'billstatus': 'B', 'contract': 3001, 'begindate': '2026-04-01'}");

        // 3205 is audited with a later begin date than 3204, so 3204 cannot be unaudited. 3205
        // can, because the only later bill, 3206, is just submitted.
        assertEquals(List.of("3204 日期检查: 同一合同存在开始日期更晚的已审核结算单，不能反审核。"),
                messages(run("unaudit", 3204)));
        assertEquals("C", status(3204));
        // A later settlement that is only submitted does not block.
        assertTrue(run("unaudit", 3205).isSuccess());
        assertEquals("A", status(3205));
    }

    @Test
    void auditRefusedWhenSettledTotalExceedsContract() {
        // This replaces setUp's 3201. A cumulative 5001 against a contract total of 5000 is over
        // by one, so audit fails and contract 3001 keeps 1000.
        settle("{'id': 3201, 'billstatus': 'B', 'contract': 3001, 'begindate': '2026-03-01',"
                + " 'totalsettleoftaxamount': 5001, 'conttotaloftaxamount': 5000}");

        assertEquals(List.of("3201 日期检查: 累计结算含税金额超过合同含税总金额。"), messages(run("audit", 3201)));
        assertEquals("B", status(3201));
        assertEquals("1000", value("pmct_outcontract", 3001, "totalsettleoftaxamount"));
    }

    @Test
    void unauditRefusedWhileContractCostsReferenceSettlement() {
        run("audit", 3201);
        // CC-1 references 3201 in its second row, CC-2 in its only row, and CC-3 has no rows. One
        // error is expected per referencing bill, in this order, each naming the settlement
        // billno.
        OpTestData.load("{'pmco_contractcost': [{'id': 3301, 'billno': 'CC-1', 'entryentity': [{'settleid': 9}, {'settleid': 3201}]},"
                + " {'id': 3302, 'billno': 'CC-2', 'entryentity': [{'settleid': 3201}]}, {'id': 3303, 'billno': 'CC-3'}]}");

        OperationResult result = run("unaudit", 3201);

        assertEquals(List.of("3201 日期检查: ST-3201：当前单据已被合同成本分摊【CC-1】引用，不能反审核。",
                "3201 日期检查: ST-3201：当前单据已被合同成本分摊【CC-2】引用，不能反审核。"), messages(result));
        assertEquals("C", status(3201));
        // The refused unaudit leaves the audit's additions on the contract and the listing.
        assertEquals("1200", value("pmct_outcontract", 3001, "totalsettleoftaxamount"));
        assertEquals("17", value("pmct_contractlist", 3101, "lstsettleqty"));
    }
}
