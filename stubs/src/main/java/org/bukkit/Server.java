// Stand-in for the Paper server; not the real class. Its main plays the server from console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import net.kyori.adventure.text.TextComponent;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Skull;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPistonEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Also serves as the scheduler that Bukkit.getScheduler returns, unlike Paper, where the server
 * and its BukkitScheduler are separate objects.
 */
public class Server implements BukkitScheduler {

    private static final String END_OF_INPUT = new String("end of input");

    private final File folder;
    private final PrintStream out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Set<String> operators = new HashSet<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private final AtomicInteger taskIds = new AtomicInteger();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final Logger logger = Logger.getLogger("Server");
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private volatile long currentTick;

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Logger root = Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + new SimpleFormatter().formatMessage(record)
                    + (record.getThrown() == null ? "" : ": " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.enable(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                in.lines().forEach(lines::add);
            } catch (IOException | UncheckedIOException e) {
                server.print("Console closed: " + e);
            }
            lines.add(END_OF_INPUT);
        });
        reader.setDaemon(true);
        reader.start();
        for (String line = lines.poll(50, TimeUnit.MILLISECONDS); line != END_OF_INPUT; line = lines.poll(50, TimeUnit.MILLISECONDS)) {
            try {
                if (line != null && !line.isBlank()) {
                    server.run(line);
                }
                server.tick();
            } catch (RuntimeException e) {
                server.print("Error: " + e);
            }
        }
        server.stop();
    }

    public JavaPlugin enable(ClassLoader classLoader) throws ReflectiveOperationException, IOException {
        JavaPlugin plugin = JavaPlugin.load(classLoader, new File(this.folder, "plugins"));
        this.plugins.add(plugin);
        this.logger.info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException e) {
            this.logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            plugin.setEnabled(false);
        }
        return plugin;
    }

    public void stop() throws InterruptedException {
        for (JavaPlugin plugin : this.plugins) {
            this.logger.info("Disabling " + plugin.getName());
            plugin.setEnabled(false);
        }
        this.async.shutdown();
        this.async.awaitTermination(10, TimeUnit.SECONDS);
    }

    public void print(String line) {
        this.out.println(line);
    }

    public PluginManager getPluginManager() {
        return this.pluginManager;
    }

    public Collection<Player> getOnlinePlayers() {
        return this.players.values();
    }

    /**
     * Any name creates and keeps a new world on first use, unlike Bukkit, whose getWorld gives
     * null for a world that is not loaded.
     */
    public World getWorld(String name) {
        return this.worlds.computeIfAbsent(name, World::new);
    }

    /**
     * Ticks advance only when this method is called, from main's loop or the wait console line,
     * and due tasks run on the calling thread. A real server instead ticks on its own main thread
     * about twenty times a second.
     */
    public void tick() {
        this.currentTick++;
        for (BukkitTask task : this.tasks) {
            try {
                if (task.runIfDue(this.currentTick)) {
                    this.tasks.remove(task);
                }
            } catch (RuntimeException e) {
                this.logger.log(Level.WARNING, "Task #" + task.getTaskId() + " generated an exception", e);
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0L);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0L);
    }

    @Override
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, period).getTaskId();
    }

    /**
     * The task starts at once on a cached thread pool and is not added to the task list, so
     * cancelTask never finds its id, unlike Bukkit, which can cancel asynchronous tasks by id.
     */
    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        this.async.execute(task);
        return new BukkitTask(this.taskIds.incrementAndGet(), task, 0L, 0L);
    }

    @Override
    public void cancelTask(int taskId) {
        this.tasks.stream().filter(task -> task.getTaskId() == taskId).forEach(BukkitTask::cancel);
    }

    private BukkitTask schedule(Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(this.taskIds.incrementAndGet(), runnable, this.currentTick + Math.max(1L, delay), period);
        this.tasks.add(task);
        return task;
    }

    public void run(String line) throws InterruptedException {
        if (line.startsWith("/")) {
            dispatch(this.console, line.substring(1));
            return;
        }
        if (line.contains(": /")) {
            dispatch(player(line.substring(0, line.indexOf(": /"))), line.substring(line.indexOf(": /") + 3));
            return;
        }
        String[] a = line.trim().split("\\s+");
        switch (a[0]) {
            case "join" -> {
                // A joining player always starts at the fixed spawn in a new Player object, unlike
                // a real server, which restores a returning player's saved position.
                Player player = new Player(a[1], spawn());
                player.setOp(this.operators.contains(a[1]));
                this.players.put(a[1], player);
                this.pluginManager.callEvent(new PlayerJoinEvent(player));
            }
            case "op" -> {
                this.operators.add(a[1]);
                if (this.players.containsKey(a[1])) {
                    player(a[1]).setOp(true);
                }
            }
            case "give" -> {
                ItemStack item = new ItemStack(Material.valueOf(a[2].toUpperCase()), a.length > 3 ? Integer.parseInt(a[3]) : 1);
                if (a.length > 4) {
                    player(a[1]).getInventory().setItem(Integer.parseInt(a[4]), item);
                } else {
                    player(a[1]).getInventory().addItem(item);
                }
            }
            case "xp" -> {
                player(a[1]).setLevel(Integer.parseInt(a[2]));
                player(a[1]).setExp(a.length > 3 ? Float.parseFloat(a[3]) : 0.0F);
            }
            case "tp" -> player(a[1]).teleport(block(a, 2).getLocation().add(0.5, 0, 0.5));
            case "die" -> die(player(a[1]), a.length > 2 && a[2].equals("keep"));
            case "respawn" -> {
                player(a[1]).teleport(spawn());
                this.pluginManager.callEvent(new PlayerRespawnEvent(player(a[1])));
            }
            case "use" -> {
                Player player = player(a[1]);
                Block block = a.length > 2 ? block(player.getWorld(), a, 2) : null;
                this.pluginManager.callEvent(new PlayerInteractEvent(player, block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK,
                    player.getInventory().getItemInMainHand(), block, EquipmentSlot.HAND));
            }
            case "click" -> {
                if (player(a[1]).getOpenInventory() == null) {
                    print(a[1] + " has no inventory open");
                } else {
                    this.pluginManager.callEvent(new InventoryClickEvent(player(a[1]).getOpenInventory(), Integer.parseInt(a[2])));
                }
            }
            case "break" -> {
                Block block = block(player(a[1]).getWorld(), a, 2);
                if (!this.pluginManager.callEvent(new BlockBreakEvent(block)).isCancelled()) {
                    block.setType(Material.AIR, true);
                }
            }
            case "explode" -> explode(block(a, 1), a.length > 5);
            case "piston" -> piston(block(a, 1), BlockFace.valueOf(a[5].toUpperCase()), a.length > 6);
            case "flow" -> {
                Block from = block(a, 1);
                Block to = from.getRelative(BlockFace.valueOf(a[5].toUpperCase()));
                if (!this.pluginManager.callEvent(new BlockFromToEvent(from, to)).isCancelled()) {
                    to.setType(from.getType(), true);
                }
            }
            case "setblock" -> block(a, 1).setType(Material.valueOf(a[5].toUpperCase()), true);
            case "inv" -> {
                Player player = player(a[1]);
                if (player.getOpenInventory() != null) {
                    Inventory top = player.getOpenInventory().getTopInventory();
                    print(a[1] + " has open \"" + top.getTitle() + "\": " + describe(top));
                }
                print(a[1] + " level " + player.getLevel() + " exp " + player.getExp() + " inventory: " + describe(player.getInventory()));
            }
            case "look" -> look(block(a, 1));
            case "wait" -> {
                for (long i = Math.round(Double.parseDouble(a[1]) * 20); i > 0; i--) {
                    Thread.sleep(50L);
                    tick();
                }
            }
            default -> print("Unknown console line: " + line);
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        for (JavaPlugin plugin : this.plugins) {
            PluginCommand command = plugin.getCommand(parts[0].toLowerCase());
            if (command != null && plugin.isEnabled()) {
                command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                return;
            }
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
    }

    private void die(Player player, boolean keepInventory) {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && !keepInventory) {
                drops.add(item.clone());
            }
        }
        PlayerDeathEvent event = this.pluginManager.callEvent(
            new PlayerDeathEvent(player, drops, Math.min(100, player.getLevel() * 7), keepInventory));
        if (!event.getKeepInventory()) {
            event.getDrops().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
            player.getInventory().setContents(new ItemStack[41]);
        }
        if (!event.getKeepLevel()) {
            if (event.getDroppedExp() > 0) {
                player.getWorld().spawn(player.getLocation(), ExperienceOrb.class, orb -> orb.setExperience(event.getDroppedExp()));
            }
            player.setLevel(0);
            player.setExp(0.0F);
        }
        print(player.getName() + " died");
    }

    /**
     * Only the 3 by 3 by 3 cube around the centre, minus air, goes into the block list, unlike a
     * Minecraft explosion, whose reach depends on its power and on the blocks' resistance.
     */
    private void explode(Block center, boolean byBlock) {
        List<Block> blocks = new ArrayList<>();
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    if (!center.getRelative(x, y, z).getType().isAir()) {
                        blocks.add(center.getRelative(x, y, z));
                    }
                }
            }
        }
        List<Block> destroyed = byBlock
            ? this.pluginManager.callEvent(new BlockExplodeEvent(center, blocks)).blockList()
            : this.pluginManager.callEvent(new EntityExplodeEvent(blocks)).blockList();
        destroyed.forEach(block -> block.setType(Material.AIR, true));
    }

    private void piston(Block piston, BlockFace face, boolean retract) {
        List<Block> blocks = new ArrayList<>();
        Block next = piston.getRelative(face);
        if (retract && !next.getRelative(face).getType().isAir()) {
            blocks.add(next.getRelative(face));
        }
        for (; !retract && !next.getType().isAir() && blocks.size() < 12; next = next.getRelative(face)) {
            blocks.add(next);
        }
        BlockPistonEvent event = this.pluginManager.callEvent(retract
            ? new BlockPistonRetractEvent(piston, blocks, face)
            : new BlockPistonExtendEvent(piston, blocks, face));
        int step = retract ? -1 : 1;
        for (int i = blocks.size() - 1; i >= 0 && !event.isCancelled(); i--) {
            Block moved = blocks.get(i);
            moved.getRelative(step * face.getModX(), step * face.getModY(), step * face.getModZ()).setType(moved.getType(), true);
            moved.setType(Material.AIR, true);
        }
    }

    private void look(Block block) {
        String profile = block.getState() instanceof Skull skull && skull.getPlayerProfile() != null
            ? " profile " + skull.getPlayerProfile().getName() + " " + skull.getPlayerProfile().getProperties().stream()
                .map(property -> property.getName() + "=" + property.getValue()).collect(Collectors.joining(" "))
            : "";
        print("block " + block.getType() + profile);
        Location center = block.getLocation().add(0.5, 0.5, 0.5);
        for (Entity entity : center.getWorld().getNearbyEntities(center, 3, 3, 3)) {
            if (entity instanceof TextDisplay display) {
                print("  text: " + ((TextComponent) display.text()).content().replace("\n", " | "));
            } else if (entity instanceof Item item) {
                print("  item: " + item.getItemStack());
            } else if (entity instanceof ExperienceOrb orb) {
                print("  xp orb: " + orb.getExperience());
            }
        }
    }

    private String describe(Inventory inventory) {
        ItemStack[] contents = inventory.getContents();
        List<String> slots = new ArrayList<>();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) {
                slots.add(slot + "=" + contents[slot]);
            }
        }
        return slots.isEmpty() ? "empty" : String.join(", ", slots);
    }

    private Player player(String name) {
        Player player = this.players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name + " has joined");
        }
        return player;
    }

    private Block block(String[] a, int index) {
        return block(getWorld(a[index]), a, index + 1);
    }

    private Block block(World world, String[] a, int index) {
        return world.getBlockAt(Integer.parseInt(a[index]), Integer.parseInt(a[index + 1]), Integer.parseInt(a[index + 2]));
    }

    private Location spawn() {
        return new Location(getWorld("world"), 0.5, 64, 0.5);
    }
}
