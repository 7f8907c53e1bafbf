/*
 * Restricts server commands for players without the wildcard permission by using reflection to
 * rewrite the private permission and openToEveryone fields of registered command objects. A JSON
 * config in the plugin data directory picks whitelist mode, where every unlisted command is
 * restricted, or blacklist mode, where only listed ones are; dotted entries such as "tpp.set"
 * address subcommands. Each scan first undoes earlier restrictions, then walks the registry and
 * each subcommand and variant tree again, recording its changes in static sets that PermsCommand
 * reads. Setup loads the config and registers /perms before the delayed first scan runs.
 */
package de.fenmenex.permissions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.CommandOwner;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class FenmenexPermissions extends JavaPlugin {

    /**
     * Written onto restricted commands, this value also marks what the plugin changed:
     * clearRestrictionRecursive restores only commands whose permission equals it exactly.
     */
    private static final String RESTRICTED_PERMISSION = "glymerapermissions.restricted";

    /**
     * Static so PermsCommand can read and edit it; loadConfig replaces the whole object rather
     * than updating its fields.
     */
    static PermissionsConfig config = new PermissionsConfig();
    private static FenmenexPermissions instance;
    /**
     * Holds top-level names and dotted subcommand paths restricted by the last scan; a concurrent
     * set because scans run both from the scheduled executor and from /perms handlers.
     */
    static Set<String> restrictedCommands = ConcurrentHashMap.newKeySet();
    static Map<String, String> originalPermissions = new ConcurrentHashMap<>();

    /**
     * Both field helpers look up a private AbstractCommand field and open it on every call; a
     * missing field name throws NoSuchFieldException, which each caller catches and logs.
     */
    private static Field permissionField() throws NoSuchFieldException {
        Field f = AbstractCommand.class.getDeclaredField("permission");
        f.setAccessible(true);
        return f;
    }

    private static Field openToEveryoneField() throws NoSuchFieldException {
        Field f = AbstractCommand.class.getDeclaredField("openToEveryone");
        f.setAccessible(true);
        return f;
    }

    public FenmenexPermissions(@Nonnull JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        super.setup();
        instance = this;
        loadConfig();
        getCommandRegistry().registerCommand(new PermsCommand());
        log("Plugin loaded! Mode: " + config.mode);

        // The first scan runs once, three seconds after setup, so it sees whatever commands are
        // registered by then; any exception is logged with its stack trace and not rethrown.
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            try {
                scanAndApplyPermissions();
                log("Initial scan complete.");
            } catch (Exception e) {
                log("Scan error: " + e.getMessage());
                e.printStackTrace();
            }
        }, 3, TimeUnit.SECONDS);
    }

    @Override
    protected void shutdown() {
        saveConfig();
        log("Plugin stopped.");
    }

    // ==================== CONFIG ====================

    static class PermissionsConfig {
        /**
         * The scan compares this case-insensitively with "whitelist"; any other value is handled
         * as blacklist mode.
         */
        String mode = "whitelist";                                                          // "whitelist" = block all, allow listed  |  "blacklist" = allow all, block listed
        List<String> whitelist = new ArrayList<>(Arrays.asList("help", "tell", "msg", "w")); // Allowed commands (mode=whitelist)
        List<String> blacklist = new ArrayList<>();                                          // Blocked commands (mode=blacklist)
        boolean logBlocked = true; // Log when commands are restricted
    }

    void loadConfig() {
        Path dir = getDataDirectory();
        Path path = dir.resolve("config.json");
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            if (Files.exists(path)) {
                // Gson builds the object through the implicit no-argument constructor, so keys
                // missing from the file keep their field defaults, but a key set to null overrides
                // them, which is why both lists are replaced with empty lists below.
                config = gson.fromJson(new String(Files.readAllBytes(path)), PermissionsConfig.class);
                if (config.whitelist == null) config.whitelist = new ArrayList<>();
                if (config.blacklist == null) config.blacklist = new ArrayList<>();
            } else {
                // With no file, the in-memory defaults (whitelist mode allowing help, tell, msg
                // and w) are written out; on any IO error only a log line is written and the
                // current config stays in use.
                Files.createDirectories(dir);
                Files.write(path, gson.toJson(config).getBytes());
                log("Default config created.");
            }
        } catch (IOException e) {
            log("Config error: " + e.getMessage());
        }
    }

    void saveConfig() {
        Path dir = getDataDirectory();
        Path path = dir.resolve("config.json");
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            Files.createDirectories(dir);
            Files.write(path, gson.toJson(config).getBytes());
        } catch (IOException e) {
            log("Config save error: " + e.getMessage());
        }
    }

    // ==================== SCAN & APPLY ====================

    /**
     * Scans all registered commands and applies permission restrictions.
     * Restricts commands that are NOT in whitelist (mode=whitelist)
     * or that ARE in blacklist (mode=blacklist).
     * Subcommands of restricted commands are checked separately and get their own restrictions.
     */
    void scanAndApplyPermissions() {
        // Undoing must come first: restricted commands carry RESTRICTED_PERMISSION, so the
        // non-null permission check below would skip them and they would stay restricted after
        // being whitelisted or removed from the blacklist.
        undoAllRestrictions();

        Map<String, AbstractCommand> commands = CommandManager.get().getCommandRegistration();
        int total = 0;
        int restricted = 0;

        for (Map.Entry<String, AbstractCommand> entry : commands.entrySet()) {
            String cmdName = entry.getKey();
            AbstractCommand cmd = entry.getValue();
            total++;

            // /perms is always accessible
            if (cmdName.equals("perms")) continue;

            // Skip commands that have their own plugin permission
            if (cmd.getPermission() != null) continue;

            // Example with the default whitelist: /help is left open, while an unlisted command
            // without its own permission, such as /tpp, is restricted together with each child not
            // listed by dotted path.
            boolean shouldRestrict;
            if (config.mode.equalsIgnoreCase("whitelist")) {
                // Whitelist: restrict everything NOT in the list
                shouldRestrict = !isInList(cmdName, config.whitelist);
            } else {
                // Blacklist: restrict everything IN the list
                shouldRestrict = isInList(cmdName, config.blacklist);
            }

            if (shouldRestrict) {
                originalPermissions.put(cmdName, "");
                restrict(cmd);
                restrictedCommands.add(cmdName);
                // Children are scanned only under a restricted top-level command, so every dotted
                // path in restrictedCommands has its top-level name there as well, which
                // undoAllRestrictions relies on.
                restrictChildren(cmd, cmdName);
                restricted++;
                if (config.logBlocked) {
                    log("Restricted: /" + cmdName + " (from: " + getCommandOwnerName(cmd) + ")");
                }
            }
        }

        // total counts every registry entry, including /perms and commands skipped for having
        // their own permission; restricted counts only top-level commands changed here.
        log("Scanned " + total + " commands, restricted " + restricted + " [mode=" + config.mode + "]");
    }

    /**
     * Recursively restricts subcommands. Each subcommand is checked against its
     * dot-notation path (e.g. "tpp.set" in the whitelist keeps /tpp set open).
     */
    private void restrictChildren(AbstractCommand cmd, String parentPath) {
        List<String> relevantList = config.mode.equalsIgnoreCase("whitelist") ? config.whitelist : config.blacklist;
        boolean isWhitelist = config.mode.equalsIgnoreCase("whitelist");

        try {
            // Named subcommands
            Field subField = AbstractCommand.class.getDeclaredField("subCommands");
            subField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, AbstractCommand> subCommands = (Map<String, AbstractCommand>) subField.get(cmd);
            for (AbstractCommand sub : subCommands.values()) {
                // Each level adds one dotted segment, so a grandchild must be listed as "a.b.c"
                // (case ignored) to be matched.
                String fullPath = parentPath + "." + sub.getName();
                boolean inList = isInList(fullPath, relevantList);
                boolean shouldRestrict = isWhitelist ? !inList : inList;

                // A subcommand with its own permission is left untouched but still recursed into,
                // so its children can be restricted.
                if (shouldRestrict && sub.getPermission() == null) {
                    restrict(sub);
                    restrictedCommands.add(fullPath);
                } else if (!shouldRestrict && config.logBlocked) {
                    log("  Allowed: /" + fullPath.replace(".", " "));
                }

                // Recurse into sub-sub-commands
                restrictChildren(sub, fullPath);
            }

            // Variant commands
            Field varField = AbstractCommand.class.getDeclaredField("variantCommands");
            varField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Int2ObjectMap<AbstractCommand> variants = (Int2ObjectMap<AbstractCommand>) varField.get(cmd);
            // Variants follow their parent's path in the list, are restricted only when they have no
            // permission of their own, and are not recorded in restrictedCommands.
            boolean parentInList = isInList(parentPath, relevantList);
            for (AbstractCommand variant : variants.values()) {
                if ((isWhitelist ? !parentInList : parentInList) && variant.getPermission() == null) {
                    restrict(variant);
                }
                // Variants inherit parent path (no extra dot)
                restrictChildren(variant, parentPath);
            }
        } catch (Exception e) {
            // The catch sits inside each recursive call, so a reflection failure stops only this
            // subtree and the caller's loop over siblings continues.
            log("Could not restrict children of /" + parentPath + ": " + e.getMessage());
        }
    }

    // ==================== PERMISSION MANIPULATION ====================

    private static final Map<AbstractCommand, Boolean> originalOpenToEveryone = new ConcurrentHashMap<>();

    /**
     * putIfAbsent keeps the first saved openToEveryone value if a command is restricted again
     * before being restored, so restore returns the state seen before any restriction.
     */
    private void restrict(AbstractCommand cmd) {
        try {
            Field openField = openToEveryoneField();
            originalOpenToEveryone.putIfAbsent(cmd, openField.getBoolean(cmd));
            permissionField().set(cmd, RESTRICTED_PERMISSION);
            openField.setBoolean(cmd, false);
        } catch (Exception e) {
            log("Could not restrict /" + cmd.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Setting the permission to null matches the pre-restriction state because every restrict
     * caller first requires a null permission; openToEveryone falls back to true when no saved
     * value exists.
     */
    private void restore(AbstractCommand cmd) {
        try {
            permissionField().set(cmd, null);
            Boolean original = originalOpenToEveryone.remove(cmd);
            openToEveryoneField().setBoolean(cmd, original != null ? original : true);
        } catch (Exception e) {
            log("Could not restore permission for /" + cmd.getName() + ": " + e.getMessage());
        }
    }

    private void undoAllRestrictions() {
        Map<String, AbstractCommand> commands = CommandManager.get().getCommandRegistration();
        // Dotted subcommand paths are not registry keys, so get returns null for them and they are
        // skipped here; their commands are reset through the recursive clear from their top-level
        // parent.
        for (String cmdName : restrictedCommands) {
            AbstractCommand cmd = commands.get(cmdName);
            if (cmd != null) {
                clearRestrictionRecursive(cmd);
            }
        }
        restrictedCommands.clear();
        originalPermissions.clear();
    }

    /**
     * Visits the whole tree under a command and restores only nodes carrying
     * RESTRICTED_PERMISSION; reflection errors end the walk below that node without logging.
     */
    private void clearRestrictionRecursive(AbstractCommand cmd) {
        if (RESTRICTED_PERMISSION.equals(cmd.getPermission())) {
            restore(cmd);
        }
        try {
            Field subField = AbstractCommand.class.getDeclaredField("subCommands");
            subField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, AbstractCommand> subCommands = (Map<String, AbstractCommand>) subField.get(cmd);
            for (AbstractCommand sub : subCommands.values()) clearRestrictionRecursive(sub);
            Field varField = AbstractCommand.class.getDeclaredField("variantCommands");
            varField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Int2ObjectMap<AbstractCommand> variants = (Int2ObjectMap<AbstractCommand>) varField.get(cmd);
            for (AbstractCommand variant : variants.values()) clearRestrictionRecursive(variant);
        } catch (Exception ignored) {}
    }

    // ==================== HELPERS ====================

    static boolean isOp(PlayerRef player) {
        // A player counts as operator when the permissions module grants them the "*" permission.
        return PermissionsModule.get().hasPermission(player.getUuid(), "*");
    }

    static String getCommandOwnerName(AbstractCommand cmd) {
        CommandOwner owner = cmd.getOwner();
        if (owner instanceof PluginBase) {
            return ((PluginBase) owner).getName();
        } else if (owner instanceof CommandManager) {
            return "Hytale";
        }
        return "unknown";
    }

    /**
     * Messages logged before setup assigns instance are dropped.
     */
    static void log(String message) {
        if (instance != null) {
            instance.getLogger().atInfo().log("[FenmenexPermissions] %s", message);
        }
    }

    static FenmenexPermissions getInstance() { return instance; }

    /**
     * Matching is exact apart from case: "TPP" matches "tpp", but "tpp" does not match "tpp.set"
     * or the reverse.
     */
    private boolean isInList(String entry, List<String> list) {
        for (String s : list) {
            if (s.equalsIgnoreCase(entry)) return true;
        }
        return false;
    }
}
