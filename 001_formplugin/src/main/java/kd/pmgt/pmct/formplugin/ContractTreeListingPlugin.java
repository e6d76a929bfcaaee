/*
 * Manages a contract bill's listing editor: a card entry of listing templates (listmodelentry),
 * each owning a flat listing subentry (sublistentry), and a tree grid (treelistentry) that mirrors
 * the listings of the selected template. initTreeListEntry rebuilds the tree from the selected
 * template's listings, so tree row i and listing row i are kept at the same index and share one
 * id. Edits to tree fields are copied back to the listing field of the same name without its
 * "tree" prefix. Amount edits roll up to parent rows, then into the template row totals, then into
 * the header amounts and pay-plan rows. The page cache carries curModelRow, insertIndex, delIndex,
 * autoFlag and ismultirate between events, and curModelRow must be cached before any tree edit
 * reaches propertyChanged.
 */
package kd.pmgt.pmct.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmct.common.utils.ContractListingImportAndExportUtils;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

/**
 * @Description 合同分层树清单
 */
public class ContractTreeListingPlugin extends AbstractPmctBillPlugin
    implements RowClickEventListener, UploadListener, SelectRowsEventListener, BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * Key of the panel that holds the listing entries; it is shown or hidden from the contract
     * type, the isonlist flag and the number of templates.
     */
    private static final String LISTPANEL = "contractlistingpanel";

    /**
     * Wires three listeners. A row click on the template cards rebuilds the tree, a before-F7 on
     * the tree listing-code field filters the picker, and an after-F7 on the tree material field
     * derives tax rates. Each registration is skipped when its control is not found on the form.
     */
    @Override
    public void registerListener(EventObject e) {
        //注册分录的行单击事件监听器
        EntryGrid entryGrid = this.getView().getControl("listmodelentry");
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }
        // 对基础资料字段（树形下清单代码字段）添加F7事件监听
        BasedataEdit treeContList= this.getControl("treecontlistnumber");
        if(treeContList != null){
            treeContList.addBeforeF7SelectListener(this);
        }
        BasedataEdit treeMaterial= this.getControl("treematerial");
        if(treeMaterial != null){
            treeMaterial.addAfterF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The panel layout is only adjusted when a contract type is chosen; setIsShowListingPanel
        // below handles the case without one.
        DynamicObject contType = (DynamicObject) this.getModel().getValue("contracttype");
        if (contType != null) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection listConfigs = dataEntity.getDynamicObjectCollection("listmodelentry");
            if (listConfigs == null || listConfigs.isEmpty()) {
                this.getView().setVisible(Boolean.FALSE, new String[]{LISTPANEL});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{LISTPANEL});
                CardEntry cardEntry = this.getControl("listmodelentry");
                // The first card is selected by default so the user sees which template the
                // listing actions apply to.
                cardEntry.selectRows(0, true);
                // With one template the card strip is hidden, so no row click will ever arrive;
                // curModelRow is cached as "0" and the tree is built here instead, because later
                // handlers parse curModelRow from the cache.
                if (listConfigs.size() == 1) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"listmodelentry"});
                    this.getPageCache().put("curModelRow", "0");
                    this.initTreeListEntry(0);
                }

            }

            // The isonlist switch can only be edited when the contract type itself allows
            // listings.
            boolean isOnList = contType.getBoolean("isonlist");
            if (!isOnList) {
                this.getView().setEnable(false, new String[]{"isonlist"});
            } else {
                this.getView().setEnable(true, new String[]{"isonlist"});
            }
        }
        // Runs after the template setup above, so the isonlist value decides the final visibility
        // and may reset template tax rates and header amounts.
        setIsShowListingPanel();
        // Clears the dirty flag so values written while loading the form do not count as user
        // changes.
        getModel().setDataChanged(false);
    }

    /**
     * Clicking a template card makes it the current template: its index is cached as curModelRow,
     * which every tree-to-listing copy later reads, and the tree is rebuilt from that template's
     * listings.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control source = (Control) evt.getSource();
        if (StringUtils.equals("listmodelentry", source.getKey())) {
            int rowIndex = evt.getRow();
            this.getPageCache().put("curModelRow", String.valueOf(rowIndex));
            this.initTreeListEntry(rowIndex);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch(key) {
            // When the bill is saved without listings, tree rows are dropped and every template
            // row's rate and totals are set to zero, so no listing amounts remain on the bill at
            // save time.
            case "save":
            case"submit":
                boolean isonlist = (Boolean) this.getModel().getValue("isonlist");
                if (!isonlist) {
                    getModel().deleteEntryData("treelistentry");
                    int modelEntryRowCount = getModel().getEntryRowCount("listmodelentry");
                    for (int i = 0; i < modelEntryRowCount; i++) {
                        getModel().setValue("rowtaxrate", BigDecimal.ZERO, i);
                        getModel().setValue("rowamount", BigDecimal.ZERO, i);
                        getModel().setValue("rowtax", BigDecimal.ZERO, i);
                        getModel().setValue("rowoftax", BigDecimal.ZERO, i);
                    }
                }
                break;
            // The add-subordinate button is turned into the inserttreeentry operation. It needs
            // exactly one selected row as parent; with none or several a tip is shown. The
            // original operation is cancelled in every case, and when isTreeList returns false
            // nothing here runs and the operation proceeds.
            case "addsubordinate":
                TreeEntryGrid grid = this.getControl("treelistentry");
                int[] selectRows = grid.getSelectRows();
                //是否树形清单
                boolean isTreeList = isTreeList();
                if(isTreeList){
                    if (selectRows.length > 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前选中多行，无法新增下级行。", "ContractTreeListingPlugin_0", "pmgt-pmct-formplugin"));
                        args.setCancel(true);
                    } else if (selectRows.length == 1) {
                        this.getView().invokeOperation("inserttreeentry");
                        args.setCancel(true);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ContractTreeListingPlugin_9", "pmgt-pmct-formplugin"));
                        args.setCancel(true);
                    }
                }
                break;
            // Stores the selected tree row indexes, comma-separated, for afterDoOperation, which
            // runs after the grid has removed those rows; for example rows 2 and 5 become "2,5".
            // With no selection nothing is stored and the delete step later does nothing.
            case "deletetreeentry":
                TreeEntryGrid grid1 = this.getControl("treelistentry");
                int[] selectRows1 = grid1.getSelectRows();
                if (selectRows1.length == 1) {
                    this.getPageCache().put("delIndex", String.valueOf(selectRows1[0]));
                }else if(selectRows1.length > 1) {
                    StringBuilder s = new StringBuilder();
                    for (int i = 0; i < selectRows1.length; i++) {
                        s.append(selectRows1[i]);
                        if(i<selectRows1.length-1){
                            s.append(',');
                        }
                    }
                    this.getPageCache().put("delIndex",s.toString());
                }
                break;
            // Caches the selected row as the parent of the row about to be inserted. A leaf parent
            // has its quantity, rate, price and amount fields cleared here, because after the
            // insert it is a group row whose amounts come from its children.
            case "inserttreeentry":
                TreeEntryGrid grid2 = this.getControl("treelistentry");
                int[] selectRows2 = grid2.getSelectRows();
                if(isTreeList() && selectRows2.length==1)
                {
                    this.getPageCache().put("insertIndex",String.valueOf(selectRows2[0]));
                    int index = selectRows2[0];
                    boolean treeIsLeaf = this.getModel().getEntryRowEntity("treelistentry",index).getBoolean("treeisleaf");
                    //如果树节点是叶子，清空该节点的计价相关信息
                    if(treeIsLeaf){
                        getModel().setValue("treeqty", null,index);
                        getModel().setValue("treerate", null,index);
                        getModel().setValue("treerateobj", null,index);
                        getModel().setValue("treeoftax", null,index);
                        getModel().setValue("treetax", null,index);
                        getModel().setValue("treeprice", null,index);
                    }
                }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch(key) {
            // The grid has already added a tree row; a matching listing row is created at the same
            // index.
            case "newtreeentry":
                doNewTreeEntryOperation(null);
                break;
            case "inserttreeentry":
                TreeEntryGrid grid = this.getControl("treelistentry");
                int[] selRows = grid.getSelectRows();
                // Reads the parent index cached in beforeDoOperation; Integer.parseInt throws if
                // it was never cached. The parent's leaf flag is read here, before
                // doInsertTreeEntryOperation marks the parent as non-leaf.
                int parentIndex=Integer.parseInt(this.getPageCache().get("insertIndex"));
                boolean isLeaf = this.getModel().getEntryRowEntity("treelistentry",parentIndex).getBoolean("treeisleaf");
                if(selRows.length>0){
                    doInsertTreeEntryOperation(selRows[0]);
                    //如果当前的行是叶子节点，则自动选中清单模板卡片分录
                    int curIndex = this.getModel().getEntryCurrentRowIndex("listmodelentry");
                    // When the parent was a leaf, the current template card is clicked again,
                    // which rebuilds the tree from the listings so the new group structure is
                    // shown.
                    if(isLeaf){
                        CardEntry cardEntry = this.getControl("listmodelentry");
                        cardEntry.entryRowClick(curIndex);
                    }
                }
                break;
            case "deletetreeentry":
                // Listing rows are removed first, then the current template's totals are
                // recomputed from the remaining leaf listings.
                doDeleteTreeEntryOperation();
                //更新后更新清单模板页签
                int curModelIndex = Integer.parseInt(this.getPageCache().get("curModelRow"));
                sumListModelEntry(curModelIndex);
                //付款方向为支出时重新设置税率
                String payDirection = (String) this.getModel().getValue("paydirection");
                // For outgoing contracts the header tax rate is derived again from the rates left
                // on the listings; passing true also switches to single rate when no listing has a
                // rate.
                if(payDirection!= null && payDirection.equals(PayDirectionEnum.OUT.getValue())){
                    setRateView(true);
                }
                break;
            case "save":
            case "submit":
                boolean isSuccess = args.getOperationResult().isSuccess();
                if(isSuccess){
                    // Listings are only written back when the save or submit succeeded, so a
                    // failed save leaves the listing records untouched.
                    doAfterSaveAndSubmitOperation();
                }
                break;
            case "exportmodel":
                ContractListingImportAndExportUtils.exportModel(this.getView());
                break;
            // Import needs a current template card. In single-rate mode it also needs a header tax
            // rate. When the current template already has listings the user must confirm, because
            // the import replaces them; the confirmation goes to confirmCallBack under the id
            // impContListing.
            case "importcontlisting":
                int curIndex = this.getModel().getEntryCurrentRowIndex("listmodelentry");
                if (curIndex < 0) {
                    this.getView().showMessage(ResManager.loadKDString("请先选择清单模板卡片分录。", "ContractTreeListingPlugin_1", "pmgt-pmct-formplugin"));
                } else {
                    boolean isMultiRate = (Boolean) this.getView().getModel().getValue("ismultirate");
                    if (!isMultiRate) {
                        DynamicObject taxRateObj = (DynamicObject) this.getView().getModel().getValue("taxrate");
                        if (taxRateObj == null) {
                            this.getView().showErrorNotification(ResManager.loadKDString("当前合同您选择的是单税率，请先输入单据头税率。", "ContractTreeListingPlugin_2", "pmgt-pmct-formplugin"));
                            return;
                        }
                    }

                    // Without a row index this returns the listings of the current template card
                    // only.
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("sublistentry");
                    if (entryEntity.isEmpty()) {
                        this.openUploadPage();
                    }else{
                        this.getView().showConfirm(ResManager.loadKDString("此操作将删除单据现有合同清单，是否继续？", "ContractTreeListingPlugin_3", "pmgt-pmct-formplugin")
                                , MessageBoxOptions.OKCancel
                                , new ConfirmCallBackListener("impContListing"));
                    }
                }
                break;
        }
    }

    /**
     * Re-derives the header rate mode from the distinct rate objects used by the listings of all
     * templates. It only runs while the user has not set ismultirate by hand (no ismultirate
     * marker in the page cache) and a strategic agreement is set. Several distinct rates switch on
     * multi-rate; exactly one becomes the header tax rate with single rate; none switches to
     * single rate only when flag is true.
     */
    private void setRateView(boolean flag){
        //汇总各清单模板卡片分录下清单的税率
        DynamicObject strategicAgreement = (DynamicObject)getModel().getValue("strategicagreement");
        String isMultiRateFlag = this.getPageCache().get("ismultirate");
        if(isMultiRateFlag == null && strategicAgreement != null){
            DynamicObjectCollection listModelEntry = getModel().getEntryEntity("listmodelentry");
            if(listModelEntry != null && listModelEntry.size() > 0) {
                Set<Object> rateSet = new HashSet<>(10);
                for (DynamicObject listModel : listModelEntry) {
                    DynamicObjectCollection subListEntry = listModel.getDynamicObjectCollection("sublistentry");
                    if(subListEntry == null || subListEntry.size() <= 0){
                        continue;
                    }
                    for (DynamicObject subListObject : subListEntry) {
                        if(subListObject.getDynamicObject("rateobj") != null){
                            rateSet.add(subListObject.getDynamicObject("rateobj").getPkValue());
                        }
                    }
                }
                // autoFlag tells the ismultirate change handler that the coming change is
                // automatic, so the manual-change marker is not set.
                this.getPageCache().put("autoFlag","true");
                if(rateSet.size() > 1){
                    getModel().setValue("ismultirate", Boolean.TRUE);
                }else if(rateSet.size() == 1){
                    // The set holds primary keys, so the header tax rate is set by the key of the
                    // only rate found.
                    getModel().setValue("taxrate", rateSet.toArray()[0]);
                    getModel().setValue("ismultirate", Boolean.FALSE);
                }else if(flag){
                    getModel().setValue("ismultirate", Boolean.FALSE);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        //提示框选择确认时触发的事件
        if("impContListing".equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())){
           if(MessageBoxResult.Yes == messageBoxClosedEvent.getResult()){
               this.openUploadPage();
           }
        }
    }


    /**
     * Handles the import dialog closing. A non-null return value is the uploaded file's URL. The
     * current template's listings are cleared, the file is imported into the template at
     * curModelRow, the tree is rebuilt and the totals are recomputed. A null return means nothing
     * was uploaded, and nothing changes.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        switch (actionId){
            case "importExcelClosed":
                if(returnData != null){
                    int curIndex = this.getModel().getEntryCurrentRowIndex("listmodelentry");
                    DynamicObject modelEntry = this.getModel().getEntryRowEntity("listmodelentry", curIndex);
                    DynamicObjectCollection listings = modelEntry.getDynamicObjectCollection("sublistentry");
                    listings.clear();

                    int curModelIndex = Integer.parseInt(this.getPageCache().get("curModelRow"));
                    //初始化 树形资料
                    String url = (String)returnData;
                    ContractListingImportAndExportUtils.importListing(this.getView(),url,curModelIndex);
                    this.initTreeListEntry(curModelIndex);
                    sumListModelEntry(curModelIndex);
                }
                break;
            default:
                break;
        }
    }

    /**
     * For outgoing contracts the tree listing-code picker only lists records whose contractid is
     * the related income contract. Without a related contract a tip is shown for 3000 ms and the
     * picker is cancelled. Incoming contracts and other fields get no filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        String propName = arg.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
        String paydirection = (String) this.getModel().getValue("paydirection");
        if(PayDirectionEnum.OUT.getValue().equals(paydirection)){
            DynamicObject incontract = (DynamicObject) this.getModel().getValue("refcontract");
            // 字段为树形清单代码
            if ("treecontlistnumber".equals(propName)) {
                if (incontract == null){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择关联收入合同。",
                            "ContractTreeListingPlugin_5", "pmgt-pmct-formplugin"),
                            3000);
                    arg.setCancel(true);
                    return;
                }
                 QFilter filter = new QFilter("contractid", "=", incontract.getLong("id"));
                 showParameter.getListFilterParameter().getQFilters().add(filter);
            }
        }
    }

    /**
     * Material picks on an outgoing contract may change the header rate mode, using the primary
     * keys of every selected material.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        Object[] materielIds = e.getListSelectedRowCollection().getPrimaryKeyValues();
        String payDirection = (String) getModel().getValue("paydirection");
        if(payDirection != null && payDirection.equals(PayDirectionEnum.OUT.getValue())){
            setAutoMultiRate(materielIds);
        }
    }

    //选择物料后自动带出税率或多税率
    private void setAutoMultiRate(Object[] materielIds){
        //汇总战略协议中所选物料的税率及各清单的税率
        DynamicObject strategicAgreement = (DynamicObject)getModel().getValue("strategicagreement");
        // Works like setRateView, but it also adds the tax rates that the strategic agreement's
        // price details give for the picked materials. It runs only when no manual ismultirate
        // marker is cached and an agreement is set. Unlike setRateView, an empty rate set changes
        // nothing.
        String ismultirate = this.getView().getPageCache().get("ismultirate");
        if(ismultirate == null && strategicAgreement != null){
            // The agreement is loaded again by key with the full pmct_strategicagreement type, so
            // its pricedetailentry rows and their material and tax fields are present.
            strategicAgreement = BusinessDataServiceHelper.loadSingle(strategicAgreement.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_strategicagreement"));
            DynamicObjectCollection priceDetailEntry = strategicAgreement.getDynamicObjectCollection("pricedetailentry");
            Set<Object> rateSet = new HashSet<>(10);
            if(priceDetailEntry != null && priceDetailEntry.size() > 0) {
                for (DynamicObject priceDetail : priceDetailEntry) {
                    DynamicObject materiel = priceDetail.getDynamicObject("materiel");
                    if (materiel != null) {
                        for (Object materielId : materielIds) {
                            // A material can match several price-detail rows; each matching row
                            // with a tax adds its tax key, and duplicates collapse in the set.
                            if (materielId.equals(materiel.getPkValue())) {
                                if(priceDetail.getDynamicObject("tax") != null) {
                                    rateSet.add(priceDetail.getDynamicObject("tax").getPkValue());
                                }
                            }
                        }
                    }
                }
            }

            // Rates already used on any template's listings are added as well, so a single picked
            // rate that differs from the existing ones still gives multi-rate.
            DynamicObjectCollection listModelEntry = getModel().getEntryEntity("listmodelentry");
            if(listModelEntry != null && listModelEntry.size() > 0) {
                for (DynamicObject listModel : listModelEntry) {
                    DynamicObjectCollection subListEntry = listModel.getDynamicObjectCollection("sublistentry");
                    if(subListEntry == null || subListEntry.size() <= 0){
                        continue;
                    }
                    for (DynamicObject subListObject : subListEntry) {
                        if(subListObject.getDynamicObject("rateobj") != null){
                            rateSet.add(subListObject.getDynamicObject("rateobj").getPkValue());
                        }
                    }
                }
            }
            this.getView().getPageCache().put("autoFlag", "true");
            if (rateSet.size() > 1) {
                getModel().setValue("ismultirate", Boolean.TRUE);
            } else if (rateSet.size() == 1) {
                getModel().setValue("taxrate", rateSet.toArray()[0]);
                getModel().setValue("ismultirate", Boolean.FALSE);
            }
        }
    }

    /**
     * Runs before the new material is stored, so doMaterialChange can make sure a listing row
     * exists at that tree index and the copy step in propertyChanged has a target row.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        switch(propName) {
            case "treematerial":
                int curIndex = valueSet[0].getRowIndex();
                doMaterialChange(curIndex);
                break;
            default:
                break;
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read, so each handler below acts on a single
        // row.
        Object propValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        boolean needSumModelEntry = false;
        int rowIndex = valueSet[0].getRowIndex();
        switch(propName) {
            case "contracttype":
                // A new contract type rebuilds the template cards from its contract attribute.
                this.onContractTypeChange();
                break;
            case "treematerial":
                // A chosen material fills the tree row's number, name and base unit. A cleared
                // material (null) changes nothing here.
                if (propValue != null) {
                    DynamicObject material = (DynamicObject) propValue;
                    String number = material.getString("number");
                    String name = material.getString("name");
                    this.getModel().setValue("treelistnumber", number, rowIndex);
                    this.getModel().setValue("treelistname", name, rowIndex);
                    DynamicObject measureunit = material.getDynamicObject("baseunit");
                    if(measureunit != null) {
                        this.getModel().setValue("treemeasureunit", measureunit.getPkValue(), rowIndex);
                    }
                    this.getModel().setValue("treematerial", material, rowIndex);
                    String payDirection = (String) this.getModel().getValue("paydirection");
                    // For outgoing contracts with a strategic agreement, a price-detail row for
                    // the same material sets the tree rate object and the untaxed price; if
                    // several rows match, the last one wins. The break for a missing agreement
                    // only leaves the switch, so the listing copy below still runs.
                    if (payDirection != null && payDirection.equals(PayDirectionEnum.OUT.getValue())) {
                        DynamicObject strategicAgreement = this.getModel().getDataEntity().getDynamicObject("strategicagreement");
                        if (strategicAgreement == null) {
                            break;
                        }
                        Object treeMaterialId = material.getPkValue();
                        DynamicObjectCollection priceDetailEntry = strategicAgreement.getDynamicObjectCollection("pricedetailentry");
                        if (!priceDetailEntry.isEmpty()) {
                            for (DynamicObject row : priceDetailEntry) {
                                Object materielId = row.get("materiel_id");
                                if (null != materielId && treeMaterialId.equals(materielId)) {
                                    getModel().setValue("treerateobj", row.getDynamicObject("tax"), rowIndex);
                                    getModel().setValue("treeprice", row.getBigDecimal("pricewithouttax"), rowIndex);
                                }
                            }
                        }
                    }
                }
                break;
            //变更涉及变更金额计算
            case "treeamount":
            // Amount edits push their delta to the parent tree row and mark the template totals
            // for recomputing at the end.
            case "treetax":
            case "treeoftax":
                // A missing old value counts as 0, so a first entry adds the whole new amount to
                // the parent.
                BigDecimal oldVal = valueSet[0].getOldValue() == null ? BigDecimal.ZERO : (BigDecimal) valueSet[0].getOldValue();
                sumToParent(propName, (BigDecimal) propValue, oldVal, rowIndex);
                needSumModelEntry = true;
                break;
            // 树形单价调整时联动调整树形未税单价
            case "treetaxprice":
            // Untaxed price is derived from the tax-inclusive price at 10 decimals, half up.
            // Example: tax price 113 and rate 13 give 1 + 0.13 = 1.13 and a price of
            // 100.0000000000. A missing rate counts as 0, so the price equals the tax price.
            case "treerate":
                BigDecimal rate =(BigDecimal) this.getModel().getValue("treerate", rowIndex);
                if(rate == null){
                    rate = BigDecimal.ZERO;
                }
                BigDecimal oneAddRate = BigDecimal.ONE.add(rate.divide(BigDecimal.valueOf(100L)));
                BigDecimal taxPrice = (BigDecimal)this.getModel().getValue("treetaxprice",rowIndex);
                // 树形未税单价 = 树形含税单价 / （1 + 树形税率）
                BigDecimal price = taxPrice.divide(oneAddRate,10,BigDecimal.ROUND_HALF_UP);
                this.getModel().setValue("treeprice",price,rowIndex);
                break;
            // Same derivation on the listing row itself: price = taxprice / (1 + rate/100), at 10
            // decimals, half up.
            case "rate":
                BigDecimal subRate =(BigDecimal) this.getModel().getValue("rate", rowIndex);
                if(subRate == null){
                    subRate = BigDecimal.ZERO;
                }
                BigDecimal subOneAddRate = BigDecimal.ONE.add(subRate.divide(BigDecimal.valueOf(100L)));
                BigDecimal subTaxPrice = (BigDecimal)this.getModel().getValue("taxprice",rowIndex);
                // 未税单价 = 含税单价 / （1 + 税率）
                BigDecimal subPrice = subTaxPrice.divide(subOneAddRate,10,BigDecimal.ROUND_HALF_UP);
                this.getModel().setValue("price",subPrice,rowIndex);
                break;
            // A new header rate is pushed to every listing only in single-rate mode with listings
            // enabled; in multi-rate mode each listing keeps its own rate.
            case "taxrate":
                boolean isMultiRate = (Boolean) this.getModel().getValue("ismultirate");
                boolean isOnList = (Boolean) this.getModel().getValue("isonlist");
                if (!isMultiRate && isOnList) {
                    this.calculateRateRelateData(propValue);
                }
                break;
            case "isonlist":
                // Turning listings on or off redraws the panel and may clear existing listings and
                // totals.
                this.setIsShowListingPanel();
                break;
            // A system number must be unique among the current template's listings; the row being
            // edited is excluded by index. On a duplicate the old value is put back and the method
            // returns, so the value is not copied to the listing and no totals run.
            case "treesysnumber":
                if(StringUtils.isNotEmpty(this.getPageCache().get("curModelRow"))){
                    int curModelRow = Integer.parseInt(this.getPageCache().get("curModelRow"));
                    Set<String> sysNumSet = new HashSet<String>();
                    DynamicObjectCollection listmodelEntry = getModel().getEntryEntity("listmodelentry");
                    DynamicObjectCollection subListEntry = listmodelEntry.get(curModelRow).getDynamicObjectCollection("sublistentry");
                    for(int i = 0; i < subListEntry.size(); i++){
                        DynamicObject subListEntryObj = subListEntry.get(i);
                        String subSysNumber = subListEntryObj.getString("sysnumber");
                        if(!StringUtils.isEmpty(subSysNumber) &&  i != rowIndex){
                            sysNumSet.add(subSysNumber);
                        }
                    }
                    if(propValue != null && sysNumSet.contains(propValue.toString())){
                        this.getView().showTipNotification(ResManager.loadKDString("该系统编码已存在。", "ContractTreeListingPlugin_8", "pmgt-pmct-formplugin"));
                        getModel().setValue("treesysnumber", oldValue, rowIndex);
                        return;
                    }
                }
                break;
            // autoFlag is consumed on every change. When it is absent the change came from the
            // user, and the ismultirate marker is cached; setRateView and setAutoMultiRate then no
            // longer choose the mode. Only the marker's presence is checked.
            case "ismultirate":
                String flag = this.getPageCache().get("autoFlag");
                this.getPageCache().remove("autoFlag");
                if(flag == null){
                    this.getPageCache().put("ismultirate","ture");
                }
                boolean isMulRate = (Boolean) propValue;
                // Switching to single rate with listings clears every listing's rate object and
                // sets its rate to 0. Without listings, the tax is set to 0 and the untaxed amount
                // takes the tax-inclusive amount.
                if (!isMulRate) {
                    boolean isonList = (Boolean) this.getModel().getValue("isonlist");
                    if (isonList) {
                        this.calculateRateRelateData(null);
                    }else{
                        this.getModel().setValue("taxamount", 0);
                        this.getModel().setValue("originalamount", this.getModel().getValue("originaloftaxamount"));
                    }
                }
                break;
            default:
                break;
        }
        // Tree fields that have a listing counterpart. Their value is copied to the listing field
        // named without the "tree" prefix (treeqty to qty, for example), on the same row under the
        // template cached as curModelRow.
        List<String> entryProsList = Arrays.asList("treesysnumber", "treelistname", "treelistnumber",
                "treematerial", "treemeasureunit", "treeqty", "treetaxprice", "treerate", "treeamount", "treeprice", "treerateobj",
                "treetax", "treeoftax", "treelistingbudgetitem", "treedesc");
        //主分录字段关联子分录对应字段
        if (entryProsList.contains(propName)) {
            // Strips the four-letter "tree" prefix to get the listing field key.
            String key = propName.substring(4);
            int curModelRow = Integer.parseInt(this.getPageCache().get("curModelRow"));
            // Null values are not copied, so clearing a tree field leaves the listing value as it
            // was.
            if(propValue != null){
                if ("treelistname".equals(propName)) {
                    // The tree name is a localized collection; the name from its first entry is
                    // what is copied to the listing.
                    LocaleDynamicObjectCollection val = (LocaleDynamicObjectCollection)propValue;
                    this.getModel().setValue(key, val.get(0).get("treelistname"), rowIndex, curModelRow);
                }else if("treelistingbudgetitem".equals(propName)){
                    DynamicObjectCollection listModelEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("listmodelentry");
                    DynamicObjectCollection subListEntry = listModelEntry.get(curModelRow).getDynamicObjectCollection("sublistentry");
                    // When the budget item is set on a tree row that has no listing yet (the
                    // listing count equals the row index), the listing row is created first and
                    // receives the chosen item.
                    if(subListEntry.size() == rowIndex){
                        this.doNewTreeEntryOperation(propValue);
                    }
                    this.getModel().setValue(key,propValue,rowIndex,curModelRow);
                }
                else {
                    this.getModel().setValue(key, propValue, rowIndex, curModelRow);
                }
            }
        }

        // Template totals are recomputed once, after the parent roll-up and the listing copy
        // above.
        if(needSumModelEntry){
            int curModelRow = Integer.parseInt(this.getPageCache().get("curModelRow"));
            sumListModelEntry(curModelRow);
        }
    }

    /**
     * Applies one tax rate to the listings of every template. A null value clears the rate object
     * and sets the rate to 0. Each template's parent rows are then re-summed, the template card
     * selection is restored, and every template's totals and the header are recomputed.
     */
    protected void calculateRateRelateData(Object propValue) {
        BigDecimal taxRate = BigDecimal.ZERO;
        DynamicObject taxRateObj = (DynamicObject) propValue;
        if (propValue != null) {
            taxRate = taxRateObj.getBigDecimal("taxrate");
        }else{
            taxRateObj = null;
        }

        int modelRowCount = this.getModel().getEntryRowCount("listmodelentry");
        for (int i = 0; i < modelRowCount; i++) {
            // Makes template i current so that the following sublistentry calls without a parent
            // index refer to its listings.
            this.getModel().setEntryCurrentRowIndex("listmodelentry", i);
            int subRowCount = this.getModel().getEntryRowCount("sublistentry");
            int treeRowCount = this.getModel().getEntryRowCount("treelistentry");
            // Rates are only written when the listing count equals the tree row count, so a
            // template whose tree is not in step with its listings keeps its rates.
            if (subRowCount == treeRowCount) {
                for (int j = 0; j < subRowCount; j++) {
                    this.getModel().setValue("rateobj", taxRateObj, j, i);
                    this.getModel().setValue("rate", taxRate, j, i);
                }
            }
            DynamicObjectCollection subEntryCol = this.getModel().getEntryEntity("sublistentry") ;
            this.sumSubEntryParentRow(subEntryCol);
            this.getView().updateView("sublistentry");
        }

        // With a single template the first card is clicked and selected, which rebuilds its tree
        // with the new rates.
        if (modelRowCount == 1) {
            CardEntry cardEntry = this.getControl("listmodelentry");
            cardEntry.entryRowClick(0);
            cardEntry.selectRows(0, true);
        }

        if (modelRowCount > 0 && StringUtils.isNotEmpty(this.getPageCache().get("curModelRow"))) {
            int curModelRow = Integer.parseInt(this.getPageCache().get("curModelRow"));
            CardEntry cardEntry = this.getControl("listmodelentry");
            cardEntry.selectRows(curModelRow);
        }

        // Template totals are recomputed for every card, and each call also refreshes the header
        // and the pay plan.
        int modelEntryRowCount = this.getModel().getEntryRowCount("listmodelentry");
        for (int k = 0; k < modelEntryRowCount; k++) {
            this.sumListModelEntry(k);
        }

    }

    // 树形清单
    protected boolean isTreeList(){
        // Returning true makes addsubordinate run as inserttreeentry and lets inserttreeentry
        // cache its parent index. The method is protected, so a subclass can return false to turn
        // both off.
        return true;
    }

    /**
     * Rebuilds the tree from the current template's listings, one tree row per listing in the same
     * order. Each tree row gets the listing's id and seq, and pid is taken from listparentid ("0"
     * for a root), so tree row i, listing row i and their ids stay aligned. Rates come from the
     * latest audited tax-rate revision when one applies.
     */
    private void initTreeListEntry(int rowIndex) {
        // Old tree rows are removed first; if the listing entry is null the tree stays empty.
        this.getModel().deleteEntryData("treelistentry");
        DynamicObjectCollection subListEntry = this.getModel().getEntryEntity("sublistentry");
        DynamicObjectCollection treeListEntry = this.getModel().getEntryEntity("treelistentry");
        DynamicObjectType dt = treeListEntry.getDynamicObjectType();
        if (subListEntry == null) {
            return;
        }
        //初始化树形资料
        boolean isMultiRate=(Boolean) this.getModel().getValue("ismultirate");
        String paydirection = (String) this.getModel().getValue("paydirection");
        // 获取已审核的税率变更修订模板
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter paydirectionFilter = new QFilter("paydirection", "=", paydirection);
        QFilter taxratechangeFilter = new QFilter("taxratechange", "=", DefaultEnum.YES.getValue());
        QFilter contractFilter = new QFilter("contract", "=", this.getModel().getValue("id"));
        // Audited revisions of this contract with the same pay direction that changed the tax
        // rate, latest audit first. Only the taxrate field is loaded here.
        DynamicObject[] contChanges = BusinessDataServiceHelper.load("pmct_revisiontpl", "taxrate",new QFilter[]{statusFilter,paydirectionFilter,taxratechangeFilter,contractFilter}, "auditdate desc");
        // isRateChange marks that revision rates override listing rates. In single-rate mode
        // taxRateObj and taxRateVal hold the revision's rate for all rows; in multi-rate mode they
        // are reloaded per row.
        boolean isRateChange=false;
        DynamicObject taxRateObj=null;
        BigDecimal taxRateVal=null;
        Map<Object,DynamicObject> listIdToListMap=new HashMap<>(contChanges.length);

        if(contChanges.length>0){
            // In multi-rate mode each revision is loaded in full, and the listing rows of the
            // revision's card at the same template index are mapped by listing id, for leaf
            // listings of this template only. The override is used only when at least one listing
            // matched.
            if(isMultiRate){
                Set<Object> listIdSet = subListEntry.stream()
                        .filter(entry -> entry.getBoolean("isleaf"))
                        .map(DataEntityBase::getPkValue)
                        .collect(Collectors.toSet());
                Set<Object> contChangeIdSet = Arrays.stream(contChanges)
                        .map(o -> o.getPkValue())
                        .collect(Collectors.toSet());
                contChanges = BusinessDataServiceHelper.load(contChangeIdSet.toArray(),
                        EntityMetadataCache.getDataEntityType("pmct_revisiontpl"));
                for (DynamicObject contChange : contChanges) {
                    DynamicObjectCollection listCardEntry=contChange.getDynamicObjectCollection("kapianentry");
                    // Relies on each revision having a card row at the same index as the current
                    // template.
                    DynamicObject listCardRow = listCardEntry.get(rowIndex);
                    DynamicObjectCollection listEntry=listCardRow.getDynamicObjectCollection("entryentity");
                    for (DynamicObject listEntryRow : listEntry) {
                        DynamicObject listObj = listEntryRow.getDynamicObject("listid");
                        Object listPkValue = listObj.getPkValue();
                        // Only leaf listings are taken, and the first revision found for a listing
                        // wins. Given the audit-date order, that is the latest one.
                        if (listIdSet.contains(listPkValue) && !listIdToListMap.containsKey(listPkValue)) {
                            listIdToListMap.put(listPkValue, listEntryRow);
                        }
                    }
                }
                if(!listIdToListMap.isEmpty()){
                    isRateChange=true;
                }
            }else{
                isRateChange=true;
                // With single rate, the rate of the latest audited revision is used.
                taxRateObj = contChanges[0].getDynamicObject("taxrate");
                taxRateVal = taxRateObj.getBigDecimal("taxrate");
            }
        }

        for(int i=0; i<subListEntry.size(); i++) {
            DynamicObject listing = new DynamicObject(dt);
            DynamicObject subListEntryRow = subListEntry.get(i);
            DynamicObject listEntryRow=null;
            // A listing without a revision row keeps its own rate in the two branches below, even
            // when the overrides carry values from an earlier row.
            if(isRateChange && isMultiRate){
                Object pkValue = subListEntryRow.getPkValue();
                listEntryRow = listIdToListMap.get(pkValue);
                if(listEntryRow!=null){
                    taxRateObj = listEntryRow.getDynamicObject("rateobj");
                    taxRateVal = listEntryRow.getBigDecimal("taxrate1");
                }

            }
            listing.set("treesysnumber", subListEntryRow.get("sysnumber"));
            listing.set("treelistnumber", subListEntryRow.get("listnumber"));
            listing.set("treematerial", subListEntryRow.get("material"));
            listing.set("treemeasureunit", subListEntryRow.get("measureunit"));
            listing.set("treeqty", subListEntryRow.get("qty"));
            listing.set("treetaxprice", subListEntryRow.get("taxprice"));
            // The revision rate is used when a single-rate revision exists, or when this listing
            // has its own revision row in multi-rate mode.
            if(isRateChange && (!isMultiRate || listEntryRow!=null)){
                //税率变更后取变更单上的税率
                listing.set("treerate", taxRateVal);
            }else {
                listing.set("treerate", subListEntryRow.get("rate"));
            }
            listing.set("treeamount", subListEntryRow.get("amount"));
            listing.set("treeprice", subListEntryRow.get("price"));
            listing.set("treetax", subListEntryRow.get("tax"));
            listing.set("treeprice", subListEntryRow.get("price"));
            listing.set("treeoftax", subListEntryRow.get("oftax"));
            listing.set("treedesc", subListEntryRow.get("desc"));
            listing.set("treeisleaf", subListEntryRow.get("isleaf"));
            listing.set("treelistname", subListEntryRow.get("listname"));
            if(isRateChange && (!isMultiRate || listEntryRow!=null)){
                listing.set("treerateobj", taxRateObj);
            }else{
                listing.set("treerateobj", subListEntryRow.get("rateobj"));
            }
            listing.set("treelistingbudgetitem",subListEntryRow.get("listingbudgetitem"));
            // Root listings have no listparentid, so pid "0" marks the tree root; sumToParent,
            // genSysNumber and setDefaultBudgetItem all compare pid against row ids.
            String pid = "0";
            if (subListEntryRow.get("listparentid") != null && !"".equals(subListEntryRow.get("listparentid"))) {
                pid = String.valueOf(subListEntryRow.get("listparentid"));
            }
            listing.set("pid", pid);
            // The tree row keeps the listing's id, so tree pids can be matched against listing ids
            // and the reverse.
            listing.set("id", subListEntryRow.getString("id"));
            listing.set("seq", subListEntryRow.get("seq"));
            treeListEntry.add(listing);
        }
        TreeEntryGrid grid = this.getControl("treelistentry");
        // The tree is expanded, then the rows are pushed into the model cache and the view.
        grid.setCollapse(false);
        this.getModel().updateEntryCache(treeListEntry);
        this.getView().updateView("treelistentry");
    }

    /**
     * 打开文件导入页面
     */
    private void openUploadPage(){
        // Opens the Excel import form as a modal dialog; its close comes back to closedCallBack
        // under the action id importExcelClosed.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pmct_importcontractexcel");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this,"importExcelClosed"));
        this.getView().showForm(showParameter);
    }

    /**
     * 执行树形清单分录新增操作
     */
    private void doNewTreeEntryOperation(Object budgetItem) {
        // Appends a root listing that matches the tree row the grid has just added. The returned
        // index is used for both entries, so the tree and listing counts must already be in step.
        // A new id from the pmct_contractlist sequence is given to both rows.
        int index = this.getModel().createNewEntryRow("sublistentry");
        DynamicObject rowObject = this.getModel().getEntryRowEntity("sublistentry", index);
        ORM orm = ORM.create();
        long listingId = orm.genLongId("pmct_contractlist");
        rowObject.set("id", listingId);
        this.getModel().getEntryRowEntity("treelistentry", index).set("id", listingId);
        this.getModel().setValue("level", 1, index);
        this.getModel().setValue("isleaf", Boolean.TRUE, index);
        this.getModel().setValue("treeisleaf", Boolean.TRUE, index);
        // The listing records which template it belongs to, read from the template row cached as
        // curModelRow.
        String subListModelId = (String)this.getModel().getValue("listmodelid", Integer.parseInt(this.getPageCache().get("curModelRow")));
        this.getModel().setValue("sublistmodelid", subListModelId, index);
        boolean isMultiRate = (Boolean) this.getModel().getValue("ismultirate");
        // Single rate takes the header rate. Multi-rate copies the rate of the row above, and the
        // first row gets none.
        if (!isMultiRate) {
            DynamicObject taxRateObj = (DynamicObject) this.getModel().getValue("taxrate");
            this.getModel().setValue("treerateobj", taxRateObj, index);
        }else{
            if(index > 0){
                DynamicObject treeTaxRateObj = (DynamicObject) this.getModel().getValue("treerateobj", index - 1);
                this.getModel().setValue("treerateobj", treeTaxRateObj, index);
            }
        }

        String sysNum = this.genSysNumber("addnew", index);
        this.getModel().setValue("treesysnumber", sysNum, index);
        // A budget item passed in wins; otherwise it comes from the parent row or, failing that,
        // the header.
        if(budgetItem != null){
            this.getModel().setValue("treelistingbudgetitem",((DynamicObject)budgetItem).getPkValue(), index);
        }else{
            this.setDefaultBudgetItem(index);
        }
        TreeEntryGrid grid = this.getControl("treelistentry");
        // Clears the grid selection so the next add or insert does not act on a stale row.
        grid.selectRows(-1);
        this.getModel().getEntryRowEntity("treelistentry", 0).set("isGroupNode",Boolean.FALSE);
        this.getModel().updateCache();
    }

    private void doInsertTreeEntryOperation(int curTreeIndex) {

        // parentIndex is the parent from the cached insertIndex. curTreeIndex is the new row's
        // position in the grid.
        int parentIndex =Integer.parseInt(this.getPageCache().get("insertIndex"));
        // 获取分层树形分录总行数
        int subEntryRowCount = this.getModel().getEntryRowCount("sublistentry");
        int newRowIndex = -1;
        if (curTreeIndex >= subEntryRowCount) {
            //如果不存在，则在最后一行插入
            newRowIndex = this.getModel().createNewEntryRow("sublistentry");
        } else if (curTreeIndex > 0) {
            newRowIndex = this.getModel().insertEntryRow("sublistentry",curTreeIndex);
        }

        DynamicObject insertObject = this.getModel().getEntryRowEntity("sublistentry",newRowIndex);
        ORM orm = ORM.create();
        // The new listing and its tree row share one freshly generated id.
        long listingId = orm.genLongId("pmct_contractlist");
        insertObject.set("id",listingId);
        DynamicObject parentObj = this.getModel().getEntryRowEntity("sublistentry",parentIndex);
        // The child sits one level below the parent and starts as a leaf. The parent link is
        // stored both as the parent object and as listparentid text, and is also set straight on
        // the entity.
        if(parentObj != null){
            this.getModel().setValue("level", parentObj.getInt("level") + 1,newRowIndex);
            //对该新增行是否末级赋值为叶子节点
            this.getModel().setValue("isleaf", Boolean.TRUE, newRowIndex);

            this.getModel().setValue("treeisleaf", Boolean.TRUE, newRowIndex);
            //设置父级id，便于后面的保存的时候赋值使用
            this.getModel().setValue("parent", parentObj.getPkValue(), newRowIndex);
            //树形清单的父子关系存在列表而不是存在树形
            this.getModel().setValue("listparentid", parentObj.getPkValue().toString(), newRowIndex);
            this.getModel().getEntryRowEntity("sublistentry", newRowIndex).set("parent", parentObj);
            this.getModel().getEntryRowEntity("sublistentry", newRowIndex).set("listparentid", parentObj.getPkValue().toString());
        }
        //将父节点设置为非叶子
        this.getModel().setValue("isleaf", Boolean.FALSE, parentIndex);
        this.getModel().setValue("treeisleaf", Boolean.FALSE, parentIndex);
        this.getModel().getEntryRowEntity("treelistentry", newRowIndex).set("id", listingId);

        boolean isMultiRate = (Boolean) this.getModel().getValue("ismultirate");
        // Rate defaulting is the same as for a new root row: header rate in single-rate mode, the
        // previous row's rate in multi-rate mode.
        if (!isMultiRate) {
            DynamicObject taxRateObj = (DynamicObject) this.getModel().getValue("taxrate");
            this.getModel().setValue("treerateobj", taxRateObj, newRowIndex);
        }else{
            if(newRowIndex > 0){
                DynamicObject treeTaxRateObj = (DynamicObject) this.getModel().getValue("treerateobj", newRowIndex - 1);
                this.getModel().setValue("treerateobj", treeTaxRateObj, newRowIndex);
            }
        }

        // The "insert" type lets an only child number itself from its parent, for example "002"
        // becomes "002.001".
        String sysNumber = this.genSysNumber("insert", newRowIndex);
        this.getModel().setValue("treesysnumber", sysNumber, newRowIndex);
        String subListModelId = (String)this.getModel().getValue("listmodelid", Integer.parseInt(this.getPageCache().get("curModelRow")));
        this.getModel().setValue("sublistmodelid", subListModelId, newRowIndex);
        setDefaultBudgetItem(newRowIndex);
        TreeEntryGrid grid = this.getControl("treelistentry");
        grid.selectRows(-1);

    }

    /**
     * 执行树形清单分录删除操作
     */
    private void doDeleteTreeEntryOperation() {
        // Removes the listings for the cached tree indexes, from the last index to the first so
        // the earlier indexes stay valid. Each removed row's parent is found by scanning upward
        // for the id in its listparentid. A parent that loses its last child becomes a leaf again.
        // Parents that survive are recorded by their tree index and re-summed once all listings
        // are gone. The delIndex entry is removed, so the work runs only once per delete.
        if (this.getPageCache().get("delIndex") != null) {
            String delIndexString = this.getPageCache().get("delIndex");
            this.getPageCache().remove("delIndex");
            // 从后往前逐行删除
            String[] indexStrArr = delIndexString.split(",");
            // 父节点的树形行在清单行删完、与树形行一一对应后再更新：树形行号 -> 是否改为叶子节点
            Map<Integer, Boolean> treeParents = new LinkedHashMap<>();
            for(int k=indexStrArr.length-1;k >= 0; k--){
                int delIndex = Integer.parseInt(indexStrArr[k]);
                DynamicObject parentObj = null;
                String listParentId = (String)this.getModel().getValue("listparentid", delIndex);
                int parentIndex = -1;
                // A row without listparentid is a root; it is deleted with no parent update.
                if(listParentId != null){
                    //获取上级父节点
                    for (int i = delIndex - 1; i >= 0; i--) {
                        String curRowId = this.getModel().getEntryRowEntity("sublistentry", i).getString("id");
                        if (listParentId.equals(curRowId)) {
                            parentObj = this.getModel().getEntryRowEntity("sublistentry", i);
                            parentIndex = i;
                            break;
                        }
                    }
                }

                if(parentObj!=null){
                    // 所选树形行已删除：父节点的树形行号减去其上方被删除的行数
                    int treeParentIndex = parentIndex;
                    for (String index : indexStrArr) {
                        if (Integer.parseInt(index) < parentIndex) {
                            treeParentIndex--;
                        }
                    }
                    int rowCount = this.getModel().getEntryRowCount("sublistentry");
                    //被删除行是否为父节点的唯一子节点
                    boolean isOnlyChild = true;
                    // Looks for another listing below the parent with the same listparentid,
                    // skipping the row being deleted. Rows deleted earlier in this loop are
                    // already gone, so they no longer count as siblings.
                    for(int i=parentIndex+1;i<rowCount;i++){
                        if(i == delIndex){
                            continue;
                        }
                        String curParentId = (String)this.getModel().getValue("listparentid",i);
                        if (listParentId.equals(curParentId)) {
                            isOnlyChild = false;
                            break;
                        }
                    }
                    //删除的是唯一子节点时，父节点改为叶子节点
                    if (isOnlyChild) {
                        this.getModel().setValue("isleaf", Boolean.TRUE, parentIndex);
                    }
                    //若父节点也需要被删除，则不需要更新了
                    if (!Arrays.asList(indexStrArr).contains(String.valueOf(parentIndex))){
                        // Several deleted children of one parent are merged with OR. Example:
                        // deleting "3,4", the only children of 2: row 4 still sees row 3 (false),
                        // row 3 then sees none (true), so the parent ends as a leaf.
                        treeParents.merge(treeParentIndex, isOnlyChild, Boolean::logicalOr);
                    }
                }
                this.getModel().deleteEntryRow("sublistentry", delIndex);
            }
            // Runs after all listing deletions, when the tree and the listings are aligned again.
            // A parent that became a leaf gets the header rate in single-rate mode, and every
            // recorded parent has its amounts re-summed from its direct children.
            treeParents.forEach((treeParentIndex, isLeaf) -> {
                if (isLeaf) {
                    this.getModel().setValue("treeisleaf", Boolean.TRUE, treeParentIndex);
                    boolean isMultiRate = (Boolean) this.getModel().getValue("ismultirate");
                    // 单税率时父节点带出单据头税率
                    if (!isMultiRate) {
                        DynamicObject rateObj = (DynamicObject) this.getModel().getValue("taxrate");
                        this.getModel().setValue("treerateobj", rateObj, treeParentIndex);
                    }
                }
                sumRowToParent(treeParentIndex);
            });

        }

    }

	/**
     * 执行保存、提交完的后续操作，回写合同清单。
     */
    private void doAfterSaveAndSubmitOperation() {
        // Writes each template's listings back as pmct_contractlist records. Each listing is
        // loaded again by id, so the record must already exist once the save has finished. The
        // contract id, the current quantity, amounts and tax price as baseline values, the header
        // currency and the pay direction are set on it. Each template's listings are saved in one
        // batch, and templates without listings are skipped.
        int rowCount = this.getModel().getEntryRowCount("listmodelentry");
        for(int i=0; i<rowCount;i++){
            DynamicObject listModel = this.getModel().getEntryRowEntity("listmodelentry", i);
            DynamicObjectCollection listings = listModel.getDynamicObjectCollection("sublistentry");
            String contId = this.getModel().getDataEntity().getPkValue().toString();
            if(listings != null && !listings.isEmpty()){
                DynamicObject[] listingsArr = new DynamicObject[listings.size()];
                for(int j=0;j<listings.size();j++){
                    DynamicObject listing = listings.get(j);
                    listing = BusinessDataServiceHelper.loadSingle(listing.getString("id"),"pmct_contractlist");

                    listing.set("contractid", contId);
                    listing.set("totalqty", listing.getBigDecimal("qty"));
                    listing.set("lstoftaxamount", listing.getBigDecimal("oftax"));
                    listing.set("latestamount", listing.getBigDecimal("amount"));
                    BigDecimal taxprice = listing.getBigDecimal("taxprice");
                    listing.set("avgtaxprice", taxprice);
                    listing.set("curtaxprice", taxprice);
                    // Only a real parent id becomes the parent link; blank text and the root
                    // marker "0" are left as no parent.
                    if (listing.getString("listparentid") != null && !"".equals(listing.getString("listparentid").trim()) && !"0".equals(listing.getString("listparentid"))) {
                        listing.set("parent", listing.getString("listparentid"));
                    }
                    DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
                    listing.set("currency", currency);
                    String payDirection = (String)this.getModel().getValue("paydirection");
                    listing.set("paydirection",payDirection);
                    listingsArr[j] = listing;
                }
                SaveServiceHelper.save(listingsArr[0].getDynamicObjectType(), listingsArr);
            }
        }

    }

    /**
     * Sets panel visibility from the contract type and the isonlist flag. Without a contract type
     * the panel is hidden and isonlist is locked. With listings enabled and templates present, the
     * card strip is hidden when there is exactly one template. With listings disabled, any
     * existing listings and totals are wiped.
     */
    private void setIsShowListingPanel() {
        IDataModel model = this.getModel();
        boolean isOnlist = (Boolean) model.getValue("isonlist");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        if (null == model.getValue("contracttype")) {
            this.getView().setVisible(false, new String[]{LISTPANEL});
            this.getView().setEnable(false, new String[]{"isonlist"});
        } else if (isOnlist) {
            DynamicObjectCollection listConfigs = dataEntity.getDynamicObjectCollection("listmodelentry");
            this.getView().setEnable(true, new String[]{"isonlist"});
            if (listConfigs != null && !listConfigs.isEmpty()) {
                if (listConfigs.size() == 1) {
                    this.getView().setVisible(false, new String[]{"listmodelentry"});
                    this.getView().setVisible(true, new String[]{LISTPANEL});
                } else if (listConfigs.size() > 1) {
                    this.getView().setVisible(true, new String[]{LISTPANEL});
                    this.getView().setVisible(true, new String[]{"listmodelentry"});
                }

                DynamicObject taxRateObj = (DynamicObject) model.getValue("taxrate");
                // Without a header tax rate the template rates are reset to 0.
                BigDecimal taxrate = taxRateObj == null ? BigDecimal.ZERO : taxRateObj.getBigDecimal("taxrate");
                DynamicObjectCollection listModelEntry = model.getEntryEntity("listmodelentry");
                // The reset runs only when no template has listings yet: each template takes the
                // header rate, the header amounts are cleared, and the first card is clicked to
                // build an empty tree.
                boolean reset = true;
                for (DynamicObject listModelEntryObj : listModelEntry) {
                    DynamicObjectCollection curSubListEntry = listModelEntryObj.getDynamicObjectCollection("sublistentry");
                    if (!curSubListEntry.isEmpty()) {
                        reset = false;
                        break;
                    }
                }

                if (reset) {
                    for (DynamicObject listModelEntryObj : listModelEntry) {
                        listModelEntryObj.set("rowtaxrate", taxrate);
                    }

                    model.setValue("originaloftaxamount", null);
                    model.setValue("originalamount", null);
                    model.setValue("taxamount", null);
                    this.getView().updateView("listmodelentry");
                    CardEntry cardEntry = this.getControl("listmodelentry");
                    cardEntry.entryRowClick(0);
                    cardEntry.selectRows(0, true);
                }

                // The first template becomes current whenever listings are enabled and templates
                // exist, even if another card was selected before.
                this.getPageCache().put("curModelRow", "0");
            } else {
                this.getView().setVisible(false, new String[]{LISTPANEL});
            }
        } else {
            this.getView().setVisible(false, new String[]{LISTPANEL});
            DynamicObjectCollection listModelEntry = model.getEntryEntity("listmodelentry");
            DynamicObjectCollection subListEntry = model.getEntryEntity("sublistentry");
            // When listings are turned off and any template still has listings, every template's
            // totals and listings are cleared along with the tree, and all three entries are
            // refreshed.
            boolean reset = false;
            for (DynamicObject listModelEntryObj : listModelEntry) {
                DynamicObjectCollection curSubListEntry = listModelEntryObj.getDynamicObjectCollection("sublistentry");
                if (!curSubListEntry.isEmpty()) {
                    reset = true;
                    break;
                }
            }

            if (reset) {
                for (DynamicObject listModelEntryObj : listModelEntry) {
                    listModelEntryObj.set("rowoftax", null);
                    listModelEntryObj.set("rowamount", null);
                    listModelEntryObj.set("rowtax", null);
                    DynamicObjectCollection curSubListEntry = listModelEntryObj.getDynamicObjectCollection("sublistentry");
                    curSubListEntry.clear();
                }

                this.getModel().deleteEntryData("treelistentry");
                this.getModel().updateEntryCache(listModelEntry);
                this.getModel().updateEntryCache(subListEntry);
                this.getView().updateView("listmodelentry");
                this.getView().updateView("sublistentry");
                this.getView().updateView("treelistentry");
            }
        }
    }

    /**
     * Rebuilds the template cards for the chosen contract type. The tree and the old templates are
     * removed first. Without a type, listings are turned off and locked. Otherwise isonlist
     * follows the type's own flag, and one card is created per listing config of the type's
     * contract attribute.
     */
    private void onContractTypeChange() {
        this.getModel().deleteEntryData("treelistentry");
        this.getModel().deleteEntryData("listmodelentry");
        DynamicObject contType = (DynamicObject) this.getModel().getValue("contracttype");
        if (contType == null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{LISTPANEL});
            this.getModel().setValue("isonlist", Boolean.FALSE);
            this.getView().setEnable(false, new String[]{"isonlist"});
        } else {
            if(!contType.getBoolean("isonlist")){
                this.getView().setEnable(false, new String[]{"isonlist"});
                this.getModel().setValue("isonlist", Boolean.FALSE);
            }else{
                this.getView().setEnable(true, new String[]{"isonlist"});
                this.getModel().setValue("isonlist", Boolean.TRUE);
            }

            DynamicObject contAttr = contType.getDynamicObject("contattr");
            // The contract attribute is loaded by id from pmct_contattr so its listconfigentry
            // rows are present; the type must have a contract attribute.
            contAttr = BusinessDataServiceHelper.loadSingle(Long.parseLong(contAttr.get("id").toString()), "pmct_contattr");
            DynamicObjectCollection listConfigs = contAttr.getDynamicObjectCollection("listconfigentry");
            if (listConfigs != null && !listConfigs.isEmpty()) {
                if (listConfigs.size() == 1) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"listmodelentry"});
                    this.getPageCache().put("curModelRow", "0");
                } else if (listConfigs.size() > 1) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"listmodelentry"});
                }
                boolean isOnlist = (Boolean) this.getModel().getValue("isonlist");
                if(!isOnlist){
                    this.getView().setVisible(Boolean.FALSE, new String[]{LISTPANEL});
                }else{
                    this.getView().setVisible(Boolean.TRUE, new String[]{LISTPANEL});
                }
                for (DynamicObject listConfig : listConfigs) {
                    String tabname = listConfig.getString("tabname");
                    String cmpRule = listConfig.getString("computerule");
                    int rowIndex = this.getModel().createNewEntryRow("listmodelentry");
                    this.getModel().setValue("modelname", tabname, rowIndex);
                    this.getModel().setValue("listmodelid", listConfig.getDynamicObject("listmodel").getString("id"), rowIndex);
                    //根据计算规则设置计算类型
                    if("00".equals(cmpRule)){
                        this.getModel().setValue("cmptype", "(+)", rowIndex);
                    }else if("01".equals(cmpRule)){
                        this.getModel().setValue("cmptype", "(-)", rowIndex);
                    }else if("02".equals(cmpRule)){
                        this.getModel().setValue("cmptype", "(0)", rowIndex);
                    }

                    // Each new card becomes current in turn, so the last one created is the
                    // current row when the loop ends.
                    this.getModel().setEntryCurrentRowIndex("listmodelentry", rowIndex);
                }
                CardEntry cardEntry = this.getControl("listmodelentry");
                cardEntry.selectRows(0, true);
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{LISTPANEL});
            }
        }

    }

    /**
     * 处理树形分录物料属性值改变
     */
    private void doMaterialChange(int rowIndex) {
        // Called before a tree material change is stored. For a leaf tree row the parent listing
        // is found by scanning upward for the id in pid. If the tree row has no listing yet (index
        // 3 with 3 listings, for example), a child or root listing is created. If the listing at
        // that index has another id, a new listing is inserted there so the two entries stay
        // aligned.
        int subEntryRowCount = this.getModel().getEntryRowCount("sublistentry");
        DynamicObject treeRowEntity = this.getModel().getEntryRowEntity("treelistentry",rowIndex);
        int parentIndex = -1;
        // Only leaf rows look for a parent; for other rows parentIndex stays -1 and any new
        // listing is created as a root.
        if(treeRowEntity.getBoolean("treeisleaf")){
            String parentId = treeRowEntity.getString("pid");
            for(int i=rowIndex-1;i>=0;i--){
                String curRowId = this.getModel().getEntryRowEntity("sublistentry", i).getString("id");
                if(parentId.equals(curRowId)){
                    parentIndex = i;
                    break;
                }
            }
        }

        if(rowIndex+1>subEntryRowCount){
            if(parentIndex>=0){
                this.insertMaterialRow(rowIndex,parentIndex);
            }else{
                this.doNewTreeEntryOperation(null);
            }
        }else{
            String treeEntryRowId = this.getModel().getEntryRowEntity("treelistentry", rowIndex).getString("id");
            String subEntryRowId = this.getModel().getEntryRowEntity("sublistentry", rowIndex).getString("id");
            if(!treeEntryRowId.equals(subEntryRowId)){
                this.insertMaterialRow(rowIndex,parentIndex);
            }
        }
    }

    /**
     * Inserts a listing at the given index that shares a new id with the tree row at that index.
     * With a parent index it sits one level below the parent and links to it by listparentid;
     * without one it is a level-1 root with no parent. It then gets a system number, a default
     * rate and the current template's id, as the other row creators do.
     */
    private void insertMaterialRow(int rowInsertIndex, int parentIndex) {
        int newRowIndex = this.getModel().insertEntryRow("sublistentry", rowInsertIndex);
        DynamicObject insertObject = this.getModel().getEntryRowEntity("sublistentry",newRowIndex);
        ORM orm = ORM.create();
        long listingId = orm.genLongId("pmct_contractlist");
        insertObject.set("id",listingId);
        this.getModel().getEntryRowEntity("treelistentry", newRowIndex).set("id", listingId);
        if(parentIndex >= 0){
            DynamicObject treeRowObj = this.getModel().getEntryRowEntity("sublistentry", parentIndex);
            int parentLevel = treeRowObj.getInt("level");
            this.getModel().setValue("level",parentLevel+1,newRowIndex);
            //设置新增分录是否末级，默认为叶子节点
            this.getModel().setValue("isleaf", Boolean.TRUE, newRowIndex);
            this.getModel().setValue("listparentid", treeRowObj.getString("id"), newRowIndex);
        }
        else{
            this.getModel().setValue("level", 1, newRowIndex);
            this.getModel().setValue("isleaf", Boolean.TRUE, newRowIndex);
            this.getModel().setValue("parent", null, newRowIndex);
        }
        this.getModel().getEntryRowEntity("treelistentry", newRowIndex).set("id", listingId);
        String sysNumber = this.genSysNumber("insert", newRowIndex);
        this.getModel().setValue("treesysnumber",sysNumber,newRowIndex);
        boolean isMultiRate = (Boolean) this.getModel().getValue("ismultirate");
        if (!isMultiRate) {
            DynamicObject taxRateObj = (DynamicObject) this.getModel().getValue("taxrate");
            this.getModel().setValue("treerateobj", taxRateObj, newRowIndex);
        }else{
            if(newRowIndex > 0){
                DynamicObject treeTaxRateObj = (DynamicObject) this.getModel().getValue("treerateobj", newRowIndex - 1);
                this.getModel().setValue("treerateobj", treeTaxRateObj, newRowIndex);
            }
        }
        String subListModelId = (String)this.getModel().getValue("listmodelid", Integer.parseInt(this.getPageCache().get("curModelRow")));
        this.getModel().setValue("sublistmodelid", subListModelId, newRowIndex);
    }

    /**
     * 将列表树形节点下子节点变更值汇总到父节点
     */
    private void sumToParent(String propName, BigDecimal newAmount, BigDecimal oldAmount, int index) {

        // Adds the change of one tree amount to the parent row: the parent gets its current value
        // + new − old. Example: parent 500, child 100 → 120 gives 520. The parent is the nearest
        // row above whose id equals this row's pid; roots with pid "0" find no match and nothing
        // changes.
        String parentId = String.valueOf(this.getModel().getValue("pid", index));
        if(parentId == null){
            return;
        }
        // 找上级节点id
        for (int i = index - 1; i >= 0; i--) {
            String curRowId = this.getModel().getEntryRowEntity("treelistentry", i).getString("id");
            if (parentId.equals(curRowId)) {
                BigDecimal curAmount = (BigDecimal)this.getModel().getValue(propName, i);
                this.getModel().setValue(propName,newAmount.add(curAmount).subtract(oldAmount), i);
                break;
            }
        }
    }

    /**
     * 将紧随父节点之后的子节点金额汇总到父节点
     */
    private void sumRowToParent(int parentIndex) {
        // Sets the parent's tax-inclusive amount, untaxed amount and tax to the sums of the rows
        // right after it whose pid is the parent's id. The scan stops at the first row with
        // another pid, so only the run of direct children directly below the parent is counted.
        // With no such rows the parent gets 0 for all three.
        int treeEntryRowCount = this.getModel().getEntryRowCount("treelistentry");
        if(this.getModel().getEntryRowEntity("treelistentry", parentIndex) == null){
            return;
        }
        String parentId = this.getModel().getEntryRowEntity("treelistentry", parentIndex).getString("id");
        BigDecimal parentOfTax = BigDecimal.ZERO;
        BigDecimal parentAmount=BigDecimal.ZERO;
        BigDecimal parentTax=BigDecimal.ZERO;
        // 汇总子节点的含税金额、不含税金额和税额
        for (int i = parentIndex + 1; i < treeEntryRowCount; i++) {
            String rowParentId = this.getModel().getEntryRowEntity("treelistentry", i).getString("pid");
            if (!parentId.equals(rowParentId)) {
                break;
            }
            BigDecimal rowOfTax = (BigDecimal)this.getModel().getValue("treeoftax", i);
            BigDecimal rowAmount = (BigDecimal)this.getModel().getValue("treeamount", i);
            BigDecimal rowTax=(BigDecimal)this.getModel().getValue("treetax", i);
            parentOfTax = parentOfTax.add(rowOfTax);
            parentAmount = parentAmount.add(rowAmount);
            parentTax = parentTax.add(rowTax);
        }
        this.getModel().setValue("treeoftax", parentOfTax, parentIndex);
        this.getModel().setValue("treeamount",parentAmount,parentIndex);
        this.getModel().setValue("treetax", parentTax, parentIndex);
    }

    /**
     * 填写模板卡片分录中的含税金额相关字段
     */
    private void sumListModelEntry(int rowIndex) {
        // Only leaf rows are counted, because parent rows already hold their children's sums. tax
        // = oftax − amount. With one listing the rate is that row's rate. Otherwise it is tax /
        // amount × 100 at 4 decimals, half up. Example: oftax 226 and amount 200
        // give tax 26 and rate 0.1300 × 100 = 13.0000. A zero amount leaves the rate at 0.
        DynamicObject modelEntry = this.getModel().getEntryRowEntity("listmodelentry", rowIndex);
        DynamicObjectCollection subListEntrys = modelEntry.getDynamicObjectCollection("sublistentry");
        int rowCount = subListEntrys.size();
        BigDecimal oftax = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        for (int i = 0; i < rowCount; i++) {
            boolean istreeleaf = subListEntrys.get(i).getBoolean("isleaf");
            if (istreeleaf) {
                BigDecimal rowOftax = subListEntrys.get(i).getBigDecimal("oftax");
                oftax = oftax.add(rowOftax);
                BigDecimal rowAmount = subListEntrys.get(i).getBigDecimal("amount");
                amount = amount.add(rowAmount);
            }
        }

        // Tax is the difference of the summed leaf amounts, for example 226 − 200 = 26.
        BigDecimal tax = oftax.subtract(amount);
        BigDecimal rowTaxrate = BigDecimal.ZERO;
        if(amount.compareTo(BigDecimal.ZERO) != 0){
            if(rowCount == 1 ){
                rowTaxrate = subListEntrys.get(0).getBigDecimal("rate");
            }else{
                rowTaxrate = tax.divide(amount, 4, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L));
            }
        }
        // The template's rate is only overwritten in multi-rate mode; in single-rate mode it keeps
        // the header rate set elsewhere.
        boolean isMultiRate = this.getModel().getDataEntity().getBoolean("ismultirate");
        if (isMultiRate) {
            this.getModel().setValue("rowtaxrate", rowTaxrate, rowIndex);
        }

        this.getModel().setValue("rowamount", amount, rowIndex);
        this.getModel().setValue("rowtax", tax, rowIndex);
        this.getModel().setValue("rowoftax", oftax, rowIndex);
        // Each template update also refreshes the header totals and then the pay-plan rows that
        // depend on them.
        this.sumHeadAmount();
        headAmount2Entry();
    }

    private void headAmount2Entry() {
        String payDirection = (String)this.getModel().getValue("paydirection");
        // Outgoing contracts use the outgoing pay plan; any other direction, including none, uses
        // the incoming one.
        String contPayPlanEntryName= StringUtils.equals(PayDirectionEnum.OUT.getValue(), payDirection) ?
                "outcontpayplanentry" : "incontpayplanentry";
        DynamicObjectCollection contPayPlanEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection(contPayPlanEntryName);
        BigDecimal originalOfTaxAmount = this.getModel().getDataEntity().getBigDecimal("originaloftaxamount");
        for (int i=0; i < contPayPlanEntries.size();i++){
            DynamicObject outContPayPlanEntry = contPayPlanEntries.get(i);
            // The stored percent is turned into a fraction at 10 decimals, so 30 becomes 0.3
            // before it is multiplied.
            BigDecimal payPercent= outContPayPlanEntry.getBigDecimal("paypercent").
                    divide(BigDecimal.valueOf(100L), 10, RoundingMode.HALF_UP);
            BigDecimal payAmount=outContPayPlanEntry.getBigDecimal("payamount");
            // Each write is wrapped in beginInit/endInit, as in sumHeadAmount, and the changed
            // cell is refreshed by hand with updateView.
            getModel().beginInit();
            // A nonzero percent wins: payamount = total × percent / 100, e.g. 30 of 10000 gives
            // 3000. Otherwise a nonzero amount has its percent recomputed as amount × 100 / total,
            // and a zero total gives 0.
            if(BigDecimal.ZERO.compareTo(payPercent)!=0){
                getModel().setValue("payamount",originalOfTaxAmount.multiply(payPercent),i);
                this.getView().updateView("payamount", i);
            } else if(BigDecimal.ZERO.compareTo(payAmount)!=0){
                payPercent = BigDecimal.ZERO.compareTo(originalOfTaxAmount) != 0 ?
                        payAmount.multiply(BigDecimal.valueOf(100L)).divide(originalOfTaxAmount, 10, RoundingMode.HALF_UP) : BigDecimal.ZERO;
                getModel().setValue("paypercent",payPercent,i);
                this.getView().updateView("paypercent", i);
            }
            getModel().endInit();
        }
    }

    /**
     * 填写单据头上的含税金额相关字段
     */
    private void sumHeadAmount() {
        // Builds the header totals from the template rows, weighted by each card's sign. "(0)"
        // cards are skipped and "(-)" cards are subtracted. Example: a (+) card with amount 1000,
        // tax-inclusive 1130 and rate 13, and a (-) card with 200, 212 and rate 6, give 800
        // untaxed, 918 tax-inclusive and 118 tax. The rates differ, so the average rate is 118 /
        // 800 = 0.1475 × 100 = 14.7500. When every counted card has the same rate, that rate is
        // used directly; a zero untaxed total leaves the average at 0.
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount("listmodelentry");
        BigDecimal originalOftaxAmount = BigDecimal.ZERO;
        BigDecimal originalAmount = BigDecimal.ZERO;
        BigDecimal avgTaxrate = BigDecimal.ZERO;
        // 默认税率初始为-1，用于判断各行税率是否相同
        BigDecimal defaultRate = BigDecimal.valueOf(-1L);
        boolean hasSameRate = true;
        for (int i = 0; i < rowCount; i++) {
            // 含税金额 = '(+)'?含税金额 : -含税金额，'(0)'不参与汇总
            String cmpType = (String)model.getValue("cmptype", i);
            BigDecimal coefficient = BigDecimal.ONE;
            if("(0)".equals(cmpType)){
                continue;
            }
            if ("(-)".equals(cmpType)) {
                coefficient = BigDecimal.valueOf(-1L);
            }
            // 获取模板卡片分录含税金额
            BigDecimal rowOftax = (BigDecimal)model.getValue("rowoftax", i);
            rowOftax = rowOftax.multiply(coefficient);       // *系数
            originalOftaxAmount = originalOftaxAmount.add(rowOftax);
            // 获取模板卡片分录不含税金额
            BigDecimal rowAmount = (BigDecimal)model.getValue("rowamount", i);
            rowAmount = rowAmount.multiply(coefficient);    // *系数
            originalAmount = originalAmount.add(rowAmount);
            // 获取平均税率
            BigDecimal rowTaxrate = (BigDecimal)model.getValue("rowtaxrate", i);
            if (BigDecimal.valueOf(-1L).compareTo(defaultRate) == 0) {
                defaultRate = rowTaxrate;
            } else if (defaultRate.compareTo(rowTaxrate) != 0) {
                hasSameRate = false;
            }
        }

        BigDecimal taxAmount = originalOftaxAmount.subtract(originalAmount);
        // 分母为0时，不做更新
        if(originalAmount.compareTo(BigDecimal.ZERO) != 0){
            if (hasSameRate) {
                avgTaxrate = defaultRate;
            } else {
                avgTaxrate = taxAmount.divide(originalAmount, 4, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L));
            }
        }

        // The header values are set between beginInit and endInit and then refreshed one by one in
        // the view.
        model.beginInit();
        model.setValue("originaloftaxamount", originalOftaxAmount);
        model.setValue("originalamount", originalAmount);
        model.setValue("taxamount", taxAmount);
        model.setValue("totaloftaxamount", originalOftaxAmount);
        model.setValue("totalamount", originalAmount);
        model.setValue("avgtaxrate", avgTaxrate);
        model.endInit();
        this.getView().updateView("originaloftaxamount");
        this.getView().updateView("originalamount");
        this.getView().updateView("taxamount");
        this.getView().updateView("totaloftaxamount");
        this.getView().updateView("totalamount");
        this.getView().updateView("avgtaxrate");
        // 多币别
        boolean ismulticurrency = (Boolean) model.getValue("ismulticurrency");
        BigDecimal exchangerate = (BigDecimal) model.getValue("exchangerate");
        // In multi-currency mode the standard-currency amounts are the totals times the exchange
        // rate, and the standard tax is their difference.
        if(ismulticurrency){
            BigDecimal signamount = originalOftaxAmount.multiply(exchangerate);
            BigDecimal stdoriginalamount = originalAmount.multiply(exchangerate);
            BigDecimal stdtaxamount = signamount.subtract(stdoriginalamount);
            model.setValue("signamount", signamount);
            model.setValue("stdoriginalamount", stdoriginalamount);
            model.setValue("stdtaxamount", stdtaxamount);
        }
    }

    // 生成系统编码    系统编码=父节点系统编码+’.‘+下级节点不断加1的数字
    // 新增按钮行数据，type=addnew;插入按钮行数据，type=insert;
    private String genSysNumber(String type, int rowIndex) {
        // Row 0 always gets "001". Otherwise the nearest earlier row with the same pid is the
        // previous sibling, and its number is incremented ("002.003" gives "002.004"). With no
        // sibling, an insert uses the parent's number plus ".001". A new root without an earlier
        // root, a parent with an empty number, or a number that cannot be parsed all give null.
        String sysNum = null;

        if(rowIndex == 0){
            sysNum = "001";
            return sysNum;
        }
        // 找上级节点id
        String parentId = this.getModel().getEntryRowEntity("treelistentry",rowIndex).getString("pid");
        int i;
        for (i = rowIndex - 1; i >= 0; i--) {
            // 获取parentId=当前节点的pid，即上一个兄弟节点的pid
            String curParentId = this.getModel().getEntryRowEntity("treelistentry", i).getString("pid");
            if (parentId.equals(curParentId)) {
                String num = (String)this.getModel().getValue("treesysnumber", i);
                sysNum = this.genNumber(num, i);
                break;
            }
        }
        // 未找到上级同一层级兄弟节点（即存在上级节点，但无兄弟节点的情况）
        if(i < 0 && "insert".equals(type)){
            for(int j = rowIndex - 1; j >= 0; j--){
                String curId = this.getModel().getEntryRowEntity("treelistentry", j).getString("id");
                if(parentId.equals(curId)){
                    // 取上级节点的系统编码
                    String parentSysNumber = (String)this.getModel().getValue("treesysnumber", j);
                    if(parentSysNumber != null && !"".equals(parentSysNumber)){
                        sysNum = parentSysNumber + ".001";
                    }
                    break;
                }
            }
        }
        return sysNum;
    }

    /**
     * Increments the last dot-separated part of a system number, padded to at least three digits.
     * "009" gives "010", "002.009" gives "002.010", and "999" gives "1000". A null or empty number
     * gives null. A non-numeric part shows a tip naming the 1-based row and returns null.
     */
    private String genNumber(String num, int rowIndex){
        String sysNum = null;
        try {
            if (num != null && !"".equals(num)) {
                int index = num.lastIndexOf('.');
                if(index < 0){
                    int codeInt = Integer.parseInt(num);
                    sysNum = String.format("%03d",codeInt+1);
                }else{
                    String lastCode = num.substring(index+1, num.length());
                    num = num.substring(0,index + 1);
                    int codeInt = Integer.parseInt(lastCode);
                    String newLastCode = String.format("%03d",codeInt+1);
                    sysNum = num + newLastCode;
                }
            }
        } catch (Exception e) {
            String errMsg = String.format(
                    ResManager.loadKDString("第%d行的系统编码%s不符合全数字格式编码规则。", "ContractTreeListingPlugin_7", "pmgt-pmct-formplugin"),
                    rowIndex+1, num );
            this.getView().showTipNotification(errMsg);
        }
        return sysNum;
    }

    private boolean isOutContract(){
        // True only when the header pay direction equals the outgoing value; a missing direction
        // gives false.
        String payDirection = this.getModel().getDataEntity().getString("paydirection");
        return StringUtils.equals(payDirection, PayDirectionEnum.OUT.getValue());
    }

    /**
     * set budget item of new entry to the default one
     */
    protected void setDefaultBudgetItem(int rowIndex) {
        // A child row inherits its parent's budget item, found by matching pid against the tree
        // row primary keys. Roots (pid "0"), rows whose parent is not found and parents with no
        // item fall back to the header budget item. If neither exists the row is left unchanged.
        int rowCount = this.getModel().getEntryRowCount("treelistentry");
        DynamicObject newEntry = this.getModel().getEntryRowEntity("treelistentry", rowIndex);
        String parentId = newEntry.getString("pid");
        DynamicObject budgetItem = null;
        if(!StringUtils.equals("0", parentId)){
            for(int i=0;i<rowCount;i++){
                DynamicObject rowEntity = this.getModel().getEntryRowEntity("treelistentry", i);
                if(StringUtils.equals(rowEntity.getPkValue().toString(), parentId)){
                    budgetItem = rowEntity.getDynamicObject("treelistingbudgetitem");
                    break;
                }
            }
        }

        if(budgetItem == null){
            budgetItem = this.getModel().getDataEntity().getDynamicObject("budgetitem");
        }
        if(budgetItem != null){
            this.getModel().setValue("treelistingbudgetitem", budgetItem.getPkValue(), rowIndex);
        }
    }

    /**
     * 汇总子分录金额到父节点
     */
    private void sumSubEntryParentRow(DynamicObjectCollection subEntryCol) {
        // Rows are walked in reverse so that children, which follow their parent, are collected
        // before the parent is reached. A non-leaf row takes its bucket totals (0 if empty), and
        // tax = oftax − amount. Every row with a listparentid then adds to its parent's bucket.
        // Example: leaves of 100 and 50 under P give P amount 150, which P adds to its own parent.
        int size = subEntryCol.size();
        // Both maps are keyed by parent id text and collect child sums until the parent itself is
        // reached further up.
        Map<String, BigDecimal> amountMap = new HashMap<>(8);
        Map<String, BigDecimal> oftaxAmountMap = new HashMap<>(8);
        // 倒序遍历
        for(int i = size - 1;  i >= 0; i--){
            DynamicObject subEntryInfo = subEntryCol.get(i);
            // Leaf rows keep their own amounts; only non-leaf rows are overwritten from their
            // children, and they get 0 when no child was seen.
            if(!subEntryInfo.getBoolean("isleaf")){
                String curRowId = subEntryInfo.getString("id");
                BigDecimal amt = Optional.ofNullable(amountMap.get(curRowId)).orElse(BigDecimal.ZERO);
                BigDecimal ofTax = Optional.ofNullable(oftaxAmountMap.get(curRowId)).orElse(BigDecimal.ZERO);
                subEntryInfo.set("amount", amt);
                subEntryInfo.set("oftax", ofTax);
                subEntryInfo.set("tax", ofTax.subtract(amt));
            }
            String parentId = subEntryInfo.getString("listparentid");
            // Rows with a missing or empty listparentid are roots and pass their amounts to no
            // one.
            if(parentId != null && parentId.length() > 0){
                BigDecimal parentAmount = Optional.ofNullable(amountMap.get(parentId)).orElse(BigDecimal.ZERO);
                BigDecimal parentOfTaxAmount = Optional.ofNullable(oftaxAmountMap.get(parentId)).orElse(BigDecimal.ZERO);
                parentAmount = parentAmount.add(subEntryInfo.getBigDecimal("amount"));
                parentOfTaxAmount = parentOfTaxAmount.add(subEntryInfo.getBigDecimal("oftax"));
                amountMap.put(parentId, parentAmount);
                oftaxAmountMap.put(parentId, parentOfTaxAmount);
            }

        }
    }

}
