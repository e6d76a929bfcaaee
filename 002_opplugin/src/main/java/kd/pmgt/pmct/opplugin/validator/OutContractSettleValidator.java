/*
 * Checks settlement bills on submit, audit and unaudit against the other settlement bills of the
 * same contract. For each bill it loads the others' begin dates, filtered by a status set that
 * depends on the operation, and compares them with the bill's own date. On submit and audit it
 * also checks that the cumulative settled amount with tax stays within the contract total.
 */
package kd.pmgt.pmct.opplugin.validator;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 支出合同结算单校验：结算开始日期须晚于同一合同的其他结算单，累计结算不能超过合同金额。
 */
public class OutContractSettleValidator extends AbstractValidator {

    @Override
    public void validate() {
        String key = this.getOperateKey();
        boolean isSubmitOrAudit = "submit".equals(key) || "audit".equals(key);
        // Other keys return before the title is set or anything is loaded.
        if (!isSubmitOrAudit && !"unaudit".equals(key)) {
            return;
        }
        this.setTitle(ResManager.loadKDString("日期检查", "OutContractSettleValidator_0", "pmgt-pmct-opplugin"));
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject settle = dataEntity.getDataEntity();
            Date beginDate = settle.getDate("begindate");
            // 提交时比较已提交和已审核的结算单，审核、反审核时只比较已审核的
            Object statuses = "submit".equals(key)
                    ? Arrays.asList(StatusEnum.UNCHECKED.getValue(), StatusEnum.CHECKED.getValue())
                    : StatusEnum.CHECKED.getValue();
            DynamicObject[] others = BusinessDataServiceHelper.load("pmct_outcontract_settle", "id,begindate",
                    new QFilter[]{new QFilter("contract", "=", settle.getDynamicObject("contract").getPkValue()),
                        new QFilter("billstatus", "in", statuses), new QFilter("id", "!=", settle.getPkValue())});
            for (DynamicObject other : others) {
                Date otherDate = other.getDate("begindate");
                // Other bills without a begin date never block.
                if (otherDate == null) {
                    continue;
                }
                // Submit and audit need a date strictly after every other one: equal dates fail,
                // and a bill with no date fails as soon as one dated bill exists.
                if (isSubmitOrAudit && (beginDate == null || !beginDate.after(otherDate))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("结算开始日期须晚于同一合同其他已提交或已审核结算单的开始日期。",
                            "OutContractSettleValidator_1", "pmgt-pmct-opplugin"));
                    // The first conflict ends the loop, so each bill gets at most one date error.
                    break;
                } else if (!isSubmitOrAudit && beginDate != null && otherDate.after(beginDate)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("同一合同存在开始日期更晚的已审核结算单，不能反审核。",
                            "OutContractSettleValidator_2", "pmgt-pmct-opplugin"));
                    break;
                }
            }
            // Equal amounts pass: 1130 settled against a 1130 contract total is allowed, 1131 is
            // not.
            if (isSubmitOrAudit && settle.getBigDecimal("totalsettleoftaxamount")
                    .compareTo(settle.getBigDecimal("conttotaloftaxamount")) > 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("累计结算含税金额超过合同含税总金额。",
                        "OutContractSettleValidator_3", "pmgt-pmct-opplugin"));
            }
        }
    }
}
