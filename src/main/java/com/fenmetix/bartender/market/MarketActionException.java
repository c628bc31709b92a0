package com.fenmetix.bartender.market;

/** A refused market operation; the message is meant for the player. */
public final class MarketActionException extends RuntimeException {
    public MarketActionException(String message) { super(message); }
}
