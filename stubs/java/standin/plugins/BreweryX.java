// Stand-in for the BreweryX plugin (not BreweryX's code): console word `brewery-recipe <name>` adds a recipe.
package standin.plugins;

import com.dre.brewery.recipe.BRecipe;
import standin.Console;
import standin.StandinPlugin;

public final class BreweryX extends StandinPlugin {
    @Override
    public void onEnable() {
        Console.register("brewery-recipe", args -> {
            String name = String.join(" ", args);
            if (BRecipe.getMatching(name) == null) BRecipe.getAllRecipes().add(new BRecipe(name));
            Console.print("[console] BreweryX recipe " + name + " added");
        });
    }
}
