// Stand-in for the Hytale game server API (see stubs/ in the README), written from what the plug-in calls.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

/** One typed command: who typed it and the line without its leading slash. */
public class CommandContext {
    private final PlayerRef player;
    private final String inputString;

    public CommandContext(PlayerRef player, String inputString) {
        this.player = player;
        this.inputString = inputString;
    }

    public PlayerRef getPlayer() {
        return player;
    }

    public String getInputString() {
        return inputString;
    }

    public void sendMessage(Message message) {
        player.sendMessage(message);
    }
}
