// Stand-in for the host platform: opens forms and knows the open views.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;

/**
 * Opens forms from their metadata and keeps the open views by page id.
 */
public final class Host {

    private static final Map<String, HostView> VIEWS = new HashMap<>();
    private static int pageCount;

    private Host() {
    }

    /**
     * Opens the form p.getFormId(): a saved bill when p has a pk, else a new one. The view gets
     * page id "page-<n>" (also set on p) and the view of p's parent page as its parent. The
     * plugins are created in metadata order and get registerListener, afterCreateNewData (new
     * bill only), beforeBindData and afterBindData.
     */
    public static synchronized HostView open(FormShowParameter p) {
        FormMeta meta = FormMeta.of(p.getFormId());
        String pageId = "page-" + (++pageCount);
        p.setPageId(pageId);
        boolean isNew = p.getPkId() == null;
        DynamicObject data = isNew ? FormMeta.newData(meta.getEntity()) : Store.load(meta.getEntity(), p.getPkId());
        if (data == null) {
            throw new IllegalArgumentException("No " + meta.getEntity() + " with pk " + p.getPkId());
        }
        List<IFormPlugin> plugins = new ArrayList<>();
        AbstractFormDataModel model = new AbstractFormDataModel(meta, data, plugins);
        HostView parent = p.getParentPageId() == null ? null : VIEWS.get(p.getParentPageId());
        HostView view = new HostView(pageId, p, meta, model, parent, plugins);
        VIEWS.put(pageId, view);
        for (String className : meta.getPlugins()) {
            IFormPlugin plugin = create(className);
            plugin.setView(view);
            plugins.add(plugin);
        }
        for (IFormPlugin plugin : plugins) {
            plugin.registerListener(new EventObject(view));
        }
        if (isNew) {
            for (IFormPlugin plugin : plugins) {
                plugin.afterCreateNewData(new EventObject(view));
            }
        }
        for (IFormPlugin plugin : plugins) {
            plugin.beforeBindData(new EventObject(view));
        }
        for (IFormPlugin plugin : plugins) {
            plugin.afterBindData(new EventObject(view));
        }
        return view;
    }

    /** The open view of the page, or null. */
    public static synchronized HostView getView(String pageId) {
        return VIEWS.get(pageId);
    }

    private static IFormPlugin create(String className) {
        try {
            return (IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create plugin " + className, e);
        }
    }
}
