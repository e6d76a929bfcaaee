/*
 * Runs as an operation plugin on settlement bills and keeps the bills' outsourced contract and
 * contract listings in step with audit and unaudit. Before the transaction it limits submit, audit
 * and unaudit to one bill at a time. It also stops unaudit when a pmco_contractcost entry refers
 * to the bill. After audit or unaudit it reloads each bill, gathers its nested list entries, and
 * adds or subtracts their quantity, tax-inclusive amount and tax on the linked pmct_contractlist
 * records. reverseWritingToContract applies the same add-or-subtract rule to six totals on the
 * linked pmct_outcontract record, with the direction chosen by the isAudit flag its caller passes.
 */
package kd.pmgt.pmct.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmct.opplugin.validator.OutContractSettleValidator;

public class OutContractSettleOp extends AbstractContractSettleOp {


	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Keys added here are loaded into the bills that the later events receive; dropping one
		// leaves that value unloaded for any code that reads it.
		List<String> fields = e.getFieldKeys();
		fields.add("begindate");
		fields.add("billstatus");
		fields.add("contract");
		fields.add("listentry");
		fields.add("contpartb");
		fields.add("conttotaloftaxamount");
		fields.add("totalsettleoftaxamount");

	}

	/**
	 * 添加控件输入值合法性校验
	 * 
	 * @param e
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		 // The validator is appended to the list the platform already holds, so validators
		 // registered earlier stay in place.
		 e.getValidators().add(new OutContractSettleValidator());
	}

	/**
	 * 反写结算金额到合同中
	 * */
	@Override
	public void reverseWritingToContract(boolean isAudit,DynamicObject settle) {
		//处理修改合同
		DynamicObject contract = BusinessDataServiceHelper.loadSingle(settle.getDynamicObject("contract").getPkValue(), "pmct_outcontract", Stream.of("totalcalofamt","totalcaloftaxamt","totalnotcalofamt","totalnotcaloftaxamt",
				"totalsettleamount","totalsettleoftaxamount").collect(Collectors.joining(",")));
		// The two settle totals are read into locals before the branch, while the other four
		// totals are read inline; in both branches each contract field meets the matching settle
		// field once.
		BigDecimal totalSettleAmount = contract.getBigDecimal("totalsettleamount");
		BigDecimal totalSettleOfTaxAmount =  contract.getBigDecimal("totalsettleoftaxamount");
		BigDecimal settleAmount =  settle.getBigDecimal("settleamount");
		BigDecimal settleOfTaxAmount =  settle.getBigDecimal("settleoftaxamount");
		// Worked example: with a contract totalsettleamount of 1000 and a settleamount of 200,
		// audit stores 1200 and unaudit stores 800, so an audit followed by an unaudit restores
		// 1000 only if the settle amounts did not change in between.
		if(isAudit) {
			 contract.set("totalsettleamount" , totalSettleAmount.add(settleAmount));
			 contract.set("totalsettleoftaxamount" ,totalSettleOfTaxAmount.add(settleOfTaxAmount));
			 contract.set("totalcalofamt" , contract.getBigDecimal("totalcalofamt").add(settle.getBigDecimal("calofamt")));
			 contract.set("totalcaloftaxamt" , contract.getBigDecimal("totalcaloftaxamt").add(settle.getBigDecimal("caloftaxamt")));
			 contract.set("totalnotcalofamt" , contract.getBigDecimal("totalnotcalofamt").add(settle.getBigDecimal("notcalofamt")));
			 contract.set("totalnotcaloftaxamt" ,contract.getBigDecimal("totalnotcaloftaxamt").add(settle.getBigDecimal("notcaloftaxamt")));
		}else {
			 contract.set("totalsettleamount" , totalSettleAmount.subtract(settleAmount));
			 contract.set("totalsettleoftaxamount" ,totalSettleOfTaxAmount.subtract(settleOfTaxAmount));
			 contract.set("totalcalofamt" , contract.getBigDecimal("totalcalofamt").subtract(settle.getBigDecimal("calofamt")));
			 contract.set("totalcaloftaxamt" , contract.getBigDecimal("totalcaloftaxamt").subtract(settle.getBigDecimal("caloftaxamt")));
			 contract.set("totalnotcalofamt" , contract.getBigDecimal("totalnotcalofamt").subtract(settle.getBigDecimal("notcalofamt")));
			 contract.set("totalnotcaloftaxamt" , contract.getBigDecimal("totalnotcaloftaxamt").subtract(settle.getBigDecimal("notcaloftaxamt")));
		}
		//更新合同结算金额
		SaveServiceHelper.save(new DynamicObject[]{contract});
	}

	/**
	 * 校验
	 * 
	 * @param e
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// 事务中对合同结算单提交、审核和反审核操作前进行简单的校验
		final String operateKey = e.getOperationKey();

		//提交、审核、反审核校验，提交的多张单据 日期校验
		if (operateKey.equals("submit") || operateKey.equals("audit") || operateKey.equals("unaudit")) {
			// Only bills that passed validation are counted here.
			List<ExtendedDataEntity> settleBills = e.getValidExtDataEntities();
			if(settleBills.size()>1){
				// If there is more than one bill, the error is attached to the first bill only,
				// but cancelling stops the whole operation and skips the cost-reference check
				// below.
				addErrMessage(settleBills.get(0), ResManager.loadKDString("由于存在日期校验，提交、审核和反审核操作每次只能操作一张单据。", "OutContractSettleOp_0", "pmgt-pmct-opplugin"));
				e.cancel = true;
				return;
			}
		}
		// This check runs for every operation key but acts only on unaudit.
		contractCostLimit(e);
	}

	/**
	 * 校验成本分摊合同是否引用，被引用不能反审核。
	 * */
	private void contractCostLimit(BeforeOperationArgs e) {
		final String operateKey = e.getOperationKey();
		if(operateKey.equals("unaudit")){
			List<ExtendedDataEntity> settleBills = e.getValidExtDataEntities();
			for (final ExtendedDataEntity entity : settleBills) {
				DynamicObject dataEntity = entity.getDataEntity();
				// The cast assumes the bill's primary key is a Long, because it is compared with
				// the Long settleid values below.
				Long pkValue = (Long) dataEntity.getPkValue();
				// With a null filter this loads pmco_contractcost bills carrying only the bill
				// number and the entry settle ids, and it scans them once for each settlement
				// bill.
				final DynamicObject[] contractCostList = BusinessDataServiceHelper.load("pmco_contractcost", "billno,entryentity.settleid", null);
				if ( contractCostList.length > 0) {
					for (DynamicObject contractCost : contractCostList) {
						DynamicObjectCollection entryentity = contractCost.getDynamicObjectCollection("entryentity");
						for (DynamicObject entry : entryentity) {
							Long settleid = entry.getLong("settleid");
							// Each matching entry adds its own error, so a bill referenced by two
							// cost bills reports two messages; once set, cancel is never reset.
							if (settleid .equals(pkValue)){
								String formatText = String.format(ResManager.loadKDString("%1$s：当前单据已被合同成本分摊【%2$s】引用，不能反审核。", "OutContractSettleOp_4", "pmgt-pmct-opplugin"), dataEntity.getString("billno"),contractCost.getString("billno"));
								addErrMessage(entity, formatText);
								e.cancel = true;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 
	 * 审核或反审核后，反写合同清单的结算数量和金额
	 * 
	 * @param e
	 */
	@Override
	public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		final String operation = e.getOperationKey();
		// e.getDataEntities holds the operation's bills, and each one is reloaded by id with the
		// full pmct_outcontract_settle type so its listmodelentry rows and their nested listentry
		// rows are available.
		DynamicObject[] settleBills= e.getDataEntities();
		List<DynamicObject> settleBillList = Arrays.asList(settleBills);
		List<DynamicObject> listingEntrys = settleBillList.stream().flatMap(settleBill -> {
			String billId=settleBill.getString("id");
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, EntityMetadataCache.getDataEntityType("pmct_outcontract_settle"));
			DynamicObjectCollection listModelEntryObjs = bill.getDynamicObjectCollection("listmodelentry");
			return listModelEntryObjs.stream();
		})
				.flatMap(modelObj -> modelObj.getDynamicObjectCollection("listentry").stream())
				.collect(Collectors.toList());

        // Any other operation key leaves the listings untouched, although the reload above has
        // already run.
        if ("audit".equals(operation)){
          updateListing(listingEntrys,true);
        }else if ("unaudit".equals(operation)){
          updateListing(listingEntrys,false);
        }
	}

    private void updateListing(List<DynamicObject> listingEntrys,boolean isaudit) {
        List<DynamicObject> listingArr = new ArrayList<>();
		// The sign lets a single formula serve both directions: with thisqty 5 and lstsettleqty
		// 20, audit stores 25 and unaudit stores 15.
		BigDecimal coefficient;
		if(isaudit){
			coefficient=BigDecimal.ONE;
		}else{
        	coefficient = BigDecimal.valueOf(-1L);
		}
		listingEntrys.forEach(obj -> {
            final BigDecimal thisQty = coefficient.multiply(obj.getBigDecimal("thisqty"));
            final BigDecimal thisOfTaxAmount = coefficient.multiply(obj.getBigDecimal("thisoftaxmount"));
            DynamicObject listing = obj.getDynamicObject("listing");
            String listingId = listing.getString("id");
            // Each entry loads its own copy of the listing it references through its listing
            // field.
            final DynamicObject listingObj = BusinessDataServiceHelper.loadSingle(listingId, "pmct_contractlist");
			listingObj.set("lstsettleqty" , thisQty.add(listingObj.getBigDecimal("lstsettleqty")));
			final BigDecimal settleOfTaxAmount = thisOfTaxAmount.add(listingObj.getBigDecimal("lstsettleoftaxamount"));
			listingObj.set("lstsettleoftaxamount" , settleOfTaxAmount);
			// Tax uses an explicit add or subtract instead of the coefficient, which has the same
			// effect as multiplying by plus or minus one.
			if(isaudit){
				listingObj.set("lstsettletaxamt"  , listingObj.getBigDecimal("lstsettletaxamt").add(obj.getBigDecimal("thistax")));
			}else {
				final BigDecimal lstSettleTaxAmt = listingObj.getBigDecimal("lstsettletaxamt");
				listingObj.set("lstsettletaxamt" , lstSettleTaxAmt.subtract(obj.getBigDecimal("thistax")));
			}
            listingArr.add(listingObj);
        });
        // With no list entries nothing is saved; otherwise every listing is saved in one call,
        // using the first listing's type because all were loaded as pmct_contractlist.
        if (listingArr.size() > 0) {
            SaveServiceHelper.save(listingArr.get(0).getDataEntityType(), listingArr.toArray(new DynamicObject[listingArr.size()]));
        }
    }

	/**
	 * 
	 * 添加联动错误提示
	 * 
	 * @param dataEntity
	 *            当前行
	 * @param errMsg
	 *            错误消息
	 */
	private void addErrMessage(final ExtendedDataEntity dataEntity, final String errMsg) {
		final Object pkId = dataEntity.getDataEntity().getPkValue();
		final int dataIndex = dataEntity.getDataEntityIndex();
		// Row index 0 ties the error to the bill as a whole rather than to one of its entry rows.
		final int rowIndex = 0;
		final ErrorLevel errorLevel = ErrorLevel.Error;
		// The error title comes from a loaded resource string and the level is Error, and adding
		// it to operationResult is what shows the message against the bill's key and index.
		final ValidationErrorInfo errInfo = new ValidationErrorInfo("", pkId, dataIndex, rowIndex, "BeforeExecuteOperationTransactionSample", ResManager.loadKDString("日期检查", "OutContractSettleOp_3", "pmgt-pmct-opplugin"), errMsg, errorLevel);
		this.operationResult.addErrorInfo(errInfo);
	}
}
