/*
 * Implements /perms, through which operators view and edit the command lists and trigger rescans
 * using the plugin's static state and instance methods. Execution checks the wildcard permission,
 * splits the raw input on whitespace and dispatches on the second word. Handlers that change the
 * mode or a list save the config and then rescan, so the file and the applied restrictions stay in
 * step. Read-only handlers report from the config, the command registry and the set of names
 * recorded by the last scan.
 */
package de.fenmenex.permissions;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class PermsCommand extends AbstractPlayerCommand {

    public PermsCommand() {
        super("perms", "Manage command permissions");
        // requireNoPermission leaves /perms open to every player, and the scan also skips "perms",
        // so operator access rests only on the isOp check in execute; extra arguments are allowed
        // so that execute can parse the action words itself.
        requireNoPermission();
        setAllowsExtraArguments(true);
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        if (!FenmenexPermissions.isOp(playerRef)) {
            context.sendMessage(Message.raw("Only operators can use /perms."));
            return;
        }

        // Splitting on whitespace runs puts the command word in args[0] and the action in args[1]:
        // "perms  add   tpp" gives three elements.
        String[] args = context.getInputString().trim().split("\\s+");

        if (args.length < 2) { showStatus(context); return; }

        // Actions match case-insensitively; any unknown action, including "help", shows the help
        // text.
        switch (args[1].toLowerCase()) {
            case "mode":   handleMode(context, args); break;
            case "add":    handleAdd(context, args); break;
            case "remove": handleRemove(context, args); break;
            case "list":   handleList(context); break;
            case "scan":   handleScan(context); break;
            case "info":   handleInfo(context, args); break;
            case "reload": handleReload(context); break;
            default:       showHelp(context); break;
        }
    }

    // ==================== SUBCOMMANDS ====================

    private void showStatus(CommandContext context) {
        String mode = FenmenexPermissions.config.mode;
        Map<String, AbstractCommand> all = CommandManager.get().getCommandRegistration();
        int total = all.size();
        // restrictedCommands holds dotted subcommand paths as well as top-level names, so with 50
        // registered commands and entries "tpp" and "tpp.get", restricted is 2 and open is 48.
        int restricted = FenmenexPermissions.restrictedCommands.size();
        int open = total - restricted;

        context.sendMessage(Message.raw("=== FenmenexPermissions v1.0.0 ==="));
        context.sendMessage(Message.raw("Mode: " + mode.toUpperCase()));
        context.sendMessage(Message.raw("Commands: " + total + " total, " + restricted + " restricted, " + open + " open"));
        context.sendMessage(Message.raw("Log blocked: " + FenmenexPermissions.config.logBlocked));

        List<String> activeList = mode.equalsIgnoreCase("whitelist") ? FenmenexPermissions.config.whitelist : FenmenexPermissions.config.blacklist;
        context.sendMessage(Message.raw(mode.toUpperCase() + " entries: " + activeList.size()));
        context.sendMessage(Message.raw("Use /perms help for commands."));
    }

    private void showHelp(CommandContext context) {
        context.sendMessage(Message.raw("=== FenmenexPermissions Commands ==="));
        context.sendMessage(Message.raw("/perms - Show status"));
        context.sendMessage(Message.raw("/perms mode whitelist|blacklist - Switch mode"));
        context.sendMessage(Message.raw("/perms add <command> - Add to active list (e.g. tpp or tpp.set)"));
        context.sendMessage(Message.raw("/perms remove <command> - Remove from active list"));
        context.sendMessage(Message.raw("/perms list - Show active list entries"));
        context.sendMessage(Message.raw("/perms scan - Re-scan all commands"));
        context.sendMessage(Message.raw("/perms info <command> - Show command permission info"));
        context.sendMessage(Message.raw("/perms reload - Reload config from file"));
    }

    private void handleMode(CommandContext context, String[] args) {
        if (args.length < 3) {
            context.sendMessage(Message.raw("Current mode: " + FenmenexPermissions.config.mode.toUpperCase()));
            context.sendMessage(Message.raw("Usage: /perms mode whitelist|blacklist"));
            return;
        }

        // Only these two modes pass after lowercasing, so a mode saved from here is always one the
        // scan recognises; the config is saved before the rescan applies it.
        String newMode = args[2].toLowerCase();
        if (!newMode.equals("whitelist") && !newMode.equals("blacklist")) {
            context.sendMessage(Message.raw("Invalid mode. Use: whitelist or blacklist"));
            return;
        }

        FenmenexPermissions.config.mode = newMode;
        FenmenexPermissions.getInstance().saveConfig();
        FenmenexPermissions.getInstance().scanAndApplyPermissions();
        context.sendMessage(Message.raw("Mode switched to " + newMode.toUpperCase() + ". Commands re-scanned."));
        FenmenexPermissions.log("Mode changed to " + newMode + " by OP");
    }

    private void handleAdd(CommandContext context, String[] args) {
        if (args.length < 3) {
            context.sendMessage(Message.raw("Usage: /perms add <command>"));
            return;
        }
        // Input is lowercased and one leading slash stripped: "/TPP.Set" becomes "tpp.set", whose
        // base name "tpp" is checked against the registry below.
        String cmdName = args[2].toLowerCase();
        if (cmdName.startsWith("/")) cmdName = cmdName.substring(1);

        List<String> activeList = FenmenexPermissions.config.mode.equalsIgnoreCase("whitelist")
                ? FenmenexPermissions.config.whitelist : FenmenexPermissions.config.blacklist;

        // The duplicate check ignores case and new entries are already lowercase, so this command
        // never adds two spellings of one name.
        for (String s : activeList) {
            if (s.equalsIgnoreCase(cmdName)) {
                context.sendMessage(Message.raw("'" + cmdName + "' is already in the " + FenmenexPermissions.config.mode + "."));
                return;
            }
        }

        // Warn if the base command is unknown (strip subcommand path for check)
        String baseName = cmdName.contains(".") ? cmdName.split("\\.")[0] : cmdName;
        Map<String, AbstractCommand> all = CommandManager.get().getCommandRegistration();
        // Only the base name is checked, so "tpp.nosuch" passes without warning when /tpp exists;
        // unknown names are still added and apply on a later scan if such a command is registered
        // then.
        if (!all.containsKey(baseName)) {
            context.sendMessage(Message.raw("Warning: '" + baseName + "' is not a registered command. Adding anyway."));
        }

        activeList.add(cmdName);
        FenmenexPermissions.getInstance().saveConfig();
        FenmenexPermissions.getInstance().scanAndApplyPermissions();
        context.sendMessage(Message.raw("Added '" + cmdName + "' to " + FenmenexPermissions.config.mode + ". Commands re-scanned."));
    }

    private void handleRemove(CommandContext context, String[] args) {
        if (args.length < 3) {
            context.sendMessage(Message.raw("Usage: /perms remove <command>"));
            return;
        }
        String cmdName = args[2].toLowerCase();
        if (cmdName.startsWith("/")) cmdName = cmdName.substring(1);

        List<String> activeList = FenmenexPermissions.config.mode.equalsIgnoreCase("whitelist")
                ? FenmenexPermissions.config.whitelist : FenmenexPermissions.config.blacklist;

        boolean removed = false;
        // Removing through the iterator avoids modifying the list while looping; only the first
        // case-insensitive match is removed.
        Iterator<String> it = activeList.iterator();
        while (it.hasNext()) {
            String s = it.next();
            if (s.equalsIgnoreCase(cmdName)) {
                it.remove();
                removed = true;
                break;
            }
        }

        // Nothing is saved or rescanned when the name was not listed.
        if (!removed) {
            context.sendMessage(Message.raw("'" + cmdName + "' is not in the " + FenmenexPermissions.config.mode + "."));
            return;
        }

        FenmenexPermissions.getInstance().saveConfig();
        FenmenexPermissions.getInstance().scanAndApplyPermissions();
        context.sendMessage(Message.raw("Removed '" + cmdName + "' from " + FenmenexPermissions.config.mode + ". Commands re-scanned."));
    }

    private void handleList(CommandContext context) {
        String mode = FenmenexPermissions.config.mode;
        List<String> activeList = mode.equalsIgnoreCase("whitelist")
                ? FenmenexPermissions.config.whitelist : FenmenexPermissions.config.blacklist;

        context.sendMessage(Message.raw("=== " + mode.toUpperCase() + " (" + activeList.size() + " entries) ==="));

        if (activeList.isEmpty()) {
            context.sendMessage(Message.raw("(empty)"));
        } else {
            // Sorting a copy leaves the stored list's order, and so the saved file, unchanged.
            List<String> sorted = new ArrayList<>(activeList);
            Collections.sort(sorted);
            for (String cmd : sorted) {
                String baseName = cmd.contains(".") ? cmd.split("\\.")[0] : cmd;
                boolean exists = CommandManager.get().getCommandRegistration().containsKey(baseName);
                // Dotted entries are shown as command lines: "tpp.set" becomes "/tpp set (sub)",
                // and its registration check looks only at "tpp".
                String label = cmd.contains(".") ? "/" + cmd.replace(".", " ") + " (sub)" : "/" + cmd;
                context.sendMessage(Message.raw("  " + label + (exists ? "" : " (not registered)")));
            }
        }
    }

    private void handleScan(CommandContext context) {
        FenmenexPermissions.getInstance().scanAndApplyPermissions();
        context.sendMessage(Message.raw("Re-scan complete. " + FenmenexPermissions.restrictedCommands.size() + " commands restricted."));
    }

    private void handleInfo(CommandContext context, String[] args) {
        if (args.length < 3) {
            context.sendMessage(Message.raw("Usage: /perms info <command>"));
            return;
        }

        String cmdName = args[2].toLowerCase();
        if (cmdName.startsWith("/")) cmdName = cmdName.substring(1);

        Map<String, AbstractCommand> all = CommandManager.get().getCommandRegistration();
        // Only top-level names are registry keys, so a dotted path such as "tpp.set" always
        // reports not found.
        AbstractCommand cmd = all.get(cmdName);

        if (cmd == null) {
            context.sendMessage(Message.raw("Command '/" + cmdName + "' not found."));
            return;
        }

        String perm = cmd.getPermission();
        String owner = FenmenexPermissions.getCommandOwnerName(cmd);
        // The verdict below checks the scan's record first: a restricted command carries
        // RESTRICTED_PERMISSION, so testing perm first would report it as protected by its own
        // plugin permission.
        boolean wasRestricted = FenmenexPermissions.restrictedCommands.contains(cmdName);
        boolean inWhitelist = false;
        for (String s : FenmenexPermissions.config.whitelist) {
            if (s.equalsIgnoreCase(cmdName)) { inWhitelist = true; break; }
        }
        boolean inBlacklist = false;
        for (String s : FenmenexPermissions.config.blacklist) {
            if (s.equalsIgnoreCase(cmdName)) { inBlacklist = true; break; }
        }

        context.sendMessage(Message.raw("=== /" + cmdName + " ==="));
        context.sendMessage(Message.raw("Owner: " + owner));
        context.sendMessage(Message.raw("Permission: " + (perm != null ? perm : "(none)")));
        context.sendMessage(Message.raw("Restricted by us: " + (wasRestricted ? "YES" : "no")));
        context.sendMessage(Message.raw("In whitelist: " + (inWhitelist ? "yes" : "no")));
        context.sendMessage(Message.raw("In blacklist: " + (inBlacklist ? "yes" : "no")));

        if (wasRestricted) {
            context.sendMessage(Message.raw("-> Non-OPs CANNOT use this command."));
        } else if (perm == null) {
            context.sendMessage(Message.raw("-> ALL players can use this command."));
        } else {
            context.sendMessage(Message.raw("-> Protected by its own plugin permission."));
        }
    }

    private void handleReload(CommandContext context) {
        // If the file is missing, loadConfig writes the current in-memory settings to it; on an IO
        // error those settings stay in effect, and the rescan runs either way.
        FenmenexPermissions.getInstance().loadConfig();
        FenmenexPermissions.getInstance().scanAndApplyPermissions();
        context.sendMessage(Message.raw("Config reloaded. " + FenmenexPermissions.restrictedCommands.size() + " commands restricted."));
    }
}
