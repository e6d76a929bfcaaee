// Stand-in for the neighbouring application's enum of this name, with the values the data uses.
package kd.pmgt.pmbs.common.enums;

public enum PayDirectionEnum {
    OUT("OUT");

    private final String value;

    PayDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
