/*
 * Checks that a grave comes back after a server restart and after a /graves reload. The head
 * block, its label, and the dead player's named items and stored experience are all restored. The
 * periodic save rewrites graves.yml, and reloading leaves only one label.
 */
package me.wert.gravespro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class PersistenceTest extends ServerTest {

    @Test
    void gravesComeBackWithTheirContentsAfterARestartAndAReload() throws Exception {
        ItemStack named = new ItemStack(Material.DIAMOND, 5);
        ItemMeta meta = named.getItemMeta();
        meta.setDisplayName("Lucky");
        named.setItemMeta(meta);
        run("join Steve", "xp Steve 10");
        player("Steve").getInventory().setItem(3, named);
        run("die Steve");
        // This config is written before the restart so that the next start saves every second and
        // still aims the update check at a closed local port; start does not overwrite an existing
        // config.
        write(new File(this.folder, "plugins/GravesPro/config.yml"),
            "general:\n  save-interval-seconds: 1\nupdate-checker:\n  url: http://127.0.0.1:1/versions\n");
        restart();

        assertHas(run("look world 0 64 0"), "block PLAYER_HEAD profile Steve", "text: Steve's grave");
        File graves = new File(this.folder, "plugins/GravesPro/graves.yml");
        assertTrue(graves.delete());
        run("wait 1.5");
        assertTrue(graves.exists(), "the periodic save writes graves.yml");
        String reloaded = run("/graves reload", "look world 0 64 0");
        assertHas(reloaded, "GravesPro reloaded.", "block PLAYER_HEAD");
        assertEquals(1, reloaded.split("text: Steve's grave").length - 1, reloaded);
        assertHas(run("join Steve", "use Steve 0 64 0", "inv Steve"), "3=DIAMOND x5 name=Lucky", "53=EXPERIENCE_BOTTLE x1 name=Stored XP: 120");
    }
}
