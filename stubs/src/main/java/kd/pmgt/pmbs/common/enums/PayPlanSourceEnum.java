// Stand-in for the neighbouring application's enum of this name: where a payment plan comes from.
package kd.pmgt.pmbs.common.enums;

public enum PayPlanSourceEnum {
    CONTRACT
}
