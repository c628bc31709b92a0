// Base class of the stand-in plugins (Vault, Citizens, ...): named by the class's simple name, enabled with --with.
package standin;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class StandinPlugin extends JavaPlugin {
    @Override public abstract void onEnable();
}
