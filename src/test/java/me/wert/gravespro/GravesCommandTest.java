package me.wert.gravespro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.command.PluginCommand;
import org.junit.jupiter.api.Test;

class GravesCommandTest extends ServerTest {

    @Test
    void playersListTheirOwnGravesAndOnlyAdminsListAllOrReload() throws Exception {
        // Steve dies twice: first at spawn, which the list shows as 0 64 0, then after a teleport
        // at 9 64 9, which leaves two graves.
        run("join Steve", "give Steve DIAMOND", "die Steve", "wait 0.1", "tp Steve world 9 64 9", "give Steve DIAMOND", "die Steve");
        String own = run("Steve: /graves list");
        assertHas(own, "[Steve] Graves (2):", "[Steve] - world 9 64 9, expires in 1h", "[Steve] - world 0 64 0, expires in 1h");
        assertTrue(own.indexOf("9 64 9") < own.indexOf("0 64 0"), "newest first");
        // The console owns no graves, so a plain list is refused, but list all still works for it
        // and names each grave's owner.
        assertHas(run("/graves list", "/graves list all"), "Only players have graves to list.", "- Steve: world 9 64 9, expires in 1h");
        String refused = run("Steve: /graves list all", "Steve: /graves reload", "Steve: /graves dig");
        // Splitting gives one more piece than there are matches, so this checks for exactly two
        // refusals (list all and reload), while the unknown dig gets the usage line.
        assertEquals(2, refused.split("You do not have permission to do that.").length - 1, refused);
        assertHas(refused, "[Steve] Usage: /graves <list [all]|reload>");

        PluginCommand command = this.plugin.getCommand("graves");
        assertEquals(List.of("list"), command.tabComplete(player("Steve"), "graves", new String[] {""}));
        run("op Steve");
        assertEquals(List.of("reload"), command.tabComplete(player("Steve"), "graves", new String[] {"re"}));
        assertEquals(List.of("all"), command.tabComplete(player("Steve"), "graves", new String[] {"list", ""}));
        assertHas(run("Steve: /graves list all"), "[Steve] - Steve: world 0 64 0");
    }

    @Test
    void reloadAppliesEditedMessagesAndBlankOnesAreNotSent() throws Exception {
        File config = new File(this.folder, "plugins/GravesPro/config.yml");
        write(config, Files.readString(config.toPath()) + "messages:\n  grave-opened: '&dEdited {player}'\n  grave-coordinates: ''\n");
        String printed = run("/graves reload", "join Steve", "give Steve DIAMOND", "die Steve", "use Steve 0 64 0");
        assertHas(printed, "GravesPro reloaded.", "[Steve] Edited Steve");
        assertLacks(printed, "Your grave is at");
    }
}
