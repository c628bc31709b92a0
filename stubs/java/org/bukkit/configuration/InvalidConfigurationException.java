// Stand-in for the Bukkit API's org.bukkit.configuration.InvalidConfigurationException (not Bukkit's code).
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) { super(message); }

    public InvalidConfigurationException(Throwable cause) { super(cause); }
}
