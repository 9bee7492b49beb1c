package kd.mmc.fmm.common.util;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/**
 * Helpers shared by the change-order (ECO) plugins.
 */
public final class EcoCommonHelper {

    private EcoCommonHelper() {
    }

    /**
     * Copies into target every property of target's type that the source also has, except the
     * excluded names. A reference's derived "<x>_id" follows "<x>"; an entry is copied row by row
     * into new rows of the target (the excluded names apply to the rows too).
     */
    public static void putAllProperties(DynamicObject source, DynamicObject target, Set<String> excluded) {
        if (source == null || target == null) {
            return;
        }
        Set<String> skip = excluded == null ? Collections.<String>emptySet() : excluded;
        DynamicObjectType targetType = target.getDataEntityType();
        DynamicObjectType sourceType = source.getDataEntityType();
        for (IDataEntityProperty property : targetType.getProperties()) {
            String name = property.getName();
            if (skip.contains(name) || sourceType.getProperty(name) == null || isDerivedId(targetType, name)) {
                continue;
            }
            if (property instanceof EntryProp) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                DynamicObjectCollection sourceRows = source.getDynamicObjectCollection(name);
                targetRows.clear();
                if (sourceRows != null) {
                    for (DynamicObject sourceRow : sourceRows) {
                        putAllProperties(sourceRow, targetRows.addNew(), skip);
                    }
                }
            } else {
                target.set(name, source.get(name));
            }
        }
    }

    /** Whether name is the "<x>_id" companion of a reference field x of the type. */
    private static boolean isDerivedId(DynamicObjectType type, String name) {
        if (!name.endsWith("_id")) {
            return false;
        }
        IDataEntityProperty base = type.getProperty(name.substring(0, name.length() - 3));
        if (!(base instanceof DynamicProperty) || base instanceof EntryProp) {
            return false;
        }
        String kind = ((DynamicProperty) base).getKind();
        return "basedata".equals(kind) || "itemclass".equals(kind);
    }
}
