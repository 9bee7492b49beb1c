// Stand-in for the host platform: a form plugin as the host calls it.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

/**
 * A form plugin: it gets its view, then the form's events.
 */
public interface IFormPlugin {

    void setView(IFormView view);

    void registerListener(EventObject event);

    void afterCreateNewData(EventObject event);

    void beforeBindData(EventObject event);

    void afterBindData(EventObject event);

    void afterDoOperation(AfterDoOperationEventArgs event);

    void itemClick(ItemClickEvent event);

    void click(EventObject event);

    void closedCallBack(ClosedCallBackEvent event);

    void propertyChanged(PropertyChangedArgs event);

    void afterAddRow(AfterAddRowEventArgs event);

    void confirmCallBack(MessageBoxClosedEvent event);
}
