/*
 * Upload page for the listing import: it listens to its toolbar's uploads. When a file arrives, it
 * records the first file's URL in its url field, returns that URL to the form that opened the
 * page, and closes itself.
 */
package kd.pmgt.pmct.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.pmgt.pmct.formplugin.base.AbstractPmctFormPlugin;

/**
 * 清单导入页面：上传Excel后将文件地址返回父页面并关闭
 */
public class ImportContractExcelPlugin extends AbstractPmctFormPlugin implements UploadListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getControl("toolbarap");
        toolbar.addUploadListener(this);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        //只取第一个上传的文件
        String url = ((Map<?, ?>) evt.getUrls()[0]).get("url").toString();
        this.getModel().setValue("url", url);
        this.getView().returnDataToParent(url);
        this.getView().close();
    }
}
