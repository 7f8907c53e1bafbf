// Stand-in for the Hytale game server API (see stubs/ in the README), written from what the plug-in calls.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.Message;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** A connected player, known by name; what is sent to the player is printed as "[name] text". */
public class PlayerRef {
    private final String username;
    private final UUID uuid;
    private final PrintStream connection;

    public PlayerRef(String username, PrintStream connection) {
        this.username = username;
        this.uuid = UUID.nameUUIDFromBytes(username.getBytes(StandardCharsets.UTF_8));
        this.connection = connection;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void sendMessage(Message message) {
        connection.println("[" + username + "] " + message.text());
    }
}
