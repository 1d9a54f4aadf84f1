/*
 * The two plan kinds that GlobalVariable.planType can hold.
 */
package com.evralix.drone;

public enum PlanType {
    O2Plan_Z4B,
    O2Plan_SagaPro
}
