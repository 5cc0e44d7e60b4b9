// Stand-in for the server API's CommandExecutor.
package org.bukkit.command;

public interface CommandExecutor {

    /**
     * Runs the command; args holds the words after the label.
     */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
