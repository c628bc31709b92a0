// Stand-in for the Vault plugin with an economy (not Vault's code): an in-memory Economy provider, balances start at 0.
package standin.plugins;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;

import standin.StandinPlugin;

public final class Vault extends StandinPlugin implements Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override public void onEnable() { getServer().getServicesManager().register(Economy.class, this, this, ServicePriority.Normal); }

    @Override public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }

    @Override public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0D); }

    // Fails on insufficient funds (TheBartender checks its amounts before it asks).
    @Override public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (balance < amount) return new EconomyResponse(false);
        balances.put(player.getUniqueId(), balance - amount);
        return new EconomyResponse(true);
    }

    @Override public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        balances.merge(player.getUniqueId(), amount, Double::sum);
        return new EconomyResponse(true);
    }
}
