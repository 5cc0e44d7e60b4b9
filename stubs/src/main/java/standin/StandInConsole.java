/*
 * Console of the stand-in server (StandInServer): started in a run folder, it creates the worlds
 * named on its command line (default "world"), loads and enables the plug-in jars in plugins/,
 * then runs one console line after another from standard input until "stop" or its end.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public final class StandInConsole {

    private static final String LINES = "join NAME [op], quit NAME, as NAME COMMAND, console COMMAND, "
            + "tab NAME|console COMMAND, move NAME X Y Z [WORLD], damage NAME, where NAME, wait SECONDS, stop";

    private StandInConsole() {
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out, args.length == 0 ? new String[] {"world"} : args);
        File[] jars = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            System.out.println("No plug-in jar in plugins/");
        }
        for (File jar : jars == null ? new File[0] : jars) {
            // The server orders jars by their dependencies and logs and skips any jar that fails
            // to load. Here jars load in the order listFiles gives, and a failing jar ends the
            // console with its exception.
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInConsole.class.getClassLoader()));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            try {
                run(server, line.stripLeading());
            } catch (IndexOutOfBoundsException e) {
                System.out.println("Cannot run '" + line.trim() + "': a word is missing; lines: " + LINES);
            } catch (RuntimeException e) {
                System.out.println("Cannot run '" + line.trim() + "': " + e.getMessage());
            }
        }
        server.stop();
    }

    private static void run(StandInServer server, String line) throws InterruptedException {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "" -> { }
            case "join" -> server.join(words[1], words.length > 2 && words[2].equals("op"));
            case "quit" -> server.quit(words[1]);
            case "as" -> server.command(server.getPlayer(words[1]), rest(line, 2));
            case "console" -> server.command(server.getConsole(), rest(line, 1));
            case "tab" -> {
                CommandSender sender = words[1].equals("console") ? server.getConsole() : server.getPlayer(words[1]);
                List<String> completions = server.tabComplete(sender, rest(line, 2));
                System.out.println("[tab] " + String.join(", ", completions));
            }
            case "move" -> server.move(words[1], Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    Double.parseDouble(words[4]), words.length > 5 ? words[5] : null);
            case "damage" -> server.damage(words[1]);
            case "where" -> {
                Location at = server.getPlayer(words[1]).getLocation();
                System.out.println("[where] " + words[1] + ": " + at.getWorld().getName() + " " + at.getX() + " "
                        + at.getY() + " " + at.getZ());
            }
            case "wait" -> server.waitTicks(Math.round(Double.parseDouble(words[1]) * 20));
            default -> System.out.println("Unknown line '" + line.trim() + "'; lines: " + LINES);
        }
    }

    /**
     * Returns the line after its first words, keeping a trailing space.
     */
    private static String rest(String line, int words) {
        String[] parts = line.split("\\s+", words + 1);
        if (parts.length <= words) {
            throw new IllegalArgumentException("a command is missing");
        }
        return parts[words];
    }
}
