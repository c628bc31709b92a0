package com.fenmetix.bartender.util;

import com.fenmetix.bartender.TheBartender;

import java.util.concurrent.ThreadLocalRandom;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Utility class for drink-related logic like Vault interaction.
 */
public final class DrinkManager {
    private static Economy provider() {
        RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager()
            .getRegistration(Economy.class);
        return rsp == null ? null : rsp.getProvider();
    }

    public static boolean setupEconomy() {
        return provider() != null;
    }

    public static void clear() {}

    public static boolean deposit(Player player, double amount) {
        Economy economy = provider();
        return Double.isFinite(amount) && amount > 0 && economy != null
            && economy.depositPlayer(player, amount).transactionSuccess();
    }

    /**
     * Checks whether the player can afford the given price.
     *
     * @param player the player who holds funds
     * @param price the price to be charged
     * @return whether Vault currently reports enough funds
     */
    public static boolean hasEnoughMoney(Player player, double price) {
        Economy economy = provider();
        return Double.isFinite(price) && price >= 0 && economy != null && economy.has(player, price);
    }

    public static boolean charge(Player player, double price) {
        Economy economy = provider();
        if (!Double.isFinite(price) || price < 0 || economy == null) {
            TheBartender.instance.getMessageUtil().send(player, "economyUnavailable");
            return false;
        }
        if (price == 0) {
            return true;
        }
        if (economy.withdrawPlayer(player, price).transactionSuccess()) {
            return true;
        }
        TheBartender.instance.getMessageUtil().send(player, "purchaseFailed");
        return false;
    }

    /**
     * Removes a random whole-unit amount from the player's balance. The amount is withdrawn by a
     * single Vault transaction; the return value is the amount withdrawn, or 0 on failure.
     */
    public static double loseMoney(Player player, int min, int max) {
        try {
        Economy economy = provider();
        if (economy == null) return 0;
        double balance = economy.getBalance(player);
        if (!Double.isFinite(balance) || balance < min) return 0;

        int ceiling = (int) Math.min(max, Math.floor(balance));
        int amount = ThreadLocalRandom.current().nextInt(min, ceiling + 1);
        return economy.withdrawPlayer(player, amount).transactionSuccess() ? amount : 0;
        } catch (RuntimeException failure) {
            if (TheBartender.instance != null) {
                TheBartender.instance.getLogger().warning("Tavern money-loss transaction failed: " + failure.getMessage());
            }
        }
        return 0;
    }

    public static void playSound(Player player, String name) {
        try {
            player.playSound(player.getLocation(), Sound.valueOf(name), 0.7F, 1.2F);
        } catch (IllegalArgumentException ignored) {
        }
    }
}
