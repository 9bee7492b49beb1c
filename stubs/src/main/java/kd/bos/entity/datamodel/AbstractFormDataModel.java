// Stand-in for the host platform: the data model of an open form.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.FormMeta;
import kd.bos.host.Store;

/**
 * The model over a form's bill: values by key, converted by the field's kind, with
 * propertyChanged and afterAddRow raised on the form's plugins. It also keeps each entry's
 * focused and selected rows (per entry key; a sub-entry's rows are those of the focused row of
 * its parent entry). A row index below 0 means the focused row.
 */
public class AbstractFormDataModel implements IDataModel {

    private final FormMeta meta;
    private final DynamicObject data;
    private final List<IFormPlugin> plugins;
    private final Map<String, Integer> focusRows = new HashMap<>();
    private final Map<String, int[]> selectedRows = new HashMap<>();
    private int initCount;

    /** Host part: the model of the bill; events go to the plugins in the list's order. */
    public AbstractFormDataModel(FormMeta meta, DynamicObject data, List<IFormPlugin> plugins) {
        this.meta = meta;
        this.data = data;
        this.plugins = plugins;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    /** A header field ignores the row; an entry key gives its rows. */
    @Override
    public Object getValue(String key, int row) {
        if (meta.getEntry(key) != null) {
            return getEntryEntity(key);
        }
        field(key);
        String entry = meta.getFieldEntry(key);
        DynamicObject holder = entry == null ? data : getEntryRowEntity(entry, row < 0 ? getFocusRow(entry) : row);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    /**
     * Sets the converted value; outside init a change raises propertyChanged on every plugin. An
     * entry key with a collection replaces the entry's rows. A row that does not exist: no-op.
     */
    @Override
    public void setValue(String key, Object value, int row) {
        if (meta.getEntry(key) != null) {
            replaceRows(key, value);
            return;
        }
        DynamicProperty property = field(key);
        String entry = meta.getFieldEntry(key);
        int rowIndex = entry == null ? -1 : (row < 0 ? getFocusRow(entry) : row);
        DynamicObject holder = entry == null ? data : getEntryRowEntity(entry, rowIndex);
        if (holder == null) {
            return;
        }
        Object newValue = convert(property, holder, value);
        Object oldValue = holder.get(key);
        holder.set(key, newValue);
        if (initCount > 0 || same(oldValue, newValue)) {
            return;
        }
        ChangeData change = new ChangeData(rowIndex, holder, oldValue, newValue);
        PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[] {change});
        for (IFormPlugin plugin : plugins) {
            plugin.propertyChanged(args);
        }
    }

    @Override
    public void beginInit() {
        initCount++;
    }

    @Override
    public void endInit() {
        if (initCount > 0) {
            initCount--;
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return data.getDataEntityType();
    }

    /** The live rows; for a sub-entry those of the focused parent row (null when none). */
    @Override
    public DynamicObjectCollection getEntryEntity(String key) {
        entry(key);
        String parent = meta.getParentEntry(key);
        if (parent == null) {
            return data.getDynamicObjectCollection(key);
        }
        DynamicObject parentRow = getEntryRowEntity(parent, getFocusRow(parent));
        return parentRow == null ? null : parentRow.getDynamicObjectCollection(key);
    }

    @Override
    public DynamicObject getEntryRowEntity(String key, int row) {
        DynamicObjectCollection rows = getEntryEntity(key);
        return rows == null || row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    @Override
    public int getEntryRowCount(String key) {
        DynamicObjectCollection rows = getEntryEntity(key);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public void deleteEntryData(String key) {
        DynamicObjectCollection rows = getEntryEntity(key);
        if (rows != null) {
            rows.clear();
        }
        setEntryState(key, -1, new int[0]);
    }

    /** Removes the rows at those indexes (as before the delete); the focus follows its row. */
    @Override
    public void deleteEntryRows(String key, int[] rows) {
        DynamicObjectCollection coll = getEntryEntity(key);
        if (coll == null) {
            return;
        }
        int[] deleted = Arrays.stream(rows).filter(i -> i >= 0 && i < coll.size()).distinct().sorted().toArray();
        for (int i = deleted.length - 1; i >= 0; i--) {
            coll.remove(deleted[i]);
        }
        renumber(coll);
        int[] selection = Arrays.stream(getSelectedRows(key)).map(i -> shift(i, deleted)).filter(i -> i >= 0).toArray();
        setEntryState(key, shift(getFocusRow(key), deleted), selection);
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        renumber(rows);
    }

    @Override
    public int createNewEntryRow(String key) {
        DynamicObjectCollection rows = getEntryEntity(key);
        return rows == null ? -1 : insertEntryRow(key, rows.size());
    }

    @Override
    public int insertEntryRow(String key, int index) {
        DynamicObjectCollection rows = getEntryEntity(key);
        if (rows == null) {
            return -1;
        }
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        rows.add(index, row);
        renumber(rows);
        setEntryState(key, index, new int[] {index});
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(meta.getEntry(key),
                new RowDataEntity[] {new RowDataEntity(index, row)});
        for (IFormPlugin plugin : plugins) {
            plugin.afterAddRow(args);
        }
        return index;
    }

    /** Host part: the entry's focused row, -1 when none. */
    public int getFocusRow(String entryKey) {
        Integer row = focusRows.get(entryKey);
        return row == null ? -1 : row;
    }

    /** Host part: the entry's selected rows. */
    public int[] getSelectedRows(String entryKey) {
        int[] rows = selectedRows.get(entryKey);
        return rows == null ? new int[0] : rows.clone();
    }

    /**
     * Host part: sets the entry's focused and selected rows. A new focus row clears the state of
     * the entry's sub-entries, whose rows change with it.
     */
    public void setEntryState(String entryKey, int focusRow, int[] selection) {
        entry(entryKey);
        boolean moved = focusRow != getFocusRow(entryKey);
        focusRows.put(entryKey, focusRow);
        selectedRows.put(entryKey, selection.clone());
        if (moved) {
            for (String key : new ArrayList<>(focusRows.keySet())) {
                if (entryKey.equals(meta.getParentEntry(key))) {
                    setEntryState(key, -1, new int[0]);
                }
            }
        }
    }

    private DynamicProperty field(String key) {
        DynamicProperty property = meta.getField(key);
        if (property == null) {
            throw new IllegalArgumentException("No field " + key + " on " + meta.getEntity());
        }
        return property;
    }

    private EntryProp entry(String key) {
        EntryProp entry = meta.getEntry(key);
        if (entry == null) {
            throw new IllegalArgumentException("No entry " + key + " on " + meta.getEntity());
        }
        return entry;
    }

    /** Clears the entry and adds the given rows (null: none); no row is focused after. */
    private void replaceRows(String key, Object value) {
        if (value != null && !(value instanceof Collection)) {
            throw new IllegalArgumentException("Entry " + key + " takes a collection of rows");
        }
        DynamicObjectCollection rows = getEntryEntity(key);
        if (rows == null) {
            return;
        }
        List<DynamicObject> given = new ArrayList<>();
        if (value != null) {
            for (Object row : (Collection<?>) value) {
                given.add((DynamicObject) row);
            }
        }
        rows.clear();
        rows.addAll(given);
        renumber(rows);
        setEntryState(key, -1, new int[0]);
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    /** Where row i moved to after the deleted rows went; -1 when it was deleted or none. */
    private static int shift(int i, int[] deleted) {
        if (i < 0 || Arrays.binarySearch(deleted, i) >= 0) {
            return -1;
        }
        int before = 0;
        for (int d : deleted) {
            if (d < i) {
                before++;
            }
        }
        return i - before;
    }

    private static boolean same(Object oldValue, Object newValue) {
        if (Objects.equals(oldValue, newValue)) {
            return true;
        }
        return oldValue instanceof DynamicObject && newValue instanceof DynamicObject
                && ((DynamicObject) oldValue).getPkValue() != null
                && ((DynamicObject) oldValue).getPkValue().equals(((DynamicObject) newValue).getPkValue());
    }

    /** The value as the field's kind holds it; null gives the kind's default. */
    private static Object convert(DynamicProperty property, DynamicObject holder, Object value) {
        if (value == null) {
            return property.getDefault();
        }
        String kind = String.valueOf(property.getKind());
        switch (kind) {
            case "decimal":
                if (value instanceof Number) {
                    return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
                }
                break;
            case "int":
                if (value instanceof Number) {
                    return ((Number) value).intValue();
                }
                break;
            case "long":
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                break;
            case "bool":
                if (value instanceof Boolean) {
                    return value;
                }
                if (value instanceof String) {
                    return "true".equals(value) || "1".equals(value);
                }
                break;
            case "text":
            case "combo":
                return value.toString();
            case "date":
                if (value instanceof Date) {
                    return value;
                }
                break;
            case "basedata":
                return reference(property, property.getRefEntity(), value);
            case "itemclass":
                return reference(property, holder.getString(property.getRefEntity()), value);
            default:
                return value;
        }
        throw new IllegalArgumentException(property.getName() + " (" + kind + ") cannot take "
                + value.getClass().getSimpleName() + " " + value);
    }

    /** A DynamicObject as it is; a pk (Number or numeric text) loaded from the store; 0 or "" is null. */
    private static Object reference(DynamicProperty property, String entity, Object value) {
        if (value instanceof DynamicObject) {
            return value;
        }
        long pk;
        if (value instanceof Number) {
            pk = ((Number) value).longValue();
        } else if (value instanceof String && ((String) value).trim().matches("-?[0-9]*")) {
            String text = ((String) value).trim();
            pk = text.isEmpty() ? 0L : Long.parseLong(text);
        } else {
            throw new IllegalArgumentException(property.getName() + " takes a DynamicObject or a pk, not " + value);
        }
        if (pk == 0L) {
            return null;
        }
        if (entity == null || entity.isEmpty()) {
            throw new IllegalStateException(property.getName() + " has no entity to load pk " + pk + " from");
        }
        return Store.load(entity, pk);
    }
}
