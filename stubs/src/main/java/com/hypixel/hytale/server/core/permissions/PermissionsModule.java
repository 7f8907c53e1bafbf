// Stand-in for the Hytale game server API (see stubs/ in the README), written from what the plug-in calls.
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The permissions each player holds; "*" stands for every permission. The newest one built is in charge. */
public class PermissionsModule {
    private static PermissionsModule instance;
    private final Map<UUID, Set<String>> granted = new ConcurrentHashMap<>();

    public PermissionsModule() {
        instance = this;
    }

    public static PermissionsModule get() {
        return instance;
    }

    public void grant(UUID player, String permission) {
        granted.computeIfAbsent(player, uuid -> ConcurrentHashMap.newKeySet()).add(permission);
    }

    public boolean hasPermission(UUID player, String permission) {
        Set<String> held = granted.getOrDefault(player, Set.of());
        return held.contains("*") || held.contains(permission);
    }
}
