// Stand-in for Citizens' net.citizensnpcs.trait.SkinTrait (not Citizens' code): keeps the skin name TheBartender sets.
package net.citizensnpcs.trait;

import net.citizensnpcs.api.trait.Trait;

public class SkinTrait extends Trait {
    private String skinName;

    public String getSkinName() { return skinName; }

    public void setSkinName(String name) { skinName = name; }
}
