// Stand-in for the server API's World: a named world with a spawn location.
package org.bukkit;

public class World {

    private final String name;
    private final Location spawnLocation;

    public World(String name, double spawnX, double spawnY, double spawnZ) {
        this.name = name;
        this.spawnLocation = new Location(this, spawnX, spawnY, spawnZ);
    }

    public String getName() {
        return name;
    }

    public Location getSpawnLocation() {
        return spawnLocation;
    }
}
