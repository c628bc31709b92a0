// Stand-in for the PlaceholderAPI plugin (not PlaceholderAPI's code): console word `papi <player> <text>` prints the text with placeholders set.
package standin.plugins;

import java.util.Arrays;

import standin.Console;
import standin.StandinPlugin;

public final class PlaceholderAPI extends StandinPlugin {
    @Override
    public void onEnable() {
        Console.register("papi", args -> Console.print("[console] " + me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(
                Console.player(args[0]), String.join(" ", Arrays.copyOfRange(args, 1, args.length)))));
    }
}
