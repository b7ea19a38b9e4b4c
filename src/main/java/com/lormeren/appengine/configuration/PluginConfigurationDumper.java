/*
 * Builds a three-line log text from a plugin configuration; triggers print by name, since
 * Trigger.toString returns its name, and attributes print as key=value pairs.
 */
package com.lormeren.appengine.configuration;

import com.lormeren.appengine.plugins.PluginConfiguration;

/**
 * Text of a plugin configuration for the log.
 */
public class PluginConfigurationDumper {

    public static String dump(PluginConfiguration configuration) {
        return "PluginConfiguration '" + configuration.getIdentifier() + "'\n"
                + "  triggers: " + configuration.getTriggers() + "\n"
                + "  attributes: " + configuration.getAttributes();
    }
}
