package kd.mmc.fmm.common.enums;

/**
 * Quantity type of a BOM component (entryqtytype).
 */
public enum MFTBOMEntryQtyTypeEnum {

    /** 阶梯用量: the quantity is given in steps (qtyentry rows). */
    STEP("C");

    private final String value;

    MFTBOMEntryQtyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
