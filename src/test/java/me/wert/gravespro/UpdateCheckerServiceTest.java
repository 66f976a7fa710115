/*
 * Serves a version list from a local HTTP endpoint and checks the update check against it. An
 * unreachable address gives a warning and tells nobody. A list whose newest entry is the running
 * version gives no message. A newer version is logged and told only to an operator who joins.
 */
package me.wert.gravespro;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class UpdateCheckerServiceTest extends ServerTest {

    /**
     * Volatile because the HTTP server's thread reads it while the test thread changes it.
     */
    private volatile String newest = "1.0.0";

    @Test
    void onlyANewerVersionIsLoggedAndToldToAdminsOnJoin() throws Exception {
        // Port 0 lets the system choose a free port, which getAddress reads back for the config.
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/versions", exchange -> {
            byte[] json = ("[{\"version_number\":\"" + this.newest + "\"},{\"version_number\":\"0.9.0\"}]").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, json.length);
            exchange.getResponseBody().write(json);
            exchange.close();
        });
        api.start();
        try {
            // The one-second wait ticks the server while the asynchronous check against the closed
            // port fails.
            String unreachable = run("/graves reload", "wait 1", "op Ann", "join Ann");
            assertHas(unreachable, "[WARNING] [GravesPro] Update check against http://127.0.0.1:1/versions failed");
            assertLacks(unreachable, "[Ann]");

            write(new File(this.folder, "plugins/GravesPro/config.yml"),
                "update-checker:\n  url: http://127.0.0.1:" + api.getAddress().getPort() + "/versions\n");
            assertLacks(run("/graves reload", "wait 1", "join Ann"), "available", "WARNING", "[Ann]");

            this.newest = "1.0.10";
            String newer = run("/graves reload", "wait 1", "op Bea", "join Bea", "join Cid");
            assertHas(newer, "[INFO] [GravesPro] A new version of GravesPro is available: 1.0.10 (running 1.0.0)",
                "[Bea] GravesPro 1.0.10 is available; this server runs 1.0.0.");
            assertLacks(newer, "[Cid]");
        } finally {
            api.stop(0);
        }
    }
}
