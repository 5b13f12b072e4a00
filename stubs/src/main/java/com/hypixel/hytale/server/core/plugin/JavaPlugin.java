// Stand-in for the Hytale Java plugin base class.
package com.hypixel.hytale.server.core.plugin;

import javax.annotation.Nonnull;

public abstract class JavaPlugin extends PluginBase {

    public JavaPlugin(@Nonnull JavaPluginInit init) {
        super(init);
    }
}
