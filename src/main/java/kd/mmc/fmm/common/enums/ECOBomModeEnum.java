package kd.mmc.fmm.common.enums;

/**
 * Mode of a change row on the change order's BOM sub-document (entrymode / copentrymode).
 */
public enum ECOBomModeEnum {

    /** 新增: a row added by the change. */
    NEW("A"),
    /** 变更前: the saved row as it was before an edit. */
    BCHANGE("B"),
    /** 变更后: the edited row. */
    EDIT("C"),
    /** 删除: a row removed by the change. */
    DELETE("D"),
    /** 失效: a saved row made invalid by the change. */
    DISABLE("E");

    private final String value;

    ECOBomModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
