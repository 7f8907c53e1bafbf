// Stand-in for the Hytale game server API (see stubs/ in the README), written from what the plug-in calls.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The registered top-level commands; the owner of the server's own. The newest one built is in charge. */
public class CommandManager implements CommandOwner {
    private static CommandManager instance;
    private final Map<String, AbstractCommand> registration = new ConcurrentHashMap<>();

    public CommandManager() {
        instance = this;
    }

    public static CommandManager get() {
        return instance;
    }

    public Map<String, AbstractCommand> getCommandRegistration() {
        return registration;
    }

    public void register(AbstractCommand command, CommandOwner owner) {
        command.owner = owner;
        registration.put(command.getName(), command);
    }

    /** Runs a typed line, given without its leading slash, as the player. */
    public void run(PlayerRef player, String input) {
        String typed = input.trim();
        String[] words = typed.split("\\s+");
        CommandContext context = new CommandContext(player, typed);
        AbstractCommand command = registration.get(words[0].toLowerCase());
        if (command == null) {
            context.sendMessage(Message.raw("Unknown command: /" + words[0]));
        } else {
            command.run(context, words, 1);
        }
    }
}
