// Stand-in for the Hytale game server API (see stubs/ in the README), written from what the plug-in calls.
package com.hypixel.hytale.server.core.command.system;

/** Who registered a command: the CommandManager for the server's own commands, else a plug-in. */
public interface CommandOwner {
}
