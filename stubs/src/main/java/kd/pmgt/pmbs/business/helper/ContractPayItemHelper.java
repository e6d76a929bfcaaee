// Stand-in for the neighbouring application's class of this name: the payment items that follow a
// contract's payment plan.
package kd.pmgt.pmbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;

public class ContractPayItemHelper {
    static final String PAY_ITEM = "pmbs_contractpayitem";

    /** Makes one payment item per plan row; the row's conplanitemid is set to its item. */
    public static void save(DynamicObject bill, PayPlanSourceEnum source) {
        delete(bill);
        for (DynamicObject plan : bill.getDynamicObjectCollection("outcontpayplanentry")) {
            DynamicObject item = BusinessDataServiceHelper.newDynamicObject(PAY_ITEM);
            item.set("contract", bill.getPkValue());
            item.set("sourcebill", plan.getPkValue());
            item.set("amount", plan.getBigDecimal("payamount"));
            item.set("plandate", plan.get("planpaytime"));
            SaveServiceHelper.save(new DynamicObject[]{item});
            plan.set("conplanitemid", item.getPkValue());
        }
    }

    public static void delete(DynamicObject bill) {
        DeleteServiceHelper.delete(PAY_ITEM, new QFilter[]{new QFilter("contract", "=", bill.getPkValue())});
    }
}
