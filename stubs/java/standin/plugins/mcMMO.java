// Stand-in for the mcMMO plugin (not mcMMO's code): console word `xp <player>` prints the player's Alchemy XP.
package standin.plugins;

import com.gmail.nossr50.api.ExperienceAPI;
import org.bukkit.entity.Player;
import standin.Console;
import standin.StandinPlugin;

public final class mcMMO extends StandinPlugin {
    @Override
    public void onEnable() {
        Console.register("xp", args -> {
            Player player = Console.player(args[0]);
            Console.print("[console] " + player.getName() + " Alchemy XP " + ExperienceAPI.getXP(player, "ALCHEMY"));
        });
    }
}
