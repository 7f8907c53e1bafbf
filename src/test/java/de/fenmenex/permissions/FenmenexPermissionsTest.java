package de.fenmenex.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandManager;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.nio.file.Files;

class FenmenexPermissionsTest extends ServerTest {

    @Test
    void loadWritesDefaultsRegistersPermsAndScansThreeSecondsLater() throws Exception {
        JsonObject written = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
        assertEquals("whitelist", written.get("mode").getAsString());
        assertEquals("[\"help\",\"tell\",\"msg\",\"w\"]", written.get("whitelist").toString());
        assertTrue(type("Admin /perms").contains("Mode: WHITELIST"));
        assertEquals("[Bob] /tp x ran.\n", type("Bob /tp x"));
        Thread.sleep(3500);
        assertEquals("[Bob] You may not run /tp x.\n", type("Bob /tp x"));
    }

    @Test
    void whitelistClosesUnlistedCommandsToNonOperatorsAndSkipsOwnPermissions() {
        type("Admin /perms scan");
        assertEquals("[Bob] /help ran.\n[Bob] You may not run /gamemode c.\n[Admin] /gamemode c ran.\n",
                type("Bob /help", "Bob /gamemode c", "Admin /gamemode c"));
        assertTrue(type("Admin /perms info kick").contains("Permission: server.command.kick\n"
                + "[Admin] Restricted by us: no"));
    }

    @Test
    void dottedPathKeepsSubcommandOpenWhileVariantAndSiblingStayClosed() {
        type("Admin /perms add tpp.set");
        assertEquals("[Bob] /tpp set ran.\n[Bob] /tpp set here ran.\n[Bob] You may not run /tpp home.\n"
                + "[Bob] You may not run /tp 1 2 3.\n",
                type("Bob /tpp set", "Bob /tpp set here", "Bob /tpp home", "Bob /tp 1 2 3"));
        type("Admin /perms remove tpp.set");
        assertEquals("[Bob] You may not run /tpp set.\n", type("Bob /tpp set"));
    }

    @Test
    void rescanInBlacklistModeReopensWithOriginalOpenToEveryone() throws Exception {
        type("Admin /perms scan");
        assertFalse(openToEveryone("tp"));
        type("Admin /perms mode blacklist");
        assertTrue(openToEveryone("tp"));
        assertFalse(openToEveryone("gamemode"));
        assertEquals("[Bob] /tpp home ran.\n", type("Bob /tpp home"));
        type("Admin /perms add tp");
        assertEquals("[Bob] You may not run /tp x.\n[Bob] /gamemode c ran.\n", type("Bob /tp x", "Bob /gamemode c"));
    }

    @Test
    void shutdownWritesConfigInMemoryOverTheFile() throws Exception {
        type("Admin /perms add tp");
        Files.writeString(config, "{}");
        server.stop();
        assertTrue(Files.readString(config).contains("\"tp\""));
    }

    private static boolean openToEveryone(String name) throws Exception {
        Field field = AbstractCommand.class.getDeclaredField("openToEveryone");
        field.setAccessible(true);
        return field.getBoolean(CommandManager.get().getCommandRegistration().get(name));
    }
}
