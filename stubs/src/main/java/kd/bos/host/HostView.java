// Stand-in for the host platform: the view of an open form, and the user's actions on it.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;

/**
 * The view of an open form. It keeps what the plugins set (enable and visible per key and per
 * row, must-input, tips, shown forms, pending confirms, page cache, focus, loading indicator);
 * nothing is rendered. The user's actions are methods that reach the plugins as the host does.
 */
public class HostView implements IFormView {

    private final String pageId;
    private final FormShowParameter showParameter;
    private final FormMeta meta;
    private final AbstractFormDataModel model;
    private final HostView parent;
    private final List<IFormPlugin> plugins;
    private final Map<String, Boolean> enable = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> mustInput = new LinkedHashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }
    };
    private String focusedKey;
    private boolean loadingHidden;

    /** Host part: the view of an opened form; the plugins list is filled by Host.open. */
    public HostView(String pageId, FormShowParameter showParameter, FormMeta meta, AbstractFormDataModel model,
            HostView parent, List<IFormPlugin> plugins) {
        this.pageId = pageId;
        this.showParameter = showParameter;
        this.meta = meta;
        this.model = model;
        this.parent = parent;
        this.plugins = plugins;
    }

    // ---------------------------------------------------------------- the view as plugins see it

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return meta.getEntity();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        HostView main = this;
        while (main.parent != null) {
            main = main.parent;
        }
        return main;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : Host.getView(pageId);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return type == IPageCache.class ? (T) pageCache : null;
    }

    /**
     * The control of the key, made once: TextEdit, ComboEdit, BasedataEdit (basedata, itemclass)
     * or FieldEdit for a field, EntryGrid or SubEntryGrid for an entry, Tab; null otherwise.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (!controls.containsKey(key)) {
            controls.put(key, createControl(key));
        }
        return (T) controls.get(key);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enable.put(key, Boolean.TRUE.equals(enable));
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            this.enable.put(rowKey(key, row), Boolean.TRUE.equals(enable));
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, Boolean.TRUE.equals(visible));
        }
    }

    @Override
    public void setVisible(Boolean visible, int row, String... keys) {
        for (String key : keys) {
            this.visible.put(rowKey(key, row), Boolean.TRUE.equals(visible));
        }
    }

    /** Nothing is rendered. */
    @Override
    public void updateView() {
    }

    /** Nothing is rendered. */
    @Override
    public void updateView(String key) {
    }

    /** Nothing is rendered. */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, listener));
    }

    @Override
    public void hideLoading() {
        loadingHidden = true;
    }

    // ---------------------------------------------------------------- the user's actions (host part)

    /**
     * Opens the list of a basedata field (row: its entry row, -1 on the header): the field's
     * BeforeF7SelectListeners get the event; returns the list's show parameter, null when cancelled.
     */
    public ListShowParameter openF7(String fieldKey, int row) {
        Control control = getControl(fieldKey);
        if (!(control instanceof BasedataEdit)) {
            throw new IllegalArgumentException(fieldKey + " is no basedata field");
        }
        DynamicProperty field = meta.getField(fieldKey);
        String entity = field.getRefEntity();
        if ("itemclass".equals(field.getKind())) {
            Object typeValue = model.getValue(entity, row);
            entity = typeValue == null ? null : typeValue.toString();
        }
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(entity);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, field, row, lsp);
        for (BeforeF7SelectListener listener : ((BasedataEdit) control).getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return null;
        }
        ListShowParameter shown = (ListShowParameter) event.getFormShowParameter();
        shownForms.add(shown);
        return shown;
    }

    /** Clicks a control: click reaches each plugin that registered the key. */
    public void click(String key) {
        Control control = getControl(key);
        EventObject event = new EventObject(control != null ? control : new Control(key, this));
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractFormPlugin && ((AbstractFormPlugin) plugin).hasClickListener(key)) {
                plugin.click(event);
            }
        }
    }

    /** Clicks a toolbar item: itemClick reaches each plugin that registered its toolbar. */
    public void clickItem(String itemKey) {
        String toolbar = meta.getToolbarOf(itemKey);
        if (toolbar == null) {
            throw new IllegalArgumentException("No toolbar holds " + itemKey);
        }
        ItemClickEvent event = new ItemClickEvent(this, itemKey);
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractFormPlugin && ((AbstractFormPlugin) plugin).hasItemClickListener(toolbar)) {
                plugin.itemClick(event);
            }
        }
    }

    /** Selects a tab's page: it becomes current, then the tab's listeners get tabSelected. */
    public void selectTab(String tabKey, String pageKey) {
        Control control = getControl(tabKey);
        if (!(control instanceof Tab)) {
            throw new IllegalArgumentException(tabKey + " is no tab");
        }
        Tab tab = (Tab) control;
        tab.selectTab(pageKey);
        TabSelectEvent event = new TabSelectEvent(tab, pageKey);
        for (TabSelectListener listener : new ArrayList<>(tab.getTabSelectListeners())) {
            listener.tabSelected(event);
        }
    }

    /** Focuses a row of an entry; it is also the only selected row. */
    public void focusRow(String entry, int row) {
        model.setEntryState(entry, row, row < 0 ? new int[0] : new int[] {row});
    }

    /** Selects rows of an entry; the first one is focused. */
    public void selectRows(String entry, int... rows) {
        model.setEntryState(entry, rows.length == 0 ? -1 : rows[0], rows);
    }

    /**
     * Runs an operation, then afterDoOperation on every plugin. save and submit first check the
     * must-input header fields; save and submit write the bill to the store (ids given, status A,
     * B); audit and unaudit set only the stored bill's status (C, A); newentry and newcopentry add
     * a row; nextentry and preventry move the entry focus; any other key only succeeds.
     */
    public OperationResult invokeOperation(String key) {
        OperationResult result = new OperationResult();
        switch (key) {
            case "save":
            case "submit":
                checkMustInput(result);
                if (result.isSuccess()) {
                    write("save".equals(key) ? "A" : "B");
                }
                break;
            case "audit":
            case "unaudit":
                writeStatus("audit".equals(key) ? "C" : "A");
                break;
            case "newentry":
                model.createNewEntryRow("entry");
                break;
            case "newcopentry":
                model.createNewEntryRow("copentry");
                break;
            case "nextentry":
            case "preventry":
                int row = model.getFocusRow("entry") + ("nextentry".equals(key) ? 1 : -1);
                if (row >= 0 && row < model.getEntryRowCount("entry")) {
                    focusRow("entry", row);
                }
                break;
            default:
                break;
        }
        AfterDoOperationEventArgs args = new AfterDoOperationEventArgs(key, result);
        for (IFormPlugin plugin : plugins) {
            plugin.afterDoOperation(args);
        }
        return result;
    }

    /** Closes a form this view showed: its CloseCallBack's plugin gets closedCallBack. */
    public void closeForm(FormShowParameter shown, Object returnData) {
        CloseCallBack callBack = shown.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    /** Answers the oldest pending confirm: its listener's plugin gets confirmCallBack. */
    public void answerConfirm(MessageBoxResult result) {
        if (confirms.isEmpty()) {
            throw new IllegalStateException("No confirm is pending");
        }
        ConfirmCallBackListener listener = confirms.remove(0).getListener();
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    // ---------------------------------------------------------------- state read by tests (host part)

    public boolean isEnable(String key) {
        return !Boolean.FALSE.equals(enable.get(key));
    }

    /** The row's own state when one was set, else the key's. */
    public boolean isEnable(String key, int row) {
        Boolean state = enable.get(rowKey(key, row));
        return state != null ? state : isEnable(key);
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    /** The row's own state when one was set, else the key's. */
    public boolean isVisible(String key, int row) {
        Boolean state = visible.get(rowKey(key, row));
        return state != null ? state : isVisible(key);
    }

    public boolean isMustInput(String key) {
        return Boolean.TRUE.equals(mustInput.get(key));
    }

    /** Host part (FieldEdit.setMustInput). */
    public void setMustInput(String key, boolean value) {
        mustInput.put(key, value);
    }

    public List<String> getTips() {
        return tips;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The confirms shown and not answered yet, oldest first. */
    public List<Confirm> getConfirms() {
        return confirms;
    }

    public String getFocusedKey() {
        return focusedKey;
    }

    /** Host part (Control.setFocus). */
    public void setFocusedKey(String key) {
        focusedKey = key;
    }

    public boolean isLoadingHidden() {
        return loadingHidden;
    }

    /** A confirm shown to the user: its message and its listener. */
    public static final class Confirm {

        private final String message;
        private final ConfirmCallBackListener listener;

        Confirm(String message, ConfirmCallBackListener listener) {
            this.message = message;
            this.listener = listener;
        }

        public ConfirmCallBackListener getListener() {
            return listener;
        }
    }

    // ---------------------------------------------------------------- helpers

    private Control createControl(String key) {
        List<String> pages = meta.getTabPages(key);
        if (pages != null) {
            return new Tab(key, this, pages.isEmpty() ? null : pages.get(0));
        }
        if (meta.getEntry(key) != null) {
            return meta.getParentEntry(key) == null ? new EntryGrid(key, this) : new SubEntryGrid(key, this);
        }
        DynamicProperty field = meta.getField(key);
        if (field == null) {
            return null;
        }
        switch (String.valueOf(field.getKind())) {
            case "text":
                return new TextEdit(key, this);
            case "combo":
                return new ComboEdit(key, this);
            case "basedata":
            case "itemclass":
                return new BasedataEdit(key, this);
            default:
                return new FieldEdit(key, this);
        }
    }

    private static String rowKey(String key, int row) {
        return key + "@" + row;
    }

    /** Each must-input header field that is null or "" is an error. */
    private void checkMustInput(OperationResult result) {
        for (Map.Entry<String, Boolean> e : mustInput.entrySet()) {
            String key = e.getKey();
            if (e.getValue() && meta.getField(key) != null && meta.getFieldEntry(key) == null) {
                Object value = model.getValue(key);
                if (value == null || "".equals(value)) {
                    result.addErrorInfo(key + " is required");
                }
            }
        }
    }

    /** Gives ids to the bill and its new rows, sets the status when the form has one, stores it. */
    private void write(String status) {
        DynamicObject bill = model.getDataEntity();
        giveIds(bill);
        if (meta.getField("status") != null && meta.getFieldEntry("status") == null) {
            bill.set("status", status);
        }
        Store.put(meta.getEntity(), bill);
    }

    /** Sets the status of the stored bill and of the form's; its rows are not written (a new bill is). */
    private void writeStatus(String status) {
        DynamicObject saved = Store.load(meta.getEntity(), model.getDataEntity().getPkValue());
        if (saved == null || meta.getField("status") == null) {
            write(status);
            return;
        }
        saved.set("status", status);
        Store.put(meta.getEntity(), saved);
        model.getDataEntity().set("status", status);
    }

    private void giveIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", ORM.create().genLongId(meta.getEntity()));
        }
        for (Object property : obj.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                for (DynamicObject row : (DynamicObjectCollection) obj.get(((EntryProp) property).getName())) {
                    giveIds(row);
                }
            }
        }
    }
}
