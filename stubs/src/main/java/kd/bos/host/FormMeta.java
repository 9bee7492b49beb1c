// Stand-in for the host platform: the metadata of a form, read from /forms/<entity>.json.
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/**
 * A form's metadata: its type (header fields, entries and sub-entries, each with "id", rows also
 * with "seq"), its plugins in run order, its tabs and toolbars. A form that "extends" another
 * starts from everything of that form; its own "plugins" replace the other's.
 */
public final class FormMeta {

    private static final Map<String, FormMeta> FORMS = new HashMap<>();

    private final String entity;
    private final DynamicObjectType type;
    private final List<String> plugins = new ArrayList<>();
    /** Field key to the entry that holds it; null for a header field. */
    private final Map<String, String> fieldEntries = new HashMap<>();
    private final Map<String, EntryProp> entries = new HashMap<>();
    /** Entry key to its parent entry; null for an entry of the header. */
    private final Map<String, String> parentEntries = new HashMap<>();
    private final Map<String, List<String>> tabs = new HashMap<>();
    private final Map<String, String> itemToolbars = new HashMap<>();

    private FormMeta(JSONObject json) {
        entity = json.getString("entity");
        type = new DynamicObjectType(entity);
        type.addField("id", "long");
        fieldEntries.put("id", null);
        JSONArray pluginNames = json.getJSONArray("plugins");
        if (pluginNames != null) {
            for (Object name : pluginNames) {
                plugins.add(name.toString());
            }
        }
        addFields(type, json.getJSONObject("fields"), null);
        addEntries(type, json.getJSONObject("entries"), null);
        JSONObject tabsJson = json.getJSONObject("tabs");
        if (tabsJson != null) {
            for (String tab : tabsJson.keySet()) {
                tabs.put(tab, tabsJson.getJSONArray(tab).toJavaList(String.class));
            }
        }
        JSONObject toolbarsJson = json.getJSONObject("toolbars");
        if (toolbarsJson != null) {
            for (String toolbar : toolbarsJson.keySet()) {
                for (Object item : toolbarsJson.getJSONArray(toolbar)) {
                    itemToolbars.put(item.toString(), toolbar);
                }
            }
        }
    }

    /** The metadata of the form (read once). */
    public static synchronized FormMeta of(String entity) {
        FormMeta meta = FORMS.get(entity);
        if (meta == null) {
            meta = new FormMeta(read(entity));
            FORMS.put(entity, meta);
        }
        return meta;
    }

    /** Host part: a new bill of the form, every field at its default. */
    public static DynamicObject newData(String entity) {
        return new DynamicObject(of(entity).type);
    }

    public String getEntity() {
        return entity;
    }

    /** The plugin class names, in run order. */
    public List<String> getPlugins() {
        return plugins;
    }

    /** The field of the key (header, entry or sub-entry), or null. */
    public DynamicProperty getField(String key) {
        if (!fieldEntries.containsKey(key)) {
            return null;
        }
        String entry = fieldEntries.get(key);
        DynamicObjectType owner = entry == null ? type : entries.get(entry).getItemType();
        return (DynamicProperty) owner.getProperty(key);
    }

    /** The entry that holds the field; null for a header field. */
    public String getFieldEntry(String key) {
        return fieldEntries.get(key);
    }

    /** The entry or sub-entry of the key, or null. */
    public EntryProp getEntry(String key) {
        return entries.get(key);
    }

    /** The parent entry of a sub-entry; null for an entry of the header. */
    public String getParentEntry(String entryKey) {
        return parentEntries.get(entryKey);
    }

    /** The pages of the tab, in order; null when the key is no tab. */
    public List<String> getTabPages(String tabKey) {
        return tabs.get(tabKey);
    }

    /** The toolbar that holds the item, or null. */
    public String getToolbarOf(String itemKey) {
        return itemToolbars.get(itemKey);
    }

    private void addFields(DynamicObjectType owner, JSONObject fields, String entry) {
        if (fields == null) {
            return;
        }
        for (String name : fields.keySet()) {
            DynamicProperty field = owner.addField(name, fields.getString(name));
            fieldEntries.put(name, entry);
            if (field.isReference()) {
                fieldEntries.put(name + "_id", entry);
            }
        }
    }

    private void addEntries(DynamicObjectType owner, JSONObject entriesJson, String parent) {
        if (entriesJson == null) {
            return;
        }
        for (String key : entriesJson.keySet()) {
            JSONObject entryJson = entriesJson.getJSONObject(key);
            DynamicObjectType rowType = new DynamicObjectType(key);
            rowType.addField("id", "long");
            rowType.addField("seq", "int");
            addFields(rowType, entryJson.getJSONObject("fields"), key);
            addEntries(rowType, entryJson.getJSONObject("entries"), key);
            entries.put(key, owner.addEntry(key, rowType));
            parentEntries.put(key, parent);
        }
    }

    /** The form's JSON, merged over the JSON of the form it extends. */
    private static JSONObject read(String entity) {
        InputStream in = FormMeta.class.getResourceAsStream("/forms/" + entity + ".json");
        if (in == null) {
            throw new IllegalArgumentException("No form metadata /forms/" + entity + ".json");
        }
        JSONObject own;
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            own = JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read metadata of " + entity, e);
        }
        String base = own.getString("extends");
        if (base == null) {
            return own;
        }
        JSONObject merged = read(base);
        merge(merged, own);
        return merged;
    }

    /** Puts source into target; objects on both sides are merged key by key. */
    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> e : source.entrySet()) {
            Object old = target.get(e.getKey());
            if (old instanceof Map && e.getValue() instanceof Map) {
                merge((Map<String, Object>) old, (Map<String, Object>) e.getValue());
            } else {
                target.put(e.getKey(), e.getValue());
            }
        }
    }
}
