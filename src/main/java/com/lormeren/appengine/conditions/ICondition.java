/*
 * A single check that reports whether its rule holds right now.
 */
package com.lormeren.appengine.conditions;

public interface ICondition {
    boolean satisfied();
}
