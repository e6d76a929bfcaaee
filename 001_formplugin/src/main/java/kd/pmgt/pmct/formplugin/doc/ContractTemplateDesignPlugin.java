/*
 * The plugin drives a form for designing a contract template document in an embedded WebOffice
 * control. beforeBindData reads the template id and read-only flag from the show parameters,
 * copies the template's document url and name into the model, loads its bookmark rows and builds a
 * field picker for the template type. afterBindData then opens that document, or a new Word
 * document when no url is stored, and locks it in read-only mode. Toolbar operations insert,
 * delete and save bookmarks through ContractOfficeUtil, and a page-cache flag under
 * CHANGE_NOT_SAVE records unsaved edits so that closing asks for confirmation. An upload with
 * callback key webofficeap is moved from the temp file cache to attachment storage and written
 * back, with the bookmark rows, to the template record.
 */
package kd.pmgt.pmct.formplugin.doc;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.path.FilePathFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.control.model.WebOfficeTrackingType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.pmgt.pmbs.common.utils.SystemParamHelper;
import kd.pmgt.pmct.common.utils.ContractOfficeUtil;
import kd.pmgt.pmct.formplugin.base.AbstractPmctFormPlugin;

/**
 * @description: 合同模板设计
 */
public class ContractTemplateDesignPlugin extends AbstractPmctFormPlugin implements WebOfficeDataListener, UploadListener,
        RowClickEventListener {

    private static final Log logger = LogFactory.getLog(ContractDocBillDesignPlugin.class);
    private static final String WEBOFFICEAP = "webofficeap";
    private static final String TEMPDOCURL = "tempdocurl";
    private static final String TEMPDOCNAME = "tempdocname";
    private static final String CONTTEMPID = "conttempid";
    private static final String FILENAME = "filename";
    private static final String FILEPATH = "filepath";
    private static final String URL = "url";
    private static final String FORMID_CONTTEMPLATE = "pmct_conttemplate";

    /**
     * Page-cache key whose value is "true" or "false" as text. Bookmark edits, canedit changes and
     * a changed document set it to true, and savedoc sets it to false. The same string is also the
     * confirm callback id checked in confirmCallBack.
     */
    private static final String CHANGE_NOT_SAVE = "cahngeNotSave";

    /**
     * Clicking a row of the bookmark grid moves the document cursor to that row's bookmark. Clicks
     * on any other grid do nothing.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        int rowIndex = evt.getRow();
        // A row index of -1 points at no data row, so there is no bookmark key to read.
        if (rowIndex == -1) {
            return;
        }
        if (StringUtils.equals("bookmarkentry", entryKey)) {
            WebOffice webOffice = this.getControl(WEBOFFICEAP);
            String bookMarkKey = (String) this.getModel().getValue("bookmarkkey", rowIndex);
            webOffice.locateMark(bookMarkKey);
        }
    }

    /**
     * Runs before the first bind, so the model fields set here are the ones afterBindData reads to
     * open the document.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
        //获取页面
        IFormView view = this.getView();

         //是否只读状态
        Object onlyView = paramMap.get("onlyView");
        this.getModel().setValue("onlyview",onlyView);
        //模板id
        Object contTempId = paramMap.get(CONTTEMPID);
        this.getModel().setValue(CONTTEMPID,contTempId);

        //加载模板
        DynamicObject contTemplate = BusinessDataServiceHelper.loadSingle(contTempId, FORMID_CONTTEMPLATE);
        this.getModel().setValue(TEMPDOCURL,contTemplate.get(TEMPDOCURL));
        this.getModel().setValue(TEMPDOCNAME,contTemplate.get(TEMPDOCNAME));
        String contTempType = contTemplate.getString("conttemplatetype");
        //加载书签
        ContractOfficeUtil.loadTempBookMarkEntry(view,contTemplate);
        //生成字段选择器
        if (StringUtils.equals("IN", contTempType)){
            ContractOfficeUtil.generateField(view, "pmct_incontract");
        }else if (StringUtils.equals("OUT", contTempType)){
            ContractOfficeUtil.generateField(view, "pmct_outcontract");
        }else if (StringUtils.equals("OUTADDAGREEMENT", contTempType)){
            ContractOfficeUtil.generateField(view, "pmct_outaddagreement");
        }else if (StringUtils.equals("INADDAGREEMENT", contTempType)){
            ContractOfficeUtil.generateField(view, "pmct_inaddagreement");
        }else if (StringUtils.equals("STRATEGICAGREEMENT", contTempType)){
            ContractOfficeUtil.generateField(view, "pmct_strategicagreement");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String effective = (String)this.getView().getFormShowParameter().getCustomParam("effective");
        // Any non-empty effective parameter disables the save button, whatever its value.
        if(StringUtils.isNotEmpty(effective)){
            this.getView().setEnable(Boolean.FALSE,new String[]{"bar_save"});
        }
        WebOffice webOffice = this.getControl(WEBOFFICEAP);
        //文件路径为空，新建金蝶文档
        Object tempDocUrl = this.getModel().getValue(TEMPDOCURL);
        if (StringUtils.isBlank(tempDocUrl)){
            webOffice.openNew(WebOfficeFileType.word);
        }else{
            // The template is reloaded here only to get its stored document name, which is needed
            // to find and encode that name inside the url.
            Object contTempId = this.getModel().getValue(CONTTEMPID);
            DynamicObject contTemplate = BusinessDataServiceHelper.loadSingle(contTempId, FORMID_CONTTEMPLATE);
            String tempName = contTemplate.getString("tempdocname");
            String newDocUrl = UrlService.getAttachmentFullUrl(tempDocUrl.toString());
            // If no full url can be built the method returns here, so the read-only lock below is
            // not applied either.
            if (StringUtils.isEmpty(newDocUrl)) {
                return;
            }
            String encode ="";
            try {
                // The name is URL-encoded as UTF-8 and swapped in wherever it appears in the url.
                // For example, "my tpl" becomes "my+tpl".
                encode = URLEncoder.encode(tempName, StandardCharsets.UTF_8.toString());
            } catch (UnsupportedEncodingException ex) {
                logger.error(ex);
            }
            newDocUrl = newDocUrl.replace(tempName, encode);
            webOffice.open(newDocUrl);
        }
        //浏览状态严格限定
        boolean onlyView = this.getModel().getDataEntity().getBoolean("onlyview");
        // In read-only mode the opened or new document is locked with the password from
        // getPassword.
        if (onlyView){
            webOffice.limitDoc(getPassword());
        }
    }

    /**
     * 获取密码
     */
    protected String getPassword(){
        // Reads the conttextpsw parameter of the pmgt application. A blank value falls back to a
        // fixed default.
        Object systemParameter = SystemParamHelper.getSystemParameter("conttextpsw", "pmgt");
        if (StringUtils.isBlank(systemParameter)){
            return "123456";
        }
        return systemParameter.toString();
    }

    /**
     * Handles toolbar operations by key before they run. Each editing operation marks the page as
     * changed, and doclose defers its decision to the document-change callback.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IFormView view = this.getView();
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        WebOffice webOffice = this.getControl(WEBOFFICEAP);
        if (StringUtils.equals("savedoc",operateKey)){
            //保存到合同模板对应的单据类型
            String tempName = (String) this.getModel().getValue(TEMPDOCNAME);
            // Without a document name, the template's own name field becomes the save name.
            if (StringUtils.isBlank(tempName)){
                Object contTempId = this.getModel().getValue(CONTTEMPID);
                DynamicObject contTemplate = BusinessDataServiceHelper.loadSingle(contTempId, FORMID_CONTTEMPLATE);
                tempName = contTemplate.getString("name");
            }
            //保存前获取所有的书签名称
            webOffice.getAllBookmarks();
            String userName = RequestContext.get().getUserName();
            // Tracking is switched on in the current user's name before the save is issued.
            webOffice.setTrackingMode(userName, WebOfficeTrackingType.TRACKING_EDIT);
            webOffice.save(tempName);
            // The flag is cleared as soon as the save is requested, before any upload result
            // arrives.
            getPageCache().put(CHANGE_NOT_SAVE, Boolean.FALSE.toString());
        }else if (StringUtils.equals("selectfield",operateKey)){
            //选择字段
            ContractOfficeUtil.selectField(view,webOffice);
            getPageCache().put(CHANGE_NOT_SAVE, Boolean.TRUE.toString());
        }else if(StringUtils.equals("deletebookmark",operateKey)){
            //删除书签字段
            ContractOfficeUtil.deleteField(view,webOffice);
            getPageCache().put(CHANGE_NOT_SAVE, Boolean.TRUE.toString());
        }else if(StringUtils.equals("setbookmark",operateKey)){
            //选择范围增加书签
            ContractOfficeUtil.addBookMarkForSelection(view,webOffice);
            getPageCache().put(CHANGE_NOT_SAVE, Boolean.TRUE.toString());
        }else if(StringUtils.equals("doclose",operateKey)){
            //检查文档是否修改，结果在onGetDocChangeCheckResult中处理
            webOffice.isDocChanged();
        }
    }

    /**
     * 书签可编辑属性变化时标记为未保存
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        String key = e.getProperty().getName();
        if (StringUtils.equals("canedit",key)){
            getPageCache().put(CHANGE_NOT_SAVE, Boolean.TRUE.toString());
        }
    }


    /**
     * 确认框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes result on the CHANGE_NOT_SAVE confirm runs the close operation. Any other
        // callback id or result keeps the form open.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (StringUtils.equals(CHANGE_NOT_SAVE, callBackId) && MessageBoxResult.Yes.equals(result)) {
            this.getView().invokeOperation("close");
        }
    }

    /**
     * Registers this plugin for uploads from both the toolbar and the WebOffice control, for
     * WebOffice data callbacks and for bookmark row clicks. afterUpload tells the two upload
     * sources apart by callback key.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar uploadDocButton = this.getControl("toolbarap");
        uploadDocButton.addUploadListener(this);
        WebOffice webOffice = this.getControl(WEBOFFICEAP);
        //两次添加
        webOffice.addUploadListener(this);
        webOffice.addDataListener(this);
        //模板书签行点击
        EntryGrid bookMarkEntry = this.getControl("bookmarkentry");
        bookMarkEntry.addRowClickListener(this);
    }

    /**
     * With callback key bar_uploaddoc it only opens the uploaded file in the control. With
     * webofficeap it stores the file as the template's document and saves the template. Any other
     * key still moves the temp file but changes nothing else.
     */
    public void afterUpload(UploadEvent evt) {
        //上传的东西肯定为模板，将上传的资源替换到当前的模板即可
        String tempDocUrl = (String) this.getModel().getValue(TEMPDOCURL);
        String tempDocName = (String)this.getModel().getValue(TEMPDOCNAME);
        Object[] urls = evt.getUrls();
        String callbackKey = evt.getCallbackKey();
        //解析上传文件的路径和文件名
        Map<String, String> urlMap = handleFileUrl(urls,tempDocName);
        String filePath = urlMap.get(FILEPATH);
        String fileName = urlMap.get(FILENAME);
        String url = urlMap.get(URL);
        //将临时文件上传到附件服务器
        Map<String, String> uploadDataMap = uploadTempFile(url, tempDocUrl, filePath, fileName);
        fileName = uploadDataMap.get(FILENAME);
        url = uploadDataMap.get(URL);
        if (StringUtils.equals("bar_uploaddoc",callbackKey)){
            WebOffice webOffice = this.getControl(WEBOFFICEAP);
            openWebOfficeFile(webOffice, url, fileName);
        }else if (StringUtils.equals(WEBOFFICEAP,callbackKey)){
            // The model is updated as well as the database record, so the designer shows the new
            // url and name without reloading.
            this.getModel().setValue(TEMPDOCURL,url);
            this.getModel().setValue(TEMPDOCNAME,fileName);
            Object contTempId = this.getModel().getValue(CONTTEMPID);
            //同时更新到模板对应的表中
            DynamicObject contTemplate = BusinessDataServiceHelper.loadSingle(contTempId, FORMID_CONTTEMPLATE);
            contTemplate.set(TEMPDOCURL,url);
            contTemplate.set(TEMPDOCNAME,fileName);
            DynamicObjectCollection bookMarkEntryCol = contTemplate.getDynamicObjectCollection("bookmarkentry");
            //先清空
            bookMarkEntryCol.clear();
            DynamicObjectType bookEntryDt = bookMarkEntryCol.getDynamicObjectType();
            DynamicObjectCollection designBookMarkEntryCol = this.getModel().getEntryEntity("bookmarkentry");
            // Each grid row is copied into a fresh row of the template's entry type, carrying five
            // columns: key, type, property, value and canedit.
            for (DynamicObject dynamicObject : designBookMarkEntryCol) {
                DynamicObject bookEntry = new DynamicObject(bookEntryDt);
                bookEntry.set("bookmarkkey",dynamicObject.get("bookmarkkey"));
                bookEntry.set("bookmarktype",dynamicObject.get("bookmarktype"));
                bookEntry.set("bookmarkprop",dynamicObject.get("bookmarkprop"));
                bookEntry.set("bookmarkvalue",dynamicObject.get("bookmarkvalue"));
                bookEntry.set("canedit",dynamicObject.get("canedit"));
                bookMarkEntryCol.add(bookEntry);
            }
            SaveServiceHelper.save(new DynamicObject[] {contTemplate});
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功","ContractTemplateDesignPlugin_0",
                    "pmgt-pmct-formplugin"));
        }
    }

    /**
     * 在webOffice内打开文件
     * @param url 资源文件
     * @param fileName 文件名
     */
    public static void openWebOfficeFile(WebOffice webOffice, String url, String fileName) {
        // Builds the full attachment url, then rebuilds its last segment with a URL-encoded base
        // name, so that the url and the file name given to the control agree.
        String tUrl = UrlService.getAttachmentFullUrl(url);
        // The name is what follows the last '/'.
        String urlName = tUrl.substring(tUrl.lastIndexOf('/') + 1);
        //无法拆分出扩展名时使用uuid作为文件名
        String[] files = urlName.split("\\.(?=[^.]*$)");

        // The name splits at its last dot. For example, "plan.docx" gives ["plan", "docx"] and
        // "a.b.docx" gives ["a.b", "docx"], but "plan" gets a random UUID name and the "doc"
        // extension.
        String tFileName =files.length == 2 ? files[0] : UUID.randomUUID().toString();
        try {
            // Only the base name is encoded and the extension is appended as is. For example, "my
            // plan.docx" becomes "my+plan.docx".
            tFileName = URLEncoder.encode(tFileName, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            logger.error(e);
        }
        String tExtend =  files.length == 2 ? files[1] : "doc";
        //重新生成一个文件名
        fileName = tFileName + '.' + tExtend;

        // Everything after the last '/' is dropped, and the rebuilt name is appended after it.
        tUrl = tUrl.substring(0,tUrl.lastIndexOf('/') + 1);
        tUrl = tUrl + fileName;
        webOffice.openAll(tUrl,fileName);
    }

    /**
     * 上传文件处理
     * @param urls 上传的文件集合/这儿认为只有一个文件
     * @param tempDocName 存在的模板名称
     */
    public static Map<String, String> handleFileUrl(Object[] urls,String tempDocName){
        // Accepts either a plain path string or a map with url and name keys. Any other element
        // type leaves all three values empty. An empty array throws ArrayIndexOutOfBoundsException
        // at urls[0].
        Map<String, String> dataMap = new HashMap<>();
        Object urlData = urls[0];
        String filePath = "";
        String fileName = "";
        String url = "";
        if (urlData instanceof String){
            filePath = urlData.toString();

            // The name is what follows the last '/' here as well.
            fileName = filePath.substring(filePath.lastIndexOf('/') + 1);

            String[] files = fileName.split("\\.(?=[^.]*$)");

            // Same rule as in openWebOfficeFile: the last dot parts the name and extension, a name
            // without one becomes a UUID name with "doc".
            String tFileName =files.length == 2 ? files[0] : UUID.randomUUID().toString();
            try {
                tFileName = URLEncoder.encode(tFileName, StandardCharsets.UTF_8.toString());
            } catch (UnsupportedEncodingException e) {
                logger.error(e);
            }
            String tExtend =  files.length == 2 ? files[1] : "doc";
            //重新生成一个文件名
            fileName = tFileName + '.' + tExtend;

            // In the string case the url and path are the same string, and only the returned name
            // is rebuilt.
            url = filePath;
        }else if (urlData instanceof Map){
            // In the map case an existing template name wins over the uploaded name. A blank
            // uploaded name becomes NONAMEDOC.
            filePath = ((Map) urlData).get(URL).toString();
            if (StringUtils.isBlank(tempDocName)){
                String name = ((Map) urlData).get("name").toString();
                fileName = name;
                if (StringUtils.isBlank(name)){
                    fileName ="NONAMEDOC";
                }
            }else{
                fileName = tempDocName;
            }
            url = filePath;
        }
        dataMap.put(FILENAME,fileName);
        dataMap.put(FILEPATH,filePath);
        dataMap.put(URL,url);
        return dataMap;
    }

    /**
     * 上传临时文件
     * @param url 对应url
     * @param docurl 之前存储的文件路径
     */
    public static Map<String, String> uploadTempFile(String url,String docurl,String filePath,String fileName){
        // Only urls containing tempfile are moved. The stream is read from the temp file cache and
        // uploaded to attachment storage, then closed, and the cache entry is removed. The storage
        // url replaces the input url. Other urls pass through unchanged with the given name.
        Map<String, String> dataMap = new HashMap<>();
        String turl ="";
        if (url.contains("tempfile")) {
            //对应临时文件服务器
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            InputStream in = cache.getInputStream(url);
            FileService service = FileServiceFactory.getAttachmentFileService();
            FileItem fileItem = null;
            if (StringUtils.isNotBlank(docurl)){
                //转换为实际存储路径
                docurl = FilePathFactory.getFilePath().getRealPath(docurl);
                fileItem = new FileItem(fileName, docurl, in);
                //沿用原来的路径，不另建新文件
                fileItem.setCreateNewFileWhenExists(false);
            }else{
                // The extension follows the uploaded path. "x.docx" gives ".docx", and any other
                // or blank path gives ".doc", so "tpl" becomes "tpl.docx". The returned fileName
                // carries this suffix once, also when the name already ends with it.
                String suffix = StringUtils.isNotBlank(filePath) && filePath.endsWith(".docx") ? ".docx" : ".doc";
                fileName = fileName.endsWith(suffix) ? fileName : fileName + suffix;
                // The template path is generated from the suffixed name, before any encoding.
                String path = ContractOfficeUtil.generateTplPath(fileName);
                String utf8FileName = fileName;
                try {
                    // The stored file gets the encoded name, but the map returns the unencoded
                    // fileName.
                    utf8FileName = URLEncoder.encode(utf8FileName, StandardCharsets.UTF_8.toString());
                } catch (UnsupportedEncodingException e) {
                    logger.error(e);
                }
                //保存到模板附件目录
                fileItem = new FileItem(utf8FileName, path, in);
                fileItem.setCreateNewFileWhenExists(true);
            }
            // upload returns the storage url, which is handed back in place of the temp url.
            turl = service.upload(fileItem);
            try {
                in.close();
            } catch (IOException e) {
                logger.error(e);
            }
            // The cache entry is removed only after the stream is closed, and whether or not
            // closing succeeded.
            cache.remove(url);
            url = turl;
        }
        dataMap.put(FILENAME,fileName);
        dataMap.put(FILEPATH,filePath);
        dataMap.put(URL,url);
        return dataMap;
    }

    /**
     * 书签事件
     * @param bookmarkEvent 获取到的所有书签信息
     */
    @Override
    public void onGetAllBookmarks(WebOfficeBookmarkEvent bookmarkEvent) {
        //只保留文档中仍存在的书签
        List<String> bookmarks = bookmarkEvent.getBookmarks();
        DynamicObjectCollection bookMarkEntryCol = this.getModel().getEntryEntity("bookmarkentry");
        // Rows whose key is missing from the returned list are dropped, and the kept rows stay in
        // order. For example, rows A, B, C with only A and C in the document leave A, C. The model
        // cache and the grid are then refreshed from the shortened collection.
        List<DynamicObject> collect = bookMarkEntryCol.stream()
                .filter(entry -> bookmarks.contains(entry.getString("bookmarkkey"))).collect(Collectors.toList());
        bookMarkEntryCol.clear();
        bookMarkEntryCol.addAll(collect);
        this.getModel().updateEntryCache(bookMarkEntryCol);
        this.getView().updateView("bookmarkentry");
    }

    /**
     * 书签合法性
     * @param bookmarkCheckEvent 书签合法性检测
     */
    @Override
    public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent bookmarkCheckEvent) {

    }

    /**
     * 校验文档是否被修改
     * @param docChangeEvent 文档修改事件
     */
    @Override
    public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent docChangeEvent) {
        // A changed document sets the flag. An unchanged one leaves any earlier true value from
        // bookmark edits in place, so either source leads to the confirm.
        if (docChangeEvent.isChanged()) {
            getPageCache().put(CHANGE_NOT_SAVE, Boolean.TRUE.toString());
        }
        String changeNotSave = this.getView().getPageCache().get(CHANGE_NOT_SAVE);
        // A missing flag, as on a form that was never edited, counts as false, and the view closes
        // at once.
        if (changeNotSave != null && Boolean.parseBoolean(changeNotSave)) {
            this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。",
                    "ContractTemplateDesignPlugin_1",
                    "pmgt-pmct-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CHANGE_NOT_SAVE));
        } else {
            this.getView().invokeOperation("close");
        }
    }

    /**
     * 获取文本关联的书签
     * @param bookmarkValueEvent 书签值事件
     */
    @Override
    public void onGetTextByBookmark(WebOfficeBookmarkValueEvent bookmarkValueEvent) {

    }

    /**
     * 获取所有的复选框
     * @param checkboxEvent 复选框事件
     */
    @Override
    public void onGetAllCheckBoxes(WebOfficeCheckboxEvent checkboxEvent) {

    }

    /**
     * 文档或区域是否修订
     * @param fieldReviseEvent 区域修订事件
     */
    @Override
    public void onIsFieldRevise(WebOfficeIsFieldReviseEvent fieldReviseEvent) {

    }

    /**
     * 文档打开状态
     * @param openStatusEvent 打开状态事件
     */
    @Override
    public void onSendOpenStatus(WebOfficeOpenStatusEvent openStatusEvent) {

    }
}
