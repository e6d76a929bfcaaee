/*
 * Shared base of the settlement operation plugins that write amounts back to the contract. It has
 * the contract and the settlement, calculated and not-calculated amounts, with and without tax,
 * loaded on each bill. Inside the operation transaction it calls the subclass's
 * reverseWritingToContract once per bill, with true for audit and false for unaudit; any other
 * operation key writes nothing.
 */
package kd.pmgt.pmct.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 合同结算单操作插件基类：审核、反审核时在事务内把结算金额反写到合同。
 */
public abstract class AbstractContractSettleOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys are loaded on each bill so the subclass can read them when writing back; a
        // subclass needing another field must add it.
        List<String> fields = e.getFieldKeys();
        fields.add("contract");//合同
        fields.add("settleamount");//结算金额
        fields.add("settleoftaxamount");//结算含税金额
        fields.add("calofamt");//计算金额
        fields.add("caloftaxamt");//计算含税金额
        fields.add("notcalofamt");//不计算金额
        fields.add("notcaloftaxamt");//不计算含税金额
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operateKey = e.getOperationKey();
        boolean isAudit = "audit".equals(operateKey);
        // Audit adds each settlement to its contract, unaudit takes it off again.
        if (isAudit || "unaudit".equals(operateKey)) {
            // Running inside the transaction ties each write-back to the audit or unaudit of the
            // same bills.
            for (DynamicObject settle : e.getDataEntities()) {
                reverseWritingToContract(isAudit, settle);
            }
        }
    }

    /**
     * 反写结算金额到合同
     */
    public abstract void reverseWritingToContract(boolean isAudit, DynamicObject settle);
}
