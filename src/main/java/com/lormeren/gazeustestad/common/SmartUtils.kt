/*
 * Rolls a random percentage and runs one of two callbacks depending on the outcome.
 */
package com.lormeren.gazeustestad.common

object SmartUtils {

    fun checkProbability(probability: Int, satisfiedBlock: (chosen: Int) -> Unit, elseBlock: (chosen: Int) -> Unit = {}) {

        val chosen = (Math.random() * 101).toInt()

        // The roll falls in 0..100, so probability 100 always passes, and 0 is excluded explicitly
        // so it never does.
        if (probability != 0 && chosen <= probability) {
            satisfiedBlock(chosen)
        } else {
            elseBlock(chosen)
        }
    }
}
