// Stand-in for Citizens' net.citizensnpcs.trait.SkinTrait (not Citizens' code): takes the skin name TheBartender sets (the stand-in shows no skins).
package net.citizensnpcs.trait;

import net.citizensnpcs.api.trait.Trait;

public class SkinTrait extends Trait {
    public void setSkinName(String name) {}
}
