// Stand-in for the host platform: the data model of an open form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The data of an open form, read and written by field key. An entry field without a row means
 * the focused row of its entry; a sub-entry follows the focused row of its parent entry.
 */
public interface IDataModel {

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    /** From here to the matching endInit, setValue raises no event. */
    void beginInit();

    void endInit();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectType getDataEntityType();

    /** The live rows of the entry. */
    DynamicObjectCollection getEntryEntity(String key);

    /** The row, or null when out of range. */
    DynamicObject getEntryRowEntity(String key, int row);

    int getEntryRowCount(String key);

    void deleteEntryData(String key);

    void deleteEntryRows(String key, int[] rows);

    /** Takes the rows as they are now: seq 1..n. */
    void updateEntryCache(DynamicObjectCollection rows);

    /** Appends a new row, focuses it and raises afterAddRow; returns its index. */
    int createNewEntryRow(String key);

    /** Inserts a new row at that index, focuses it and raises afterAddRow; returns its index. */
    int insertEntryRow(String key, int index);
}
