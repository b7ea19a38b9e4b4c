/*
 * Shared string keys for experiment, variant and user group fields.
 */
package com.lormeren.analyticsbroker.utils

object Constants {

    const val EXPERIMENT_NAME = "experiment_name"
    const val VARIANT_NAME = "variant_name"
    const val USER_GROUP = "user_group"
}
