// Stand-in for the Paper API; not the real class.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {

    private final String name;
    private final UUID uid;
    private final Map<String, Block> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) {
        this.name = name;
        // The UID here is derived from the name, so same-named worlds share one; Paper reads a
        // stored per-world UID.
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return this.name;
    }

    public UUID getUID() {
        return this.uid;
    }

    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Block getBlockAt(int x, int y, int z) {
        // Blocks are invented on first access, stone below y 64 and air above, unlike Paper, which
        // reads the real world.
        return this.blocks.computeIfAbsent(x + ":" + y + ":" + z,
            key -> new Block(this, x, y, z, y < 64 ? Material.STONE : Material.AIR));
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        return spawn(location, Item.class, drop -> drop.setItemStack(item.clone()));
    }

    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        try {
            T entity = type.getConstructor(Location.class).newInstance(location);
            function.accept(entity);
            this.entities.add(entity);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e);
        }
    }

    public Entity getEntity(UUID id) {
        this.entities.removeIf(entity -> !entity.isValid());
        return this.entities.stream().filter(entity -> entity.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public List<Entity> getNearbyEntities(Location center, double x, double y, double z) {
        this.entities.removeIf(entity -> !entity.isValid());
        return this.entities.stream().filter(entity -> {
            Location at = entity.getLocation();
            return Math.abs(at.getX() - center.getX()) <= x && Math.abs(at.getY() - center.getY()) <= y
                && Math.abs(at.getZ() - center.getZ()) <= z;
        }).toList();
    }
}
