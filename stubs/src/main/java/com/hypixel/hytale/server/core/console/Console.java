// Stand-in for the Hytale server console: boots the server with the plugin and runs typed lines as players' actions.
package com.hypixel.hytale.server.core.console;

import at.helpch.placeholderapi.expansion.PlaceholderExpansion;
import com.airijko.endlessleveling.api.EndlessLevelingAPI;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.lookup.CodecRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.InteractionChainData;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.interaction.SyncInteractionChain;
import com.hypixel.hytale.protocol.packets.interaction.SyncInteractionChains;
import com.hypixel.hytale.protocol.packets.inventory.DropItemStack;
import com.hypixel.hytale.protocol.packets.inventory.SwitchHotbarBlockSet;
import com.hypixel.hytale.protocol.packets.window.ClientOpenWindow;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.ConsoleSender;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MapMarker;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.MarriageAPI;

public final class Console {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Ticks per second of game time. */
    public static final int TICKS_PER_SECOND = 30;
    /** How far the held item reaches another entity for "use". */
    private static final double USE_REACH = 6.0;
    private static final List<String> MODS = List.of("marriage", "endlessleveling", "placeholderapi");
    private static final String HELP = "Verbs: join NAME | as NAME|console | leave | /command ... | say TEXT | tick SECONDS"
            + " | move X Y Z | give ITEM [N] | hold ITEM | wear ITEM | use INTERACTION ITEM | hit NAME AMOUNT | click JSON"
            + " | key ALT|CTRL|SHIFT 1-9|Q|E|R | spawn ROLE | map | op NAME | perm NAME NODE | marry A B | papi TEXT | quit";

    private final HytaleServer server;
    @Nullable
    private PlayerRef current;
    private int nextChainId = 1;
    private boolean stopped;

    private Console(@Nonnull HytaleServer server) {
        this.server = server;
    }

    // ---- start and harness -------------------------------------------------------------

    /**
     * Boots a server over {@code dataDir} with the plugin of the class path's manifest.json.
     * Options: {@code --with marriage,endlessleveling,placeholderapi} (any subset), {@code --pvp}.
     */
    @Nonnull
    public static Console start(@Nonnull Path dataDir, @Nonnull String... options) {
        Set<String> mods = new LinkedHashSet<>();
        boolean pvp = false;
        boolean particles = false;
        for (int i = 0; i < options.length; i++) {
            String option = options[i];
            if (option.equals("--pvp")) {
                pvp = true;
            } else if (option.equals("--particles")) {
                particles = true;
            } else if (option.equals("--with") || option.startsWith("--with=")) {
                String list = option.startsWith("--with=") ? option.substring(7) : (i + 1 < options.length ? options[++i] : "");
                for (String mod : list.split(",")) {
                    String name = mod.trim().toLowerCase(Locale.ROOT);
                    if (name.isEmpty()) continue;
                    if (!MODS.contains(name)) throw new IllegalArgumentException("Unknown mod '" + mod + "'; known: " + String.join(", ", MODS));
                    mods.add(name);
                }
            } else {
                throw new IllegalArgumentException("Unknown option " + option + " (options: --with LIST, --pvp, --particles, --data DIR)");
            }
        }

        MarriageAPI.resetStandIn(mods.contains("marriage"));
        EndlessLevelingAPI.resetStandIn(mods.contains("endlessleveling"));
        PlaceholderExpansion.resetStandIn(mods.contains("placeholderapi"));
        PacketAdapters.resetStandIn();
        CommandManager.get().resetStandIn();
        ParticleUtil.setPrinting(particles);

        HytaleServer server = new HytaleServer(dataDir, pvp);
        if (mods.contains("marriage")) server.getPluginManager().addInstalledMod("Siren", "Marriage", "2.0.0", MarriageAPI.class);
        if (mods.contains("endlessleveling")) {
            server.getPluginManager().addInstalledMod("Airijko", "EndlessLevelingCore", "1.0.0", EndlessLevelingAPI.class);
        }
        if (mods.contains("placeholderapi")) {
            server.getPluginManager().addInstalledMod("HelpChat", "PlaceholderAPI", "1.0.0", PlaceholderExpansion.class);
        }
        try {
            server.boot(Console.class.getClassLoader());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the plugin: " + e, e);
        }
        return new Console(server);
    }

    /** Runs each line as if typed; returns everything printed meanwhile. */
    @Nonnull
    public String run(@Nonnull String... lines) {
        StringBuilder previous = ConsoleOut.beginCapture();
        String printed;
        try {
            for (String line : lines) {
                handle(line);
            }
        } finally {
            printed = ConsoleOut.endCapture(previous);
        }
        return printed;
    }

    /** The online player of that name, or null. */
    @Nullable
    public PlayerRef player(@Nonnull String name) {
        return universe().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE);
    }

    @Nonnull
    public Store<EntityStore> store() {
        return world().getEntityStore().getStore();
    }

    @Nonnull
    public World world() {
        return universe().getDefaultWorld();
    }

    /** Disconnects everyone, shuts the plugin down and saves. */
    public void quit() {
        if (this.stopped) return;
        this.stopped = true;
        this.current = null;
        this.server.shutdown();
    }

    public static void main(String[] args) {
        Path data = Path.of("run");
        List<String> options = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--data") && i + 1 < args.length) {
                data = Path.of(args[++i]);
            } else {
                options.add(args[i]);
            }
        }
        Console console;
        try {
            console = start(data, options.toArray(new String[0]));
        } catch (RuntimeException e) {
            LOGGER.atSevere().withCause(e).log("The server could not start");
            System.exit(1);
            return;
        }
        ConsoleOut.println("Server ready (data folder " + data.toAbsolutePath().normalize() + "). " + HELP);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while (!console.stopped && (line = in.readLine()) != null) {
                console.handle(line);
            }
        } catch (IOException e) {
            LOGGER.atSevere().withCause(e).log("Cannot read the console");
        }
        console.quit();
        System.exit(0);
    }

    // ---- the verbs ----------------------------------------------------------------------

    private void handle(@Nonnull String rawLine) {
        String line = rawLine.strip();
        if (line.isEmpty() || line.startsWith("#") || this.stopped) return;
        try {
            if (line.startsWith("/")) {
                CommandSender sender = this.current != null ? this.current : ConsoleSender.INSTANCE;
                CommandManager.get().dispatch(sender, line.substring(1));
            } else {
                int space = line.indexOf(' ');
                String verb = (space < 0 ? line : line.substring(0, space)).toLowerCase(Locale.ROOT);
                String rest = space < 0 ? "" : line.substring(space + 1).strip();
                verb(verb, rest);
            }
        } catch (UsageException e) {
            ConsoleOut.println("[console] " + e.getMessage());
        } catch (Throwable t) {
            LOGGER.atSevere().withCause(t).log("'%s' failed", line);
        }
        if (!this.stopped) world().drain();
    }

    private void verb(String verb, String rest) throws ReflectiveOperationException {
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (verb) {
            case "join" -> {
                need(args.length == 1, "join NAME");
                this.current = universe().connect(args[0]);
            }
            case "as" -> {
                need(args.length == 1, "as NAME|console");
                if (args[0].equalsIgnoreCase("console")) {
                    this.current = null;
                    ConsoleOut.println("[console] acting as the console");
                } else {
                    PlayerRef player = player(args[0]);
                    if (player == null) throw new UsageException(args[0] + " is not online");
                    this.current = player;
                    ConsoleOut.println("[console] acting as " + player.getUsername());
                }
            }
            case "leave" -> {
                PlayerRef player = requirePlayer();
                this.current = null;
                universe().disconnect(player);
            }
            case "say" -> say(requirePlayer(), rest);
            case "tick" -> {
                need(args.length == 1, "tick SECONDS");
                tick(number(args[0]));
            }
            case "move" -> {
                need(args.length == 3, "move X Y Z");
                move(requirePlayer(), number(args[0]), number(args[1]), number(args[2]));
            }
            case "give" -> {
                need(args.length == 1 || args.length == 2, "give ITEM [N]");
                give(requirePlayer(), args[0], args.length == 2 ? (int) number(args[1]) : 1);
            }
            case "hold" -> {
                need(args.length == 1, "hold ITEM");
                hold(requirePlayer(), args[0]);
            }
            case "wear" -> {
                need(args.length == 1, "wear ITEM");
                wear(requirePlayer(), args[0]);
            }
            case "use" -> {
                need(args.length == 2, "use INTERACTION ITEM");
                use(requirePlayer(), args[0], args[1]);
            }
            case "hit" -> {
                need(args.length == 2, "hit NAME AMOUNT");
                hit(requirePlayer(), args[0], (float) number(args[1]));
            }
            case "click" -> {
                need(!rest.isEmpty(), "click JSON");
                PlayerRef player = requirePlayer();
                Player component = store().getComponent(entity(player), Player.getComponentType());
                if (component == null) throw new UsageException(player.getUsername() + " has no player entity");
                component.getPageManager().handleEvent(entity(player), store(), rest);
            }
            case "key" -> {
                need(args.length == 2, "key ALT|CTRL|SHIFT 1-9|Q|E|R");
                key(requirePlayer(), args[0].toUpperCase(Locale.ROOT), args[1].toUpperCase(Locale.ROOT));
            }
            case "spawn" -> {
                need(args.length == 1, "spawn ROLE");
                spawn(requirePlayer(), args[0]);
            }
            case "map" -> map(requirePlayer());
            case "op" -> {
                need(args.length == 1, "op NAME");
                this.server.getPermissions().op(args[0]);
                ConsoleOut.println("[console] " + args[0] + " is now an operator");
            }
            case "perm" -> {
                need(args.length == 2, "perm NAME NODE");
                this.server.getPermissions().grant(args[0], args[1]);
                ConsoleOut.println("[console] " + args[0] + " was granted " + args[1]);
            }
            case "marry" -> {
                need(args.length == 2, "marry A B");
                if (!MarriageAPI.isInstalled()) throw new UsageException("Marriage is not installed (start with --with marriage)");
                String a = nameOf(args[0]);
                String b = nameOf(args[1]);
                if (a.equalsIgnoreCase(b)) throw new UsageException("a player cannot marry themselves");
                MarriageAPI.marry(Universe.uuidOf(a), a, Universe.uuidOf(b), b);
                ConsoleOut.println("[Marriage] " + a + " and " + b + " are now married");
            }
            case "papi" -> {
                if (!PlaceholderExpansion.isInstalled()) {
                    throw new UsageException("PlaceholderAPI is not installed (start with --with placeholderapi)");
                }
                ConsoleOut.println("[papi] " + PlaceholderExpansion.resolve(this.current, rest));
            }
            case "quit" -> quit();
            default -> ConsoleOut.println(HELP);
        }
    }

    private void say(PlayerRef player, String text) {
        PlayerChatEvent event = this.server.getEventRegistry().dispatch(new PlayerChatEvent(player, text));
        if (!event.isCancelled()) {
            ConsoleOut.println("[chat] " + event.getFormatter().format(event.getSender(), event.getContent()).toPlainString());
        }
    }

    private void tick(double seconds) {
        if (!(seconds > 0)) throw new UsageException("tick takes a positive number of seconds");
        long ticks = Math.max(1, Math.round(seconds * TICKS_PER_SECOND));
        World world = world();
        for (long i = 0; i < ticks; i++) {
            world.tick(1f / TICKS_PER_SECOND);
        }
        ConsoleOut.println(String.format(Locale.ROOT, "[tick] %d ticks (%.2fs); game time %.2fs", ticks,
                ticks / (double) TICKS_PER_SECOND, world.getGameTime()));
    }

    private void move(PlayerRef player, double x, double y, double z) {
        TransformComponent transform = store().getComponent(entity(player), TransformComponent.getComponentType());
        if (transform == null) throw new UsageException(player.getUsername() + " has no position");
        transform.getPosition().set(x, y, z);
        ConsoleOut.println(String.format(Locale.ROOT, "[world] %s moved to %.1f %.1f %.1f", player.getUsername(), x, y, z));
    }

    private void give(PlayerRef player, String itemId, int quantity) {
        if (quantity <= 0) throw new UsageException("give takes a positive quantity");
        Store<EntityStore> store = store();
        Ref<EntityStore> ref = entity(player);
        ItemStack stack = new ItemStack(itemId, quantity);
        InventoryComponent.Hotbar hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        InventoryComponent.Storage storage = store.getComponent(ref, InventoryComponent.Storage.getComponentType());
        ItemStack left = stack;
        if (hotbar != null) left = hotbar.getInventory().addItemStack(left).getRemainder();
        if (left != null && storage != null) {
            ItemStackTransaction transaction = storage.getInventory().addItemStack(left);
            left = transaction.getRemainder();
        }
        int given = quantity - (left == null ? 0 : left.getQuantity());
        ConsoleOut.println("[world] " + player.getUsername() + " got " + given + "x " + itemId
                + (stack.getItem() == null ? " (no item asset declares this id)" : "")
                + (left != null ? "; " + left.getQuantity() + " did not fit" : ""));
    }

    private void use(PlayerRef player, String interactionId, String itemId) throws ReflectiveOperationException {
        Store<EntityStore> store = store();
        Ref<EntityStore> ref = entity(player);
        InventoryComponent.Hotbar hotbar = hotbar(player);
        short slot = hotbarSlot(player, hotbar, itemId);
        @SuppressWarnings("unchecked")
        CodecRegistry<Interaction> interactions = (CodecRegistry<Interaction>) (Object) Interaction.CODEC;
        if (!interactions.has(interactionId)) throw new UsageException("No interaction is registered as " + interactionId);
        Interaction interaction = interactions.decode(interactionId, new JsonObject());
        if (interaction == null) throw new UsageException(interactionId + " could not be built");
        hotbar.setActiveSlot(slot);
        InteractionContext context = new InteractionContext(ref, store.getCommandBuffer(), hotbar.getInventory().getItemStack(slot),
                hotbar.getInventory(), slot, nearest(ref, USE_REACH, null));
        ConsoleOut.println("[world] " + player.getUsername() + " uses " + itemId + " (" + interactionId + ")");
        Method firstRun = Interaction.class.getDeclaredMethod("firstRun", InteractionContext.class);
        firstRun.setAccessible(true);
        try {
            firstRun.invoke(interaction, context);
        } catch (InvocationTargetException e) {
            LOGGER.atSevere().withCause(e.getCause()).log("Interaction %s failed", interactionId);
        }
    }

    private InventoryComponent.Hotbar hotbar(PlayerRef player) {
        InventoryComponent.Hotbar hotbar = store().getComponent(entity(player), InventoryComponent.Hotbar.getComponentType());
        if (hotbar == null) throw new UsageException(player.getUsername() + " has no hotbar");
        return hotbar;
    }

    /** The hotbar slot holding the item, or a usage error. */
    private short hotbarSlot(PlayerRef player, InventoryComponent.Hotbar hotbar, String itemId) {
        for (short s = 0; s < hotbar.getInventory().getCapacity(); s++) {
            ItemStack stack = hotbar.getInventory().getItemStack(s);
            if (stack != null && stack.getItemId().equals(itemId)) return s;
        }
        throw new UsageException(itemId + " is not in " + player.getUsername() + "'s hotbar (give it first)");
    }

    /** Takes the item in hand: selects its hotbar slot. */
    private void hold(PlayerRef player, String itemId) {
        InventoryComponent.Hotbar hotbar = hotbar(player);
        hotbar.setActiveSlot(hotbarSlot(player, hotbar, itemId));
        ConsoleOut.println("[world] " + player.getUsername() + " holds " + itemId);
    }

    /** Puts on a piece of armour from the hotbar: it moves into the first free armour slot. */
    private void wear(PlayerRef player, String itemId) {
        InventoryComponent.Hotbar hotbar = hotbar(player);
        short slot = hotbarSlot(player, hotbar, itemId);
        ItemStack stack = hotbar.getInventory().getItemStack(slot);
        if (stack.getItem() == null || stack.getItem().getArmor() == null) throw new UsageException(itemId + " is not armour");
        InventoryComponent.Armor armor = store().getComponent(entity(player), InventoryComponent.Armor.getComponentType());
        if (armor == null) throw new UsageException(player.getUsername() + " has no armour slots");
        for (short s = 0; s < armor.getInventory().getCapacity(); s++) {
            if (armor.getInventory().getItemStack(s) == null) {
                armor.getInventory().setItemStackForSlot(s, stack);
                hotbar.getInventory().setItemStackForSlot(slot, null);
                ConsoleOut.println("[world] " + player.getUsername() + " wears " + itemId);
                return;
            }
        }
        throw new UsageException(player.getUsername() + " has no free armour slot");
    }

    private void hit(PlayerRef player, String targetName, float amount) {
        Ref<EntityStore> ref = entity(player);
        Ref<EntityStore> target = null;
        PlayerRef targetPlayer = player(targetName);
        if (targetPlayer != null && targetPlayer.getReference() != null) {
            target = targetPlayer.getReference();
        } else {
            target = nearest(ref, Double.MAX_VALUE, targetName);
        }
        if (target == null || !target.isValid()) throw new UsageException("No online player or NPC of role " + targetName);
        DamageSystems.executeDamage(target, store(), new Damage(new Damage.EntitySource(ref), DamageCause.PHYSICAL, amount));
    }

    private void key(PlayerRef player, String modifier, String key) {
        Store<EntityStore> store = store();
        Ref<EntityStore> ref = entity(player);
        MovementStatesComponent movement = store.getComponent(ref, MovementStatesComponent.getComponentType());
        if (movement == null) throw new UsageException(player.getUsername() + " has no movement states");
        MovementStates states = movement.getMovementStates();
        InventoryComponent.Hotbar hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());

        Packet packet;
        SyncInteractionChain chain = null;
        if (key.length() == 1 && key.charAt(0) >= '1' && key.charAt(0) <= '9') {
            chain = new SyncInteractionChain();
            chain.interactionType = InteractionType.SwapFrom;
            chain.data = new InteractionChainData();
            chain.data.targetSlot = key.charAt(0) - '1';
            chain.chainId = this.nextChainId++;
            chain.activeHotbarSlot = hotbar != null ? hotbar.getActiveSlot() : 0;
            SyncInteractionChains chains = new SyncInteractionChains();
            chains.updates = new SyncInteractionChain[]{chain};
            packet = chains;
        } else if (key.equals("Q")) {
            packet = new DropItemStack();
        } else if (key.equals("E")) {
            packet = new ClientOpenWindow();
        } else if (key.equals("R")) {
            packet = new SwitchHotbarBlockSet();
        } else {
            throw new UsageException("key takes 1-9, Q, E or R, not " + key);
        }

        // Hold the modifier for one tick so the latch sees it, send the key, then let go.
        setModifier(states, modifier, true);
        boolean taken;
        try {
            world().tick(1f / TICKS_PER_SECOND);
            taken = com.hypixel.hytale.server.core.io.adapter.PacketAdapters.handleInbound(player, packet);
        } finally {
            setModifier(states, modifier, false);
        }
        world().drain();
        world().tick(1f / TICKS_PER_SECOND);

        String combo = modifier + "+" + key;
        if (taken) {
            ConsoleOut.println("[key] " + player.getUsername() + " pressed " + combo + ": taken by a hotkey");
        } else if (chain != null && packet instanceof SyncInteractionChains chains && contains(chains.updates, chain)) {
            if (hotbar != null) hotbar.setActiveSlot((short) chain.data.targetSlot);
            ConsoleOut.println("[key] " + player.getUsername() + " pressed " + combo + ": selected hotbar slot " + key);
        } else if (chain != null) {
            ConsoleOut.println("[key] " + player.getUsername() + " pressed " + combo + ": taken by a hotkey");
        } else {
            ConsoleOut.println("[key] " + player.getUsername() + " pressed " + combo + ": passed through to the game");
        }
    }

    private static boolean contains(@Nullable SyncInteractionChain[] updates, SyncInteractionChain chain) {
        if (updates == null) return false;
        for (SyncInteractionChain update : updates) {
            if (update == chain) return true;
        }
        return false;
    }

    /** ALT is read from walking, CTRL from crouching and SHIFT from sprinting. */
    private static void setModifier(MovementStates states, String modifier, boolean down) {
        switch (modifier) {
            case "ALT" -> states.walking = down;
            case "CTRL" -> states.crouching = down;
            case "SHIFT" -> states.sprinting = down;
            default -> throw new UsageException("key takes ALT, CTRL or SHIFT, not " + modifier);
        }
        states.idle = !(states.walking || states.crouching || states.sprinting);
    }

    private void spawn(PlayerRef player, String role) {
        Store<EntityStore> store = store();
        Ref<EntityStore> ref = entity(player);
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        HeadRotation head = store.getComponent(ref, HeadRotation.getComponentType());
        if (transform == null) throw new UsageException(player.getUsername() + " has no position");
        Vector3d look = head != null ? head.getDirection() : new Vector3d(0, 0, -1);
        Vector3d flat = new Vector3d(look.x, 0, look.z);
        if (flat.lengthSquared() < 1e-6) flat.set(0, 0, -1);
        flat.normalize().mul(3.0);
        NPCPlugin.get().spawnNPC(store, role, new Vector3d(transform.getPosition()).add(flat));
    }

    private void map(PlayerRef player) {
        Player component = store().getComponent(entity(player), Player.getComponentType());
        if (component == null) throw new UsageException(player.getUsername() + " has no player entity");
        List<MapMarker> markers = world().getWorldMapManager().collect(world(), component);
        ConsoleOut.println("[map] " + markers.size() + " marker(s) for " + player.getUsername());
        for (MapMarker marker : markers) {
            ConsoleOut.println("[map] " + marker);
        }
    }

    // ---- helpers ------------------------------------------------------------------------

    /** The nearest other NPC or player within {@code reach}; with {@code role}, only NPCs of that role. */
    @Nullable
    private Ref<EntityStore> nearest(Ref<EntityStore> from, double reach, @Nullable String role) {
        Store<EntityStore> store = store();
        TransformComponent origin = store.getComponent(from, TransformComponent.getComponentType());
        if (origin == null) return null;
        Ref<EntityStore> best = null;
        double bestDistance = reach * reach;
        for (Ref<EntityStore> ref : store.getEntities()) {
            if (ref.getIndex() == from.getIndex()) continue;
            NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
            boolean isPlayer = store.getComponent(ref, PlayerRef.getComponentType()) != null;
            if (role != null ? npc == null || !npc.getRoleName().equalsIgnoreCase(role) : npc == null && !isPlayer) continue;
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (transform == null) continue;
            double distance = transform.getPosition().distanceSquared(origin.getPosition());
            if (distance <= bestDistance) {
                best = ref;
                bestDistance = distance;
            }
        }
        return best;
    }

    private Universe universe() {
        return this.server.getUniverse();
    }

    private PlayerRef requirePlayer() {
        PlayerRef player = this.current;
        if (player == null || !player.isValid()) {
            this.current = null;
            throw new UsageException("No current player: use 'join NAME' or 'as NAME' first");
        }
        return player;
    }

    private static Ref<EntityStore> entity(PlayerRef player) {
        Ref<EntityStore> ref = player.getReference();
        if (ref == null || !ref.isValid()) throw new UsageException(player.getUsername() + " has no entity");
        return ref;
    }

    /** The online player's exact name, else the name as typed. */
    private String nameOf(String typed) {
        PlayerRef player = player(typed);
        return player != null ? player.getUsername() : typed;
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new UsageException("Not a number: " + text);
        }
    }

    private static void need(boolean ok, String usage) {
        if (!ok) throw new UsageException("Usage: " + usage);
    }

    /** A console line that cannot run; its message is printed. */
    private static final class UsageException extends RuntimeException {
        UsageException(String message) {
            super(message);
        }
    }
}
