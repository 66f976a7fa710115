/*
 * Gives each test a fresh server and shared helpers. start writes the plugin and bStats configs
 * before the server is built. run feeds console lines and returns only the output that earlier
 * calls have not returned yet. The assertions print the whole output on failure.
 */
package me.wert.gravespro;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server in a fresh folder with GravesPro enabled, as its main does, and drives
 * it with console lines. Metrics are off and the update check points at a closed local port, so
 * nothing leaves this machine.
 */
public abstract class ServerTest {

    /**
     * JUnit makes a new folder for each test method, so configs and graves.yml never carry over
     * between tests, while restart keeps the same folder.
     */
    @TempDir
    protected File folder;
    protected GravesProPlugin plugin;
    private ByteArrayOutputStream output;
    private Server server;
    /**
     * Number of colour-stripped characters already handed out by run; start resets it together
     * with the new output buffer, so after a restart run returns everything the new server
     * printed.
     */
    private int read;

    @BeforeEach
    void start() throws Exception {
        write(new File(this.folder, "plugins/bStats/config.yml"), "enabled: false\n");
        File config = new File(this.folder, "plugins/GravesPro/config.yml");
        // An existing config is left alone, so a test can write its own and have the following
        // restart use it.
        if (!config.exists()) {
            write(config, "update-checker:\n  url: http://127.0.0.1:1/versions\n");
        }
        this.output = new ByteArrayOutputStream();
        this.read = 0;
        this.server = new Server(this.folder, new PrintStream(this.output, true, StandardCharsets.UTF_8));
        this.plugin = (GravesProPlugin) this.server.enable(ServerTest.class.getClassLoader());
    }

    @AfterEach
    void stop() throws InterruptedException {
        this.server.stop();
    }

    protected void restart() throws Exception {
        stop();
        start();
    }

    /**
     * Runs console lines and returns what they printed, colour codes removed.
     */
    protected String run(String... lines) throws InterruptedException {
        for (String line : lines) {
            this.server.run(line);
        }
        // The whole buffer is stripped of each § plus the next character before the offset is
        // applied, so read always counts stripped characters.
        String all = this.output.toString(StandardCharsets.UTF_8).replaceAll("\u00a7.", "");
        String printed = all.substring(this.read);
        this.read = all.length();
        return printed;
    }

    protected void set(String path, Object value) {
        this.plugin.getConfig().set(path, value);
    }

    protected static Player player(String name) {
        // Throws NoSuchElementException when no online player has that name.
        return Bukkit.getOnlinePlayers().stream().filter(player -> player.getName().equals(name)).findFirst().orElseThrow();
    }

    protected static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    protected static void assertHas(String printed, String... parts) {
        for (String part : parts) {
            assertTrue(printed.contains(part), () -> "missing \"" + part + "\" in:\n" + printed);
        }
    }

    protected static void assertLacks(String printed, String... parts) {
        for (String part : parts) {
            assertFalse(printed.contains(part), () -> "unexpected \"" + part + "\" in:\n" + printed);
        }
    }
}
