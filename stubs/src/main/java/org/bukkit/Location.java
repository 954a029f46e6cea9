// Stand-in for the Bukkit server API: a position in a world.
package org.bukkit;

public record Location(World world, double x, double y, double z) {
    public World getWorld() { return world; }
}
