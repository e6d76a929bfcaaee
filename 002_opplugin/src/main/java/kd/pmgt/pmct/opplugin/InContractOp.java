/*
 * Runs the platform operations on income contract bills. For save, submit, unsubmit, audit,
 * unaudit and dounsign it sets the contract status and, depending on the operation, copies totals,
 * clears signing fields or resets collection-plan links. Status rows come from
 * pmct_contractstatus, looked up by the number held in ContractStatusEnum. The save and audit
 * branches pass a shared list to updateSignContractInfo, which fills it with pmct_contsign
 * records; each new record then gets an id and the list is saved in one batch. Validators added in
 * onAddValidators check bills on submit and guard unaudit and dounsign against contracts that
 * already have collected amounts.
 */
package kd.pmgt.pmct.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractCollectItemHelper;
import kd.pmgt.pmbs.business.service.ContractCollectItemService;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmct.opplugin.validator.ContractValidator;

/**
 * The class has no fields, so every callback works only on its event arguments and on what it
 * loads itself.
 */
public class InContractOp extends AbstractOperationServicePlugIn{
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Fields added to this list are loaded onto the data entities that the validators and
        // beginOperationTransaction receive.
        List<String> fields = e.getFieldKeys();
        fields.add("parta");//甲方
        fields.add("billno");//单据编号
        fields.add("org");//组织
        fields.add("contractstatus");//合同状态
        fields.add("originalamount");//合同总额(原币)
        fields.add("originaloftaxamount");//合同总额(原币，含税)
        fields.add("totaloftaxamount");//合同总额(本位币，含税)
        fields.add("totalamount");//合同总额(本位币)
        fields.add("openedcontract");//开口合同
        fields.add("signdate");//签约日期
        fields.add("signaddress");//签约地点
        fields.add("signaddressdetail");//签约地点详细地址
        fields.add("auditassign");//审核后转让
        fields.add("partaperson");//甲方联系人
        fields.add("partaphone");//甲方联系电话
        fields.add("partbperson");//乙方联系人
        fields.add("partbphone");//乙方联系电话
        fields.add("partotherperson");//增加第三方联系人
        fields.add("partotherphone");//增加第三方联系人电话
        fields.add("paydirection");//付款方向
        fields.add("auditassign");//审核后转让
        fields.add("signdate");//签约日期
        fields.add("multipartsettlement");//多方/多组织合同结算
        fields.add("modelname");//modelname
        fields.add("sysnumber");//sysnumber
        // Keys of the form entry.field load a column of an entry; incontpayplanentry.seq loads the
        // row order of the collection plan entry.
        fields.add("incontpayplanentry");//收款计划分录标识
        fields.add("incontpayplanentry.seq");//序号
        fields.add("currency");//签约币别
        fields.add("ismulticurrency");//是否多币种
        fields.add("exchangedate");//汇率日期
        fields.add("exchangerate");//签约汇率
        fields.add("exratetable");//汇率表
        fields.add("customer");//客户
        fields.add("paytype");//付款类型
        fields.add("paymethod");//支付方式
        fields.add("payway");//付款方式
        fields.add("paypercent");//付款比例
        fields.add("payamount");//付款金额
        fields.add("planpaytime");//计划收款日期
        fields.add("remarks");//备注
        // On unaudit this field is reset to 0 on every collection plan row, so it must be loaded.
        fields.add("conplanitemid");//收款计划ID
        fields.add("contorgscope");//适用组织
        fields.add("nodesetting");//节点设置
        fields.add("nodesettingsource");//节点设置来源
        fields.add("ctrlstrategy");//控制策略
        fields.add("contproscope");//适用项目
        fields.add("taxrate");//税率
        // On audit, taxrate and avgtaxrate are copied into lsttaxrate and lstavgtaxrate, so all
        // four keys are needed.
        fields.add("avgtaxrate");//平均税率
        fields.add("lsttaxrate");//最后税率
        fields.add("lstavgtaxrate");//最后平均税率
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Each branch below matches one operation key and only touches the bills of that
        // operation; any other key falls through with no change.
        String operateKey = e.getOperationKey();
        DynamicObject[] contractBillCols = e.getDataEntities();
        if ("save".equals(operateKey)) {
            // The ORM is used only to generate primary keys for sign records that do not exist
            // yet.
            ORM orm = ORM.create();
            // Collects the pmct_contsign records from updateSignContractInfo across all bills, so
            // they can be saved with one call after the loop.
            List<DynamicObject> consignList = new ArrayList<>(contractBillCols.length);
            for (DynamicObject contractBill : contractBillCols) {
                // The local-currency totals are set equal to the original-currency totals and no
                // exchange rate is applied. For example, originalamount 1000 gives totalamount
                // 1000 whatever exchangerate holds.
                contractBill.set("totalamount",contractBill.get("originalamount"));
                contractBill.set("totaloftaxamount",contractBill.get("originaloftaxamount"));
                // On save, billstatus UNCHECKED gives INAUDIT. CHECKED gives RUNNING when
                // auditassign is set and APPROVED when it is not. Any other billstatus leaves
                // contractstatus as it was.
                if (StatusEnum.UNCHECKED.getValue().equals(contractBill.getString("billstatus"))) {
                    //暂存 -在审 签约信息未签约时保存
                    QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.INAUDIT.getValue());
                    // Only the id of the status row is loaded. If no row has that number,
                    // loadSingle returns null and contractstatus is cleared.
                    DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                    contractBill.set("contractstatus", contStatusObj);
                } else if (StatusEnum.CHECKED.getValue().equals(contractBill.getString("billstatus"))) {
                    //暂存 -执行中 签约信息已签约时保存
                    if (contractBill.getBoolean("auditassign")) {
                        //暂存 -执行中
                        QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.RUNNING.getValue());
                        DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                        contractBill.set("contractstatus", contStatusObj);
                        // On save, signing data is copied to pmct_contsign only in the RUNNING
                        // case, that is, a checked bill with auditassign set.
                        updateSignContractInfo(contractBill,consignList);
                    }
                    else {
                        //暂存 -已批准
                        QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.APPROVED.getValue());
                        DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                        contractBill.set("contractstatus", contStatusObj);
                    }
                }
            }
            // The pmct_contsign type is fetched once, outside the lambda, and reused for every id
            // generated below.
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmct_contsign");
            consignList.forEach(consign -> {
                    // Records found in pmct_contsign already have a key. Records just built by
                    // updateSignContractInfo have none, so they are given a generated long id
                    // before the batch save.
                    if (consign.getPkValue() == null) {
                        consign.set("id", orm.genLongId(dt));
                    }
                });
            // When no bill reached the RUNNING branch the list is empty and an empty array is
            // passed to save.
            SaveServiceHelper.save(consignList.toArray(new DynamicObject[0]));
        } else if ("submit".equals(operateKey)) {
            // Submit sets INAUDIT and copies the totals the same way as save. Unlike unsubmit,
            // this branch makes no save call of its own.
            for (DynamicObject contractBill : contractBillCols) {
                //在审
                QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.INAUDIT.getValue());
                DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                contractBill.set("contractstatus", contStatusObj);
                contractBill.set("totalamount",contractBill.get("originalamount"));
                contractBill.set("totaloftaxamount",contractBill.get("originaloftaxamount"));
            }
        } else if ("unsubmit".equals(operateKey)) {
            // Unsubmit returns each bill to INDRAFT and saves it at once, one save call per bill.
            for (DynamicObject contractBill : contractBillCols) {
                //拟定
                QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.INDRAFT.getValue());
                DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                contractBill.set("contractstatus", contStatusObj);
                SaveServiceHelper.save(contractBill.getDynamicObjectType(), new DynamicObject[]{contractBill});
            }
        } else if ("audit".equals(operateKey)) {
            // Audit collects sign records here across all bills and saves them in one batch after
            // the loop, just as save does.
            List<DynamicObject> consignList = new ArrayList<>(1);
            for (DynamicObject contractBill : contractBillCols) {
                //重新加载单据，获取最新值
                contractBill = BusinessDataServiceHelper.loadSingle(contractBill.getPkValue(), contractBill.getDynamicObjectType());
                //已批准
                QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.APPROVED.getValue());
                DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                // APPROVED is set first and replaced by RUNNING only when auditassign is set, so
                // an audited bill ends in one of those two states.
                contractBill.set("contractstatus", contStatusObj);
                // Keeps the tax rates in force at audit time in lsttaxrate and lstavgtaxrate.
                contractBill.set("lsttaxrate", contractBill.get("taxrate"));
                contractBill.set("lstavgtaxrate", contractBill.get("avgtaxrate"));
                if (contractBill.getBoolean("auditassign")) {
                    //执行中
                    contStatusFilter = new QFilter("number", "=", ContractStatusEnum.RUNNING.getValue());
                    contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                    contractBill.set("contractstatus", contStatusObj);
                }
                // Unlike save, audit copies the signing data to pmct_contsign whether or not
                // auditassign is set.
                updateSignContractInfo(contractBill,consignList);
                // Passes the reloaded, audited bill to ContractCollectItemHelper with
                // PayPlanSourceEnum.CONTRACT. Unaudit later calls
                // ContractCollectItemService.delete on the bill.
                new ContractCollectItemHelper().doSave(contractBill,PayPlanSourceEnum.CONTRACT);
                // Persists the reloaded copy, whose status and tax-rate changes would otherwise be
                // lost.
                SaveServiceHelper.update(contractBill);
                SaveServiceHelper.save(contractBill.getDynamicObjectType(), new DynamicObject[]{contractBill});
            }
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmct_contsign");
            ORM orm = ORM.create();
            // Same key generation as in the save branch: only records created in this call lack a
            // key.
            consignList.forEach(consign -> {
                if (consign.getPkValue() == null) {
                    consign.set("id", orm.genLongId(dt));
                }
            });
            SaveServiceHelper.save(consignList.toArray(new DynamicObject[0]));
        } else if ("unaudit".equals(operateKey)) {
            // Unaudit works on a freshly loaded copy of each bill, which it saves itself, and
            // returns it to INDRAFT.
            for (DynamicObject contractBill : contractBillCols) {
                //重新加载单据，获取最新值
                contractBill = BusinessDataServiceHelper.loadSingle(contractBill.getPkValue(), contractBill.getDynamicObjectType());
                //拟定
                QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.INDRAFT.getValue());
                DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                contractBill.set("contractstatus", contStatusObj);
                //审核后转让时清空签约信息（签约日期保留）
                if (contractBill.getBoolean("auditassign")){
                    contractBill.set("signaddress", null);
                    contractBill.set("signaddressdetail", null);
                    contractBill.set("partaperson", null);
                    contractBill.set("partaphone", null);
                    contractBill.set("partbperson", null);
                    contractBill.set("partbphone", null);
                    contractBill.set("partotherperson", null);
                    contractBill.set("partotherphone", null);
                }
                //反审核时删除合同归集项
                new ContractCollectItemService().delete(contractBill);
                DynamicObjectCollection inComePlanEntry = contractBill.getDynamicObjectCollection("incontpayplanentry");
                // Every collection plan row gets conplanitemid 0. For an empty entry the size
                // check simply skips the loop.
                if(inComePlanEntry.size() > 0){
                    for (DynamicObject plan:inComePlanEntry) {
                        plan.set("conplanitemid",0L);
                    }
                }
                SaveServiceHelper.save(contractBill.getDynamicObjectType(), new DynamicObject[]{contractBill});
            }
        }
            else if (StringUtils.equals("dounsign", operateKey)) {
            // Reloaded bills are gathered here and saved with one call after the loop.
            List<DynamicObject> contList = new ArrayList<>(1);
            for (DynamicObject contractBill : contractBillCols) {
                //重新加载单据，获取最新值
                contractBill = BusinessDataServiceHelper.loadSingle(contractBill.getPkValue(), contractBill.getDynamicObjectType());
                //已批准
                QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.APPROVED.getValue());
                DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                contractBill.set("contractstatus", contStatusObj);
                contractBill.set("signdate",null); //解除转让清空签约信息
                contractBill.set("signaddress",null);//签约地点
                contractBill.set("signaddressdetail",null);//签约地点详细地址
                contractBill.set("partaperson",null);//甲方联系人
                contractBill.set("partaphone",null);//甲方联系电话
                contractBill.set("partbperson",null);//乙方联系人
                contractBill.set("partbphone",null);//乙方联系电话
                contractBill.set("partotherperson",null);//其他联系人
                contractBill.set("partotherphone",null);//其他联系电话
                contList.add(contractBill);
            }
            SaveServiceHelper.save(contList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Finds the pmct_contsign record whose contract is this bill, or builds a new one, and copies
     * the nine signing fields onto it. The record is only added to consignList and not saved here;
     * the caller gives new records an id and saves the whole list.
     */
    private void updateSignContractInfo(DynamicObject contractBill, List<DynamicObject> consignList) {
        String select = "signdate, signaddress, signaddressdetail, partaperson, partaphone, partbperson, partbphone, partotherperson, partotherphone";
        QFilter qFilter = new QFilter("contract","=", contractBill.getPkValue());
        // The select loads only the signing fields of an existing record. loadSingle returns null
        // when the contract has no sign record yet.
        DynamicObject newdata = BusinessDataServiceHelper.loadSingle("pmct_contsign", select, new QFilter[]{qFilter});
        if (newdata == null) {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmct_contsign");
            newdata = new DynamicObject(dt);
            // A new record is linked to the contract by its key and starts in TEMPSAVE. Its own
            // key stays null, which is how the caller knows to generate one.
            newdata.set("contract", contractBill.getPkValue());
            newdata.set("billstatus", StatusEnum.TEMPSAVE.getValue());
        }
        newdata.set("signdate", contractBill.get("signdate"));
        newdata.set("signaddress", contractBill.get("signaddress"));
        newdata.set("signaddressdetail", contractBill.get("signaddressdetail"));
        newdata.set("partaperson", contractBill.get("partaperson"));
        newdata.set("partaphone", contractBill.get("partaphone"));
        newdata.set("partbperson", contractBill.get("partbperson"));
        newdata.set("partbphone", contractBill.get("partbphone"));
        newdata.set("partotherperson", contractBill.get("partotherperson"));
        newdata.set("partotherphone", contractBill.get("partotherphone"));
        // Existing and new records are added alike, so the caller's batch save covers both updates
        // and inserts.
        consignList.add(newdata);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        List<AbstractValidator> validators = e.getValidators();
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                String key = this.getOperateKey();
                // Submit checks never stop early: every failed check adds its own message to the
                // same data entity.
                if (StringUtils.equals("submit", key)) {
                    final ExtendedDataEntity[] dataEntities = this.getDataEntities();
                    for (ExtendedDataEntity dataEntity : dataEntities){
                        DynamicObject inContractBill = dataEntity.getDataEntity();
                        //找到合同类型获取是否收款计划
                        DynamicObject contractType = inContractBill.getDynamicObject("contracttype");
                        // The contract type is reloaded by key from pmct_conttype to read its
                        // enable and chargebyplan flags.
                        contractType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(),"pmct_conttype");
                        // A collection plan is required only when the contract type is both
                        // enabled and set to charge by plan.
                        boolean chargeByPlan=contractType.getBoolean("enable")&&
                                            contractType.getBoolean("chargebyplan");
                        boolean auditAssign = inContractBill.getBoolean("auditassign");
                        // A sign date is mandatory only for bills that are transferred on audit.
                        // Save and audit move such bills straight to RUNNING.
                        if (auditAssign){ //审核后转让时要求填写签约日期
                            Date signDate = inContractBill.getDate("signdate");
                            if (signDate == null){
                                this.addErrorMessage(dataEntity,
                                        ResManager.loadKDString("提交失败，请按要求填写“签约日期","InContractOp_0",
                                                "pmgt-pmct-opplugin"));
                            }
                        }
                        //校验模板下原系统编码重复：
                        DynamicObjectCollection listModelEntry =
                                inContractBill.getDynamicObjectCollection("listmodelentry");
                        for (DynamicObject listModelEntryObj:listModelEntry) {
                            // A new set is made for each template row, so a system number may
                            // repeat across templates but not within one. For example, template A
                            // holding 01 and 01 gives one error, while A holding 01 and B holding
                            // 01 gives none.
                            Set<String> sysNumSet = new HashSet<>();
                            DynamicObjectCollection subListEntry =
                                    listModelEntryObj.getDynamicObjectCollection("sublistentry");
                            for (DynamicObject subListEntryObj : subListEntry) {
                                String sysNumber = subListEntryObj.getString("sysnumber");
                                // Empty system numbers are skipped. Each repeat after the first
                                // adds a further error, so three 01s in one template give two
                                // errors.
                                if (StringUtils.isNotEmpty(sysNumber)){
                                    if (!sysNumSet.contains(sysNumber)) {
                                        sysNumSet.add(sysNumber);
                                    } else {
                                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                                "清单模板“%1$s”下系统编码“%2$s”重复。","InContractOp_1",
                                                "pmgt-pmct-opplugin"),
                                                listModelEntryObj.getString("modelname"), sysNumber));
                                    }
                                }
                            }
                        }
                        //开口合同不需要判断收款计划（签约金额），计划收款金额小计是否等于含税金额等于含税金额的校验
                        boolean openContract = inContractBill.getBoolean("openedcontract");
                        DynamicObjectCollection inContPayPlanEntries =
                                inContractBill.getDynamicObjectCollection("incontpayplanentry");
                        // When this error fires, the else branch is skipped, so a bill missing its
                        // plan is not checked for org scope, totals or currency. Open contracts
                        // and contract types without charge by plan skip this error even when the
                        // plan is empty.
                        if(!openContract && chargeByPlan && inContPayPlanEntries.isEmpty()){
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写收款计划。",
                                    "InContractOp_2", "pmgt-pmct-opplugin"));
                        }
                        else {
                            //1、校验适用组织是否必录
                            if (inContractBill.getBoolean("multipartsettlement")) {
                                // With multipartsettlement set, the bill passes if either the
                                // applicable organisations or the applicable projects has at least
                                // one row.
                                if (inContractBill.getDynamicObjectCollection("contorgscope").isEmpty()
                                    && inContractBill.getDynamicObjectCollection("contproscope").isEmpty()) {
                                    this.addErrorMessage(dataEntity,
                                            ResManager.loadKDString("请设置本合同适用的组织或项目。"
                                            ,"InContractOp_7", "pmgt-pmct-opplugin"));
                                }
                            }
                            //2、本页签，收款计划小计含税金额须等于签约含税金额
                            BigDecimal originalOfTaxAmount =
                                    inContractBill.getBigDecimal("originaloftaxamount");
                            // Sums payamount over all plan rows, starting from zero, so an empty
                            // plan sums to 0.
                            BigDecimal totalPayAmount = inContPayPlanEntries.stream().map(
                                    (entry) -> entry.getBigDecimal("payamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
                            // compareTo ignores scale, so 100.00 equals 100. Plan rows 300 and 700
                            // against a taxed total of 1000 pass; rows 300 and 600 give 900 and
                            // fail. Open contracts and empty plans skip this check.
                            if (!openContract && !inContPayPlanEntries.isEmpty()
                                    && totalPayAmount.compareTo(originalOfTaxAmount)!=0){
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("提交失败，收款计划含税金额合计不等于含税合同总金额，请修改。",
                                        "InContractOp_3", "pmgt-pmct-opplugin"));
                            }
                            //多币种相关校验
                            if (inContractBill.getBoolean("ismulticurrency")){
                                //汇率表不存在，汇率表必录校验
                                if (inContractBill.getDynamicObject("exratetable")==null){
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString(
                                            "请填写“汇率表”。",
                                            "InContractOp_8",
                                            "pmgt-pmct-opplugin"));
                                }
                                //签约币别必录校验
                                if (inContractBill.getDynamicObject("currency")==null){
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString(
                                            "请填写“签约币别”。",
                                            "InContractOp_9",
                                            "pmgt-pmct-opplugin"));
                                }
                                //签约汇率必录校验
                                BigDecimal exchangeRate = inContractBill.getBigDecimal("exchangerate");
                                // A zero rate counts as not filled. Because compareTo ignores
                                // scale, 0.0000 fails as well.
                                if (exchangeRate == null || BigDecimal.ZERO.compareTo(exchangeRate) == 0){
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString(
                                            "请填写“汇率”。",
                                            "InContractOp_10",
                                            "pmgt-pmct-opplugin"));
                                }
                                //汇率日期必录校验
                                if (inContractBill.getDate("exchangedate")==null){
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString(
                                            "请填写“汇率日期”。",
                                            "InContractOp_11",
                                            "pmgt-pmct-opplugin"));
                                }
                            }
                        }
                    }
                } else if (StringUtils.equals("unaudit", key)||"dounsign".equals(key)) {
                    //1、收款计划有分录的情况下，反审核/转让校验，如果已产生历史核算数据不允许进行操作校验
                    //2、收款计划没有分录的情况下，反审核/转让校验，合同收款历史核算数据中是否存在核算金额，有则禁止操作"自动生成"的业务
                    this.checkContractCollectItem();
                    //已存在开票申请记录，反审核可能会对财务做账产生影响-反审核
                    if (StringUtils.equals("unaudit", key)){
                        final ExtendedDataEntity[] dataEntities = this.getDataEntities();
                        for (ExtendedDataEntity dataEntity:dataEntities) {
                            DynamicObject inContractBill = dataEntity.getDataEntity();
                            // 判断开票申请是否存在
                            String billNo = inContractBill.getString("billno");
                            // An invoice application is matched in sim_original_bill by textfield1
                            // equal to the contract's billno and orgid equal to the contract's org
                            // key.
                            QFilter billNoQFilter = new QFilter("textfield1","=",billNo);
                            QFilter orgQFilter = new QFilter("orgid", "=", inContractBill.getDynamicObject("org").getPkValue());
                            boolean isInvoiceExist = QueryServiceHelper.exists(
                                    "sim_original_bill",
                                    new QFilter[]{billNoQFilter,orgQFilter});
                            if (isInvoiceExist){
                                //存在警告提示
                                this.addWarningMessage(dataEntity, String.format(
                                        ResManager.loadKDString(
                                                "合同已存在开票申请记录，反审核可能会对财务做账产生影响",
                                                "InContractOp_15",
                                                "pmgt-pmct-opplugin"),billNo));
                            }
                        }
                    }
                }
            }

            // Blocks the operation when collection items with a collected amount above zero exist.
            // The lookup depends on whether the bill has collection plan rows.
            private void checkContractCollectItem() {
                ExtendedDataEntity[]dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity:dataEntities) {
                    DynamicObject inContractBill = dataEntity.getDataEntity();
                    DynamicObjectCollection inContPayPlanEntries = inContractBill.getDynamicObjectCollection("incontpayplanentry");
                    if (inContPayPlanEntries.isEmpty()){
                        //2、收款计划没有分录的情况下,反审核/解除转让校验，合同收款历史核算数据中是否存在核算金额，有则禁止操作"自动生成"的业务
                        QFilter contractPkFilter = new QFilter("sourcebill","=",inContractBill.getPkValue());
                        QFilter collectedAmtFilter = new QFilter("collectedcomamt",">",BigDecimal.ZERO);
                        QFilter autoGeneratedFilter = new QFilter("autogenerated", "=",true);
                        DynamicObject[]contractCollectItems = BusinessDataServiceHelper.load(
                                "pmbs_contractcollectitem","id",
                                new QFilter[]{contractPkFilter,collectedAmtFilter,autoGeneratedFilter});
                        // Only the count of loaded items matters; their id values are not read.
                        if (contractCollectItems != null && contractCollectItems.length > 0 ){
                            this.addErrorMessage(dataEntity,ResManager.loadKDString("反审核失败，该合同已经发生收款。","InContractOp_4",
                                    "pmgt-pmct-opplugin"));
                        }
                    } else {
                        //1、收款计划有分录的情况下,反审核/解除转让校验，如果已产生历史核算数据不允许进行操作校验
                        for (int i = 0; i < inContPayPlanEntries.size(); i++) {
                            DynamicObject contPayPlan = inContPayPlanEntries.get(i);
                            QFilter contractPkFilter = new QFilter("sourcebill","=",contPayPlan.getPkValue());
                            QFilter collectedAmtFilter = new QFilter("collectedcomamt",">",BigDecimal.ZERO);
                            DynamicObject[]contractCollectItems = BusinessDataServiceHelper.load("pmbs_contractcollectitem",
                                    "id",new QFilter[]{contractPkFilter,collectedAmtFilter});
                            if (contractCollectItems != null && contractCollectItems.length > 0 ){
                                this.addErrorMessage(dataEntity,String.format(ResManager.loadKDString(
                                        "反审核失败，第%s行收款计划已经发生收款。","InContractOp_5",
                                        "pmgt-pmct-opplugin"),i+1));
                            }
                        }
                    }
                }
            }
        });
        // Looks for an existing validator whose operate key is unaudit or dounsign. If one is
        // found, ContractValidator is added once after the loop.
        boolean isAddValid = false;
        for (AbstractValidator val:validators) {
            String key = val.getOperateKey();
            if ("unaudit".equals(key) || "dounsign".equals(key)){
                isAddValid = true;
            }
        }
        if (isAddValid){
            e.getValidators().add(new ContractValidator());
        }
    }
}
