package kd.pmgt.pmct.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.WebOffice;

/**
 * 合同正文、模板的文档工具
 */
public class ContractOfficeUtil {

    public static void loadTempBookMarkEntry(IFormView view, DynamicObject contTemplate) {
        throw new UnsupportedOperationException("loadTempBookMarkEntry");
    }

    public static void generateField(IFormView view, String formId) {
        throw new UnsupportedOperationException("generateField");
    }

    public static void selectField(IFormView view, WebOffice webOffice) {
        throw new UnsupportedOperationException("selectField");
    }

    public static void delectField(IFormView view, WebOffice webOffice) {
        throw new UnsupportedOperationException("delectField");
    }

    public static void addBookMarkForSelection(IFormView view, WebOffice webOffice) {
        throw new UnsupportedOperationException("addBookMarkForSelection");
    }

    public static void renderContract(IFormView view, WebOffice webOffice, DynamicObject contTemplate, DynamicObject bill) {
        throw new UnsupportedOperationException("renderContract");
    }

    public static String generateTplPath(String fileName) {
        throw new UnsupportedOperationException("generateTplPath");
    }

    public static String generateBillDocPath(String fileName) {
        throw new UnsupportedOperationException("generateBillDocPath");
    }
}
