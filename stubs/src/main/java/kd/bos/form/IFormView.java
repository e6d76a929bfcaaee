// Stand-in for the platform interface of this name: the open form as the plugins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    <T extends Control> T getControl(String key);

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView(String key);

    void updateView(String key, int row);

    void showMessage(String message);

    void showTipNotification(String message);

    void showTipNotification(String message, int delay);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    /** Offers the file at the URL to the user as a download. */
    void download(String url);

    OperationResult invokeOperation(String operateKey);

    /** The data the parent's close callback gets when this form closes. */
    void returnDataToParent(Object returnData);

    void close();
}
