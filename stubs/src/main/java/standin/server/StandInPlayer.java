// Stand-in server: a player (offline-mode UUID from the name); prints what it is sent and keeps it.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.*;
import net.md_5.bungee.api.chat.*;
import org.bukkit.*;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;
import org.bukkit.map.MapView;

/**
 * Records sounds and prints messages, sounds and shown maps to stdout instead of sending anything
 * to a client; location and held slot are fixed.
 */
public final class StandInPlayer extends StandInSender implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    volatile boolean online, playedBefore, op;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Inv inventory = new Inv();
    private final List<String> sounds = new java.util.concurrent.CopyOnWriteArrayList<>();

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public boolean isOp() { return op; }
    /**
     * Always a fixed point in the first world, never where the player has moved.
     */
    @Override public Location getLocation() { return new Location(server.getWorlds().get(0), 0.5, 64, 0.5); }
    @Override public PlayerInventory getInventory() { return inventory; }
    /**
     * Does nothing here, unlike Bukkit, which resends the inventory to the client.
     */
    @Override public void updateInventory() {}
    public List<String> sounds() { return List.copyOf(sounds); }

    // Set here, it wins; else plugin.yml's default (true, false, op, not op); an undeclared permission needs op.
    public synchronized void setPermission(String permission, boolean value) { permissions.put(permission.toLowerCase(), value); }

    @Override
    public synchronized boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission.toLowerCase());
        if (set != null) return set;
        String def = String.valueOf(server.permissionDefault(permission)).toLowerCase();
        return def.equals("true") || (def.equals("not op") ? !op : !def.equals("false") && op);
    }

    // Legacy text of the components, plus " <click: URL>" for each link in them.
    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                StringBuilder text = new StringBuilder(), links = new StringBuilder();
                for (BaseComponent c : components) {
                    text.append(c.toLegacyText());
                    links(c, links);
                }
                deliver(text.append(links).toString());
            }
        };
    }

    private static void links(BaseComponent c, StringBuilder out) {
        ClickEvent click = c.getClickEvent();
        if (click != null && click.getAction() == ClickEvent.Action.OPEN_URL) out.append(" <click: ").append(click.getValue()).append('>');
        if (c.getExtra() != null) c.getExtra().forEach(e -> links(e, out));
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sounds.add(sound.name());
        StandInServer.print("[" + name + "] *sound " + sound + " pitch " + pitch + "*");
    }

    @Override
    public void sendMap(MapView map) { StandInServer.print("[" + name + "] *map " + map.getId() + " shown*"); }

    // 36 slots of up to 64 items; the held slot is 0.
    private static final class Inv implements PlayerInventory {
        private final ItemStack[] slots = new ItemStack[36];

        @Override public synchronized ItemStack[] getContents() { return slots.clone(); }
        /**
         * Always 0 in this stub; Bukkit returns the hotbar slot the player has selected.
         */
        @Override public int getHeldItemSlot() { return 0; }

        // Onto a similar stack with room, else into the first empty slot.
        @Override
        public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
            HashMap<Integer, ItemStack> left = new HashMap<>();
            for (int i = 0; i < items.length; i++) {
                int slot = -1;
                for (int s = 0; s < slots.length && slot < 0; s++) {
                    // Every stack caps at 64 whatever the material, and an item is never split
                    // across stacks; Bukkit uses the material's max stack size and spreads the
                    // remainder.
                    if (slots[s] != null && slots[s].isSimilar(items[i]) && slots[s].getAmount() + items[i].getAmount() <= 64) slot = s;
                }
                for (int s = 0; s < slots.length && slot < 0; s++) if (slots[s] == null) slot = s;
                if (slot < 0) left.put(i, items[i]);
                else if (slots[slot] == null) slots[slot] = items[i].clone();
                else slots[slot].setAmount(slots[slot].getAmount() + items[i].getAmount());
            }
            return left;
        }

        // Takes that many similar items from the stacks, wherever they are.
        @Override
        public synchronized HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
            HashMap<Integer, ItemStack> left = new HashMap<>();
            for (int i = 0; i < items.length; i++) {
                ItemStack want = items[i].clone();
                for (int s = 0; s < slots.length && want.getAmount() > 0; s++) {
                    if (slots[s] == null || !slots[s].isSimilar(want)) continue;
                    int take = Math.min(want.getAmount(), slots[s].getAmount());
                    want.setAmount(want.getAmount() - take);
                    slots[s].setAmount(slots[s].getAmount() - take);
                    if (slots[s].getAmount() == 0) slots[s] = null;
                }
                if (want.getAmount() > 0) left.put(i, want);
            }
            return left;
        }
    }
}
