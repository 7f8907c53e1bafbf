package de.fenmenex.permissions;

import com.hypixel.hytale.server.core.HytaleServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

/** Starts the stand-in server with the plug-in in a fresh folder, Admin as operator and Bob not. */
abstract class ServerTest {
    @TempDir
    Path dir;
    Path config;
    HytaleServer server;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeEach
    void start() throws Exception {
        server = new HytaleServer(dir, new PrintStream(out, true), "Admin");
        config = dir.resolve("mods/FenmenexPermissions/config.json");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Types the lines, each "<player> /<command ...>", and returns what the players were sent. */
    String type(String... lines) {
        out.reset();
        for (String line : lines) server.type(line);
        return out.toString();
    }
}
