package kd.pmgt.pmct.common.utils;

import kd.bos.form.IFormView;

/**
 * 合同清单导入导出工具
 */
public class ContractListingImportAndExportUtils {

    public static void exportModel(IFormView view) {
        throw new UnsupportedOperationException("exportModel");
    }

    public static void importListing(IFormView view, String url, int curModelIndex) {
        throw new UnsupportedOperationException("importListing");
    }
}
