// Stand-in for the Hytale game server API (see stubs/ in the README), written from what the plug-in calls.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A command with named subcommands and variants chosen by how many words follow. A player may
 * run it when it has no permission, is open to everyone, or the player holds its permission.
 */
public abstract class AbstractCommand {
    private final String name;
    private String permission;
    private boolean openToEveryone;
    private boolean allowsExtraArguments;
    CommandOwner owner;
    private final Map<String, AbstractCommand> subCommands = new LinkedHashMap<>();
    private final Int2ObjectMap<AbstractCommand> variantCommands = new Int2ObjectOpenHashMap<>();

    protected AbstractCommand(String name, String description) {
        this.name = name;
    }

    protected abstract void execute(CommandContext context);

    public String getName() {
        return name;
    }

    public String getPermission() {
        return permission;
    }

    public CommandOwner getOwner() {
        return owner;
    }

    public void requireNoPermission() {
        permission = null;
    }

    public void requirePermission(String permission) {
        this.permission = permission;
    }

    public void setOpenToEveryone(boolean openToEveryone) {
        this.openToEveryone = openToEveryone;
    }

    public void setAllowsExtraArguments(boolean allowsExtraArguments) {
        this.allowsExtraArguments = allowsExtraArguments;
    }

    public void addSubCommand(AbstractCommand command) {
        subCommands.put(command.getName(), command);
    }

    public void addVariant(int words, AbstractCommand command) {
        variantCommands.put(words, command);
    }

    /** Runs the typed words from index next on: down a subcommand, else to a variant, else here. */
    void run(CommandContext context, String[] words, int next) {
        AbstractCommand sub = next < words.length ? subCommands.get(words[next].toLowerCase()) : null;
        if (sub != null) {
            sub.run(context, words, next + 1);
            return;
        }
        AbstractCommand target = variantCommands.getOrDefault(words.length - next, this);
        PlayerRef player = context.getPlayer();
        if (target.permission != null && !target.openToEveryone
                && !PermissionsModule.get().hasPermission(player.getUuid(), target.permission)) {
            context.sendMessage(Message.raw("You may not run /" + context.getInputString() + "."));
        } else if (target == this && next < words.length && !allowsExtraArguments) {
            context.sendMessage(Message.raw("Too many arguments: /" + context.getInputString()));
        } else {
            target.execute(context);
        }
    }
}
