package kd.mmc.fmm.common.util;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * Null-safe helpers for reading the form model, data objects and maps, shared by the plugins.
 * A reference value read as text or as a key gives the referenced object's primary key.
 */
public final class MMCUtils {

    /** Route of the database that holds the route tables (T_PDM_ROUTE, T_PDM_ROUTEOPERATION). */
    public static final DBRoute scmDBRoute = DBRoute.of("scm");

    private MMCUtils() {
    }

    public static boolean isEmptyString(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isEmptySet(Set<?> set) {
        return set == null || set.isEmpty();
    }

    public static boolean isEmptyMap(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * The model value of key as text: null when empty, a reference's pk, else its toString. An
     * entry field without a row reads the entry's focused row.
     */
    public static String getDataModelStringData(IDataModel dm, String key) {
        return dm == null || isEmptyString(key) ? null : toStringData(dm.getValue(key));
    }

    public static String getDataModelStringData(IDataModel dm, String key, int row) {
        return dm == null || isEmptyString(key) ? null : toStringData(dm.getValue(key, row));
    }

    /** The model value of key as an int: a number, or numeric text; 0 otherwise. */
    public static int getDataModelIntegerData(IDataModel dm, String key) {
        if (dm == null || isEmptyString(key)) {
            return 0;
        }
        Object value = dm.getValue(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = value == null ? null : value.toString().trim();
        if (isEmptyString(text) || !text.matches("-?[0-9]+")) {
            return 0;
        }
        return Integer.parseInt(text);
    }

    /** The model value of key when it is a data object (a reference), else null. */
    public static DynamicObject getDataModelDynamicObjectData(IDataModel dm, String key) {
        if (dm == null || isEmptyString(key)) {
            return null;
        }
        Object value = dm.getValue(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public static DynamicObject getDataModelDynamicObjectData(IDataModel dm, String key, int row) {
        if (dm == null || isEmptyString(key)) {
            return null;
        }
        Object value = dm.getValue(key, row);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** The value of key on the object, null when the object is null. */
    public static Object getDynamicObjectData(DynamicObject obj, String key) {
        return obj == null || isEmptyString(key) ? null : obj.get(key);
    }

    public static String getDynamicObjectStringData(DynamicObject obj, String key) {
        return toStringData(getDynamicObjectData(obj, key));
    }

    /** As getDynamicObjectStringData, with defaultValue instead of null. */
    public static String getDynamicObjectStringData(DynamicObject obj, String key, String defaultValue) {
        String value = getDynamicObjectStringData(obj, key);
        return value == null ? defaultValue : value;
    }

    /** Boolean true, or the text "true" / "1"; false for anything else and when empty. */
    public static boolean getDynamicObjectBooleanData(DynamicObject obj, String key) {
        Object value = getDynamicObjectData(obj, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String key) {
        Object value = getDynamicObjectData(obj, key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** The object's primary key as a Long; 0 when there is no object or no numeric key. */
    public static Long getDynamicObjectPK(DynamicObject obj) {
        return toLong(obj == null ? null : obj.getPkValue());
    }

    public static String getMapStringData(Map<?, ?> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * A show parameter of form formId shown as showType, carrying customParams, whose closing is
     * reported to closeCallBack; null without a form id.
     */
    public static FormShowParameter createFormShowParameter(String formId, ShowType showType,
            Map<String, Object> customParams, CloseCallBack closeCallBack) {
        if (isEmptyString(formId)) {
            return null;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        if (showType != null) {
            fsp.setShowType(showType);
        }
        if (customParams != null) {
            fsp.setCustomParams(customParams);
        }
        if (closeCallBack != null) {
            fsp.setCloseCallBack(closeCallBack);
        }
        return fsp;
    }

    /** A value as a long key: a number, numeric text or an object's pk; 0 otherwise. */
    static Long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value == null ? null : value.toString().trim();
        if (isEmptyString(text) || !text.matches("-?[0-9]+")) {
            return 0L;
        }
        return Long.parseLong(text);
    }

    private static String toStringData(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }
}
