/*
 * Lets a user edit a contract document in an embedded web office control and store each saved file
 * as an attachment. On display, afterBindData picks the file to open: the doc bill's saved file,
 * the last file recorded for the current template, or the template's own document. It then sets
 * the tracking mode, renders bookmarks and locks areas. The savebilldoc operation prepares the
 * control and saves under a versioned name. afterUpload moves a temporary upload into the
 * attachment file service, upserts the attachment on the doc bill, mirrors it onto the contract
 * bill and records the URL and name on the doc bill. The template id, contract id and doc bill id
 * that beforeBindData writes into the model are read by the later handlers, so binding must run
 * first.
 */
package kd.pmgt.pmct.formplugin.doc;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.path.FilePathFactory;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.control.model.WebOfficeTrackingType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.pmgt.pmbs.common.utils.SystemParamHelper;
import kd.pmgt.pmct.common.utils.ContractOfficeUtil;

/**
 * @Description 合同企业文档编辑
 */
public class ContractDocBillDesignPlugin extends AbstractFormPlugin implements UploadListener{
    private static final Log logger = LogFactory.getLog(ContractDocBillDesignPlugin.class);

    /**
     * Key of the web office control; afterUpload compares the upload callback key with it so that
     * only this control's uploads change the model and attachments.
     */
    private static final String WEBOFFICEAP = "webofficeap";//控件
    private static final String TEMPDOCURL = "tempdocurl";//字段－合同模板正文URL
    private static final String TEMPDOCNAME = "tempdocname";//字段－合同模板正文名称
    private static final String CONTTEMPID = "conttempid";//字段－模板id
    /**
     * Keys of the maps returned by handleFileUrl and uploadTempFile and read back in afterUpload.
     */
    private static final String FILENAME = "filename";
    private static final String FILEPATH = "filepath";
    private static final String URL = "url";

    private static final String FORMID_CONTTEMPLATE = "pmct_conttemplate";//合同模板
    private static final String BOS_ATTACHMENT = "bos_attachment";

    /**
     * Name pattern with a % wildcard on each side, shaped for a like filter.
     */
    public static final String LIKE_PMGT_CONTBILLDOC = "%pmgt_contbilldoc%";

    /**
     * 将页面参数写入模型
     */
    @Override
    public void beforeBindData(EventObject e){
        // Copies the custom show parameters into model fields so the bind, save and upload
        // handlers can read them from the model; a parameter that was not passed is written as
        // null.
        super.beforeBindData(e);

        Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
        Object contTempId = paramMap.get("conttempid");
        Object contractId = paramMap.get("contract");
        Object contDocBillId = paramMap.get("contdocbillid");

        this.getModel().setValue(CONTTEMPID, contTempId);
        this.getModel().setValue("contractid", contractId);
        this.getModel().setValue("contdocbillid", contDocBillId);
    }

    /**
     * Chooses the document to open and how it may be edited; a null or zero template id opens a
     * blank Word document instead.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object contDocBillId = this.getModel().getValue("contdocbillid");
        Object billId = this.getModel().getValue("contractid");
        // contdocbillid and contractid are turned into strings below with toString, so both must
        // be non-null here.
        DynamicObject contDocBill = BusinessDataServiceHelper.loadSingle(contDocBillId, "pmct_contdocbill");

        String billDocUrl = contDocBill.getString("billdocurl");
        String billDocName = contDocBill.getString("billdocname");

        WebOffice webOffice = this.getControl(WEBOFFICEAP);
        QFilter fInterIdFilter = new QFilter("FInterID", "=", contDocBillId.toString());
        QFilter billIdFilter = new QFilter("FInterID", "=", billId.toString());
        // exists looks for attachments keyed to the doc bill and existOnCont for those keyed to
        // the contract; if either is missing, the opening is treated as the first one below.
        boolean exists = QueryServiceHelper.exists(BOS_ATTACHMENT, new QFilter[]{fInterIdFilter});//合同文档信息
        boolean existOnCont = QueryServiceHelper.exists(BOS_ATTACHMENT, new QFilter[]{billIdFilter});//合同文档信息
        Object contTempId = this.getModel().getValue("conttempid");

        if (contTempId != null && Long.parseLong(contTempId.toString()) != 0) {
            //版本正文--》最新正文--》模板正文
            if(StringUtils.isBlank(billDocUrl)){
                //历史版本里获取相应模板的最后上传版本正文
                DynamicObjectCollection templateEntry = contDocBill.getDynamicObjectCollection("templateentry");
                // With no saved URL on the doc bill, the template entry whose template id equals
                // the doc bill's conttemp_id supplies the last URL and name written there by
                // updateDocBill; entries without a template are skipped and the first match ends
                // the search.
                for (DynamicObject templateEntryObj : templateEntry) {
                    DynamicObject template = templateEntryObj.getDynamicObject("template");
                    if(template == null){
                        continue;
                    }
                    String curTempId = contDocBill.getString("conttemp_id");
                    if(StringUtils.equals(template.getString("id"), curTempId)){
                        billDocUrl = templateEntryObj.getString("lastbilldocurl");
                        billDocName = templateEntryObj.getString("lastbilldocname");
                        break;
                    }
                }
            }

            DynamicObject contTemp = BusinessDataServiceHelper.loadSingle(contTempId, "pmct_conttemplate");
            boolean isFirst = false;//意味着第一次打开操作正文
            // Example: a doc bill with a billdocurl but no bos_attachment row keyed to the
            // contract still falls back to the template's tempdocurl, and isFirst then selects
            // NO_TRACE so that first edit leaves no marks.
            if(StringUtils.isBlank(billDocUrl) || !exists || !existOnCont){
                isFirst = true;
                billDocName = contTemp.getString("tempdocname");
                billDocUrl = contTemp.getString("tempdocurl");
            }

            // If neither the doc bill nor the template has a file, a blank Word document opens and
            // the tracking, bookmark and view-only setup below is skipped.
            if (StringUtils.isBlank(billDocUrl)) {
                webOffice.openNew(WebOfficeFileType.word);
                return;
            }
            // The stored value is a relative file path; it is resolved to a real path and then to
            // a full attachment URL the control can fetch.
            billDocUrl = FilePathFactory.getFilePath().getRealPath(billDocUrl);
            String newDocUrl = UrlService.getAttachmentFullUrl(billDocUrl);

            if(StringUtils.isEmpty(newDocUrl)){
                return;
            }
            String billDocNameEncode = "";
            try {
                billDocNameEncode = URLEncoder.encode(billDocName, StandardCharsets.UTF_8.toString());
            } catch (UnsupportedEncodingException ex) {
                logger.error(ex);
            }
            // The raw file name inside the URL is swapped for its UTF-8 URL-encoded form, so a
            // name with spaces or non-ASCII characters still yields a usable URL.
            newDocUrl = newDocUrl.replace(billDocName, billDocNameEncode);
            webOffice.open(newDocUrl);

            //首次打开不留痕，否则进入留痕编辑模式
            String billFormId = getBillFormId(contTemp);
            // The contract bill is loaded from the form that getBillFormId derives from the
            // template type and is passed to renderContract together with the template.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, billFormId);
            String userName =  RequestContext.get().getUserName();
            if(isFirst){
                webOffice.setTrackingMode(userName, WebOfficeTrackingType.NO_TRACE);//不留痕
            } else {
                webOffice.setTrackingMode(userName, WebOfficeTrackingType.TRACKING_EDIT);
            }
            //如果存在书签则渲染合同并设置可编辑区域
            DynamicObjectCollection bookMarkEntryCol = contTemp.getDynamicObjectCollection("bookmarkentry");
            // Bookmarks flagged canedit become the editable areas. They are locked with the
            // password from getPassword, and beforeDoOperation unlocks and reapplies them with
            // that same password.
            if(bookMarkEntryCol.size() > 0){
                List<String> canEditBookMarkList = bookMarkEntryCol.stream().filter(bookMarkEntry -> bookMarkEntry.getBoolean("canedit"))
                        .map(bookMarkEntry -> bookMarkEntry.getString("bookmarkkey")).collect(Collectors.toList());
                ContractOfficeUtil.renderContract(this.getView(), webOffice, contTemp, bill);
                webOffice.setEditableAreas(canEditBookMarkList, getPassword());//设置可编辑区域 书签
            }

            // Any non-null onlyView parameter, whatever its value, disables the save button and
            // protects the whole document with the same password.
            Object onlyView = this.getView().getFormShowParameter().getCustomParam("onlyView");
            if(onlyView != null){//仅查看
                this.getView().setEnable(Boolean.FALSE, new String[]{"bar_save"});
                webOffice.limitDoc(getPassword());//全文保护
                return;
            }
        } else {
            webOffice.openNew(WebOfficeFileType.word);
        }
    }
    /**
     * Maps the template's conttemplatetype to the bill form holding the contract. "OUT" gives
     * pmct_outcontract, and the three agreement types give their own forms. Any other value, null
     * included, falls back to pmct_incontract.
     */
    private String getBillFormId(DynamicObject contTemp){
        String conttemplatetype = contTemp.getString("conttemplatetype");
        String billFormId = "pmct_incontract";
        if(StringUtils.equals("OUT", conttemplatetype)){
            billFormId = "pmct_outcontract";
        } else if(StringUtils.equals("OUTADDAGREEMENT", conttemplatetype)){
            billFormId = "pmct_outaddagreement";
        } else if(StringUtils.equals("INADDAGREEMENT", conttemplatetype)){
            billFormId = "pmct_inaddagreement";
        }else if(StringUtils.equals("STRATEGICAGREEMENT", conttemplatetype)){
            billFormId = "pmct_strategicagreement";
        }
        return billFormId;
    }

    /**
     * Upserts the attachment row for one file on a bill, matching rows by FInterID equal to pkId
     * and FAttachmentName equal to fileName. With no match, a new row gets a generated id and
     * number, the current user as creator, both timestamps set to now, and a description chosen by
     * the template's bill form. With a match, only the first row's modify time, size and FFileId
     * change. The saved row is returned so sycFileToCont can copy it.
     */
    public DynamicObject uploadDoc(Long pkId, String billType, String fileName, String url, int fileSize) {
        QFilter fInterIdFilter = new QFilter("FInterID", "=", pkId.toString());
        QFilter fattachmentnameFilter = new QFilter("FAttachmentName", "=", fileName);
        String selectString =
                "FFileId,FCREATEMEN,FATTACHMENTSIZE,FAttachmentName,FaliasFileName,fcreatetime,FModifyTime";
        DynamicObject[] contBillDocFileObjArr =
                BusinessDataServiceHelper.load("bos_attachment", selectString, new QFilter[]{fInterIdFilter , fattachmentnameFilter});
        Date now = new Date();

        if(contBillDocFileObjArr.length <= 0){
            //合同文档
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            long id = ORM.create().genLongId("bos_attachment");
            dynamicObject.set("id", id);
            dynamicObject.set("FNUMBER", getFileNumberString());//附件编码
            dynamicObject.set("FBillType", billType);//形态单据标识
            dynamicObject.set("fattachmentpanel", "attachmentpanel");//附件面板标识
            dynamicObject.set("FInterID", pkId);//交互ID
            dynamicObject.set("FModifyTime", now);//修改时间
            dynamicObject.set("fcreatetime", now);//origcreatetime
            dynamicObject.set("FaliasFileName", fileName);//附件别名
            dynamicObject.set("FAttachmentName", fileName);//正式数据中心上传控件名
            // The extension is the text after the last dot, so "V1.0.docx" gives "docx". A name
            // without a dot is kept whole, because lastIndexOf returns -1 and the substring starts
            // at 0.
            dynamicObject.set("FExtName",
                fileName != null ? fileName.substring(fileName.lastIndexOf('.') + 1) : "");
            dynamicObject.set("FATTACHMENTSIZE", fileSize);//附件大小
            dynamicObject.set("FCREATEMEN", RequestContext.get().getUserId());//创建人
            // The description depends on the template id in the model, so conttempid must be bound
            // before a new row is created.
            Object contTempId = this.getModel().getValue("conttempid");
            DynamicObject contTemp = BusinessDataServiceHelper.loadSingle(contTempId, "pmct_conttemplate");
            String billFormId = getBillFormId(contTemp);
            if(StringUtils.equals(billFormId, "pmct_inaddagreement") || StringUtils.equals(billFormId, "pmct_outaddagreement")){
                dynamicObject.set("fdescription", ResManager.loadKDString("补充协议正文附件", "ContractDocBillDesignPlugin_2", "pmgt-pmct-formplugin"));
            } else if (StringUtils.equals(billFormId, "pmct_strategicagreement")) {
            	dynamicObject.set("fdescription", ResManager.loadKDString("战略协议正文附件", "ContractDocBillDesignPlugin_3", "pmgt-pmct-formplugin"));
            } else {
                dynamicObject.set("fdescription", ResManager.loadKDString("合同正文附件", "ContractDocBillDesignPlugin_0", "pmgt-pmct-formplugin"));
            }
            dynamicObject.set("FFileId", url);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            return dynamicObject;
        } else {
            DynamicObject contDocAttach = contBillDocFileObjArr[0];//合同正文
            contDocAttach.set("FModifyTime", now);//修改时间
            contDocAttach.set("FATTACHMENTSIZE", fileSize);//附件大小
            contDocAttach.set("FFileId", url);
            SaveServiceHelper.save(new DynamicObject[]{contDocAttach});
            return contDocAttach;
        }
    }

    /**
     * Builds an attachment number from the current time and a random suffix. nextInt(99) yields 0
     * to 98, so the suffix runs from 1 to 99, for example "rc-upload-<millis>-42".
     */
    protected String getFileNumberString() {
        StringBuilder prefixStr = new StringBuilder("rc-upload-");
        long currentTimeMillis = System.currentTimeMillis();
        Random r = new SecureRandom();
        int suffix = r.nextInt(99) + 1;
        String fileNumber = prefixStr.append(currentTimeMillis)
            .append('-')
            .append(suffix)
            .toString();
        return fileNumber;
    }

    /**
     * 协议等同步到合同上
     * @param attachment 协议
     */
    protected void sycFileToCont(DynamicObject attachment, String billFormId, Object billId) {
        // Mirrors an attachment onto the contract bill under the same alias name, matching by
        // FInterID equal to billId and FAttachmentName equal to the source alias. A new row copies
        // the source's times, size and FFileId, so both rows point at one stored file. An existing
        // row only gets those three values refreshed. The creator is the current user, not the
        // source row's creator.
        String selectString =
            "FFileId,FCREATEMEN,FATTACHMENTSIZE,FAttachmentName,FaliasFileName,fcreatetime,FModifyTime";
        QFilter fInterIdFilter = new QFilter("FInterID", "=", billId.toString());
        String fileName = attachment.getString("FaliasFileName");
        QFilter fattachmentnameFilter = new QFilter("FAttachmentName", "=", fileName);
        DynamicObject[] contBillDocFileObjArr =
            BusinessDataServiceHelper.load("bos_attachment", selectString, new QFilter[]{fInterIdFilter , fattachmentnameFilter});

        if(contBillDocFileObjArr.length <= 0){
            //合同文档
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            long id = ORM.create().genLongId("bos_attachment");
            dynamicObject.set("id", id);
            dynamicObject.set("FNUMBER", getFileNumberString());//附件编码
            dynamicObject.set("FBillType", billFormId);//形态单据标识
            dynamicObject.set("fattachmentpanel", "attachmentpanel");//附件面板标识
            dynamicObject.set("FInterID", billId);//交互ID
            dynamicObject.set("FModifyTime", attachment.get("FModifyTime"));//修改时间
            dynamicObject.set("fcreatetime", attachment.get("fcreatetime"));//origcreatetime
            dynamicObject.set("FaliasFileName", fileName);//附件别名
            dynamicObject.set("FAttachmentName", fileName);//正式数据中心上传控件名
            dynamicObject.set("FExtName",
                    fileName != null ? fileName.substring(fileName.lastIndexOf('.') + 1) : "");
            dynamicObject.set("FATTACHMENTSIZE", attachment.get("FATTACHMENTSIZE"));//附件大小
            dynamicObject.set("FCREATEMEN", RequestContext.get().getCurrUserId());//创建人
            if(StringUtils.equals(billFormId, "pmct_inaddagreement") || StringUtils.equals(billFormId, "pmct_outaddagreement")){
                dynamicObject.set("fdescription", ResManager.loadKDString("补充协议正文附件", "ContractDocBillDesignPlugin_2", "pmgt-pmct-formplugin"));
            } else if(StringUtils.equals(billFormId, "pmct_strategicagreement")){
            	dynamicObject.set("fdescription", ResManager.loadKDString("战略协议正文附件", "ContractDocBillDesignPlugin_3", "pmgt-pmct-formplugin"));
            } else {
                dynamicObject.set("fdescription", ResManager.loadKDString("合同正文附件", "ContractDocBillDesignPlugin_0", "pmgt-pmct-formplugin"));
            }
            dynamicObject.set("FFileId", attachment.get("FFileId"));
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        } else {
            DynamicObject contDocAttach = contBillDocFileObjArr[0];//合同正文
            contDocAttach.set("FModifyTime", attachment.get("FModifyTime"));//修改时间
            contDocAttach.set("FATTACHMENTSIZE", attachment.get("FATTACHMENTSIZE"));//附件大小
            contDocAttach.set("FFileId", attachment.get("FFileId"));
            SaveServiceHelper.save(new DynamicObject[]{contDocAttach});
        }
    }

    /**
     * For savebilldoc only: tracking is switched off and full protection lifted with the password,
     * and traces are hidden. The editable bookmark areas are then reapplied and tracked editing
     * switched back on, immediately before the control saves under the chosen name.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation( args );
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if(StringUtils.equals("savebilldoc", operateKey)){
            WebOffice webOffice = this.getControl(WEBOFFICEAP);
            String userName =  RequestContext.get().getUserName();
            webOffice.setTrackingMode(userName, WebOfficeTrackingType.NO_TRACE);//不留痕
            webOffice.cancelProtectDoc(this.getPassword());//允许修改全文保护
            webOffice.showAllTraces(false);
            String contDocName = (String) this.getModel().getValue("contdocname");
            Object contTempId = this.getModel().getValue("conttempid");
            DynamicObject contTemp = BusinessDataServiceHelper.loadSingle(contTempId, "pmct_conttemplate");
            // A blank contdocname means no file name has been recorded in this model yet, so
            // getContDocName derives the next version name from the stored attachments.
            if(StringUtils.isBlank(contDocName)){
                contDocName = getContDocName(contTemp);
            }
            DynamicObjectCollection bookMarkEntryCol = contTemp.getDynamicObjectCollection("bookmarkentry");
            List<String> canEditBookMarkList = bookMarkEntryCol.stream().filter(bookMarkEntry -> bookMarkEntry.getBoolean("canedit")).map(bookMarkEntry -> bookMarkEntry.getString("bookmarkkey")).collect(Collectors.toList());
            // The editable list is built even when empty, but setEditableAreas runs only when the
            // template has bookmarks.
            if(bookMarkEntryCol.size() > 0){
                webOffice.setEditableAreas(canEditBookMarkList, this.getPassword());//设置可编辑区域 书签
            }
            webOffice.setTrackingMode(userName, WebOfficeTrackingType.TRACKING_EDIT);
            webOffice.save(contDocName);
        }
    }

    /**
     * 版本正文名称
     * @return name
     */
    protected String getContDocName(DynamicObject contTemp){
        // Builds the next version name "<billname>_<template name>_V<n>.0" from the doc bill's
        // attachments, newest first. With bill "B" and template "T" the pattern is "B_T_V", and
        // with no match the name is "B_T_V1.0". If the newest is "B_T_V2.0.docx", the text from
        // the pattern's length to the last dot is "2.0"; its integer part 2 plus 1 gives
        // "B_T_V3.0".
        Object billId = this.getModel().getValue("contractid");
        String billFormId = getBillFormId(contTemp);
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billId, billFormId);
        String billName = billObj.getString("billname");
        String tempName = contTemp.getString("name");

        Object contDocBillId = this.getModel().getValue("contdocbillid");
        QFilter fInterIdFilter = new QFilter("FInterID", "=", contDocBillId.toString());
        String patternName = String.format("%s_%s_V", billName, tempName);
        QFilter fattachmentnameFilter = new QFilter("FAttachmentName", "like",
                String.format("%s%s%s", "%", patternName, "%"));
        String selectString =
                "FFileId,FCREATEMEN,FATTACHMENTSIZE,FAttachmentName,FaliasFileName,fcreatetime,FModifyTime";
        // The most recently created row is taken as the latest version, and only this doc bill's
        // attachments whose names contain the pattern are considered.
        DynamicObject[] contBillDocFileObjArr =
                BusinessDataServiceHelper.load("bos_attachment", selectString, new QFilter[]{fInterIdFilter , fattachmentnameFilter}, "fcreatetime desc");
        String contDocName;
        if(contBillDocFileObjArr.length <= 0){
            //初次生成合同正文信息
            contDocName = String.format("%s1.0", patternName);
        } else {
            String fattachmentName = contBillDocFileObjArr[0].getString("FAttachmentName");
            int suffix = fattachmentName.lastIndexOf('.');
            String versionStr = fattachmentName.substring(patternName.length(), suffix);
            int version = new BigDecimal(versionStr).intValue() + 1;
            contDocName = String.format("%s%s.0", patternName, version);
        }
        return contDocName;
    }

    /**
     * Returns the pmct app parameter textpassword as a string. Locking editable areas, full
     * protection and lifting protection all use this one value, so they stay in step.
     */
    protected String getPassword(){
        Object systemParameter = SystemParamHelper.getAppParameter("textpassword", "pmct");
        if(StringUtils.isBlank(systemParameter)){
            return "123456";
        }
        return systemParameter.toString();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    /**
     * Registers this plugin as the upload listener of the web office control, so uploads from that
     * control reach afterUpload.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        WebOffice webOffice = this.getControl(WEBOFFICEAP);
        webOffice.addUploadListener(this);
    }

    /**
     * Handles an upload from the control. The file is normalized and moved into the attachment
     * file service before the callback key is checked. Only uploads tagged with the control's key
     * then update the model, attachments and doc bill.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        String contDocUrl = (String) this.getModel().getValue("contdocurl");
        String contDocName = (String) this.getModel().getValue("contdocname");

        Object[] urls = evt.getUrls();
        String callbackKey = evt.getCallbackKey();
        Map<String, String> urlMap = handleFileUrl(urls, contDocName);
        String filePath = urlMap.get(FILEPATH);
        String fileName = urlMap.get(FILENAME);
        String url = urlMap.get(URL);

        // When contdocurl is already set, uploadTempFile overwrites that stored file in place;
        // otherwise it stores a new file and appends .doc or .docx to the name, which is why
        // fileName and url are re-read from its result.
        Map<String, String> uploadDataMap = uploadTempFile(url, contDocUrl, filePath, fileName);
        fileName = uploadDataMap.get(FILENAME);
        url = uploadDataMap.get(URL);
        int fileSize = Integer.parseInt(uploadDataMap.get("filesize"));

        if(StringUtils.equals(WEBOFFICEAP, callbackKey)){
            this.getModel().setValue("contdocurl", url);
            this.getModel().setValue("contdocname", fileName);

            Long contDocBillId = this.getModel().getDataEntity().getLong("contdocbillid");
            DynamicObject contDocBill = BusinessDataServiceHelper.loadSingle(contDocBillId, "pmct_contdocbill");
            Long billId = this.getModel().getDataEntity().getLong("contractid");
            Object contTempId = this.getModel().getValue(CONTTEMPID);
            DynamicObject contTemp = BusinessDataServiceHelper.loadSingle(contTempId, "pmct_conttemplate");
            String billFormId = getBillFormId(contTemp);

            //正文单据尚无附件时，先清除合同上的附件
            QFilter fInterIdFilter = new QFilter("FInterID", "=", contDocBillId.toString());
            // If the doc bill has no attachment yet, every attachment keyed to the contract bill
            // is deleted before the new file is mirrored there, so the contract's set starts from
            // this document.
            boolean exists = QueryServiceHelper.exists("bos_attachment", new QFilter[]{fInterIdFilter});
            if(!exists){
                fInterIdFilter = new QFilter("FInterID", "=", billId.toString());
                DeleteServiceHelper.delete("bos_attachment", new QFilter[]{fInterIdFilter});
            }

            // The doc bill row is upserted first, and the row it returns is then copied onto the
            // contract by sycFileToCont, so both rows share one FFileId.
            DynamicObject billDocAttach = uploadDoc(contDocBillId, "pmct_contdocbill", fileName, url, fileSize);
            sycFileToCont(billDocAttach, billFormId, billId);

            // updateDocBill changes the loaded doc bill in memory only; the save below persists
            // it.
            updateDocBill(fileName, url, contDocBill);

            SaveServiceHelper.save(new DynamicObject[]{contDocBill});
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ContractDocBillDesignPlugin_1", "pmgt-pmct-formplugin"));
        }
    }

    /**
     * Records the file on the doc bill in billdocurl and billdocname. It also updates the template
     * entry whose template matches the doc bill's conttemp_id with the model's template id and the
     * last URL and name, or adds one if none matches, so afterBindData can later reopen the last
     * file for that template.
     */
    protected void updateDocBill(String fileName, String url, DynamicObject contDocBill) {
        //更新正文表 正文总表和正文明细表
        contDocBill.set("billdocurl", url);
        contDocBill.set("billdocname", fileName);
        DynamicObjectCollection templateEntry = contDocBill.getDynamicObjectCollection("templateentry");
        Object tempId = this.getModel().getValue("conttempid");
        boolean isExistTemp = false;
        for (DynamicObject templateEntryObj : templateEntry) {
            DynamicObject template = templateEntryObj.getDynamicObject("template");
            if(template == null){
                continue;
            }
            String curTempId = contDocBill.getString("conttemp_id");
            if(!StringUtils.equals(template.getString("id"), curTempId)){
                continue;
            }
            isExistTemp = true;
            templateEntryObj.set("template", tempId);
            templateEntryObj.set("lastbilldocurl", url);
            templateEntryObj.set("lastbilldocname", fileName);
            break;
        }
        if(!isExistTemp){
            //合同正文和模板是一对一关系
            DynamicObject templateEntryObj = templateEntry.addNew();
            templateEntryObj.set("template", tempId);
            templateEntryObj.set("lastbilldocurl", url);
            templateEntryObj.set("lastbilldocname", fileName);
        }
    }

    /**
     * Opens a stored file in the control using its full attachment URL and a name rebuilt from the
     * URL's last segment.
     */
    public static void openWebOfficeFile(WebOffice webOffice, String url, String fileName){
        String tUrl = UrlService.getAttachmentFullUrl(url);

        // The last segment splits at its last dot into name and extension, so "a.b.docx" gives
        // "a.b" and "docx". A segment without a dot gets a random UUID name and the extension "doc".
        String urlName = tUrl.substring(tUrl.lastIndexOf('/') + 1);
        String[] files = urlName.split("\\.(?=[^.]*$)");
        String tFileName = files.length == 2 ? files[0] : UUID.randomUUID().toString();
        try {
            tFileName = URLEncoder.encode(tFileName, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            logger.error(e);
        }
        String tExtend = files.length == 2 ? files[1] : "doc";

        fileName = tFileName + "." + tExtend;

        // The last path segment is replaced by the encoded name and extension, so ".../a b.docx"
        // becomes ".../a+b.docx", since URLEncoder turns a space into "+".
        tUrl = tUrl.substring(0, tUrl.lastIndexOf('/') + 1);
        tUrl = tUrl + fileName;
        webOffice.openAll(tUrl, fileName);
    }

    /**
     * Reads the first upload entry. If it is a Map, its "url" value becomes both path and url. The
     * name is tempDocName when that is not blank, otherwise the entry's "name", and "NONAMEDOC" if
     * that is blank. Any other entry type yields three empty strings, and an empty array throws
     * ArrayIndexOutOfBoundsException at urls[0].
     */
    public static Map<String, String> handleFileUrl(Object[] urls, String tempDocName){
        Map<String, String> dataMap = new HashMap<>();
        Object urlData = urls[0];

        String filePath = "";
        String fileName = "";
        String url = "";

        if(urlData instanceof Map){
            filePath = ((Map) urlData).get("url").toString();
            if(StringUtils.isBlank(tempDocName)){
                String name = ((Map) urlData).get("name").toString();
                fileName = name;
                if(StringUtils.isBlank(name)){
                    fileName = "NONAMEDOC";
                }
            } else {
                fileName = tempDocName;
            }
            url = filePath;
        }
        dataMap.put(FILENAME, fileName);
        dataMap.put(FILEPATH, filePath);
        dataMap.put(URL, url);
        return dataMap;
    }

    /**
     * Moves a temp-cache upload into the attachment file service. Only a url containing "tempfile"
     * is moved; any other url comes back unchanged with a filesize of "0".
     */
    public static Map<String, String> uploadTempFile(String url, String docurl, String filePath, String fileName){
        Map<String, String> dataMap = new HashMap<>();
        int fileSize = 0;
        if(url.contains("tempfile")){
            //临时文件则转存到附件文件服务
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            InputStream in = cache.getInputStream(url);

            FileService service = FileServiceFactory.getAttachmentFileService();
            FileItem fileItem;
            // With an existing docurl the file is written to that resolved path with
            // createNewFileWhenExists false, so the earlier file is overwritten and the name gets
            // no added suffix.
            if(StringUtils.isNotBlank(docurl)){
                docurl = FilePathFactory.getFilePath().getRealPath(docurl);
                fileItem = new FileItem(fileName, docurl, in);
                fileItem.setCreateNewFileWhenExists(false);// 只允许覆盖文件，不允许生成新文件
            } else {

                //要根据filePath取后缀
                String suffix = StringUtils.isNotBlank(filePath)&& filePath.endsWith(".docx") ? ".docx" : ".doc";
                fileName = fileName + suffix;
                String path = ContractOfficeUtil.generateBillDocPath(fileName);
                String utf8FileName = fileName;
                try {
                    utf8FileName = URLEncoder.encode(utf8FileName, StandardCharsets.UTF_8.toString());
                } catch (UnsupportedEncodingException e) {
                    logger.error(e);
                }
                fileItem = new FileItem(utf8FileName, path, in);
                fileItem.setCreateNewFileWhenExists(true);// 文件已存在时生成新文件
            }

            try {
                // The size is the stream's available byte count, read before the upload reads it.
                fileSize = in.available();
            } catch (IOException e) {
                logger.error(e);
            }
            // The path returned by the upload replaces url. The stream is closed and the temp
            // entry removed from the cache only after the upload.
            String turl = service.upload(fileItem);
            try {
                in.close();
            } catch (IOException e) {
                logger.error(e);
            }
            cache.remove(url);
            url = turl;
        }
        dataMap.put(FILENAME, fileName);
        dataMap.put(FILEPATH, filePath);
        dataMap.put(URL, url);
        dataMap.put("filesize", String.valueOf(fileSize));
        return dataMap;
    }

}
