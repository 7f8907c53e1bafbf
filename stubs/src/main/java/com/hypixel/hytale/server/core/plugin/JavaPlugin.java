// Stand-in for the Hytale game server API (see stubs/ in the README), written from what the plug-in calls.
package com.hypixel.hytale.server.core.plugin;

public abstract class JavaPlugin extends PluginBase {

    public JavaPlugin(JavaPluginInit init) {
        super(init);
    }
}
