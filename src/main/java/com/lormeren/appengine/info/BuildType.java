/*
 * Names the two kinds of build, DEBUG and RELEASE, with no other state.
 */
package com.lormeren.appengine.info;

public enum BuildType {
    DEBUG,
    RELEASE
}
