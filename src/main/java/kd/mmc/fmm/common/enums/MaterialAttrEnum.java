package kd.mmc.fmm.common.enums;

/**
 * Material attribute of a material's production info (materialattr) and of a BOM component
 * (entrymaterialattr).
 */
public enum MaterialAttrEnum {

    /** 外购件 */
    PURCHASEDPART("10040"),
    /** 委外加工件 */
    EXTERNALPROCESSINPART("10020"),
    /** 虚拟件 */
    PHANTOMPART("10030"),
    /** 自制件 */
    FABRICATEDPART("10050");

    private final String value;

    MaterialAttrEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
