// Stand-in for Citizens' net.citizensnpcs.api.trait.Trait (not Citizens' code): the base type NPC.getOrAddTrait is bound to.
package net.citizensnpcs.api.trait;

public abstract class Trait {
}
