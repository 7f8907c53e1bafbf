// Stand-in for the Hytale game server API (see stubs/ in the README), written from what the plug-in calls.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The server's part: registers a few commands of its own, loads the plug-ins, then runs lines
 * "<player> /<command ...>" as typed by that player. The program's arguments name the operators.
 */
public class HytaleServer {
    /** Its thread is a daemon, so it does not keep the program alive after the server stops. */
    public static final ScheduledThreadPoolExecutor SCHEDULED_EXECUTOR = new ScheduledThreadPoolExecutor(1, task -> {
        Thread thread = new Thread(task, "Scheduler");
        thread.setDaemon(true);
        return thread;
    });

    private final PrintStream out;
    private final CommandManager commandManager = new CommandManager();
    private final PermissionsModule permissionsModule = new PermissionsModule();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PlayerRef> players = new ConcurrentHashMap<>();

    public HytaleServer(Path workDirectory, PrintStream out, String... operators) throws Exception {
        this.out = out;
        for (String operator : operators) permissionsModule.grant(player(operator).getUuid(), "*");
        register(new ServerCommand("help"));
        register(new ServerCommand("tell"));
        ServerCommand tp = new ServerCommand("tp");
        tp.setOpenToEveryone(true);
        tp.addVariant(3, new ServerCommand("tp"));
        register(tp);
        register(new ServerCommand("gamemode"));
        ServerCommand tpp = new ServerCommand("tpp");
        ServerCommand set = new ServerCommand("set");
        set.addVariant(1, new ServerCommand("set"));
        tpp.addSubCommand(set);
        tpp.addSubCommand(new ServerCommand("home"));
        register(tpp);
        ServerCommand kick = new ServerCommand("kick");
        kick.requirePermission("server.command.kick");
        register(kick);
        pluginManager.load(workDirectory.resolve("mods"));
    }

    public static void main(String[] operators) throws Exception {
        HytaleServer server = new HytaleServer(Path.of(""), System.out, operators);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) server.type(line);
        server.stop();
    }

    private void register(AbstractCommand command) {
        commandManager.register(command, commandManager);
    }

    /** Runs one typed line, "<player> /<command ...>", as that player. */
    public void type(String line) {
        String[] parts = line.trim().split("\\s+", 2);
        if (parts.length == 2 && parts[1].startsWith("/")) {
            commandManager.run(player(parts[0]), parts[1].substring(1));
        } else if (!line.isBlank()) {
            out.println("Type: <player> /<command ...>");
        }
    }

    /** Stops the plug-ins; what they scheduled and has not run yet never runs. */
    public void stop() {
        pluginManager.shutdown();
        SCHEDULED_EXECUTOR.getQueue().clear();
    }

    private PlayerRef player(String name) {
        return players.computeIfAbsent(name, username -> new PlayerRef(username, out));
    }

    /** One of the server's own commands: it only answers that it ran. */
    private static class ServerCommand extends AbstractCommand {

        ServerCommand(String name) {
            super(name, "The server's /" + name);
            setAllowsExtraArguments(true);
        }

        @Override
        protected void execute(CommandContext context) {
            context.sendMessage(Message.raw("/" + context.getInputString() + " ran."));
        }
    }
}
