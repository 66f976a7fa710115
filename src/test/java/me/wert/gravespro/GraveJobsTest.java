/*
 * Drives a test server through text commands given to run and checks the returned transcript with
 * assertHas and assertLacks; set changes a config path for the runs after it. The tests cover a
 * grave's life: creation on death, the head and its text, opening and emptying, expiry, the
 * compass, looting by others, protection, blacklists, blocked worlds, spot search and void deaths,
 * the per-player limit and the head texture.
 */
package me.wert.gravespro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.destroystokyo.paper.profile.ProfileProperty;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class GraveJobsTest extends ServerTest {

    @Test
    void deathMakesAGraveThatTheOwnerFindsOpensAndEmpties() throws Exception {
        // Slots 39 and 40 of a player inventory are the helmet and offhand slots, so armor and
        // offhand go into the grave as well.
        String death = run("join Steve", "give Steve DIAMOND 5", "give Steve IRON_HELMET 1 39", "give Steve SHIELD 1 40",
            "xp Steve 20 0.5", "die Steve", "look world 0 64 0");
        assertHas(death, "[Steve] Your grave is at 0 64 0 in world.", "block PLAYER_HEAD profile Steve textures=",
            "text: Steve's grave | Expires in: 1h | Lootable by others in: 5m");
        // Nothing may spill on death: every item and the XP went into the grave.
        assertLacks(death, "item:", "xp orb:");
        // At least 2.5 s have passed, so at most 3,597,500 ms are left, rounded up to 3598 s and
        // shown as 59m 58s; matching only 59m 5 leaves room for timing.
        assertHas(run("wait 2.5", "look world 0 64 0"), "Expires in: 59m 5");

        // Using the item in slot 0, the compass the next test reads, reports the grave spot and
        // time left.
        assertHas(run("respawn Steve", "use Steve"), "[Steve] Grave: 0 64 0 in world, distance 1", "Expires in 59m 5");
        assertHas(run("use Steve 0 64 0", "inv Steve"), "[Steve] Opened Steve's grave.", "53=EXPERIENCE_BOTTLE x1 name=Stored XP: 436");
        // Clicking slots 0, 48, 49 and 53 takes everything back, after which the grave removes
        // itself and its block becomes AIR.
        String looted = run("click Steve 0", "click Steve 48", "click Steve 49", "click Steve 53", "inv Steve", "look world 0 64 0");
        assertHas(looted, "[Steve] The grave is empty and was removed.", "Steve level 17", "DIAMOND x5", "IRON_HELMET x1",
            "SHIELD x1", "block AIR");
    }

    @Test
    void theCompassIsRemovedHalfAnHourAfterItsGraveExpires() throws Exception {
        run("join Steve", "give Steve DIAMOND", "die Steve", "respawn Steve");
        ItemStack compass = player("Steve").getInventory().getItem(0);
        NamespacedKey deleteAt = new NamespacedKey(this.plugin, "grave-compass-delete-at");
        ItemMeta meta = compass.getItemMeta();
        // The compass should be deleted 5,400,000 ms from now, the 1h grave expiry plus 30
        // minutes, within 5 seconds.
        assertEquals(System.currentTimeMillis() + 5_400_000L, meta.getPersistentDataContainer().get(deleteAt, PersistentDataType.LONG), 5_000L);
        meta.getPersistentDataContainer().set(deleteAt, PersistentDataType.LONG, System.currentTimeMillis());
        compass.setItemMeta(meta);
        // Setting the deadline to now makes the compass vanish within the 1.1 s wait.
        assertLacks(run("wait 1.1", "inv Steve"), "COMPASS");
    }

    @Test
    void othersLootByTheLootModeAndTheOwnerHearsWhenTheyEmptyIt() throws Exception {
        assertHas(run("join Steve", "join Alex", "give Steve DIAMOND", "die Steve", "use Alex 0 64 0"),
            "[Alex] You cannot loot this grave yet. Time left: 5m");
        set("grave.loot.mode", "DISABLED");
        // With looting off for others, the time left is shown as Never.
        assertHas(run("use Alex 0 64 0"), "[Alex] You cannot loot this grave yet. Time left: Never");
        set("grave.loot.mode", "IMMEDIATE");
        // IMMEDIATE lets Alex open and empty it at once, and Steve is told who did.
        assertHas(run("use Alex 0 64 0", "click Alex 0"), "[Alex] Opened Steve's grave.", "[Alex] The grave is empty and was removed.",
            "[Steve] Alex emptied your grave.");
    }

    @Test
    void graveHeadsWithstandBreakingExplosionsPistonsAndFluids() throws Exception {
        String after = run("join Steve", "give Steve DIAMOND", "die Steve", "break Steve 0 64 0", "explode world 0 64 0",
            "explode world 0 64 0 block", "piston world 0 64 -1 SOUTH", "piston world 0 64 -2 SOUTH retract",
            "setblock world 1 64 0 WATER", "flow world 1 64 0 WEST", "look world 0 64 0", "look world 0 63 0");
        // The head is still there after every attempt, including the pistons and the water flowing
        // toward it.
        assertHas(after, "block PLAYER_HEAD profile Steve", "block AIR");
        set("grave.indestructible", false);
        assertHas(run("break Steve 0 64 0", "look world 0 64 0"), "block AIR");
    }

    @Test
    void expiredGravesDropOrDeleteTheirContentsAndTellTheOwner() throws Exception {
        set("grave.expiration-seconds", 1);
        String dropped = run("join Steve", "give Steve DIAMOND 3", "xp Steve 10", "die Steve", "wait 2", "look world 0 64 0");
        assertHas(dropped, "[Steve] Your grave at 0 64 0 in world expired.", "block AIR", "item: DIAMOND x3", "xp orb: 120");
        set("grave.expiration-action", "DELETE_ITEMS");
        String deleted = run("tp Steve world 9 64 9", "give Steve DIAMOND", "die Steve", "wait 2", "look world 9 64 9");
        assertHas(deleted, "[Steve] Your grave at 9 64 9 in world expired.", "block AIR");
        assertLacks(deleted, "item:", "text:");
    }

    @Test
    void keepInventoryOrNothingToStoreMakesNoGrave() throws Exception {
        assertHas(run("join Steve", "give Steve DIAMOND", "xp Steve 5", "die Steve keep", "inv Steve", "look world 0 64 0"),
            "Steve level 5 exp 0.0 inventory: 0=DIAMOND x1", "block AIR");
        // Alex carries only XP: there is no grave, no message and no orbs, and the level stays 5.
        String empty = run("join Alex", "xp Alex 5", "tp Alex world 9 64 9", "die Alex", "inv Alex", "look world 9 64 9");
        assertHas(empty, "Alex level 5", "block AIR");
        assertLacks(empty, "[Alex]", "xp orb:");
    }

    @Test
    void blacklistedItemsStayOutOfTheGraveAndAreDroppedOrDeleted() throws Exception {
        set("blacklist.materials", List.of("tnt"));
        set("blacklist.custom-item-ids", List.of("oraxen:ruby"));
        // Marked with a namespaced id whose value is Ruby while the config lists a lowercase id,
        // so the match is expected to ignore case.
        ItemStack ruby = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = ruby.getItemMeta();
        meta.getPersistentDataContainer().set(new NamespacedKey("oraxen", "id"), PersistentDataType.STRING, "Ruby");
        ruby.setItemMeta(meta);
        run("join Steve", "give Steve TNT 2", "give Steve DIAMOND");
        player("Steve").getInventory().setItem(5, ruby);
        // The grave window keeps the diamond in slot 1, its inventory slot, while the blacklisted
        // items are dropped.
        assertHas(run("die Steve", "look world 0 64 0", "use Steve 0 64 0", "inv Steve"), "item: TNT x2", "item: DIAMOND_SWORD",
            "has open \"Grave: Steve\": 1=DIAMOND x1\n");
        set("blacklist.behavior", "DELETE");
        String deleted = run("tp Steve world 9 64 9", "give Steve TNT", "give Steve DIAMOND", "die Steve", "look world 9 64 9");
        assertHas(deleted, "block PLAYER_HEAD");
        assertLacks(deleted, "item:");
        assertLacks(run("tp Steve world 18 64 18", "give Steve TNT", "die Steve", "look world 18 64 18"), "item:");
    }

    @Test
    void blockedWorldsAndFailedGravesDropOrDeleteTheItemsAndAreLogged() throws Exception {
        set("worlds.list", List.of("Nether"));
        String dropped = run("join Steve", "tp Steve nether 0 64 0", "give Steve DIAMOND 2", "die Steve", "look nether 0 64 0");
        assertHas(dropped, "[Steve] Graves are off in this world. Your items were dropped.", "block AIR", "item: DIAMOND x2");
        set("grave.creation-failure.item-action", "DELETE");
        set("worlds.mode", "WHITELIST");
        String deleted = run("tp Steve world 0 64 0", "give Steve DIAMOND 3", "die Steve", "look world 0 64 0");
        assertHas(deleted, "[Steve] Graves are off in this world. Your items were deleted.", "block AIR");
        assertLacks(deleted, "item:");
        assertHas(run("tp Steve nether 9 64 9", "give Steve DIAMOND", "die Steve"), "Your grave is at 9 64 9 in nether.");
        String log = Files.readString(new File(this.folder, "plugins/GravesPro/uncreated-graves.log").toPath());
        // Both failed graves are in the log with the action, reason and each stored slot.
        assertHas(log, "Steve (" + player("Steve").getUniqueId() + ") at nether 0 64 0, level 0, items DROP, reason WORLD_BLOCKED",
            "  inventory 0: DIAMOND x2", "at world 0 64 0, level 0, items DELETE, reason WORLD_BLOCKED", "  inventory 0: DIAMOND x3");
    }

    @Test
    void graveSpotsFollowTheSafeSearchAndTheVoidMode() throws Exception {
        // Dying at y 60 yields a grave at y 64, so the safe search moved the spot up.
        assertHas(run("join Steve", "tp Steve world 0 60 0", "give Steve DIAMOND", "die Steve"), "Your grave is at 0 64 0 in world.");
        // Before any void mode is set, a void death at y -70 ends at y -63, with a notice that no
        // safe spot was near.
        assertHas(run("tp Steve world 9 -70 9", "give Steve DIAMOND", "die Steve"), "Your grave is at 9 -63 9 in world.",
            "No safe spot was found nearby, so your grave is where you died.");
        set("grave.void-death.mode", "DEATH_LOCATION");
        String atDeath = run("tp Steve world 18 -70 18", "give Steve DIAMOND", "die Steve");
        assertHas(atDeath, "Your grave is at 18 -63 18 in world.");
        assertLacks(atDeath, "No safe spot");
        set("grave.void-death.mode", "SKIP_AND_DROP");
        assertHas(run("tp Steve world 27 -70 27", "give Steve DIAMOND 2", "die Steve", "look world 27 -70 27"),
            "Your grave could not be created. Your items were dropped.", "item: DIAMOND x2");
        set("grave.void-death.mode", "SKIP_AND_DELETE");
        String deleted = run("tp Steve world 36 -70 36", "give Steve DIAMOND 2", "die Steve", "look world 36 -70 36");
        assertHas(deleted, "Your grave could not be created. Your items were deleted.");
        assertLacks(deleted, "item:");
    }

    @Test
    void theGraveLimitRemovesTheOldestOrDeniesTheNew() throws Exception {
        set("grave.max-per-player", 1);
        String removed = run("join Steve", "give Steve DIAMOND", "die Steve", "tp Steve world 9 64 9", "give Steve DIAMOND 2",
            "die Steve", "look world 0 64 0");
        // With a limit of 1, the second death removes the first grave, dropping its diamond at 0
        // 64 0.
        assertHas(removed, "You reached the grave limit. Your oldest grave at 0 64 0 in world was removed (DROP_ITEMS).",
            "Your grave is at 9 64 9 in world.", "block AIR", "item: DIAMOND x1");
        // A death with nothing to store leaves the existing grave in place.
        assertHas(run("die Steve", "look world 9 64 9"), "block PLAYER_HEAD");
        set("grave.max-limit-behavior", "DENY_NEW");
        // DENY_NEW makes no grave and drops the items.
        assertHas(run("tp Steve world 18 64 18", "give Steve DIAMOND 3", "die Steve", "look world 18 64 18"),
            "Your grave could not be created. Your items were dropped.", "block AIR", "item: DIAMOND x3");
    }

    @Test
    void theHeadTextureFollowsTheVisualMode() throws Exception {
        String url = "http://textures.minecraft.net/texture/abc123";
        set("grave.visual.mode", "CUSTOM_TEXTURE");
        set("grave.visual.custom-texture-url", url);
        // The expected value is the Base64 of this JSON, as TextureUtil.textureUrlToValue builds
        // it.
        String json = "{\"textures\":{\"SKIN\":{\"url\":\"" + url + "\"}}}";
        assertHas(run("join Steve", "give Steve DIAMOND", "die Steve", "look world 0 64 0"),
            "textures=" + Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
        set("grave.visual.mode", "PLAYER_SKIN");
        // PLAYER_SKIN copies the profile's textures value into the head unchanged.
        player("Steve").getPlayerProfile().setProperty(new ProfileProperty("textures", "steve-skin"));
        assertHas(run("tp Steve world 9 64 9", "give Steve DIAMOND", "die Steve", "look world 9 64 9"), "textures=steve-skin");
    }
}
