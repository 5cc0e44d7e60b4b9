// Stand-in for the server API's Player: an entity that sends commands and gets messages.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends Entity, CommandSender {

    boolean isOnline();

    boolean isOp();

    /**
     * False on the player's first join.
     */
    boolean hasPlayedBefore();

    void setFallDistance(float distance);
}
