// Stand-in for the neighbouring application's class of this name.
package kd.pmgt.pmbs.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class ContractCollectItemService {

    /** Removes the contract's collection items. */
    public void delete(DynamicObject bill) {
        DeleteServiceHelper.delete("pmbs_contractcollectitem",
                new QFilter[]{new QFilter("contract", "=", bill.getPkValue())});
    }
}
