package kd.pmgt.pmct.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.DataStore;
import kd.bos.standin.OperationRunner;

class InContractOpTest {

    @BeforeEach
    void setUp() {
        OpTestData.reset();
        OpTestData.load("{'pmct_incontract': [{'id': 1001, 'billno': 'IC-001', 'org': 1, 'contracttype': 1,"
                + " 'originalamount': 1000, 'originaloftaxamount': 1130,"
                + " 'incontpayplanentry': [{'payamount': 565}, {'payamount': 565}]}]}");
    }

    @Test
    void submitMakesGoodBillInAudit() {
        OperationResult result = OperationRunner.executeOnStored("pmct_incontract", "submit", 1001);

        assertTrue(result.isSuccess(), result.getAllErrorInfo().toString());
        DynamicObject bill = DataStore.load("pmct_incontract", 1001);
        assertEquals("B", bill.getString("billstatus"));
        assertEquals("02", bill.getDynamicObject("contractstatus").getString("number"));
        assertEquals(0, bill.getBigDecimal("totaloftaxamount").compareTo(bill.getBigDecimal("originaloftaxamount")));
    }
}
