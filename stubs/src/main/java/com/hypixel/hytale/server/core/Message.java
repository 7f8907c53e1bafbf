// Stand-in for the Hytale game server API (see stubs/ in the README), written from what the plug-in calls.
package com.hypixel.hytale.server.core;

public record Message(String text) {

    public static Message raw(String text) {
        return new Message(text);
    }
}
