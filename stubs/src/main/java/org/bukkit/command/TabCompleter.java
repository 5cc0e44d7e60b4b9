// Stand-in for the server API's TabCompleter.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    /**
     * Returns the candidates for the last of args, which is empty when nothing of it is typed.
     */
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
