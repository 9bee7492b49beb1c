// Stand-in for the host platform: the view of an open form.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * The view of an open form: its model, controls, page cache, related views and what it shows.
 */
public interface IFormView {

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    String getPageId();

    /** The form's entity. */
    String getEntityId();

    /** The view that opened this one, or null. */
    IFormView getParentView();

    /** The root of the parent chain (this view when it has no parent). */
    IFormView getMainView();

    /** The view of that page, or null. */
    IFormView getViewNoPlugin(String pageId);

    IPageCache getPageCache();

    /** The page cache for IPageCache.class; null for anything else. */
    <T> T getService(Class<T> type);

    /** The control of the key, or null. */
    <T extends Control> T getControl(String key);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void setVisible(Boolean visible, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void showTipNotification(String message);

    void showForm(FormShowParameter parameter);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    /** Hides the form's loading indicator. */
    void hideLoading();
}
