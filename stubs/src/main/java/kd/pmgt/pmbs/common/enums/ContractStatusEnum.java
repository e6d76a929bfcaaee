// Stand-in for the neighbouring application's enum of this name, with the values the data uses.
package kd.pmgt.pmbs.common.enums;

public enum ContractStatusEnum {
    INDRAFT("01"), INAUDIT("02"), APPROVED("03"), RUNNING("04");

    private final String value;

    ContractStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
