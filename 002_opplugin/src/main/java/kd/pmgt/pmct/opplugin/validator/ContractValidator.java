/*
 * Rejects each contract whose totalsettleoftaxamount is not zero, positive or negative, with one
 * error per contract; it does not read the operation key, so it applies to every operation it is
 * attached to.
 */
package kd.pmgt.pmct.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 合同反审核、解除签约校验：已发生结算的合同不能反审核或解除签约。
 */
public class ContractValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            // totalsettleoftaxamount is written back by the settlement audit; any amount means settled.
            if (dataEntity.getDataEntity().getBigDecimal("totalsettleoftaxamount").signum() != 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("合同已发生结算，不能反审核或解除签约。",
                        "ContractValidator_0", "pmgt-pmct-opplugin"));
            }
        }
    }
}
