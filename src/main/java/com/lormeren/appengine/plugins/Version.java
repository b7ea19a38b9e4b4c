/*
 * Holds a version text and returns it unchanged from toString.
 */
package com.lormeren.appengine.plugins;

public class Version {

    private final String version;

    public Version(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return version;
    }
}
