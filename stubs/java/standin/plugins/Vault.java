// Stand-in for the Vault plugin with an economy (not Vault's code): an in-memory Economy provider, balances start at 0.
package standin.plugins;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;

import standin.StandinPlugin;

public final class Vault extends StandinPlugin implements Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override public void onEnable() { getServer().getServicesManager().register(Economy.class, this, this, ServicePriority.Normal); }

    @Override public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }

    @Override public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0D); }

    @Override public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (!(amount >= 0) || balance < amount) return new EconomyResponse(0, balance, ResponseType.FAILURE, amount < 0 ? "Cannot withdraw negative funds" : "Insufficient funds");
        balances.put(player.getUniqueId(), balance - amount);
        return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
    }

    @Override public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (!(amount > 0) || !Double.isFinite(amount)) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot deposit a non-positive amount");
        balances.put(player.getUniqueId(), balance + amount);
        return new EconomyResponse(amount, balance + amount, ResponseType.SUCCESS, null);
    }
}
