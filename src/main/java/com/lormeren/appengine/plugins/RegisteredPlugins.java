/*
 * Copies the given plugins into a list and sorts it once, in the constructor.
 */
package com.lormeren.appengine.plugins;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The plugins this program runs, highest initialization priority first.
 */
public class RegisteredPlugins {

    private final List<IPlugin> registeredPlugins = new ArrayList<>();

    public RegisteredPlugins(IPlugin... plugins) {
        Collections.addAll(registeredPlugins, plugins);
        Collections.sort(registeredPlugins, new Comparator<IPlugin>() {
            @Override
            public int compare(IPlugin p1, IPlugin p2) {
                // The arguments are swapped to sort in descending order, e.g. priorities 1, 5, 3
                // sort as 5, 3, 1. Collections.sort is stable, so equal priorities keep their
                // argument order.
                return Integer.compare(p2.getInitializationPriority(), p1.getInitializationPriority());
            }
        });
    }

    public List<IPlugin> getRegisteredPlugins() {
        return registeredPlugins;
    }
}
