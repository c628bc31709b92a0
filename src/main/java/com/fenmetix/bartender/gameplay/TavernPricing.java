/*
 * Reads a tavern price adjustment from config and applies it to a base price, adding a fixed
 * amount or scaling by a percentage, then discounting and rounding to cents.
 */
package com.fenmetix.bartender.gameplay;

import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

public record TavernPricing(TavernPricing.Type type,double amount) {
    public enum Type{FIXED,PERCENTAGE}
    public static TavernPricing read(ConfigurationSection c,String path){var type=Type.valueOf(c.getString(path+".type","PERCENTAGE").toUpperCase(Locale.ROOT));double amount=c.getDouble(path+".amount",0);if(!Double.isFinite(amount))throw new IllegalArgumentException("Invalid tavern pricing amount");return new TavernPricing(type,amount);}
    public double price(double base,double discount){
        if(!Double.isFinite(base)||base<0)return Double.NaN;
        // With amount 20 and base 10, PERCENTAGE gives 12 and FIXED gives 30.
        double adjusted=type==Type.FIXED?base+amount:base*(1+amount/100);
        // A negative result floors at zero, and the discount is clamped to 0..1.
        adjusted=Math.max(0,adjusted)*(1-Math.clamp(discount,0,1));
        // The cap keeps adjusted*100 within long range so Math.round does not saturate.
        if(!Double.isFinite(adjusted)||adjusted>Long.MAX_VALUE/100.0)return Double.NaN;
        return Math.round(adjusted*100)/100.0;
    }
}
