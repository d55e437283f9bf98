/*
 * Implements a set of custom items as one event listener: each item is an ordinary stack marked
 * with a string id in its persistent data, and item behaviours check that tag through is. Combat,
 * death, projectile, interact and sneak events update per-player counters and cooldown end times
 * held in concurrent maps keyed by UUID. They also schedule delayed or repeating tasks for stuns,
 * damage rings, charged shots and dashes. A timer started in onEnable runs tick every server tick,
 * which resets and expires that state, applies the helmet attribute modifiers and redraws the
 * action bar from the same maps. Quit and disable handlers cancel stored tasks and strip the
 * modifiers and boosted enchantments.
 */
package dev.abyss.nativeplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class AbyssPlugin extends JavaPlugin implements Listener {
    /**
     * Key under which every custom item, and the thrown Puzzle snowball, stores its string id.
     */
    private NamespacedKey itemKey;
    /**
     * Keys naming the Scarlet Vow attribute modifiers, so they can be looked up, kept from
     * stacking and removed.
     */
    private NamespacedKey scarletHealthKey;
    private NamespacedKey scarletKnockbackKey;

    /**
     * Reaper's Scythe hit counter per attacker; hit reports 16 and stores 0 in the same step, so
     * stored values stay between 0 and 15.
     */
    private final Map<UUID, Integer> reaper = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> envyChain = new ConcurrentHashMap<>();
    /**
     * Envy kills per player, capped at 5 by playerDeath and spent by the next Envy hit once it is
     * 5.
     */
    private final Map<UUID, Integer> envySkull = new ConcurrentHashMap<>();
    /**
     * Mazeheart airborne-hit stacks, 0 to 3, zeroed by tick whenever the player stands on the
     * ground.
     */
    private final Map<UUID, Integer> mace = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds at which crumble ends; an absent entry reads as 0, meaning not crumbling.
     */
    private final Map<UUID, Long> crumbleUntil = new ConcurrentHashMap<>();
    /**
     * Cooldown end times in epoch milliseconds; an entry counts only while it is later than now,
     * and tick prunes expired ones once a minute.
     */
    private final Map<UUID, Long> redlineCd = new ConcurrentHashMap<>();
    private final Map<UUID, Long> puzzleCd = new ConcurrentHashMap<>();
    private final Map<UUID, Long> wingsCd = new ConcurrentHashMap<>();
    /**
     * Players whose Redline shot is still charging; blocks starting a second charge.
     */
    private final Set<UUID> redlineCharging = ConcurrentHashMap.newKeySet();

    // Wing input is event-driven: two sneak events in a short window start a dash.
    private final Map<UUID, Integer> wingSneaks = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds by which the next sneak must come to count toward a dash; each counted
     * sneak moves it forward.
     */
    private final Map<UUID, Long> wingSneakWindow = new ConcurrentHashMap<>();
    /**
     * Running boost timer per player, kept so a new dash or a quit can cancel it.
     */
    private final Map<UUID, BukkitTask> wingBoostTasks = new ConcurrentHashMap<>();

    /**
     * Pin task per stunned entity, which may be any living entity, not only players.
     */
    private final Map<UUID, BukkitTask> stunTasks = new ConcurrentHashMap<>();
    /**
     * Players last sent a bar by this code, so the bar is blanked once after the readout ends
     * rather than every tick.
     */
    private final Set<UUID> abyssVisualBar = ConcurrentHashMap.newKeySet();
    /**
     * Counted up by tick; drives the once-per-second Mazeheart revert and the crumble animation
     * frames.
     */
    private long tickCount = 0;
    private long lastRareCustomCooldownSweepMs = 0;

    @Override
    public void onEnable() {
        // Writes the default config file if none exists; every lookup below also carries an
        // in-code default.
        saveDefaultConfig();
        // Keys are created before events are registered, because is() and make() read itemKey.
        itemKey = requireKey("abyssmp:abyss_item");
        scarletHealthKey = requireKey("abyssmp:scarletvow_health");
        scarletKnockbackKey = requireKey("abyssmp:scarletvow_knockback");
        getServer().getPluginManager().registerEvents(this, this);
        // getCommand returns null when the command is not declared for the plugin, so enabling
        // fails here instead of later.
        Objects.requireNonNull(getCommand("abyss")).setExecutor((sender, command, label, args) -> {
            if(!(sender instanceof Player p)) { sender.sendMessage("This command must be run by a player."); return true; }
            if(args.length==0){p.sendMessage(Component.text("/abyss give <item>, /abyss giveall, /abyss reload", NamedTextColor.DARK_PURPLE)); return true;}
            if(args[0].equalsIgnoreCase("reload")){reloadConfig(); p.sendMessage(Component.text("AbyssSMP config reloaded.", NamedTextColor.GREEN)); return true;}
            // make returns null for unknown ids, hence the check before adding.
            if(args[0].equalsIgnoreCase("giveall")){for(String id:ids()){ItemStack item=make(id); if(item!=null)p.getInventory().addItem(item);} return true;}
            if(args[0].equalsIgnoreCase("give")&&args.length>1){ItemStack item=make(normalize(args[1])); if(item!=null)p.getInventory().addItem(item); else p.sendMessage("Unknown Abyss item."); return true;}
            // Calls dash directly, which still applies the worn-wings and cooldown checks used by
            // double sneaking.
            if(args[0].equalsIgnoreCase("dash")){dash(p);return true;}
            return true;
        });
        // Runs tick every tick, starting one tick after enable.
        SchedulerCompat.getScheduler().runTaskTimer(this, this::tick, 1L, 1L);
        getLogger().info("AbyssSMP v1.3 enabled.");
    }

    @Override
    public void onDisable() {
        // Stored tasks are cancelled and Mazeheart levels restored so no pin, boost or crumble
        // upgrade outlives the plugin.
        stunTasks.values().forEach(BukkitTask::cancel);
        stunTasks.clear();
        wingBoostTasks.values().forEach(BukkitTask::cancel);
        wingBoostTasks.clear();
        for (Player player : Bukkit.getOnlinePlayers()) removeScarletModifiers(player);
        for (Player player : Bukkit.getOnlinePlayers()) revertMazehearts(player);
    }

    private NamespacedKey requireKey(String key) {
        return Objects.requireNonNull(NamespacedKey.fromString(key), "Invalid namespaced key: " + key);
    }

    private List<String> ids() { return List.of("reapers_scythe","envy","mazeheart","wings_of_daedalus","puzzle","redline","scarletvow","playersoul"); }
    /**
     * Lowercases and maps short aliases, e.g. "Wings" to "wings_of_daedalus"; other names pass
     * through lowercased, and make returns null if they are unknown.
     */
    private String normalize(String id){return switch(id.toLowerCase(Locale.ROOT)){case "scythe"->"reapers_scythe"; case "wings"->"wings_of_daedalus"; case "soul"->"playersoul"; default->id.toLowerCase(Locale.ROOT);};}
    /**
     * Null, air and meta-less stacks never match; matching is by tag only, so a plain stack of the
     * same material is not the item.
     */
    private boolean is(ItemStack item, String id){ if(item==null||item.getType().isAir()||!item.hasItemMeta())return false; return id.equals(item.getItemMeta().getPersistentDataContainer().get(itemKey, PersistentDataType.STRING)); }

    /**
     * Reads cooldowns.<key> in seconds, clamps negatives to 0 and converts to milliseconds, e.g.
     * 2.5 gives 2500.
     */
    private long cooldownMs(String key, double seconds){ return Math.round(Math.max(0, getConfig().getDouble("cooldowns."+key, seconds))*1000.0); }
    private long timingMs(String key, double seconds){ return Math.round(Math.max(0, getConfig().getDouble("timings."+key, seconds))*1000.0); }
    /**
     * Converts seconds to ticks at 20 per second with a floor of 1, e.g. 0.75 gives 15 and 0 gives
     * 1, so scheduled delays are never zero.
     */
    private long timingTicks(String key, double seconds){ return Math.max(1, Math.round(Math.max(0, getConfig().getDouble("timings."+key, seconds))*20.0)); }

    private ItemStack make(String id){
        Material material = switch(id){
            case "reapers_scythe","envy"->Material.NETHERITE_SWORD;
            case "mazeheart"->Material.MACE;
            case "wings_of_daedalus"->Material.ELYTRA;
            case "puzzle"->Material.SNOWBALL;
            // matchMaterial returns null when the server has no such material, so Redline falls
            // back to a trident.
            case "redline"->Optional.ofNullable(Material.matchMaterial("NETHERITE_SPEAR")).orElse(Material.TRIDENT);
            case "scarletvow"->Material.NETHERITE_HELMET;
            case "playersoul"->Material.ECHO_SHARD;
            default -> null;
        };
        if(material==null)return null; ItemStack i=new ItemStack(material); ItemMeta m=i.getItemMeta();
        m.getPersistentDataContainer().set(itemKey, PersistentDataType.STRING, id);
        // reapers_scythe and playersoul get no model key and keep the vanilla look of their
        // material.
        NamespacedKey modelKey = switch(id){
            case "envy"->NamespacedKey.fromString("abyss:reaper_scythe");
            case "mazeheart"->NamespacedKey.fromString("abyss:mazeheart");
            case "wings_of_daedalus"->NamespacedKey.fromString("abyss:wingsofdaedalus");
            case "puzzle"->NamespacedKey.fromString("abyss:rubikscube");
            case "redline"->NamespacedKey.fromString("abyss:redline");
            case "scarletvow"->NamespacedKey.fromString("abyss:scarletvow");
            default -> null;
        };
        if(modelKey != null) {
            m.setItemModel(modelKey);
        }
        // Only the scythe, Puzzle and Player Soul can break.
        m.setUnbreakable(!id.equals("reapers_scythe")&&!id.equals("playersoul")&&!id.equals("puzzle"));
        // The default branch is reached only by playersoul, because unknown ids already returned
        // null.
        String name = switch(id){case "reapers_scythe"->"Reaper's Scythe"; case "envy"->"Envy"; case "mazeheart"->"Mazeheart"; case "wings_of_daedalus"->"Wings of Daedalus"; case "puzzle"->"Puzzle"; case "redline"->"Redline"; case "scarletvow"->"Scarlet Vow"; default->"Player Soul";};
        m.displayName(Component.text(name, NamedTextColor.DARK_PURPLE)); i.setItemMeta(m);
        // Enchantments go on after setItemMeta, since setting m afterwards would replace the
        // stack's meta and drop them; the unsafe call allows levels beyond vanilla limits.
        if(id.equals("reapers_scythe")||id.equals("envy")){i.addUnsafeEnchantment(Enchantment.SHARPNESS,5);i.addUnsafeEnchantment(Enchantment.LOOTING,3);}
        if(id.equals("mazeheart")){i.addUnsafeEnchantment(Enchantment.DENSITY,5);i.addUnsafeEnchantment(Enchantment.WIND_BURST,1);}
        if(id.equals("scarletvow")){i.addUnsafeEnchantment(Enchantment.PROTECTION,4);i.addUnsafeEnchantment(Enchantment.RESPIRATION,3);}
        return i;
    }

    @EventHandler(ignoreCancelled = true)
    public void hit(EntityDamageByEntityEvent e){
        // Only players hitting living entities count; ignoreCancelled skips hits already
        // cancelled.
        if(!(e.getDamager() instanceof Player p)||!(e.getEntity() instanceof LivingEntity target))return;
        ItemStack hand=p.getInventory().getItemInMainHand();
        // merge returns the new count, so the 16th hit resets the chain and stuns; every scythe
        // hit also rolls for the link.
        if(is(hand,"reapers_scythe")){if(reaper.merge(p.getUniqueId(),1,Integer::sum)>=16){reaper.put(p.getUniqueId(),0);stun(target);} linkRoll(p,target);}
        // The skull check is separate from the chain: a hit with 5 stored kills spends them on a
        // slam, even on a hit that also stuns.
        if(is(hand,"envy")){if(envyChain.merge(p.getUniqueId(),1,Integer::sum)>=16){envyChain.put(p.getUniqueId(),0);stun(target);} if(envySkull.getOrDefault(p.getUniqueId(),0)>=5){envySkull.put(p.getUniqueId(),0);slam(p);} linkRoll(p,target);}
        // Stacks only while airborne after falling over 1.5 blocks, capped at 3; each such hit
        // sends a ring, and reaching 3 starts crumble only when no crumble is still running.
        if(is(hand,"mazeheart")&&!p.isOnGround()&&p.getFallDistance()>1.5F){UUID id=p.getUniqueId();int stack=Math.min(3,mace.getOrDefault(id,0)+1);mace.put(id,stack);smashRing(p);if(stack>=3&&crumbleUntil.getOrDefault(id,0L)<=System.currentTimeMillis()){startCrumble(p);}}
    }

    @EventHandler
    public void playerDeath(PlayerDeathEvent e){
        // getKiller is null when no player made the kill.
        Player killer = e.getEntity().getKiller();
        if(killer == null) return;
        ItemStack hand = killer.getInventory().getItemInMainHand();
        if(is(hand,"envy")){
            UUID id = killer.getUniqueId();
            envySkull.put(id, Math.min(5, envySkull.getOrDefault(id, 0) + 1));
        }
    }

    private void stun(LivingEntity target){
        // Cancels any running stun on the same entity so only one pin task moves it.
        UUID id=target.getUniqueId(); BukkitTask old=stunTasks.remove(id); if(old!=null)old.cancel();
        // The pin is fixed where the target stands now; the default 5 seconds gives 100 ticks.
        Location pin=target.getLocation().clone(); long ticks=timingTicks("stun-seconds", 5.0);
        // High amplifiers with particles and icons off; the duration matches the release timer,
        // clamped before the int cast.
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,(int)Math.min(Integer.MAX_VALUE,ticks),20,false,false));
        target.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST,(int)Math.min(Integer.MAX_VALUE,ticks),128,false,false));
        // Each tick teleports the target back to the pin; the task stops itself once the target is
        // dead or no longer valid.
        BukkitTask task=SchedulerCompat.getScheduler().runTaskTimer(this,()->{if(!target.isValid()||target.isDead()){BukkitTask t=stunTasks.remove(id);if(t!=null)t.cancel();return;} target.teleport(pin); target.getWorld().spawnParticle(Particle.SQUID_INK,target.getLocation().add(0,1,0),3,.3,.5,.3,.01);},0,1);
        stunTasks.put(id,task);
        // After the duration, cancels the pin and clears both effects if the target is still
        // alive.
        SchedulerCompat.getScheduler().runTaskLater(this,()-> {
            BukkitTask running = stunTasks.remove(id);
            if(running != null) running.cancel();
            if(target.isValid() && !target.isDead()) {
                target.removePotionEffect(PotionEffectType.SLOWNESS);
                target.removePotionEffect(PotionEffectType.JUMP_BOOST);
            }
        },ticks);
    }

    private void slam(Player p){
        // Searches a box reaching 10 blocks each way from the player; every living entity except
        // the user is launched up keeping its horizontal speed.
        for(Entity e:p.getNearbyEntities(10,10,10)){
            if(!(e instanceof LivingEntity living)||e.equals(p))continue;
            Vector v = living.getVelocity();
            living.setVelocity(new Vector(v.getX(),1.25,v.getZ()));
            // Sixteen ticks later the same entity is driven down at -1.8.
            SchedulerCompat.getScheduler().runTaskLater(this,()-> {
                if(living.isValid()) living.setVelocity(living.getVelocity().setY(-1.8));
            },16L);
        }
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_WIND_CHARGE_WIND_BURST,1.2F,.7F);
    }

    private void smashRing(Player p){
        Location center = p.getLocation();
        World world = p.getWorld();
        // Ring r appears 2r ticks after the hit, i.e. 2, 4, up to 16, always centred on the spot
        // where the hit happened.
        for(int ring=1; ring<=8; ring++){
            final int r = ring;
            SchedulerCompat.getScheduler().runTaskLater(this,()-> {
                for(int k=0;k<32;k++){
                    // Thirty-two evenly spaced points around radius r.
                    double angle = 2*Math.PI*k/32.0;
                    world.spawnParticle(Particle.CLOUD, center.clone().add(Math.cos(angle)*r,.15,Math.sin(angle)*r),1);
                }
                // The box search is narrowed to a band within 1.5 of the radius, so bands overlap:
                // an entity 2.0 from the centre lies in rings 1, 2 and 3 and takes 3 damage three
                // times.
                for(Entity entity:world.getNearbyEntities(center,r+1,2,r+1)){
                    if(!(entity instanceof LivingEntity) || entity.equals(p)) continue;
                    if(Math.abs(entity.getLocation().distance(center)-r)<1.5) ((LivingEntity) entity).damage(3.0,p);
                }
            },r*2L);
        }
    }

    private void startCrumble(Player p){
        UUID id = p.getUniqueId();
        // Crumble lasts 30 seconds unless configured otherwise.
        long window = timingMs("crumble-seconds", 30.0);
        crumbleUntil.put(id,System.currentTimeMillis()+window);
        ItemStack hand = p.getInventory().getItemInMainHand();
        // Only the held stack is upgraded; adding an enchantment replaces its level, so Density
        // goes from 5 to 10.
        if(is(hand,"mazeheart")){
            hand.addUnsafeEnchantment(Enchantment.DENSITY,10);
            hand.addUnsafeEnchantment(Enchantment.WIND_BURST,2);
        }
        // The sound plays two ticks later, only if the player is online and still crumbling.
        SchedulerCompat.getScheduler().runTaskLater(this,()-> {
            if(p.isOnline() && crumbleUntil.getOrDefault(id,0L) > System.currentTimeMillis()){
                p.getWorld().playSound(p.getLocation(),Sound.BLOCK_DEEPSLATE_BREAK,2.0F,.5F);
            }
        },2L);
    }

    /**
     * Called from tick once the crumble end time has passed.
     */
    private void endCrumble(Player p){
        crumbleUntil.remove(p.getUniqueId());
        revertMazehearts(p);
    }

    private void revertMazehearts(Player p){
        // Slots 0 to 40 cover storage, hotbar, armour and off hand; every tagged Mazeheart gets
        // its base levels written back.
        for(int slot = 0; slot <= 40; slot++){
            ItemStack item = p.getInventory().getItem(slot);
            if(is(item,"mazeheart")){
                item.addUnsafeEnchantment(Enchantment.DENSITY,5);
                item.addUnsafeEnchantment(Enchantment.WIND_BURST,1);
            }
        }
        ItemStack hand = p.getInventory().getItemInMainHand();
        if(is(hand,"mazeheart")){
            hand.addUnsafeEnchantment(Enchantment.DENSITY,5);
            hand.addUnsafeEnchantment(Enchantment.WIND_BURST,1);
        }
    }

    private void linkRoll(Player p, LivingEntity entity){
        // nextInt(100) yields 0 to 99 and only 0 to 29 pass, a 30% chance.
        if(ThreadLocalRandom.current().nextInt(100)>=30)return;
        p.sendActionBar(Component.text("Health Link", NamedTextColor.DARK_PURPLE));
        entity.setGlowing(true);
        // The glow is cleared 100 ticks (5 seconds) later if the entity still exists.
        SchedulerCompat.getScheduler().runTaskLater(this,()-> {if(entity.isValid())entity.setGlowing(false);},100L);
    }

    @EventHandler
    public void throwPuzzle(ProjectileLaunchEvent event){
        // Only snowballs thrown by a player holding the Puzzle in the main hand.
        if(!(event.getEntity().getShooter() instanceof Player p) || !(event.getEntity() instanceof Snowball)) return;
        if(!is(p.getInventory().getItemInMainHand(),"puzzle")) return;
        long now = System.currentTimeMillis();
        long end = puzzleCd.getOrDefault(p.getUniqueId(), 0L);
        // While on cooldown the throw is cancelled and the seconds left are shown.
        if(end > now){
            event.setCancelled(true);
            p.sendActionBar(Component.text("🎲 " + secondsLeft(end,now), TextColor.color(0xAA55FF)));
            return;
        }
        // The cooldown starts at the throw; the tag lets puzzleLand recognise the snowball once it
        // has left the hand.
        puzzleCd.put(p.getUniqueId(), now + cooldownMs("puzzle-seconds", 15.0));
        Snowball ball = (Snowball) event.getEntity();
        ball.getPersistentDataContainer().set(itemKey, PersistentDataType.STRING, "puzzle_projectile");
        // One tick after the launch the thrower is handed a fresh Puzzle if still online.
        SchedulerCompat.getScheduler().runTaskLater(this,()-> {
            if(p.isOnline()) p.getInventory().addItem(make("puzzle"));
        },1L);
    }

    @EventHandler
    public void puzzleLand(ProjectileHitEvent event){
        if(!(event.getEntity() instanceof Snowball ball)) return;
        // Untagged snowballs are ignored.
        if(!"puzzle_projectile".equals(ball.getPersistentDataContainer().get(itemKey, PersistentDataType.STRING))) return;
        Location center = ball.getLocation();
        // Every player in a box reaching 24 blocks each way is scrambled, the thrower included.
        for(Entity entity:center.getWorld().getNearbyEntities(center,24,24,24)){
            if(entity instanceof Player player){scramble(player);}
        }
        center.getWorld().playSound(center,Sound.BLOCK_NOTE_BLOCK_PLING,2F,1.3F);
    }

    private void scramble(Player player){
        Random random = ThreadLocalRandom.current();
        // Eight random swaps among slots 0 to 35, hotbar and main storage; armour and off hand are
        // untouched, and a swap of a slot with itself changes nothing.
        for(int i=0;i<8;i++){
            int first = random.nextInt(36);
            int second = random.nextInt(36);
            ItemStack a = player.getInventory().getItem(first);
            player.getInventory().setItem(first, player.getInventory().getItem(second));
            player.getInventory().setItem(second, a);
        }
    }

    @EventHandler
    public void interact(PlayerInteractEvent event){
        Player p = event.getPlayer();
        ItemStack item = event.getItem();
        if(item == null) return;
        // Any right click with Redline cancels the vanilla use of the item before firing.
        if(is(item,"redline") && event.getAction().isRightClick()) {
            event.setCancelled(true);
            fireRedline(p);
        }
    }

    private void fireRedline(Player p){
        UUID id = p.getUniqueId();
        long now = System.currentTimeMillis();
        long end = redlineCd.getOrDefault(id,0L);
        // Clicking during a charge does nothing; the message shows only on cooldown.
        if(end > now || redlineCharging.contains(id)){
            if(end > now) p.sendActionBar(Component.text("🔥 " + secondsLeft(end,now), TextColor.color(0xFF8C1A)));
            return;
        }
        redlineCharging.add(id);
        p.sendActionBar(Component.text("Charging Redline...", NamedTextColor.RED));
        // Charging takes 4 seconds (80 ticks) unless configured otherwise.
        long charge = timingTicks("redline-charge-seconds", 4.0);
        SchedulerCompat.getScheduler().runTaskLater(this,()-> {
            redlineCharging.remove(id);
            // The shot is dropped if the player left or stopped holding Redline; no cooldown is
            // spent then.
            if(!p.isOnline() || !is(p.getInventory().getItemInMainHand(),"redline")) return;
            // The cooldown starts when the shot fires, not when charging began.
            redlineCd.put(id, System.currentTimeMillis() + cooldownMs("redline-seconds",20.0));
            Location eye = p.getEyeLocation();
            Vector direction = eye.getDirection().normalize();
            java.util.Set<UUID> hit = new HashSet<>();
            // Sixty steps of 0.5 blocks reach up to 30 blocks, stopping at the first block that
            // cannot be passed.
            for(int distance=1;distance<=60;distance++){
                Location point = eye.clone().add(direction.clone().multiply(distance * 0.5));
                if(!point.getBlock().isPassable()) break;
                point.getWorld().spawnParticle(Particle.FLAME, point, 2, 0,0,0,0);
                for(Entity entity:point.getWorld().getNearbyEntities(point,0.7,0.7,0.7)){
                    // The hit set damages each entity once, although the search boxes of
                    // neighbouring steps overlap.
                    if(entity instanceof LivingEntity living && !entity.equals(p) && hit.add(entity.getUniqueId())){
                        living.damage(100.0,p);
                    }
                }
            }
            p.getWorld().playSound(p.getLocation(),Sound.ENTITY_BLAZE_SHOOT,2F,.6F);
        },charge);
    }

    private void dash(Player p){
        // Does nothing unless the tagged wings are worn.
        if(!is(p.getInventory().getChestplate(),"wings_of_daedalus"))return;
        UUID id=p.getUniqueId();
        long now=System.currentTimeMillis();
        // Defaults to an 8-second cooldown.
        if(wingsCd.getOrDefault(id,0L)>now)return;
        wingsCd.put(id,now+cooldownMs("wings-dash-seconds", 8.0));

        // Cancels any earlier boost so two timers never push the player at once.
        BukkitTask old=wingBoostTasks.remove(id);
        if(old!=null)old.cancel();

        // A small lift only when grounded, so the player leaves the ground before gliding.
        if(p.isOnGround()) p.setVelocity(p.getVelocity().clone().add(new Vector(0,.28,0)));
        p.setFallDistance(0F);
        p.setGliding(true);
        // Sets gliding again one tick later while the wings are still worn.
        SchedulerCompat.getScheduler().runTaskLater(this,()->{
            if(p.isOnline() && is(p.getInventory().getChestplate(),"wings_of_daedalus")) p.setGliding(true);
        },1L);
        p.getWorld().playSound(p.getLocation(),Sound.ENTITY_FIREWORK_ROCKET_LAUNCH,1F,1.2F);

        // Defaults to 15 ticks from 0.75 seconds.
        final int boostTicks=Math.max(1,(int)timingTicks("wings-boost-seconds", .75));
        // A one-element array gives the lambda a counter it can change.
        final int[] active={0};
        BukkitTask task=SchedulerCompat.getScheduler().runTaskTimer(this,()->{
            if(!p.isOnline() || !is(p.getInventory().getChestplate(),"wings_of_daedalus")){
                BukkitTask running=wingBoostTasks.remove(id);
                if(running!=null)running.cancel();
                return;
            }
            p.setGliding(true);
            Vector direction=p.getEyeLocation().getDirection().normalize();
            // Each tick halves the current velocity and adds 0.85 along the look direction;
            // holding one direction, speed tends to 1.7 blocks per tick, since v = 0.5v + 0.85.
            p.setVelocity(p.getVelocity().clone().multiply(.5).add(direction.multiply(.85)));
            p.setFallDistance(0F);
            p.getWorld().spawnParticle(Particle.CLOUD,p.getLocation().add(0,.8,0),4,.2,.2,.2,.01);
            active[0]++;
            // Stops after boostTicks runs.
            if(active[0]>=boostTicks){
                BukkitTask running=wingBoostTasks.remove(id);
                if(running!=null)running.cancel();
            }
        },0,1);
        wingBoostTasks.put(id,task);
    }

    @EventHandler(ignoreCancelled = true)
    public void sneak(PlayerToggleSneakEvent event){
        // Only pressing sneak counts; releasing it is ignored.
        if(!event.isSneaking()) return;
        Player p=event.getPlayer();
        UUID id=p.getUniqueId();
        // Without the wings, any partial input is cleared.
        if(!is(p.getInventory().getChestplate(),"wings_of_daedalus")){
            clearWingInput(id);
            return;
        }
        long now=System.currentTimeMillis();
        // A sneak before the deadline adds to the count, otherwise counting restarts at 1; with a
        // 1-second window, sneaks at 0 and 0.6 seconds dash, at 0 and 1.4 seconds they do not.
        int count=now<=wingSneakWindow.getOrDefault(id,0L)
                ? wingSneaks.getOrDefault(id,0)+1
                : 1;
        wingSneaks.put(id,count);
        // The window is measured from the latest sneak.
        wingSneakWindow.put(id,now+timingMs("wings-double-crouch-window-seconds", 1.0));
        if(count>=2){
            // Input is cleared before dashing so a third sneak starts a new count.
            wingSneaks.remove(id);
            wingSneakWindow.remove(id);
            dash(p);
        }
    }

    @EventHandler
    public void quit(PlayerQuitEvent event){
        UUID id=event.getPlayer().getUniqueId();
        // A pending Redline task then finds the player offline and does nothing.
        redlineCharging.remove(id);
        clearWingInput(id);
        BukkitTask old=stunTasks.remove(id);
        if(old!=null)old.cancel();
        BukkitTask boost=wingBoostTasks.remove(id);
        if(boost!=null)boost.cancel();
        removeScarletModifiers(event.getPlayer());
    }

    private void clearWingInput(UUID id){
        wingSneaks.remove(id);
        wingSneakWindow.remove(id);
    }

    private void tick(){
        long now = System.currentTimeMillis();
        tickCount++;
        // Once a minute drops expired cooldowns; readers compare against now, so stale entries
        // never change behaviour.
        if(now - lastRareCustomCooldownSweepMs >= 60000L){
            redlineCd.entrySet().removeIf(entry -> entry.getValue() <= now);
            puzzleCd.entrySet().removeIf(entry -> entry.getValue() <= now);
            wingsCd.entrySet().removeIf(entry -> entry.getValue() <= now);
            lastRareCustomCooldownSweepMs = now;
        }
        for(Player p:Bukkit.getOnlinePlayers()){
            WingSpeedRuntime.apply(this,p);
            UUID id=p.getUniqueId();
            // Landing resets Mazeheart stacks.
            if(p.isOnGround() && mace.getOrDefault(id,0)>0) mace.put(id,0);
            long crumble=crumbleUntil.getOrDefault(id,0L);
            // An expired crumble ends here, and zeroing the local lets this same pass treat the
            // player as not crumbling.
            if(crumble>0 && crumble<=now){endCrumble(p); crumble=0;}
            // Every 20 ticks, about once a second, restores base levels on every Mazeheart the
            // player carries while not crumbling.
            if(crumble<=0 && tickCount % 20L == 0L) revertMazehearts(p);
            updateScarletModifiers(p);
            drawOriginalActionBar(p, now);
        }
    }

    /*
     * Later readouts take priority: item cooldowns replace the chain and Mazeheart displays.
     * The bar is cleared once when nothing is left to show.
     */
    private void drawOriginalActionBar(Player p, long now){
        // Chain counts are capped at 15 for display.
        UUID id=p.getUniqueId();
        Component text=null;
        ItemStack hand=p.getInventory().getItemInMainHand();

        if(is(hand,"reapers_scythe")){
            int hits=Math.min(15, reaper.getOrDefault(id,0));
            TextColor c=chainColor(hits);
            text=Component.text("⛓ ", NamedTextColor.DARK_GRAY).append(Component.text(Integer.toString(hits),c));
        }
        if(is(hand,"envy")){
            int hits=Math.min(15, envyChain.getOrDefault(id,0));
            int skull=Math.min(5, envySkull.getOrDefault(id,0));
            text=Component.text("⛓ ", NamedTextColor.DARK_GRAY).append(Component.text(Integer.toString(hits),chainColor(hits))).append(Component.text("  ☠ "+skull,NamedTextColor.DARK_PURPLE));
        }

        int mh=mace.getOrDefault(id,0);
        boolean crumble=crumbleUntil.getOrDefault(id,0L)>now;
        // The Mazeheart readout replaces the chain text only while it is held with stacks or
        // during crumble.
        if(is(hand,"mazeheart") && (mh>0 || crumble)){
            if(crumble){
                // The frame advances every 2 ticks through 0 to 3; frames 0 and 2 shift the word
                // right and left, 1 and 3 centre it, so it jitters.
                int crumbleWhisperFrame=(int)((tickCount/2)%4);
                String crumbleWhisper=switch(crumbleWhisperFrame){
                    case 0->"  CRUMBLE";
                    case 2->"CRUMBLE  ";
                    default->"CRUMBLE";
                };
                text=Component.text(crumbleWhisper, TextColor.color(0xB59C7E));
            }else{
                TextColor countColor=TextColor.color(0xADA6A0); TextColor slashColor=TextColor.color(0xC0BCBA); TextColor maxColor=TextColor.color(0xAAC4BE);
                text=Component.text(Integer.toString(Math.min(3,mh)),countColor).append(Component.text(" / ",slashColor)).append(Component.text("3",maxColor));
            }
        }

        long puzzleEnd=puzzleCd.getOrDefault(id,0L);
        // The colour follows seconds left modulo 6, e.g. 15 seconds picks index 3, so it changes
        // every second.
        if(puzzleEnd>now){int r=secondsLeft(puzzleEnd,now); TextColor[] colors={TextColor.color(0xFF5555),TextColor.color(0xFFAA00),TextColor.color(0xFFFF55),TextColor.color(0x55FF55),TextColor.color(0x55FFFF),TextColor.color(0xAA55FF)}; text=Component.text("🎲 "+r, colors[Math.floorMod(r,colors.length)]);}
        long redline=redlineCd.getOrDefault(id,0L);
        if(redline>now) text=Component.text("🔥 "+secondsLeft(redline,now), TextColor.color(0xFF8C1A));
        long wings=wingsCd.getOrDefault(id,0L);
        // The wings readout shows only while the wings are worn.
        if(wings>now && is(p.getInventory().getChestplate(),"wings_of_daedalus")) text=Component.text("🪽 "+secondsLeft(wings,now), TextColor.color(0xF0CD8D));

        // A blank bar is sent once after the readout goes, since the set entry is removed then.
        if(text!=null){p.sendActionBar(text);abyssVisualBar.add(id);}
        else if(abyssVisualBar.remove(id))p.sendActionBar(Component.text("",NamedTextColor.GREEN));
    }

    /**
     * Rounds milliseconds up to whole seconds with a floor of 1: 1500 gives 2, 1000 gives 1, 1
     * gives 1.
     */
    private int secondsLeft(long end, long now){ return (int)Math.max(1, (end-now+999)/1000); }

    /**
     * 0 to 5 red, 6 to 10 yellow, 11 to 14 green, 15 dark green.
     */
    private TextColor chainColor(int hits){
        if(hits<=5)return NamedTextColor.RED;
        if(hits<=10)return NamedTextColor.YELLOW;
        if(hits<=14)return NamedTextColor.GREEN;
        return NamedTextColor.DARK_GREEN;
    }

    private void updateScarletModifiers(Player p){
        boolean has=is(p.getInventory().getHelmet(),"scarletvow");
        AttributeInstance health=p.getAttribute(Attribute.MAX_HEALTH);
        AttributeInstance knockback=p.getAttribute(Attribute.KNOCKBACK_RESISTANCE);
        if(has){
            // Adds each modifier only if its key is absent, so repeated ticks do not stack: +80
            // maximum health (40 hearts) and +1 knockback resistance.
            if(health!=null&&health.getModifier(scarletHealthKey)==null)health.addTransientModifier(new AttributeModifier(scarletHealthKey,80D,AttributeModifier.Operation.ADD_NUMBER));
            if(knockback!=null&&knockback.getModifier(scarletKnockbackKey)==null)knockback.addTransientModifier(new AttributeModifier(scarletKnockbackKey,1D,AttributeModifier.Operation.ADD_NUMBER));
        }else removeScarletModifiers(p);
        // Pulls current health down to the new maximum, e.g. 100 health falls to a 20 maximum once
        // the helmet comes off.
        if(health!=null&&p.getHealth()>health.getValue()) p.setHealth(health.getValue());
    }

    private void removeScarletModifiers(Player p){
        AttributeInstance health=p.getAttribute(Attribute.MAX_HEALTH);
        AttributeInstance knockback=p.getAttribute(Attribute.KNOCKBACK_RESISTANCE);
        // Each modifier is removed only when present.
        if(health!=null&&health.getModifier(scarletHealthKey)!=null)health.removeModifier(scarletHealthKey);
        if(knockback!=null&&knockback.getModifier(scarletKnockbackKey)!=null)knockback.removeModifier(scarletKnockbackKey);
        if(health!=null&&p.getHealth()>health.getValue()) p.setHealth(health.getValue());
    }
}
