// Stand-in for the Hytale game server API (see stubs/ in the README), written from what the plug-in calls.
package com.hypixel.hytale.server.core.command.system;

/** Registers a plug-in's commands with the CommandManager, owned by the plug-in. */
public class CommandRegistry {
    private final CommandOwner owner;

    public CommandRegistry(CommandOwner owner) {
        this.owner = owner;
    }

    public void registerCommand(AbstractCommand command) {
        CommandManager.get().register(command, owner);
    }
}
