package kd.mmc.fmm.common.enums;

/**
 * Owner type of a BOM component (entryownertype): the entity name of the owner it refers to.
 */
public enum MFTBOMEntryOwnerTypeEnum {

    /** 组织 */
    ORG("bos_org"),
    /** 供应商 */
    SUPPLIER("bd_supplier"),
    /** 客户 */
    CUSTOMER("bd_customer");

    private final String value;

    MFTBOMEntryOwnerTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
