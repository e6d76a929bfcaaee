/*
 * Operation plug-in for outgoing contract bills that keeps a bill's contract status, its signing
 * record and its links to bid notices in step with each operation. onPreparePropertys widens the
 * set of fields loaded, onAddValidators registers the checks that run on submit and audit, and
 * beginOperationTransaction dispatches on the operation key to one begin method per operation.
 * Each begin method looks up the target status by number in pmct_contractstatus and sets it on the
 * bill. Some begin methods also write related records in the same transaction: pmct_contsign
 * signing records (collected in a list and saved in one batch after the loop), pmbs_bidmessage
 * contract-code rows and contract pay items.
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
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.common.enums.AgreementStatusEnum;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmct.opplugin.validator.ContractValidator;

/**
 * The operation framework calls the overridden hooks with the bills of the current operation; the
 * class keeps no state between calls, and every list it builds is local to one call.
 */
public class OutContractOp extends AbstractOperationServicePlugIn {

	 /**
	  * The dispatch switch uses this constant, while onAddValidators compares against the same
	  * text written as a literal, so both must change together.
	  */
	 private static final String OPERATION_DOUNSIGN = "dounsign";
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Keys added here are loaded into the entities handed to the validators and to
		// beginOperationTransaction. The save and submit paths and the validator read fields from
		// those entities without reloading, so a field they use must appear in this list.
		List<String> fields = e.getFieldKeys();
		fields.add("contractstatus");
		fields.add("originalamount");
		fields.add("originaloftaxamount");
		fields.add("totaloftaxamount");
		fields.add("totalamount");
		fields.add("signdate");
		fields.add("signaddress");
		fields.add("signaddressdetail");
		fields.add("auditassign");
		fields.add("partaperson");
		fields.add("partaphone");
		fields.add("partbperson");
		fields.add("partbphone");
		fields.add("partotherperson");
		fields.add("partotherphone");
		fields.add("strategicagreement"); // 战略协议
		fields.add("contracttype");
		fields.add("org");
		fields.add("bidresult");
		fields.add("partb");
		fields.add("project");
		fields.add("outcontpayplanentry");
		fields.add("ismulticontract");
		fields.add("conplanitemid");
		fields.add("paydirection");
		fields.add("electronicsign"); // 电子签署
		fields.add("multipartsettlement"); // 多方结算
		// Loads the row sequence of the pay plan entry along with the entry itself.
		fields.add("outcontpayplanentry.seq");
		fields.add("auditassign"); // 已提交签约详情
		fields.add("signdate"); // 签约日期
		fields.add("contorgscope");
		fields.add("contproscope");
		fields.add("signdate"); // 签约日期
		fields.add("modelname");
	    fields.add("sysnumber");
	    fields.add("ismulticurrency"); // 使用多币别
	    fields.add("currency"); // 签约币别
	    fields.add("exratetable"); // 汇率表
	    fields.add("exchangerate"); // 汇率
	    fields.add("exchangedate"); // 汇率日期
	    fields.add("ctrlstrategy");
	    fields.add("nodesettingsource");
	    fields.add("nodesetting");
		// The current and last tax-rate pairs are listed so the audit path can copy one pair into
		// the other.
		fields.add("taxrate");
		fields.add("avgtaxrate");
		fields.add("lsttaxrate");
		fields.add("lstavgtaxrate");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		String operateKey = e.getOperationKey();
		DynamicObject[] billEntities = e.getDataEntities();
		switch (operateKey) {
		case "save":
			beginSaveOperation(billEntities);
			break;
		case "submit":
			beginSubmitOperation(billEntities);
			break;
		case "unsubmit":
			beginUnsubmitOperation(billEntities);
			break;
		case "audit":
			beginAuditOperation(billEntities);
			break;
		case "unaudit":
			beginUnauditOperation(billEntities);
			break;
		case OPERATION_DOUNSIGN:
			beginDoUnSignOperation(billEntities);
			break;
		case "delete":
			beginDeleteOperation(billEntities);
			break;
		default:
			break;
		}
	}

	/**
	 * Derives the contract status from billstatus. An unchecked bill becomes in-audit. A checked
	 * bill with signing details (auditassign) becomes running and has its signing record queued. A
	 * checked bill without them becomes approved. Any other billstatus leaves contractstatus
	 * unchanged. Nothing is saved here except the queued signing records, because the framework's
	 * own save writes the bill.
	 */
	protected void beginSaveOperation(DynamicObject[] billEntities) {
		ORM orm = ORM.create();
		List<DynamicObject> consignList = new ArrayList<>(billEntities.length);
		for (DynamicObject contractBill : billEntities) {
		    // The totals are always overwritten with the original amounts, so edits to totalamount
		    // or totaloftaxamount on the bill do not survive a save.
		    contractBill.set("totalamount",contractBill.get("originalamount"));
		    contractBill.set("totaloftaxamount",contractBill.get("originaloftaxamount"));
			if (StatusEnum.UNCHECKED.getValue().equals(contractBill.getString("billstatus"))) {
				// Each branch queries pmct_contractstatus by number once per bill; loadSingle
				// returns null when no row matches, and that null is then written into
				// contractstatus.
				QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.INAUDIT.getValue());
				DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id",
						new QFilter[] { contStatusFilter });
				contractBill.set("contractstatus", contStatusObj);
			} else if (StatusEnum.CHECKED.getValue().equals(contractBill.getString("billstatus"))) {
				if (contractBill.getBoolean("auditassign")) { // 已填写签约详情
					QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.RUNNING.getValue());
					DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id",
							new QFilter[] { contStatusFilter });
					contractBill.set("contractstatus", contStatusObj);
					updateSignContractInfo(contractBill, consignList);
				} else {
					QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.APPROVED.getValue());
					DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id",
							new QFilter[] { contStatusFilter });
					contractBill.set("contractstatus", contStatusObj);
				}
			}
			// Runs for every bill whatever its status, so bid-notice links are rebuilt on each
			// save.
			setBidMessage(orm, contractBill);
		}
		// New signing records have no primary key yet, so an id is generated from the
		// pmct_contsign type before the batch save. Records loaded from the database keep their
		// existing id.
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmct_contsign");
		consignList.forEach(consign -> {
			if (consign.getPkValue() == null) {
				consign.set("id", orm.genLongId(dt));
			}
		});
		SaveServiceHelper.save(consignList.toArray(new DynamicObject[0]));
	}

	/**
	 * Submit always moves the bill to in-audit, copies the original amounts into the totals as
	 * save does, and refreshes the bid-notice links; the status row is fetched before
	 * setBidMessage but is set after it, and the two do not touch the same field.
	 */
	protected void beginSubmitOperation(DynamicObject[] billEntities) {
		ORM orm = ORM.create();
		for (DynamicObject contractBill : billEntities) {
            contractBill.set("totalamount",contractBill.get("originalamount"));
            contractBill.set("totaloftaxamount",contractBill.get("originaloftaxamount"));
			QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.INAUDIT.getValue());
			DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id",
					new QFilter[] { contStatusFilter });
			setBidMessage(orm, contractBill);
			contractBill.set("contractstatus", contStatusObj);
		}
	}

	/**
	 * Unsubmit returns the contract to draft and saves each bill on its own inside the loop.
	 */
	protected void beginUnsubmitOperation(DynamicObject[] billEntities) {
		for (DynamicObject contractBill : billEntities) {
			QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.INDRAFT.getValue());
			DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id",
					new QFilter[] { contStatusFilter });
			contractBill.set("contractstatus", contStatusObj);
			SaveServiceHelper.save(contractBill.getDynamicObjectType(), new DynamicObject[] { contractBill });
		}
	}
	
	/**
	 * Audit reloads each bill in full by primary key, so fields missing from onPreparePropertys
	 * are available. The status is first set to approved and then overridden to running when
	 * signing details are present. The current tax rates are copied into the last-audited fields.
	 */
	protected void beginAuditOperation(DynamicObject[] billEntities) {
		List<DynamicObject> consignList = new ArrayList<>(1);
		for (DynamicObject contractBill : billEntities) {
			// Reassigning the loop variable does not replace the element in billEntities; only the
			// reloaded copy is changed and saved here.
			contractBill = BusinessDataServiceHelper.loadSingle(contractBill.getPkValue(),contractBill.getDynamicObjectType());
			QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.APPROVED.getValue());
			DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id",
					new QFilter[] { contStatusFilter });
			contractBill.set("contractstatus", contStatusObj);
			contractBill.set("lsttaxrate", contractBill.get("taxrate"));
			contractBill.set("lstavgtaxrate", contractBill.get("avgtaxrate"));
			if(contractBill.getBoolean("auditassign")) {
				contStatusFilter = new QFilter("number", "=", ContractStatusEnum.RUNNING.getValue());
				contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id",
						new QFilter[] { contStatusFilter });
				contractBill.set("contractstatus", contStatusObj);
			}
			// Unlike save, audit queues a signing record whether or not auditassign is set, so
			// every audited contract gets a pmct_contsign row created or refreshed.
			updateSignContractInfo(contractBill, consignList);
			
			// The bill is written before ContractPayItemHelper.save and written again by update
			// after it, so the stored bill reflects the state after the pay items are generated.
			SaveServiceHelper.save(contractBill.getDynamicObjectType(), new DynamicObject[] { contractBill });
			
			//更新合同付款单项
			ContractPayItemHelper.save(contractBill,PayPlanSourceEnum.CONTRACT);
			SaveServiceHelper.update(contractBill);
		}
		// Ids are generated for new signing records after the loop, and all of them are then saved
		// in one call, as in the save path.
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmct_contsign");
		ORM orm = ORM.create();
		consignList.forEach(consign -> {
			if (consign.getPkValue() == null) {
				consign.set("id", orm.genLongId(dt));
			}
		});
		SaveServiceHelper.save(consignList.toArray(new DynamicObject[0]));
	}

	/**
	 * Unaudit returns the contract to draft. It clears the party and address details only when
	 * signing details were filled in; unlike dounsign, it keeps signdate.
	 */
	protected void beginUnauditOperation(DynamicObject[] billEntities) {
		for (DynamicObject contractBill : billEntities) {
			contractBill = BusinessDataServiceHelper.loadSingle(contractBill.getPkValue(),contractBill.getDynamicObjectType());
			QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.INDRAFT.getValue());
			DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id",
					new QFilter[] { contStatusFilter });
			contractBill.set("contractstatus", contStatusObj);
			if(contractBill.getBoolean("auditassign")) {
				contractBill.set("signaddress", null);
			    contractBill.set("signaddressdetail", null);
			    contractBill.set("partaperson", null);
			    contractBill.set("partaphone", null);
			    contractBill.set("partbperson", null);
			    contractBill.set("partbphone", null);
			    contractBill.set("partotherperson", null);
			    contractBill.set("partotherphone", null);
			}
			// The pay items are deleted, and then every pay-plan row's conplanitemid is reset to
			// 0. This keeps the rows from pointing at items that no longer exist, and audit can
			// generate them again.
			ContractPayItemHelper.delete(contractBill);
			DynamicObjectCollection payPlanEntry = contractBill.getDynamicObjectCollection("outcontpayplanentry");
			if(payPlanEntry.size()>0) {
		     	for(DynamicObject plan : payPlanEntry) {
		     		plan.set("conplanitemid", 0L);
		     	}
			}
			SaveServiceHelper.save(contractBill.getDynamicObjectType(), new DynamicObject[] { contractBill });
		}
	}

	/**
	 * Dounsign sets the contract back to approved and clears signdate and all party and address
	 * fields, whatever auditassign holds. The reloaded bills are collected and saved in one batch
	 * after the loop. The pmct_contsign record and auditassign itself are not touched here.
	 */
	protected void beginDoUnSignOperation(DynamicObject[] billEntities) {
		List<DynamicObject> contList = new ArrayList<DynamicObject>(billEntities.length);
		
		for (DynamicObject contractBill : billEntities) {
			contractBill = BusinessDataServiceHelper.loadSingle(contractBill.getPkValue(),contractBill.getDynamicObjectType());
			QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.APPROVED.getValue());
			DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id",
					new QFilter[] { contStatusFilter });
			contractBill.set("contractstatus", contStatusObj);
			contractBill.set("signdate", null);
			contractBill.set("signaddress", null);
			contractBill.set("signaddressdetail", null);
			contractBill.set("partaperson", null);
			contractBill.set("partaphone", null);
			contractBill.set("partbperson", null);
			contractBill.set("partbphone", null);
			contractBill.set("partotherperson", null);
			contractBill.set("partotherphone", null);
			contList.add(contractBill);
		}
		SaveServiceHelper.save(contList.toArray(new DynamicObject[0]));
	}
	
	/**
	 * Delete reloads each bill and removes this contract from the contractcode entry of every bid
	 * notice in its bidresult field. The bill itself is deleted by the framework.
	 */
	protected void beginDeleteOperation(DynamicObject[] billEntities) {
		for (DynamicObject contractBill : billEntities) {
			contractBill = BusinessDataServiceHelper.loadSingle(contractBill.getPkValue(),contractBill.getDynamicObjectType());
			DynamicObjectCollection bidResultEntry = contractBill.getDynamicObjectCollection("bidresult");
			//清理中标通知书里的合同编码
			List<Object> bidId = new ArrayList<Object> (10);
			for (DynamicObject bidResult : bidResultEntry) {
				if (bidResult!=null) {
					// fbasedataid_id of a multi-select base-data row holds the id of the selected
					// bid notice; null rows are skipped.
					bidId.add(bidResult.get("fbasedataid_id"));
				}
			}
			DynamicObject[] bids = BusinessDataServiceHelper.load(bidId.toArray(), EntityMetadataCache.getDataEntityType("pmbs_bidmessage"));
			if (bids==null || bids.length==0 ) {
				// A bill whose bid notices load nothing is skipped, and no save is issued for it.
				continue;
			}
			for (DynamicObject bid : bids) {

				DynamicObjectCollection contractEntry = bid.getDynamicObjectCollection("contractcode");
				for (DynamicObject dy : contractEntry) {
					// Only the first matching row in each notice is removed; the break stops the
					// iteration right after the removal, so the loop never continues over the
					// collection it just modified.
					if (dy!=null && dy.get("fbasedataid_id").equals(contractBill.getPkValue())) {
						contractEntry.remove(dy);
						break;
					}
				}
			}
			SaveServiceHelper.save(bids);
		}
		
		
	}
	//将中标通知书的合同编号 关联写入
	public boolean setBidMessage(ORM orm,DynamicObject contractBill) {
		//先判断有没有相同的，有就删除
		QFilter contractCodeFilter = new QFilter("contractcode.fbasedataid_id","in",contractBill.getPkValue());
		DynamicObject[] bidEntry = BusinessDataServiceHelper.load("pmbs_bidmessage", "contractcode", new QFilter[]{contractCodeFilter});
		if (bidEntry!=null && bidEntry.length>0) {
			for(DynamicObject bidResult:bidEntry) {
				if (bidResult==null) {
					continue;
				}
				DynamicObjectCollection outContractEntry = bidResult.getDynamicObjectCollection("contractcode");
				for (DynamicObject outContract : outContractEntry) {
					if (outContract==null) {
						continue;
					}
					// As in delete, only the first matching row per notice is removed, and the
					// break leaves the loop right after the removal.
					if (outContract.get("fbasedataid_id").equals(contractBill.getPkValue())) {
						outContractEntry.remove(outContract);
						break;
					}
				}
			}
			SaveServiceHelper.save(bidEntry);
		}
		
		// Step two re-links only when bidresult has rows and an audited pmfs_supplierident exists
		// for the contract's project. The project must therefore be set whenever bidresult is not
		// empty, because its primary key is read here.
		DynamicObjectCollection bidResultEntry = contractBill.getDynamicObjectCollection("bidresult");
		DynamicObject project = contractBill.getDynamicObject("project");
		if (!bidResultEntry.isEmpty()) {
			QFilter statusFilter = new QFilter("billstatus","=",StatusEnum.CHECKED.getValue());
			QFilter projectFilter = new QFilter("project.id","=",project.getPkValue());
			DynamicObject supplierIdent = BusinessDataServiceHelper.loadSingle("pmfs_supplierident", "id", new QFilter[]{statusFilter,projectFilter});
			if(supplierIdent != null) {
				List<Object> bidId = new ArrayList<Object> (10);
				for (DynamicObject bidResult : bidResultEntry) {
					if (bidResult!=null) {
						bidId.add(bidResult.get("fbasedataid_id"));
					}
				}
				DynamicObject[] bids = BusinessDataServiceHelper.load(bidId.toArray(), EntityMetadataCache.getDataEntityType("pmbs_bidmessage"));
				if (bids==null || bids.length==0 ) {
					// This is the only path that returns true; every other path ends in false, and
					// the callers in this class ignore the result.
					return true;
				}
				boolean flag = true;
				for (DynamicObject bid : bids) {
					DynamicObjectCollection contractEntry = bid.getDynamicObjectCollection("contractcode");
					for (DynamicObject dy : contractEntry) {
						if (dy!=null && dy.get("fbasedataid_id").equals(contractBill.getPkValue())) {
							flag = false;
							break;
						}
					}
					if (flag) {
						// The new contractcode row is built from the collection's own type, given
						// a generated pkid, and holds both the contract object and its id,
						// matching how existing rows are read through fbasedataid_id.
						DynamicObjectType dt = contractEntry.getDynamicObjectType();
						DynamicObject object = new DynamicObject(dt);
						object.set("pkid",orm.genLongId(dt));
						object.set("fbasedataid",contractBill);
						object.set("fbasedataid_id",contractBill.getPkValue());
						contractEntry.add(object);
					}
				}
				SaveServiceHelper.save(bids);
			}
		}
		return false;
	}

	/**
	 * Finds the pmct_contsign record for the contract by its contract field. If there is none, it
	 * creates one with the contract id and temporary-save status. It then copies the nine signing
	 * fields from the bill and adds the record to consignList. The caller assigns ids and saves
	 * the list.
	 */
	private void updateSignContractInfo(DynamicObject contractBill, List<DynamicObject> consignList) {
		String select = "signdate, signaddress, signaddressdetail, partaperson, "
				+ "partaphone, partbperson, partbphone, partotherperson, partotherphone";
		QFilter qFilter = new QFilter("contract", "=", contractBill.getPkValue());
		// Only the listed signing fields are loaded for an existing record; those are the fields
		// this method overwrites.
		DynamicObject newdata = BusinessDataServiceHelper.loadSingle("pmct_contsign", select, new QFilter[] {qFilter});
		if (newdata == null) {
			DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmct_contsign");
			newdata = new DynamicObject(dt);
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
		consignList.add(newdata);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		List<AbstractValidator> validators = e.getValidators();
		e.getValidators().add(new ContractSubmitValidator());
		boolean isAddValid = false;
		for (AbstractValidator validator : validators) {
			String key = validator.getOperateKey();
			if ("unaudit".equals(key) || "dounsign".equals(key)) {
				isAddValid = true;
			}
		}
		if (isAddValid) {
			e.getValidators().add(new ContractValidator());
		}
	}

	/**
	 * For submit, the checks are nested: a missing pay plan or a mismatched pay-plan total stops
	 * all later checks for that bill. An empty signdate does not stop them. Audit runs only the
	 * bidder comparison. Warnings are added with addWarningMessage, and errors with
	 * addErrorMessage.
	 */
	static class ContractSubmitValidator extends AbstractValidator {
		public void validate() {
			String key = this.getOperateKey();
			if (StringUtils.equals("submit", key)) {
				ExtendedDataEntity[] dataEntities = this.getDataEntities();
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject outContractBill = dataEntity.getDataEntity();
					DynamicObject contractType = outContractBill.getDynamicObject("contracttype");
					// The contract type is reloaded from pmct_conttype to read enable and
					// chargebyplan, so contracttype must be set on every submitted bill.
					contractType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(),"pmct_conttype");
					// A plan is required only when the type is enabled and charges by plan; either
					// flag false means no plan is demanded.
					boolean chargeByPlan = contractType.getBoolean("enable") && contractType.getBoolean("chargebyplan");
					boolean auditAssign = outContractBill.getBoolean("auditassign");
					if (auditAssign) { // 已填写签约详情
						Date signDate = outContractBill.getDate("signdate");
						if (signDate == null) {
							this.addErrorMessage(dataEntity, ResManager.loadKDString("提交失败，请按要求填写“签约日期", "OutContractOp_5", "pmgt-pmct-opplugin"));
						}
					}
					boolean isOpenedContract = outContractBill.getBoolean("openedcontract");
					DynamicObjectCollection outContPayPlanEntries = outContractBill
							.getDynamicObjectCollection("outcontpayplanentry");
					// 向右集成的合同是否需要付款计划？
					if (chargeByPlan && !isOpenedContract && outContPayPlanEntries.isEmpty()) {
						// The pay plan is demanded only for types that charge by plan and for
						// contracts not marked openedcontract; if it is missing, this is the only
						// error reported for the bill.
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("请填写付款计划。", "OutContractOp_2", "pmgt-pmct-opplugin"));
					} else {
						BigDecimal originalOfTaxAmount = outContractBill
								.getBigDecimal("originaloftaxamount");
						// Sums payamount over all plan rows, starting from zero. For example, rows
						// of 300 and 700 against an originaloftaxamount of 1000 pass, and 1000.00
						// also passes because compareTo ignores scale. Rows of 300 and 600 fail
						// with the mismatch error.
						BigDecimal totalPayAmount = outContPayPlanEntries.stream()
								.map(entry -> entry.getBigDecimal("payamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
						// An empty plan or an opened contract skips the sum comparison and goes
						// straight to the remaining checks.
						if (!outContPayPlanEntries.isEmpty() && !isOpenedContract
								&& totalPayAmount.compareTo(originalOfTaxAmount) != 0) {
							this.addErrorMessage(dataEntity, ResManager.loadKDString("提交失败，付款计划含税金额合计不等于含税合同总金额，请修改。",
									"OutContractOp_3", "pmgt-pmct-opplugin"));
						} else {
							DynamicObjectCollection bidEntry = outContractBill.getDynamicObjectCollection("bidresult");
							if (bidEntry != null && !bidEntry.isEmpty()) {
								DynamicObject partB = outContractBill.getDynamicObject("partb");
								for (DynamicObject bidResult : bidEntry) {
									if (bidResult == null) {
										continue;
									}
									// Each bid row loads its notice separately. The break stops at
									// the first notice whose winning bidder differs from party B,
									// so the warning appears at most once per bill. Party B must
									// be set whenever a notice has a winning bidder.
									DynamicObject bid = BusinessDataServiceHelper.loadSingle(bidResult.get("fbasedataid_id"),EntityMetadataCache.getDataEntityType("pmbs_bidmessage"));
									DynamicObject succeedBidder = bid.getDynamicObject("succeedbidder");
									if (succeedBidder != null
											&& (!succeedBidder.getPkValue().equals(partB.getPkValue()))) {
										this.addWarningMessage(dataEntity,
												ResManager.loadKDString("合同乙方与招标结果不同，请确认是否继续提交！",
														"OutContractOp_1", "pmgt-pmct-opplugin"));
										break;
									}
								}
							}
							Object strategicAgreement = outContractBill.get("strategicagreement");
							// Only when no strategic agreement is chosen does it look for an
							// effective agreement covering the bill's organisation and contract
							// type; a match gives a warning, not an error.
							if (strategicAgreement == null) {
								Object contractTypeId = outContractBill.get("contracttype_id");
								Object orgId = outContractBill.get("org_id");
								QFilter orgFilter = new QFilter("orgscopeentry.scopeorg", "=", orgId);
								QFilter contractTypeFilter = new QFilter("agreementtype", "=", contractTypeId);
								QFilter effectingFilter = new QFilter("agreementstate", "=",
										AgreementStatusEnum.EFFECTING.getValue());
								boolean exists = QueryServiceHelper.exists("pmct_strategicagreement",
										new QFilter[] { orgFilter, contractTypeFilter, effectingFilter });
								if (exists) {
									this.addWarningMessage(dataEntity, ResManager.loadKDString(
											"本项内容属于战略协议范畴，请确认是否不按战略协议执行！", "OutContractOp_0", "pmgt-pmct-opplugin"));
								}
							}
							// Multi-party settlement needs at least one applicable organisation or
							// project; having either scope filled is enough.
							if (outContractBill.getBoolean("multipartsettlement")
									&& outContractBill.getDynamicObjectCollection("contorgscope").isEmpty()
									&& outContractBill.getDynamicObjectCollection("contproscope").isEmpty()) {
								this.addErrorMessage(dataEntity, ResManager.loadKDString("请设置本合同适用的组织或项目。",
										"OutContractOp_4", "pmgt-pmct-opplugin"));
							}
							
							
							DynamicObjectCollection listModelEntry = outContractBill.getDynamicObjectCollection("listmodelentry");
                            for(DynamicObject listModelEntryObj:listModelEntry){
                                // The seen-set is created anew for each list template, so the same
                                // system code in two different templates is allowed. Empty codes
                                // are ignored. Each repeat after the first occurrence adds its own
                                // error, so codes A, A, A in one template give two errors.
                                Set<String> sysNumSet = new HashSet<String>();
                                DynamicObjectCollection subListEntry = listModelEntryObj.getDynamicObjectCollection("sublistentry");
                                for(DynamicObject subListEntryObj:subListEntry){
                                    String sysNumber = subListEntryObj.getString("sysnumber");
                                    if(StringUtils.isNotEmpty(sysNumber)){
                                        if(!sysNumSet.contains(sysNumber)){
                                            sysNumSet.add(sysNumber);
                                            continue;
                                        }else{
                                            this.addErrorMessage(dataEntity,String.format(ResManager.loadKDString("清单模板“%1$s”下系统编码“%2$s”重复。", "OutContractOp_6", "pmgt-pmct-opplugin"),
                                                listModelEntryObj.getString("modelname"),sysNumber));
                                        }
                                    }
                                }

                            }
							
							// With multiple currencies, the four checks are independent and may
							// each add an error. An exchange rate of zero counts as missing, just
							// like null.
							boolean multiCurrency = outContractBill.getBoolean("ismulticurrency");
							if(multiCurrency){
							    // 使用多币别
							    DynamicObject exRateTable = outContractBill.getDynamicObject("exratetable");
							    if (exRateTable == null){
							        this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“汇率表”。", "OutContractOp_7", "pmgt-pmct-opplugin"));
							    }
							    DynamicObject currency = outContractBill.getDynamicObject("currency");
							    if(currency == null){
							        this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“签约币别”。", "OutContractOp_8", "pmgt-pmct-opplugin"));
							    }
							    BigDecimal exchangeRate = outContractBill.getBigDecimal("exchangerate");
							    if(exchangeRate == null || BigDecimal.ZERO.compareTo(exchangeRate) == 0){
							        this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“汇率”。", "OutContractOp_9", "pmgt-pmct-opplugin"));
							    }
							    Date exchangeDate = outContractBill.getDate("exchangedate");
							    if(exchangeDate == null){
							        this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“汇率日期”。", "OutContractOp_10", "pmgt-pmct-opplugin"));
							    }
							    
							}
						}
					}
				}
			}else if(StringUtils.equals("audit", key)) {
				// On audit, only the party-B versus winning-bidder warning is checked, using the
				// same per-notice loading and break as on submit.
				for (ExtendedDataEntity dataEntity : this.dataEntities) {
					DynamicObject bill = dataEntity.getDataEntity();
					DynamicObjectCollection bidEntry = bill.getDynamicObjectCollection("bidresult");
					if (bidEntry != null && !bidEntry.isEmpty()) {
						DynamicObject partB = bill.getDynamicObject("partb");
						for (DynamicObject bidResult : bidEntry) {
							if (bidResult == null) {
								continue;
							}
							DynamicObject bid = BusinessDataServiceHelper.loadSingle(bidResult.get("fbasedataid_id"),EntityMetadataCache.getDataEntityType("pmbs_bidmessage"));
							DynamicObject succeedBidder = bid.getDynamicObject("succeedbidder");
							if (succeedBidder != null
									&& (!succeedBidder.getPkValue().equals(partB.getPkValue()))) {
								this.addWarningMessage(dataEntity,
										ResManager.loadKDString("合同乙方与招标结果不同，请确认是否继续提交！",
												"OutContractOp_1", "pmgt-pmct-opplugin"));
								break;
							}
						}
					}
					
				}
			}
		}
	}
}
