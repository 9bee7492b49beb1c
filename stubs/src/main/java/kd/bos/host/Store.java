// Stand-in for the host platform: the in-memory store of records and saved bills.
package kd.bos.host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;

/**
 * The host's data: DynamicObjects by entity name and pk. Everything goes in and comes out as a
 * deep copy. A query entity whose metadata names a view ("pdm_mftbom.entry") reads as the rows
 * of that entry of every stored bill of that form.
 */
public final class Store {

    private static final Map<String, Map<Object, DynamicObject>> DATA = new HashMap<>();
    /** The view ("form.entry") of each entity asked for, "" when it is not a view. */
    private static final Map<String, String> VIEWS = new HashMap<>();

    private Store() {
    }

    /**
     * Stores a deep copy of obj. A copy without an id (or with 0) gets a new one, and so does each
     * entry line in it; returns the stored id.
     */
    public static synchronized long put(String entity, DynamicObject obj) {
        DynamicObject copy = copy(obj);
        giveIds(entity, copy);
        long id = ((Number) copy.getPkValue()).longValue();
        DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(id, copy);
        return id;
    }

    /**
     * A loose record from key, value pairs. A value that is a list of objects becomes an entry
     * (a DynamicObjectCollection of those rows).
     */
    @SuppressWarnings("unchecked")
    public static DynamicObject record(Object... keyValues) {
        DynamicObject record = new DynamicObject(DynamicObjectType.loose("record"));
        record.beginInit();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            if (value instanceof List && !(value instanceof DynamicObjectCollection)) {
                DynamicObjectCollection rows = new DynamicObjectCollection(DynamicObjectType.loose("row"), record);
                rows.addAll((List<DynamicObject>) value);
                value = rows;
            }
            record.set((String) keyValues[i], value);
        }
        record.endInit();
        return record;
    }

    /** A deep copy of the stored object, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        Map<Object, DynamicObject> records = DATA.get(entity);
        DynamicObject found = records == null || pk == null ? null : records.get(key(pk));
        return found == null ? null : copy(found);
    }

    /** Deep copies of all records of the entity; for a view entity, its rows. */
    public static synchronized List<DynamicObject> rows(String entity) {
        String view = viewOf(entity);
        if (!view.isEmpty()) {
            return viewRows(entity, view);
        }
        List<DynamicObject> rows = new ArrayList<>();
        Map<Object, DynamicObject> records = DATA.get(entity);
        if (records != null) {
            for (DynamicObject record : records.values()) {
                rows.add(copy(record));
            }
        }
        return rows;
    }

    public static synchronized void clear() {
        DATA.clear();
    }

    /** One row per line of the form's entry: the line's fields, id = entryid = line id, bomid = bill id. */
    private static List<DynamicObject> viewRows(String entity, String view) {
        int dot = view.indexOf('.');
        String form = view.substring(0, dot);
        String entry = view.substring(dot + 1);
        DynamicObjectType rowType = DynamicObjectType.loose(entity);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject bill : rows(form)) {
            for (DynamicObject line : bill.getDynamicObjectCollection(entry)) {
                DynamicObject row = new DynamicObject(rowType);
                row.beginInit();
                DynamicObjectType lineType = line.getDataEntityType();
                for (IDataEntityProperty property : lineType.getProperties()) {
                    String name = property.getName();
                    if (!isDerivedId(lineType, name)) {
                        row.set(name, line.get(name));
                    }
                }
                row.set("entryid", line.getPkValue());
                row.set("bomid", bill.getPkValue());
                row.endInit();
                rows.add(row);
            }
        }
        return rows;
    }

    /** Whether name is the "_id" property of a reference field of the type. */
    private static boolean isDerivedId(DynamicObjectType type, String name) {
        if (!name.endsWith("_id")) {
            return false;
        }
        IDataEntityProperty base = type.getProperty(name.substring(0, name.length() - 3));
        return base instanceof DynamicProperty && !(base instanceof EntryProp) && ((DynamicProperty) base).isReference();
    }

    /** Reads the "view" key of /forms/<entity>.json once; "" when there is none. */
    private static String viewOf(String entity) {
        String view = VIEWS.get(entity);
        if (view == null) {
            view = "";
            InputStream in = Store.class.getResourceAsStream("/forms/" + entity + ".json");
            if (in != null) {
                try (InputStream stream = in) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = stream.read(buffer)) > 0;) {
                        bytes.write(buffer, 0, n);
                    }
                    JSONObject meta = JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                    if (meta.getString("view") != null) {
                        view = meta.getString("view");
                    }
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read metadata of " + entity, e);
                }
            }
            VIEWS.put(entity, view);
        }
        return view;
    }

    /** Gives a new id to the object and to every entry line (at any depth) whose id is 0 or null. */
    private static void giveIds(String entity, DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            obj.set("id", ORM.create().genLongId(entity));
        }
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            Object value = obj.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject line : (DynamicObjectCollection) value) {
                    if (line.getDataEntityType().getProperty("id") != null) {
                        giveIds(entity, line);
                    }
                }
            }
        }
    }

    /** Store keys: numbers (and numeric text) as Long. */
    private static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String text = pk.toString().trim();
        return text.matches("-?[0-9]+") ? Long.valueOf(text) : text;
    }

    /** A deep copy by a Java serialization round trip. */
    private static DynamicObject copy(DynamicObject obj) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(obj);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (DynamicObject) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot copy " + obj.getDataEntityType().getName(), e);
        }
    }
}
