// Stand-in for the Hytale game server API (see stubs/ in the README), written from what the plug-in calls.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A command run for the player who typed it, in the player's world. */
public abstract class AbstractPlayerCommand extends AbstractCommand {

    protected AbstractPlayerCommand(String name, String description) {
        super(name, description);
    }

    @Override
    protected void execute(CommandContext context) {
        execute(context, new Store<>(), new Ref<>(), context.getPlayer(), new World());
    }

    protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);
}
