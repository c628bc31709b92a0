/*
 * Keeps a set of tavern regions loaded from taverns.yml and answers, for each player, which tavern
 * they are standing in, caching that answer per block. The lookup drives entry and exit messages,
 * potion effects, sanity and recovery modifiers, drink prices with a level-based discount, XP
 * rewards and a timed random money loss while a player stays. Admin subcommands edit a copy of the
 * definitions under the object lock, publish it at once and queue the YAML save on a single
 * background thread. Reloads read the file through that same thread, and the swap is rejected if
 * any edit was published in the meantime.
 */
package com.fenmetix.bartender.gameplay;

import com.fenmetix.bartender.TheBartender;
import com.fenmetix.bartender.command.BarCommand;
import com.fenmetix.bartender.config.ConfigManager;
import com.fenmetix.bartender.data.PlayerDataManager;
import com.fenmetix.bartender.util.DrinkManager;
import com.fenmetix.bartender.util.MessageUtil;
import com.fenmetix.bartender.util.SanityEffectsUtil;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;

/**
 * Readers use volatile, immutable snapshots replaced by publish; writers (reload apply and admin
 * edits) run inside synchronized(this), so revision changes and snapshot swaps stay in step.
 */
public final class TavernManager implements AutoCloseable {
    private final TheBartender plugin;
    private final Path file;
    public enum Type { POSITIVE, NEGATIVE }
    /**
     * One tavern definition. complete is false for a cuboid that has no second corner yet, and
     * such a tavern is never matched.
     */
    public record Tavern(String id, String name, UUID world, String shape, String worldguard, double x1, double y1, double z1,
                         double x2, double y2, double z2, double radius, boolean complete, boolean enabled, Type type, int priority,
                         int recovery, double lossMultiplier, double effectMultiplier, int xp, List<PotionEffect> effects, String entry, String exit, TavernPricing pricing, boolean moneyLossEnabled) {
        /**
         * Used only for sphere and cuboid shapes; worldguard taverns are tested by the plugin from
         * at().
         */
        public boolean containsCoordinates(double x, double y, double z) {
            if (!complete || !enabled) return false;
            // Center (x1,y1,z1) and radius, compared squared: with radius 3, a point at distance 3
            // is inside and one at 3.01 is not.
            if (shape.equals("sphere")) return Math.pow(x-x1,2)+Math.pow(y-y1,2)+Math.pow(z-z1,2)<=radius*radius;
            // Corners are block coordinates and the +1 makes the box cover whole blocks: corners
            // x=10 and x=12 accept 10.0 <= x < 13.0, in either corner order.
            return x>=Math.min(x1,x2) && x<Math.max(x1,x2)+1 && y>=Math.min(y1,y2) && y<Math.max(y1,y2)+1 && z>=Math.min(z1,z2) && z<Math.max(z1,z2)+1;
        }
    }
    // Cached lookup result for a player's current block, valid until expiry or the next publish
    private record Visit(UUID world, int x, int y, int z, long expires, long revision, Tavern tavern) {}
    /**
     * One thread for every file read and write, so a reload's read is queued behind any pending
     * save.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "TheBartender-Taverns"); t.setDaemon(true); return t;
    });
    /**
     * Player UUID to last lookup; entries are removed by forget and overwritten on each cache
     * miss.
     */
    private final Map<UUID, Visit> visits = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole by publish and never mutated, so callers on any thread see a complete
     * snapshot.
     */
    private volatile Map<String, Tavern> definitions = Map.of();
    /**
     * World UID to its taverns, sorted highest priority first and then by id, which decides the
     * winner where taverns overlap.
     */
    private volatile Map<UUID, List<Tavern>> byWorld = Map.of();
    /**
     * Bumped by each publish; it invalidates cached visits and lets a pending reload detect a
     * concurrent edit.
     */
    private volatile long revision;
    /**
     * Set only when a reload is applied; processStay reads it once per call.
     */
    private volatile TavernLossPolicy lossPolicy;
    // Per player: last sample time and leftover nanoseconds not yet counted as a full second
    private final Map<UUID, long[]> stayClocks = new ConcurrentHashMap<>();

    public TavernManager(TheBartender plugin) throws Exception {
        this.plugin = plugin;
        this.file = plugin.getDataFolder().toPath().resolve("taverns.yml");
        // On a failed first load the writer thread is stopped before the error reaches the caller.
        try { reload(); } catch (Exception error) { writer.shutdown(); throw error; }
    }
    public void reload() throws Exception { prepareReload().run(); }
    public Runnable prepareReload() throws Exception { return prepareReload(plugin.getConfig()); }
    /**
     * Parses everything first and returns the apply step separately, so any bad entry throws here
     * and nothing changes; the caller runs the returned Runnable to swap the taverns in.
     */
    public Runnable prepareReload(ConfigurationSection defaults) throws Exception {
        // Snapshot of the revision before reading; the apply step compares against it.
        long expected = revision;
        TavernLossPolicy nextLoss = TavernLossPolicy.read(defaults);
        // Blocks until the writer thread has read the file, after any saves already queued ahead
        // of it.
        YamlConfiguration yaml = writer.submit(() -> ConfigManager.read(file)).get();
        ConfigurationSection root = yaml.getConfigurationSection("taverns");
        // Accepts both a top-level "taverns" section and tavern entries at the file root.
        if (root == null) root = yaml;
        Map<String, Tavern> next = new TreeMap<>();
        for (String id : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(id); if (s == null) continue;
            // An unknown type name throws IllegalArgumentException and aborts the whole reload.
            Type type = Type.valueOf(s.getString("type", "POSITIVE").toUpperCase(Locale.ROOT));
            // A radius without pos1 selects the sphere layout, whose center is read from x, y and
            // z instead of pos1.*.
            boolean sphere = s.contains("radius") && !s.contains("pos1");
            String shape = s.getString("shape", sphere ? "sphere" : "cuboid");
            List<PotionEffect> effects = new ArrayList<>();
            for (String effect : s.getStringList("effects")) effects.add(SanityEffectsUtil.parseEffect(effect));
            // Defaults depend on type: 0.75 sanity loss for POSITIVE and 1.5 for NEGATIVE; both
            // modifiers must lie in 0 to 10.
            double loss = s.getDouble("modifiers.sanity-loss", type == Type.POSITIVE ? .75D : 1.5D), duration = s.getDouble("modifiers.effect-duration", 1D);
            if (!Double.isFinite(loss) || loss < 0 || loss > 10 || !Double.isFinite(duration) || duration < 0 || duration > 10) throw new IllegalArgumentException("Invalid modifiers for tavern " + id);
            // complete is true for spheres, worldguard shapes or when pos2 exists. Default XP is
            // taverns.xpPerDrink, doubled for NEGATIVE (10 becomes 20), clamped to 0..10000;
            // recovery is clamped to -100..100.
            next.put(id, new Tavern(id, s.getString("name", id), UUID.fromString(s.getString("world")), shape,
                s.getString("worldguard", ""), s.getDouble(sphere ? "x" : "pos1.x"), s.getDouble(sphere ? "y" : "pos1.y"), s.getDouble(sphere ? "z" : "pos1.z"),
                s.getDouble("pos2.x"), s.getDouble("pos2.y"), s.getDouble("pos2.z"), s.getDouble("radius", 0),
                sphere || shape.equals("worldguard") || s.contains("pos2"), s.getBoolean("enabled", true), type, s.getInt("priority", 0),
                Math.clamp(s.getInt("modifiers.recovery", type == Type.POSITIVE ? 2 : -1), -100, 100), loss, duration,
                Math.clamp(s.getInt("rewards.xp", defaults.getInt("taverns.xpPerDrink", 10) * (type == Type.POSITIVE ? 1 : 2)), 0, 10_000),
                List.copyOf(effects), s.getString("entry-message", ""), s.getString("exit-message", "") , TavernPricing.read(s, "pricing"), s.getBoolean("money-loss-enabled", true)));
        }
        // Refuse to apply if a command edited the taverns while the file was being read
        return () -> { synchronized (this) { if (revision != expected) throw new IllegalStateException("Taverns changed during reload; retry reload"); publish(next); lossPolicy = nextLoss; } }; }
    /**
     * Called only inside synchronized(this), so the non-atomic revision++ on the volatile field is
     * not raced.
     */
    private void publish(Map<String, Tavern> next) {
        definitions = Map.copyOf(next);
        Map<UUID, List<Tavern>> index = new HashMap<>(); next.values().forEach(t -> index.computeIfAbsent(t.world(), w -> new ArrayList<>()).add(t));
        // The stable sort keeps equal-priority taverns in id order, so lookups are deterministic.
        index.replaceAll((world, list) -> list.stream().sorted(Comparator.comparingInt(Tavern::priority).reversed().thenComparing(Tavern::id)).toList()); byWorld = Map.copyOf(index); revision++;
    }
    /**
     * Returns the first matching tavern in priority order and reuses the previous result while the
     * player stays in the same block for up to 2 seconds and no publish has happened.
     */
    public Optional<Tavern> at(Player player) {
        Location at = player.getLocation(); UUID world = at.getWorld().getUID(); long now = System.nanoTime();
        Visit old = visits.get(player.getUniqueId());
        // A cache hit returns early, so messages and stay-clock cleanup happen only on a fresh
        // lookup.
        if (old != null && old.world().equals(world) && old.x() == at.getBlockX() && old.y() == at.getBlockY() && old.z() == at.getBlockZ() && old.expires() > now && old.revision() == revision) return Optional.ofNullable(old.tavern());
        Tavern found = null;
        // Disabled or incomplete taverns are skipped; the first match wins, so a higher priority
        // tavern shadows overlapping lower ones.
        for (Tavern tavern : byWorld.getOrDefault(world, List.of())) if (tavern.enabled() && tavern.complete() && (tavern.shape().equals("worldguard") ? plugin.worldGuardContains(at, tavern.worldguard()) : tavern.containsCoordinates(at.getX(), at.getY(), at.getZ()))) { found = tavern; break; }
        // A null tavern is cached too, so standing outside every tavern is also remembered for 2
        // seconds (2_000_000_000 ns).
        visits.put(player.getUniqueId(), new Visit(world, at.getBlockX(), at.getBlockY(), at.getBlockZ(), now + 2_000_000_000L, revision, found));
        // Leaving or entering a tavern without money loss drops the partial-second carry for that
        // player.
        if (found == null || !found.moneyLossEnabled()) stayClocks.remove(player.getUniqueId());
        Tavern previous = old == null ? null : old.tavern();
        // Messages fire only when the tavern id changes; moving between two overlapping taverns
        // sends the old exit and then the new entry.
        if (!Objects.equals(previous == null ? null : previous.id(), found == null ? null : found.id())) {
            if (previous != null && !previous.exit().isBlank()) player.sendMessage(plugin.getMessageUtil().prefix(previous.exit().replace("{tavern}", previous.name())));
            if (found != null && !found.entry().isBlank()) player.sendMessage(plugin.getMessageUtil().prefix(found.entry().replace("{tavern}", found.name())));
        }
        return Optional.ofNullable(found);
    }
    /**
     * Reapplies the tavern's effects each call, so the caller's tick interval decides how often
     * they refresh.
     */
    public void tick(Player player) { at(player).ifPresent(t -> t.effects().forEach(player::addPotionEffect)); }
    /**
     * Called when a player leaves so both per-player maps do not keep stale entries.
     */
    public void forget(UUID player) { visits.remove(player); stayClocks.remove(player); }
    public Set<String> ids() { return definitions.keySet(); }
    /**
     * Integer division of stored XP by taverns.xpPerLevel (at least 1 to avoid division by zero),
     * capped at 100: 450 XP at 100 per level gives level 4.
     */
    public int level(UUID id) { return (int) Math.min(100L, plugin.getPlayerDataManager().getTavernXp(id) / Math.max(1, plugin.getConfig().getInt("taverns.xpPerLevel", 100))); }
    /**
     * Fraction from 0 to 1, zero outside a tavern: level 4 at 2% per level gives 0.08, and level
     * 15 gives 30% capped by the default maximum to 0.20.
     */
    public double discount(Player player) { if (at(player).isEmpty()) return 0D; return Math.clamp(level(player.getUniqueId()) * plugin.getConfig().getDouble("taverns.discountPerLevelPercent", 2D), 0D, Math.clamp(plugin.getConfig().getDouble("taverns.maxDiscountPercent", 20D), 0D, 100D)) / 100D; }
    /**
     * Outside a tavern the base price is returned unchanged; inside, the tavern's pricing rule and
     * the discount both apply.
     */
    public double price(Player player, double base) { Optional<Tavern> tavern = at(player); if (tavern.isEmpty()) return base; return tavern.get().pricing().price(base, discount(player)); }
    public void processStay(Player player) { processStay(player, System.nanoTime()); }
    /**
     * The now parameter lets callers supply their own clock; time is counted in whole seconds with
     * the leftover nanoseconds carried forward.
     */
    void processStay(Player player, long now) {
        UUID id = player.getUniqueId(); TavernLossPolicy policy = lossPolicy; PlayerDataManager data = plugin.getPlayerDataManager();
        Optional<Tavern> tavern = at(player);
        // Any failed condition also clears the clock, so the next eligible sample starts fresh
        // instead of counting the gap.
        if (!policy.enabled() || !data.writable() || tavern.isEmpty() || !tavern.get().moneyLossEnabled()) { stayClocks.remove(id); return; }
        long[] clock = stayClocks.computeIfAbsent(id, key -> new long[]{now, 0L});
        // Each gap is clamped to 0..5 seconds so a stall or clock jump adds at most 5 seconds; 0.4
        // s carried plus a 1.7 s gap gives 2.1 s, counted as 2 seconds with 0.1 s kept.
        long elapsed = Math.clamp(now - clock[0], 0L, 5_000_000_000L) + clock[1]; clock[0] = now;
        long seconds = elapsed / 1_000_000_000L; clock[1] = elapsed % 1_000_000_000L;
        // Sub-second totals wait for later samples and leave stored data untouched.
        if (seconds == 0L) return;
        long before = data.getTavernSeconds(id); data.addTavernSeconds(id, seconds); long total = data.getTavernSeconds(id);
        // Roll only when the stay crosses a check interval boundary
        if (before / policy.checkSeconds() == total / policy.checkSeconds() || ThreadLocalRandom.current().nextDouble() >= policy.chance(total)) return;
        // If nothing was taken, the stay counter is kept and the next boundary rolls again.
        double lost = DrinkManager.loseMoney(player, policy.minimum(), policy.maximum()); if (lost <= 0D) return;
        // A successful loss restarts the stay count from zero.
        data.resetTavernSeconds(id); plugin.getMessageUtil().send(player, "tavernMoneyLost", "amount", String.format(Locale.ROOT, "%.2f", lost), "currency", plugin.getConfig().getString("settings.currency","$"), "tavern", tavern.get().name());
    }
    /**
     * Outside a tavern these helpers return neutral values: 0 bonus and multipliers of 1.
     */
    public int regenBonus(Player p) { return at(p).map(Tavern::recovery).orElse(0); }
    public double lossMultiplier(Player p) { return at(p).map(Tavern::lossMultiplier).orElse(1D); }
    public double effectMultiplier(Player p) { return at(p).map(Tavern::effectMultiplier).orElse(1D); }
    /**
     * XP is awarded with the configured cooldown converted to milliseconds (at least 1 second); a
     * message is sent only when the computed level rises.
     */
    public void onDrink(Player player) { Optional<Tavern> tavern = at(player); if (tavern.isEmpty()) return; int before = level(player.getUniqueId()); plugin.getPlayerDataManager().awardTavernXp(player.getUniqueId(), tavern.get().xp(), Math.max(1, plugin.getConfig().getInt("taverns.rewardCooldownSeconds", 60)) * 1000L); int after = level(player.getUniqueId()); if (after > before) plugin.getMessageUtil().send(player, "tavernLevel", "level", String.valueOf(after)); }
    public long countInWorld(UUID world) { return definitions.values().stream().filter(t -> t.world().equals(world)).count(); }
    /**
     * Ids are stored lowercase, so the lookup ignores case.
     */
    public Optional<Tavern> named(String id) { return Optional.ofNullable(definitions.get(id.toLowerCase(Locale.ROOT))); }
    /**
     * Bare "/cmd tavern" opens the list menu for players; "<name>" or "<name> menu" opens that
     * tavern's menu; other forms go to legacyCommand.
     */
    public boolean command(CommandSender sender, String[] args) {
        if (args.length == 1 && sender instanceof Player player) { plugin.getNavigation().taverns(player, 0); return true; }
        if (args.length > 1 && definitions.containsKey(args[1].toLowerCase(Locale.ROOT))) {
            String name = args[1].toLowerCase(Locale.ROOT);
            if (args.length == 2 || args[2].equalsIgnoreCase("menu")) { if (sender instanceof Player player) plugin.getNavigation().tavern(player, name); else plugin.getMessageUtil().send(sender, "playersOnly"); return true; }
            // "<name> <sub> ..." is rewritten to the "<sub> <name> ..." form
            String[] translated = args.clone(); translated[1] = args[2]; translated[2] = name; return legacyCommand(sender, translated); }
        // Also reached when args[1] is not a known tavern, so subcommand words and new ids are
        // handled there.
        return legacyCommand(sender, args);
    }
    private boolean legacyCommand(CommandSender sender, String[] args) {
        MessageUtil messages=plugin.getMessageUtil();
        // With no subcommand, info is assumed.
        String sub=args.length>1?args[1].toLowerCase(Locale.ROOT):"info";
        // The list is open to any sender, including the console.
        if(sub.equals("list")){messages.send(sender,"tavernList","list",String.join(", ",new TreeSet<>(definitions.keySet())));return true;}
        if(sender instanceof Player player){
            // Info reports the player's current tavern, level, raw XP and discount rounded to a
            // whole percent.
            if(sub.equals("info")){messages.send(sender,"tavernInfo","tavern",at(player).map(Tavern::name).orElse(plugin.getConfig().getString("messages.outsideTavern","Outside a tavern")),"level",String.valueOf(level(player.getUniqueId())),"xp",String.valueOf(plugin.getPlayerDataManager().getTavernXp(player.getUniqueId())),"discount",String.valueOf(Math.round(discount(player)*100)));return true;}
            // Every later subcommand needs the admin permission.
            if(!BarCommand.allowed(sender,"bartender.tavern.admin")){messages.send(sender,"noPermission");return true;}
            if(args.length<3){messages.send(sender,"tavernUsage");return true;}
            String id=args[2].toLowerCase(Locale.ROOT);
            // Ids are 1 to 40 characters of a-z, 0-9, _ or -. Edits work on a copy under the lock,
            // and nothing is published if any check throws.
            try{if(!id.matches("[a-z0-9_-]{1,40}"))throw new IllegalArgumentException("Invalid tavern ID");synchronized(this){Map<String,Tavern>next=new TreeMap<>(definitions);if(sub.equals("create")){
                // Reserved words are refused because the name-first syntax would confuse them with
                // subcommands. A plain create sets pos1 at the player's block and stays incomplete
                // until pos2; the "worldguard <region>" form needs exactly five arguments and an
                // existing region and is complete at once.
                if(Set.of("create","list","info","menu","pos1","pos2","type","name","enabled","delete","remove","pricing","losses","recovery","loss","duration","xp","priority","entry","exit").contains(id)) throw new IllegalArgumentException("That tavern name is reserved for commands"); if(next.containsKey(id)) throw new IllegalArgumentException("Tavern already exists");String region="";if(args.length>3){if(args.length!=5||!args[3].equalsIgnoreCase("worldguard"))throw new IllegalArgumentException("Expected worldguard <region>");region=args[4];if(!plugin.worldGuardExists(player.getWorld(),region))throw new IllegalArgumentException("WorldGuard or region unavailable");}Location loc=player.getLocation();next.put(id,new Tavern(id,id,loc.getWorld().getUID(),region.isEmpty()?"cuboid":"worldguard",region,loc.getBlockX(),loc.getBlockY(),loc.getBlockZ(),0,0,0,0,!region.isEmpty(),true,Type.POSITIVE,0,2,.75D,1D,Math.clamp(plugin.getConfig().getInt("taverns.xpPerDrink",10),0,10000),List.of(),plugin.getConfig().getString("messages.tavernEnter",""),plugin.getConfig().getString("messages.tavernExit",""),new TavernPricing(TavernPricing.Type.PERCENTAGE,0),true));}
                else{Tavern t=next.get(id);if(t==null){messages.send(sender,"tavernMissing","id",id);return true;}if(sub.equals("delete")||sub.equals("remove")){next.remove(id);}else{YamlConfiguration yaml=serialize(Map.of(id,t));ConfigurationSection s=yaml.getConfigurationSection("taverns."+id);switch(sub){case"pos1","pos2"->{if(!t.world().equals(player.getWorld().getUID()))throw new IllegalArgumentException("Both positions must be in the tavern world");Location at=player.getLocation();s.set("shape","cuboid");s.set("radius",null);s.set("worldguard",null);s.set(sub+".x",at.getBlockX());s.set(sub+".y",at.getBlockY());s.set(sub+".z",at.getBlockZ());}
                        // Changing type resets recovery, sanity loss and XP to fixed values, where
                        // NEGATIVE gets 20 XP whatever xpPerDrink says. Integer fields truncate
                        // the number, so 2.9 stores 2, and a non-number makes parseDouble throw
                        // NumberFormatException.
                        case"type"->{requireValue(args);Type type=Type.valueOf(args[3].toUpperCase(Locale.ROOT));s.set("type",type.name());s.set("modifiers.recovery",type==Type.POSITIVE?2:-1);s.set("modifiers.sanity-loss",type==Type.POSITIVE?.75D:1.5D);s.set("rewards.xp",type==Type.POSITIVE?10:20);}case"pricing"->{if(args.length!=5)throw new IllegalArgumentException("Use <name> pricing <fixed|percentage> <amount>");s.set("pricing.type",TavernPricing.Type.valueOf(args[3].toUpperCase(Locale.ROOT)).name());s.set("pricing.amount",Double.parseDouble(args[4]));}case"recovery","loss","duration","xp","priority"->{requireValue(args);double value=Double.parseDouble(args[3]);if(!Double.isFinite(value))throw new IllegalArgumentException("Expected a finite number");switch(sub){case"recovery"->{if(value<-100||value>100)throw new IllegalArgumentException("Use -100 to 100");s.set("modifiers.recovery",(int)value);}case"loss","duration"->{if(value<0||value>10)throw new IllegalArgumentException("Use 0 to 10");s.set(sub.equals("loss")?"modifiers.sanity-loss":"modifiers.effect-duration",value);}case"xp"->{if(value<0||value>10000)throw new IllegalArgumentException("Use 0 to 10000");s.set("rewards.xp",(int)value);}case"priority"->{if(value<-10000||value>10000)throw new IllegalArgumentException("Use -10000 to 10000");s.set("priority",(int)value);}default->{}}}
                        // "none" clears an entry or exit message. An unknown subcommand shows
                        // usage and returns before publishing, so nothing changes.
                        case"entry","exit"->{requireValue(args);String text=String.join(" ",Arrays.copyOfRange(args,3,args.length));s.set(sub+"-message",text.equalsIgnoreCase("none")?"":text);}case"name"->{requireValue(args);s.set("name",String.join(" ",Arrays.copyOfRange(args,3,args.length)));} case"enabled","losses"->{requireValue(args);if(!List.of("true","false").contains(args[3].toLowerCase(Locale.ROOT)))throw new IllegalArgumentException("Use true or false");s.set(sub.equals("enabled")?"enabled":"money-loss-enabled",Boolean.parseBoolean(args[3]));}default->{messages.send(sender,"tavernUsage");return true;}}next.put(id,fromEdited(t,s));}}
                // The change is live in memory before the save is queued; the YAML is built here
                // on the caller's thread, and a write failure is logged and reported to the
                // sender.
                publish(next);YamlConfiguration yaml=serialize(next);writer.execute(()->{try{ConfigManager.write(file,yaml);}catch(Exception e){plugin.getLogger().log(Level.SEVERE,"Tavern save failed",e);plugin.reply(sender,"operationFailed","reason","Tavern save failed; check console");}});}
                // The confirmation is sent as soon as the save is queued, before the file write
                // finishes.
                messages.send(sender,sub.equals("delete")||sub.equals("remove")?"tavernDeleted":"tavernSaved","id",id);return true;}
            catch(IllegalArgumentException e){messages.send(sender,"operationFailed","reason",e.getMessage());return true;}}
        // Non-player senders get this for everything except list.
        messages.send(sender,"playersOnly");return true;}
    private static void requireValue(String[] args){if(args.length<4)throw new IllegalArgumentException("Missing value");}
    /**
     * Rebuilds a tavern from the edited section while keeping its id, world and potion effects,
     * which the section is not used for.
     */
    private static Tavern fromEdited(Tavern t,ConfigurationSection s){boolean sphere=s.getString("shape").equals("sphere");return new Tavern(t.id(),s.getString("name"),t.world(),s.getString("shape"),s.getString("worldguard",""),s.getDouble(sphere?"x":"pos1.x"),s.getDouble(sphere?"y":"pos1.y"),s.getDouble(sphere?"z":"pos1.z"),s.getDouble("pos2.x"),s.getDouble("pos2.y"),s.getDouble("pos2.z"),s.getDouble("radius"),sphere||s.contains("pos2")||s.getString("shape").equals("worldguard"),s.getBoolean("enabled"),Type.valueOf(s.getString("type")),s.getInt("priority"),s.getInt("modifiers.recovery"),s.getDouble("modifiers.sanity-loss"),s.getDouble("modifiers.effect-duration"),s.getInt("rewards.xp"),t.effects(),s.getString("entry-message",""),s.getString("exit-message",""),TavernPricing.read(s,"pricing"),s.getBoolean("money-loss-enabled",true));}
    /**
     * Produces the same key layout that prepareReload reads. pos2 is written only for complete
     * taverns, and effect durations go from ticks to seconds, so 200 ticks are saved as 10.
     */
    private static YamlConfiguration serialize(Map<String,Tavern>records){YamlConfiguration yaml=new YamlConfiguration();yaml.createSection("taverns");records.forEach((id,t)->{String p="taverns."+id+".";yaml.set(p+"name",t.name());yaml.set(p+"world",t.world().toString());yaml.set(p+"shape",t.shape());yaml.set(p+"type",t.type().name());yaml.set(p+"enabled",t.enabled());yaml.set(p+"priority",t.priority());yaml.set(p+"pricing.type",t.pricing().type().name());yaml.set(p+"pricing.amount",t.pricing().amount());yaml.set(p+"money-loss-enabled",t.moneyLossEnabled());if(t.shape().equals("sphere")){yaml.set(p+"x",t.x1());yaml.set(p+"y",t.y1());yaml.set(p+"z",t.z1());yaml.set(p+"radius",t.radius());}else{yaml.set(p+"pos1.x",t.x1());yaml.set(p+"pos1.y",t.y1());yaml.set(p+"pos1.z",t.z1());if(t.complete()){yaml.set(p+"pos2.x",t.x2());yaml.set(p+"pos2.y",t.y2());yaml.set(p+"pos2.z",t.z2());}}if(!t.worldguard().isEmpty())yaml.set(p+"worldguard",t.worldguard());yaml.set(p+"modifiers.recovery",t.recovery());yaml.set(p+"modifiers.sanity-loss",t.lossMultiplier());yaml.set(p+"modifiers.effect-duration",t.effectMultiplier());yaml.set(p+"rewards.xp",t.xp());yaml.set(p+"entry-message",t.entry());yaml.set(p+"exit-message",t.exit());yaml.set(p+"effects",t.effects().stream().map(e->e.getType().getKey().getKey()+":"+(e.getDuration()/20)+":"+e.getAmplifier()).toList());});return yaml;}
    /**
     * Waits up to 15 seconds for queued saves; on timeout it only logs, so a late write may not
     * finish.
     */
    @Override public void close(){writer.shutdown();try{if(!writer.awaitTermination(15,TimeUnit.SECONDS))plugin.getLogger().severe("Tavern save pending at shutdown");}catch(InterruptedException e){Thread.currentThread().interrupt();}}
}
