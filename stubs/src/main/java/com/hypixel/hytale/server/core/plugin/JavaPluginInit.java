// Stand-in for the Hytale game server API (see stubs/ in the README), written from what the plug-in calls.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

/** What the server hands a plug-in it builds: the manifest's Name and the plug-in's own data folder. */
public record JavaPluginInit(String name, Path dataDirectory) {
}
