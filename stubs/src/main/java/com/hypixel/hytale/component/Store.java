// Stand-in for the Hytale game server API (see stubs/ in the README), written from what the plug-in calls.
package com.hypixel.hytale.component;

public class Store<T> {
}
