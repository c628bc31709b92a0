/*
 * Loads brewing recipes and optional additives from brewing.yml into one immutable snapshot. It
 * then lets a player who is looking at a brewing stand browse recipes, pick extras and bottle a
 * drink. The command path and the menu path both end in brew. brew rechecks permission, stand,
 * storage, patron level and additive limits, then consumes ingredients from a cloned copy of the
 * inventory and writes that copy back only after every check passes. reload replaces the whole
 * snapshot in one volatile write, so each method reads a consistent set of recipes and additives.
 */
package com.fenmetix.bartender.gameplay;

import com.fenmetix.bartender.TheBartender;
import com.fenmetix.bartender.menu.Menus;
import com.fenmetix.bartender.util.ColorFormat;
import com.fenmetix.bartender.util.SanityEffectsUtil;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class BrewingManager implements Listener {
    /**
     * An optional extra for a brew: count items of material are consumed per brew, and
     * sanityAdjustment and effects are added into the bottled drink's tags.
     */
    public record Additive(String id,String name,Material material,int count,int sanityAdjustment,List<String>effects){}
    /**
     * Everything parsed from one load of brewing.yml; drinks maps each enabled recipe id to its
     * raw config section, which allowedAdditive and definition read later.
     */
    private record Definitions(Map<String,Recipe>recipes,Map<String,ConfigurationSection>drinks,
        Map<String,Additive>additives,int maxAdditives){}
    /**
     * ingredients maps each material to an amount from 1 to 2304, seconds is the maturing time and
     * level the minimum patron level; an empty permission means no extra permission check.
     */
    public record Recipe(String id,String drink,int seconds,int level,String permission,Map<Material,Integer>ingredients) {}
    /**
     * Inventory holder that marks an inventory as a recipe page; click routes clicks through its
     * slot-to-recipe-id map and its page number.
     */
    private static final class Menu implements InventoryHolder {
        private Inventory inventory; private final Map<Integer,String>recipes=new HashMap<>(); private final int page;
        private Menu(int page){this.page=page;} @Override public Inventory getInventory(){return inventory;}
    }
    private final TheBartender plugin;
    /**
     * Starts empty with two additives allowed, so lookups work before the first load; the snapshot
     * is replaced as a whole and never changed in place.
     */
    private volatile Definitions definitions=new Definitions(Map.of(),Map.of(),Map.of(),2);
    public BrewingManager(TheBartender plugin) throws Exception{this.plugin=plugin;reload();}
    /**
     * Parses and applies at once; a parse failure throws before definitions changes.
     */
    public void reload()throws Exception{prepareReload().run();}
    /**
     * Does all parsing and validation up front and returns a runnable that only swaps in the
     * result, so the swap waits until the caller runs it; any invalid entry throws and the current
     * definitions stay in place.
     */
    public Runnable prepareReload()throws Exception{
        var file=new File(plugin.getDataFolder(),"brewing.yml");var yaml=new YamlConfiguration();yaml.load(file);
        var next=new TreeMap<String,Recipe>();var fixedDrinks=new HashMap<String,ConfigurationSection>();
        var section=yaml.getConfigurationSection("recipes");
        if(section!=null)for(String id:section.getKeys(false)){
            // Missing entries and entries with enabled: false are skipped, not rejected.
            var c=section.getConfigurationSection(id);if(c==null||!c.getBoolean("enabled",true))continue;
            var ing=c.getConfigurationSection("ingredients");var amounts=new EnumMap<Material,Integer>(Material.class);if(ing==null)throw new IllegalArgumentException("Recipe "+id+" needs ingredients");
            // Each ingredient name must resolve to an item material with an amount from 1 to 2304;
            // the first bad one aborts the whole reload.
            for(String name:ing.getKeys(false)){var m=Material.matchMaterial(name);int v=ing.getInt(name);if(m==null||!m.isItem()||v<1||v>2304)throw new IllegalArgumentException("Invalid brewing ingredient "+name);amounts.put(m,v);}
            int seconds=c.getInt("seconds",30);int level=c.getInt("level",0);
            // Ids are limited to lowercase letters, digits, underscore and hyphen, which fits the
            // lower-cased id that command passes to brew.
            if(!id.matches("[a-z0-9_-]+")||amounts.isEmpty()||seconds<0||seconds>604_800||level<0)throw new IllegalArgumentException("Invalid recipe "+id);
            // extraEffects is only parsed here, so a malformed effect fails the reload; the parsed
            // values are discarded.
            for(String e:c.getStringList("extraEffects"))SanityEffectsUtil.parseEffect(e);
            // The drink id defaults to native/<id>; the raw section is kept by recipe id for
            // allowed-additives and the mcMMO award.
            String drink=c.getString("drink","native/"+id);next.put(id,new Recipe(id,drink,seconds,level,c.getString("permission",""),Map.copyOf(amounts)));fixedDrinks.put(id,c);}
        var extraSection=yaml.getConfigurationSection("additives");var additives=new TreeMap<String,Additive>();
        // Additives need an item material, a count from 1 to 64, a sanity adjustment within ±20
        // and at most four effects; the long cast keeps Math.abs from staying negative for
        // Integer.MIN_VALUE.
        if(extraSection!=null)for(String id:extraSection.getKeys(false)){var c=extraSection.getConfigurationSection(id);if(c==null||!c.getBoolean("enabled",true))continue;var m=Material.matchMaterial(c.getString("material",""));int count=c.getInt("count",1);int adj=c.getInt("sanity-adjustment",0);if(!id.matches("[a-z0-9_-]+")||m==null||!m.isItem()||count<1||count>64||Math.abs((long)adj)>20)throw new IllegalArgumentException("Invalid additive "+id);var effects=c.getStringList("effects");if(effects.size()>4)throw new IllegalArgumentException("Maximum four effects per additive");effects.forEach(SanityEffectsUtil::parseEffect);additives.put(id,new Additive(id,c.getString("name",id),m,count,adj,List.copyOf(effects)));}
        // max-additives is clamped to 0..4 rather than rejected, so 7 becomes 4 and -1 becomes 0;
        // a nineteenth additive, by contrast, fails the reload.
        int max=yaml.getInt("max-additives",2);if(additives.size()>18)throw new IllegalArgumentException("Maximum eighteen configured additives");
        // The TreeMaps are wrapped rather than copied, so recipes and additives stay in
        // alphabetical id order for listing and paging.
        var parsed=new Definitions(Collections.unmodifiableMap(next),Map.copyOf(fixedDrinks),
            Collections.unmodifiableMap(additives),Math.clamp(max,0,4));return()->definitions=parsed;
    }
    public ConfigurationSection definition(String id){return definitions.drinks().get(id);}
    /**
     * Both return copies in id order.
     */
    public List<Recipe>recipes(){return List.copyOf(definitions.recipes().values());} public List<Additive>additives(){return List.copyOf(definitions.additives().values());}
    /**
     * Returns an unmodifiable view of the current snapshot's keys; a later reload does not change
     * a set already returned.
     */
    public Set<String> recipeIds(){return definitions.recipes().keySet();}
    /**
     * A brewing stand counts only if it is the block the player targets within four blocks and its
     * region is owned by the current thread.
     */
    private boolean stand(Player p){Block b=p.getTargetBlockExact(4);return b!=null&&Bukkit.isOwnedByCurrentRegion(b)&&b.getType()==Material.BREWING_STAND;}
    /**
     * With no subcommand it opens page 0, and list prints only the recipes the player may use.
     * Otherwise the second argument is the recipe id and an optional third is a comma-separated
     * additive list, both lower-cased; for example arguments ["brew","Ale","Honey,Mint"] become
     * brew(p,"ale",["honey","mint"]). It returns true in every case because each failure sends its
     * own message.
     */
    public boolean command(Player p,String[] a){if(!p.hasPermission("bartender.brew")){plugin.getMessageUtil().send(p,"noPermission");return true;}if(!stand(p)){plugin.getMessageUtil().send(p,"brewStand");return true;}if(a.length<2){open(p,0);return true;}if(a[1].equalsIgnoreCase("list")){definitions.recipes().values().stream().filter(r->permitted(p,r)).forEach(r->plugin.getMessageUtil().send(p,"brewRecipe","recipe",r.id(),"level",String.valueOf(r.level()),"seconds",String.valueOf(r.seconds()),"ingredients",r.ingredients().toString()));return true;}return brew(p,a[1].toLowerCase(Locale.ROOT),a.length>2?Arrays.asList(a[2].toLowerCase(Locale.ROOT).split(",")):List.of());}
    private boolean permitted(Player p,Recipe r){return r.permission().isBlank()||p.hasPermission(r.permission());}
    /**
     * Shows 45 permitted recipes per page in slots 0-44, with Previous at 45, main menu at 49 and
     * Next at 53. The page is clamped: with 100 recipes the last page is (100-1)/45 = 2, so asking
     * for page 5 shows page 2 with recipes 90-99. slot%45 turns a list index into a slot on the
     * page, and a recipe whose drink cannot be built leaves its slot empty instead of failing the
     * page.
     */
    private void open(Player p,int requested){var all=definitions.recipes().values().stream().filter(r->permitted(p,r)).toList();int page=Math.clamp(requested,0,Math.max(0,(all.size()-1)/45));var visible=new HashMap<Integer,Menus.Button>();for(int slot=page*45;slot<Math.min(all.size(),(page+1)*45);slot++){var r=all.get(slot);ItemStack icon;try{icon=DrinkItems.create(plugin,r.drink());}catch(IllegalArgumentException missing){continue;}visible.put(slot%45,plugin.getMenus().preview(icon,icon.getItemMeta().getDisplayName(),()->mix(p,r.id(),new LinkedHashSet<>()),"&7Ingredients: "+r.ingredients(),"&7Matures in "+BrewPresentation.remaining(r.seconds()*1000L),"&7Patron level: "+r.level(),"&eClick to choose extras and brew"));}if(page>0)visible.put(45,plugin.getMenus().button(Material.ARROW,"&ePrevious",()->open(p,page-1)));if((page+1)*45<all.size())visible.put(53,plugin.getMenus().button(Material.ARROW,"&eNext",()->open(p,page+1)));visible.put(49,plugin.getMenus().button(Material.COMPASS,"&eMain menu",()->plugin.getNavigation().home(p)));plugin.getMenus().open(p,"recipes",plugin.getConfig().getString("messages.brewTitle","Brewing"),54,visible);}
    private ItemStack button(String key){ItemStack it=new ItemStack(Material.ARROW);ItemMeta m=it.getItemMeta();m.setDisplayName(plugin.getMessageUtil().text(key));it.setItemMeta(m);return it;}
    /**
     * Cancels every click in a Menu inventory, then acts only on recipe slots and the paging slots
     * 45 (back one page) and 53 (forward one page), with open clamping the page. The work runs on
     * the player's scheduler and is dropped if the player has since changed inventories;
     * permission and stand are checked again there because they may have changed after the click.
     */
    @EventHandler(priority=EventPriority.HIGHEST) public void click(InventoryClickEvent e){if(!(e.getView().getTopInventory().getHolder()instanceof Menu m))return;e.setCancelled(true);if(!(e.getWhoClicked()instanceof Player p))return;int raw=e.getRawSlot();String id=m.recipes.get(raw);if(id==null&&raw!=45&&raw!=53)return;p.getScheduler().run(plugin,task->{if(p.getOpenInventory().getTopInventory()!=m.inventory)return;if(!p.hasPermission("bartender.brew")||!stand(p)){p.closeInventory();return;}if(id!=null)mix(p,id,new LinkedHashSet<>());else open(p,m.page+(raw==45?-1:1));},null);}
    @EventHandler(priority=EventPriority.HIGHEST) public void drag(InventoryDragEvent e){if(e.getView().getTopInventory().getHolder()instanceof Menu)e.setCancelled(true);}
    /**
     * Builds the extras screen for one recipe and does nothing for an unknown id. Additives take
     * slots from 0 in id order; at most eighteen exist, so they fill no further than slot 17 and
     * never reach the confirm slot 22 or the back slot 26. selected is never changed in place:
     * each toggle copies it and reopens the screen, so the confirm button holds the set that was
     * shown.
     */
    public void mix(Player p,String id,Set<String> selected){var recipe=definitions.recipes().get(id);if(recipe==null)return;var menus=plugin.getMenus();var buttons=new HashMap<Integer,Menus.Button>();int slot=0;
        // Clicking a chosen extra removes it; adding one beyond maxAdditives is refused with a
        // message and the screen is left as it is.
        for(var extra:additives()){if(!allowedAdditive(recipe,extra.id()))continue;buttons.put(slot++,menus.button(extra.material(),(selected.contains(extra.id())?"&a✓ ":"&e")+extra.name(),()->{var next=new LinkedHashSet<>(selected);if(!next.remove(extra.id())){if(next.size()>=definitions.maxAdditives()){plugin.getMessageUtil().send(p,"brewTooManyExtras","max",String.valueOf(definitions.maxAdditives()));return;}next.add(extra.id());}mix(p,id,next);},"&7"+extra.count()+" x "+extra.material(),"&7Sanity: "+extra.sanityAdjustment(),"&7"+extra.effects()));}
        // Confirm closes the menu and hands the selection to brew, which validates everything
        // again.
        buttons.put(22,menus.button(Material.BREWING_STAND,plugin.getConfig().getString("messages.brewConfirm","&aBottle this brew"),()->{p.closeInventory();brew(p,id,List.copyOf(selected));},"&7"+recipe.ingredients(),"&7Extras: "+selected));
        buttons.put(26,menus.button(Material.ARROW,"&eBack",()->open(p,0)));
        menus.open(p,"mix",plugin.getConfig().getString("messages.brewMixTitle","Mix your brew")+": "+id,27,buttons);
    }
    /**
     * A recipe without an allowed-additives key accepts every additive; with the key, even an
     * empty list, only the listed ids pass.
     */
    private boolean allowedAdditive(Recipe recipe,String additive){var c=definition(recipe.id());return !c.contains("allowed-additives")||c.getStringList("allowed-additives").contains(additive);}
    /**
     * Checks run in a fixed order and stop at the first failure, each with its own message, before
     * anything is consumed; the method returns true in every case.
     */
    private boolean brew(Player p,String id,List<String> additiveIds){
        if(!p.hasPermission("bartender.brew")){plugin.getMessageUtil().send(p,"noPermission");return true;}if(!stand(p)){plugin.getMessageUtil().send(p,"brewStand");return true;}
        if(!plugin.getPlayerDataManager().writable()){plugin.getMessageUtil().send(p,"storageLocked");return true;}
        var r=definitions.recipes().get(id);if(r==null){plugin.getMessageUtil().send(p,"brewUnknown");return true;}if(!permitted(p,r)){plugin.getMessageUtil().send(p,"noPermission");return true;}
        if(plugin.getTaverns().level(p.getUniqueId())<r.level()){plugin.getMessageUtil().send(p,"brewLevel","level",String.valueOf(r.level()));return true;}
        var selected=new ArrayList<Additive>();
        // Duplicates get the same message as too many extras, so honey,honey fails even when the
        // limit is 2.
        if(additiveIds.size()>definitions.maxAdditives()||new HashSet<>(additiveIds).size()!=additiveIds.size()){plugin.getMessageUtil().send(p,"brewTooManyExtras","max",String.valueOf(definitions.maxAdditives()));return true;}
        for(String extraId:additiveIds){var extra=definitions.additives().get(extraId);if(extra==null||!allowedAdditive(r,extraId)){plugin.getMessageUtil().send(p,"brewUnknownExtra");return true;}selected.add(extra);}
        // Additive materials are added to the recipe amounts: a recipe needing 3 sugar plus an
        // additive of 2 sugar requires 5 sugar.
        var needed=new EnumMap<Material,Integer>(Material.class);needed.putAll(r.ingredients());for(var extra:selected)needed.merge(extra.material(),extra.count(),Integer::sum);
        // The result is built before anything is consumed, so a missing drink definition costs the
        // player nothing.
        ItemStack result;try{result=DrinkItems.create(plugin,r.drink());}catch(IllegalArgumentException missing){plugin.getMessageUtil().send(p,"brewUnavailable");return true;}
        // Works on clones, so the real inventory is untouched until setStorageContents; an early
        // return just discards the copy.
        ItemStack[] contents=p.getInventory().getStorageContents();for(int i=0;i<contents.length;i++)if(contents[i]!=null)contents[i]=contents[i].clone();
        // Takes from slots in order and skips any item with meta, so named or tagged items are
        // never used up. Needing 5 sugar with stacks of 3 and 4 empties the first stack and leaves
        // 2 in the second. The first material still short aborts the brew, and the message lists
        // the full needed map.
        for(var need:needed.entrySet()){int remaining=need.getValue();for(int i=0;i<contents.length&&remaining>0;i++){var item=contents[i];if(item==null||item.getType()!=need.getKey()||item.hasItemMeta())continue;int take=Math.min(remaining,item.getAmount());remaining-=take;if(take==item.getAmount())contents[i]=null;else item.setAmount(item.getAmount()-take);}if(remaining>0){plugin.getMessageUtil().send(p,"brewIngredients","ingredients",needed.toString());return true;}}
        // The free slot is searched after consumption, so a slot emptied by the recipe can hold
        // the drink.
        int emptySlot=-1;for(int i=0;i<contents.length;i++)if(contents[i]==null||contents[i].getType().isAir()){emptySlot=i;break;}if(emptySlot<0){plugin.getMessageUtil().send(p,"fullInventory");return true;}
        var meta=result.getItemMeta();
        // Extra tags are written only when additives were chosen: the summed sanity, every effect
        // joined with semicolons, the ids joined with commas, and the names appended to the
        // display name.
        if(!selected.isEmpty()){meta.getPersistentDataContainer().set(new NamespacedKey(plugin,"variant_sanity"),PersistentDataType.INTEGER,selected.stream().mapToInt(Additive::sanityAdjustment).sum());meta.getPersistentDataContainer().set(new NamespacedKey(plugin,"variant_effects"),PersistentDataType.STRING,String.join(";",selected.stream().flatMap(a->a.effects().stream()).toList()));meta.getPersistentDataContainer().set(new NamespacedKey(plugin,"variant_ingredients"),PersistentDataType.STRING,String.join(",",additiveIds));meta.setDisplayName(meta.getDisplayName()+ColorFormat.color(" &7["+String.join(", ",selected.stream().map(Additive::name).toList())+"]"));}
        // ready_at is the wall-clock millisecond at which the drink matures, so 30 seconds from
        // 1000000 gives 1030000. The drink goes into the free slot and the whole inventory is
        // written back in one call.
        long ready=System.currentTimeMillis()+r.seconds()*1000L;meta.getPersistentDataContainer().set(new NamespacedKey(plugin,"ready_at"),PersistentDataType.LONG,ready);List<String> lore=new ArrayList<>(meta.hasLore()?meta.getLore():List.of());lore.add(plugin.getMessageUtil().text("brewMaturing","time",Instant.ofEpochMilli(ready).toString()));meta.setLore(lore);result.setItemMeta(meta);BrewPresentation.refresh(plugin,result);contents[emptySlot]=result;p.getInventory().setStorageContents(contents);
        // The mcMMO award receives the recipe's raw config section.
        if(plugin.getMcMMOHook()!=null)plugin.getMcMMOHook().awardBrew(p,definition(r.id()));
        plugin.getMessageUtil().send(p,"brewReady","seconds",String.valueOf(r.seconds()));return true;}
}
