// Stand-in for the server API's Plugin interface.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {

    Logger getLogger();

    boolean isEnabled();
}
