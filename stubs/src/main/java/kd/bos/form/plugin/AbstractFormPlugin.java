// Stand-in for the host platform: the base of form plugins.
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

/**
 * The base of form plugins: access to the view, model, page cache and controls, the click
 * registrations, and empty handlers of every event.
 */
public abstract class AbstractFormPlugin implements IFormPlugin {

    private IFormView view;
    private final Set<String> clickKeys = new HashSet<>();
    private final Set<String> itemClickKeys = new HashSet<>();

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** Clicks on these controls reach click. */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            clickKeys.add(key);
        }
    }

    /** Clicks on the items of these toolbars reach itemClick. */
    public void addItemClickListeners(String... toolbarKeys) {
        for (String key : toolbarKeys) {
            itemClickKeys.add(key);
        }
    }

    /** Host part: whether clicks on the control reach this plugin. */
    public boolean hasClickListener(String key) {
        return clickKeys.contains(key);
    }

    /** Host part: whether item clicks of the toolbar reach this plugin. */
    public boolean hasItemClickListener(String toolbarKey) {
        return itemClickKeys.contains(toolbarKey);
    }

    @Override
    public void registerListener(EventObject event) {
    }

    @Override
    public void afterCreateNewData(EventObject event) {
    }

    @Override
    public void beforeBindData(EventObject event) {
    }

    @Override
    public void afterBindData(EventObject event) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
    }

    @Override
    public void itemClick(ItemClickEvent event) {
    }

    @Override
    public void click(EventObject event) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs event) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
    }
}
