/*
 * A condition that compares the named counter's current count with a fixed value. The count is
 * read on every call, so the result changes as triggers fire. For example, with a count of 3, ">="
 * 3 holds and ">" 3 does not.
 */
package com.lormeren.appengine.conditions;

import com.lormeren.appengine.applicationstate.CounterRepository;

/**
 * A trigger rule that compares a counter's value with a number, e.g.
 * {"counter":"gamesPlayed","operator":">=","value":3}.
 */
public class CounterCondition implements ICondition {

    private final String counter;
    private final String operator;
    private final long value;

    public CounterCondition(String counter, String operator, long value) {
        this.counter = counter;
        this.operator = operator;
        this.value = value;
    }

    @Override
    public boolean satisfied() {
        long count = CounterRepository.instance().getCount(counter);
        switch (operator) {
            case "==": return count == value;
            case ">": return count > value;
            case ">=": return count >= value;
            case "<": return count < value;
            case "<=": return count <= value;
            // Any other operator, including "!=", makes the condition false.
            default: return false;
        }
    }
}
