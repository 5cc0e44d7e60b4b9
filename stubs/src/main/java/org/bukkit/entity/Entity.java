// Stand-in for the server API's Entity: something with an identity and a place.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public interface Entity {

    UUID getUniqueId();

    Location getLocation();

    /**
     * Moves the entity to the location at once; returns whether it was moved.
     */
    boolean teleport(Location location);
}
