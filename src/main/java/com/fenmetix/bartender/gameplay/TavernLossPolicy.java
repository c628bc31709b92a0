/*
 * Holds the taverns.money-loss settings and turns elapsed time into a chance of losing money. read
 * checks every value together and throws on any that is out of range. chance is zero during the
 * grace period, then rises linearly per minute up to a cap, and becomes certain once the
 * guaranteed time is reached.
 */
package com.fenmetix.bartender.gameplay;

import org.bukkit.configuration.ConfigurationSection;

public record TavernLossPolicy(boolean enabled,int minimum,int maximum,long graceSeconds,
    long checkSeconds,double initialPercent,double increasePerMinute,double maximumPercent,long guaranteedAfterSeconds) {
    public static TavernLossPolicy read(ConfigurationSection c){String p="taverns.money-loss.";var value=new TavernLossPolicy(
        c.getBoolean(p+"enabled",true),c.getInt(p+"minimum",5),c.getInt(p+"maximum",100),
        c.getLong(p+"grace-seconds",300),c.getLong(p+"check-interval-seconds",60),
        c.getDouble(p+"initial-chance-percent",1),c.getDouble(p+"increase-per-minute",1),
        c.getDouble(p+"maximum-chance-percent",30),c.getLong(p+"guaranteed-after-seconds",3600));
        // A guaranteed time of 0 turns the guarantee off; any other value must be at least the
        // grace period.
        if(value.minimum()<1||value.maximum()<value.minimum()||value.maximum()>1_000_000_000||value.graceSeconds()<0||value.checkSeconds()<1||
            !validPercent(value.initialPercent())||!validPercent(value.increasePerMinute())||!validPercent(value.maximumPercent())||
            value.guaranteedAfterSeconds()<0||(value.guaranteedAfterSeconds()>0&&value.guaranteedAfterSeconds()<value.graceSeconds()))
            throw new IllegalArgumentException("Invalid taverns.money-loss settings");
        return value;}
    private static boolean validPercent(double p){return Double.isFinite(p)&&p>=0&&p<=100;}
    /**
     * With the defaults (grace 300, initial 1%, +1% per minute, cap 30%, guaranteed 3600), elapsed
     * 900 gives 1 + 600/60*1 = 11%, returned as 0.11. Elapsed 3000 would give 46% but is capped at
     * 0.30, and elapsed 3600 returns 1.
     */
    public double chance(long elapsedSeconds){if(!enabled||elapsedSeconds<graceSeconds)return 0;if(guaranteedAfterSeconds>0&&elapsedSeconds>=guaranteedAfterSeconds)return 1;double percent=Math.min(maximumPercent,initialPercent+(elapsedSeconds-graceSeconds)/60.0*increasePerMinute);return percent/100.0;}
}
