// Stand-in for the neighbouring application's enum of this name, with the values the data uses.
package kd.pmgt.pmbs.common.enums;

public enum DefaultEnum {
    YES("1");

    private final String value;

    DefaultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
