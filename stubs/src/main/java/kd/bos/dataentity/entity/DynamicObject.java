// Stand-in for the host platform: a data object (bill, entry row, record or query row).
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/**
 * A data object: its values by property name and its type. A typed object rejects unknown keys;
 * a loose object reads them as null and adds them when set. A reference field x also reads as
 * "x_id" (the referenced pk, 0 when empty), and a dotted key walks references.
 */
public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();
    private boolean init;

    /** A new object with every property at its default; entries start empty. */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                values.put(property.getName(), new DynamicObjectCollection(((EntryProp) property).getItemType(), this));
            } else if (!isDerivedId(property.getName())) {
                values.put(property.getName(), ((DynamicProperty) property).getDefault());
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** The primary key: the value of "id". */
    public Object getPkValue() {
        return values.get("id");
    }

    /** Sets stop marking properties as biz-changed until endInit. */
    public void beginInit() {
        init = true;
    }

    public void endInit() {
        init = false;
    }

    public Object get(String key) {
        if (isDerivedId(key)) {
            Object ref = values.get(key.substring(0, key.length() - 3));
            Object pk = ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
            return pk == null ? 0L : pk;
        }
        if (type.getProperty(key) != null) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        if (type.isLoose()) {
            return null;
        }
        throw new IllegalArgumentException("No property " + key + " on " + type.getName());
    }

    /**
     * Sets a value and marks the property biz-changed (not inside beginInit/endInit); a reference
     * also marks its "_id" property. Setting an entry replaces its rows. The "_id" of a reference
     * is derived and cannot be set.
     */
    @SuppressWarnings("unchecked")
    public void set(String key, Object value) {
        if (isDerivedId(key)) {
            throw new IllegalArgumentException(key + " is derived; set " + key.substring(0, key.length() - 3));
        }
        IDataEntityProperty property = type.getProperty(key);
        if (property == null) {
            if (!type.isLoose()) {
                throw new IllegalArgumentException("No property " + key + " on " + type.getName());
            }
            property = type.addField(key, null);
        }
        if (property instanceof EntryProp) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(key);
            if (value != rows) {
                rows.clear();
                if (value != null) {
                    rows.addAll((List<DynamicObject>) value);
                }
            }
        } else {
            values.put(key, value);
        }
        if (!init) {
            state.setBizChanged(property.getOrdinal(), true);
            IDataEntityProperty idProperty = type.getProperty(key + "_id");
            if (idProperty != null && isDerivedId(idProperty.getName())) {
                state.setBizChanged(idProperty.getOrdinal(), true);
            }
        }
    }

    /** Writes a value without marking it changed (new rows' seq). */
    void putValue(String key, Object value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public long getLong(String key) {
        Object value = get(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.parseLong(value.toString().trim());
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = get(key);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    /**
     * Whether key is "<x>_id" of a reference x: a basedata/itemclass field, or on a loose object
     * a property holding an object.
     */
    private boolean isDerivedId(String key) {
        if (!key.endsWith("_id") || key.length() <= 3) {
            return false;
        }
        String base = key.substring(0, key.length() - 3);
        IDataEntityProperty property = type.getProperty(base);
        if (property == null || property instanceof EntryProp) {
            return false;
        }
        return ((DynamicProperty) property).isReference()
                || (type.isLoose() && values.get(base) instanceof DynamicObject);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
