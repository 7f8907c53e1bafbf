package de.fenmenex.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandManager;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;

class PermsCommandTest extends ServerTest {

    @Test
    void statusShowsModeCountsLogSettingAndEntries() {
        type("Admin /perms scan");
        assertEquals("[Admin] === FenmenexPermissions v1.0.0 ===\n[Admin] Mode: WHITELIST\n"
                + "[Admin] Commands: 7 total, 5 restricted, 2 open\n[Admin] Log blocked: true\n"
                + "[Admin] WHITELIST entries: 4\n[Admin] Use /perms help for commands.\n", type("Admin /perms"));
    }

    @Test
    void helpAndUnknownWordShowTheSubActions() {
        String help = type("Admin /perms help");
        assertTrue(help.contains("/perms reload - Reload config from file"));
        assertEquals(help, type("Admin /perms foo"));
    }

    @Test
    void modeSwitchesSavesAndRefusesOtherWords() throws Exception {
        assertTrue(type("Admin /perms mode blacklist").contains("Mode switched to BLACKLIST"));
        assertTrue(Files.readString(config).contains("\"mode\": \"blacklist\""));
        assertTrue(type("Admin /perms mode").startsWith("[Admin] Current mode: BLACKLIST"));
        assertEquals("[Admin] Invalid mode. Use: whitelist or blacklist\n", type("Admin /perms mode purple"));
    }

    @Test
    void addNormalizesWarnsRefusesDuplicatesAndSaves() throws Exception {
        assertEquals("[Admin] Added 'tpp.set' to whitelist. Commands re-scanned.\n", type("Admin /perms add /TPP.Set"));
        assertEquals("[Admin] 'tpp.set' is already in the whitelist.\n", type("Admin /perms add tpp.set"));
        assertTrue(type("Admin /perms add nosuch").startsWith("[Admin] Warning: 'nosuch' is not a registered command."));
        assertEquals("[Admin] Usage: /perms add <command>\n", type("Admin /perms add"));
        assertTrue(Files.readString(config).contains("\"tpp.set\""));
    }

    @Test
    void removeTakesOutOrSaysAbsent() throws Exception {
        assertEquals("[Admin] Removed 'tell' from whitelist. Commands re-scanned.\n", type("Admin /perms remove tell"));
        assertEquals("[Bob] You may not run /tell Admin hi.\n", type("Bob /tell Admin hi"));
        assertEquals("[Admin] 'absent' is not in the whitelist.\n", type("Admin /perms remove absent"));
        assertFalse(Files.readString(config).contains("\"tell\""));
    }

    @Test
    void listIsSortedMarksSubcommandsAndUnregisteredOrSaysEmpty() {
        type("Admin /perms add tpp.set");
        assertEquals("[Admin] === WHITELIST (5 entries) ===\n[Admin]   /help\n[Admin]   /msg (not registered)\n"
                + "[Admin]   /tell\n[Admin]   /tpp set (sub)\n[Admin]   /w (not registered)\n", type("Admin /perms list"));
        type("Admin /perms mode blacklist");
        assertTrue(type("Admin /perms list").endsWith("[Admin] (empty)\n"));
    }

    @Test
    void scanPicksUpCommandsRegisteredLater() {
        type("Admin /perms scan");
        CommandManager.get().register(new AbstractCommand("warp", "Registered after the first scan") {
            @Override
            protected void execute(CommandContext context) {
                context.sendMessage(Message.raw("warped"));
            }
        }, CommandManager.get());
        assertEquals("[Bob] warped\n", type("Bob /warp"));
        assertEquals("[Admin] Re-scan complete. 6 commands restricted.\n", type("Admin /perms scan"));
        assertEquals("[Bob] You may not run /warp.\n", type("Bob /warp"));
    }

    @Test
    void infoShowsOwnerPermissionListsAndVerdictOrNotFound() {
        type("Admin /perms scan");
        assertTrue(type("Admin /perms info tp").endsWith("[Admin] Owner: Hytale\n"
                + "[Admin] Permission: glymerapermissions.restricted\n[Admin] Restricted by us: YES\n"
                + "[Admin] In whitelist: no\n[Admin] In blacklist: no\n[Admin] -> Non-OPs CANNOT use this command.\n"));
        assertTrue(type("Admin /perms info perms").contains("Owner: FenmenexPermissions\n"));
        assertEquals("[Admin] Command '/nosuch' not found.\n", type("Admin /perms info nosuch"));
    }

    @Test
    void reloadAppliesHandEditAndReadsNullListAsEmpty() throws Exception {
        type("Admin /perms scan");
        Files.writeString(config, "{\"mode\": \"blacklist\", \"blacklist\": null}");
        assertEquals("[Admin] Config reloaded. 0 commands restricted.\n", type("Admin /perms reload"));
        assertEquals("[Bob] /tp x ran.\n", type("Bob /tp x"));
        assertTrue(type("Admin /perms list").endsWith("[Admin] (empty)\n"));
    }

    @Test
    void nonOperatorIsRefused() {
        assertEquals("[Bob] Only operators can use /perms.\n", type("Bob /perms list"));
    }
}
