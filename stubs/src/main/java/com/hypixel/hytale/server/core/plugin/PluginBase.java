// Stand-in for the Hytale game server API (see stubs/ in the README), written from what the plug-in calls.
package com.hypixel.hytale.server.core.plugin;

import com.google.common.flogger.FluentLogger;
import com.hypixel.hytale.server.core.command.system.CommandOwner;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;

import java.nio.file.Path;

/** A plug-in: the server calls setup() after building it and shutdown() when it stops. */
public abstract class PluginBase implements CommandOwner {
    private static final FluentLogger LOGGER = FluentLogger.forEnclosingClass();
    private final JavaPluginInit init;
    private final CommandRegistry commandRegistry = new CommandRegistry(this);

    protected PluginBase(JavaPluginInit init) {
        this.init = init;
    }

    protected void setup() {
    }

    protected void shutdown() {
    }

    public String getName() {
        return init.name();
    }

    public Path getDataDirectory() {
        return init.dataDirectory();
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    public FluentLogger getLogger() {
        return LOGGER;
    }
}
