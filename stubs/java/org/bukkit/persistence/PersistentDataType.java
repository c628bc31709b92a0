// Stand-in for the Paper API's org.bukkit.persistence.PersistentDataType (not Paper's code): only the members TheBartender calls.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = () -> String.class;
    PersistentDataType<Integer, Integer> INTEGER = () -> Integer.class;
    PersistentDataType<Long, Long> LONG = () -> Long.class;

    Class<C> getComplexType();
}
