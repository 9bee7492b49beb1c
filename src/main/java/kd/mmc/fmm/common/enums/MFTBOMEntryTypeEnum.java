package kd.mmc.fmm.common.enums;

/**
 * Type of a BOM component row (entrytype).
 */
public enum MFTBOMEntryTypeEnum {

    /** 库存物料: a stock material, the row takes its material attribute from the material. */
    STORAGE("A");

    private final String value;

    MFTBOMEntryTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
