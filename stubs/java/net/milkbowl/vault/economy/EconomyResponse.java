// Stand-in for Vault's net.milkbowl.vault.economy.EconomyResponse (not Vault's code): whether a transaction succeeded, all TheBartender reads.
package net.milkbowl.vault.economy;

public class EconomyResponse {
    private final boolean success;

    public EconomyResponse(boolean success) { this.success = success; }

    public boolean transactionSuccess() { return success; }
}
