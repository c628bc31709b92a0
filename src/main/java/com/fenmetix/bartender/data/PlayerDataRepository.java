/*
 * Holds all player states in memory and persists changes through a StorageProvider on one daemon
 * worker thread. Startup, periodic and requested flushes, legacy conversion and close all run as
 * tasks on that thread, so the provider field is only touched there. Writes go through update(),
 * which records changed states in a dirty map that flush() saves. writable() blocks updates until
 * startup succeeds, while a legacy file is unimported, during a conversion and once closing
 * begins.
 */
package com.fenmetix.bartender.data;

import com.fenmetix.bartender.data.storage.StorageProvider;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Authoritative player data with lock-free reads, mutation-coalesced saves, and guarded conversion. */
public final class PlayerDataRepository implements AutoCloseable {

    @FunctionalInterface public interface Factory { StorageProvider open() throws Exception; }

    /**
     * Replaced wholesale after conversion, hence volatile; get() may read it from any thread.
     */
    private volatile ConcurrentMap<UUID,PlayerState> cache = new ConcurrentHashMap<>();
    /**
     * Latest unsaved state per player; an entry leaves only once that exact state has been saved.
     */
    private final ConcurrentMap<UUID,PlayerState> dirty = new ConcurrentHashMap<>();
    private final ScheduledExecutorService worker;
    private final Path legacyFile; private final int defaultSanity; private final Logger logger;
    /**
     * mutations serialises update() with the flag changes in convert() and close(), so no update
     * lands after either begins. flushQueued keeps at most one requested flush in the queue.
     */
    private final Object mutations=new Object(); private final AtomicBoolean flushQueued=new AtomicBoolean();
    private volatile boolean loaded; private volatile boolean legacyPending; private volatile boolean converting; private volatile boolean closing;
    private StorageProvider provider; private volatile String destination = "initializing";
    private final CompletableFuture<Void> startup;

    public PlayerDataRepository(Factory factory, Path dataFolder, int defaultSanity, int flushSeconds, Logger logger) {
        this.legacyFile=dataFolder.resolve("playerdata.yml"); this.defaultSanity=defaultSanity; this.logger=logger;
        this.worker=Executors.newSingleThreadScheduledExecutor(r -> { Thread t=new Thread(r,"TheBartender-Storage"); t.setDaemon(true); return t; });
        startup=CompletableFuture.runAsync(() -> {
            try {
                // Storage rows load first. Legacy records then fill the cache only for players
                // that storage lacks, and only while the file's fingerprint is not yet imported.
                // An inspection failure also marks legacy as pending, keeping the repository
                // read-only until a conversion succeeds.
                provider=factory.open(); destination=provider.description(); logger.fine("Player storage: "+destination); provider.initialize(); cache.putAll(provider.loadAll());
                try { LegacyMigration.Source legacy=LegacyMigration.inspect(legacyFile,defaultSanity); if(!legacy.fingerprint().isEmpty()&&!provider.imported(legacy.fingerprint())) { legacyPending=true; legacy.records().forEach(cache::putIfAbsent); logger.warning("Legacy playerdata.yml detected. Player changes are read-only until /bar convert confirm. The file will NOT be deleted."); } }
                catch(Exception e) { legacyPending=true; logger.log(Level.SEVERE,"Cannot inspect legacy player data. Fix the file before /bar convert confirm",e); }
                // Set only after everything above succeeds; if startup throws, loaded stays false,
                // flushSafely does nothing and writable() stays false.
                loaded=true;
            } catch(Exception e) { logger.log(Level.SEVERE,"Storage initialization failed; gameplay is locked",e); throw new CompletionException(e); }
        }, worker);
        // Runs with a fixed delay of at least one second, so a configured 0 gives 1. These runs
        // queue behind startup on the single thread.
        worker.scheduleWithFixedDelay(this::flushSafely,Math.max(1,flushSeconds),Math.max(1,flushSeconds),TimeUnit.SECONDS);
    }

    public CompletableFuture<Void> startup() { return startup; }
    public boolean writable() { return loaded && !legacyPending && !converting && !closing; }
    public String destination() { return destination; }
    public boolean legacyPending() { return legacyPending; }
    /**
     * The fallback state is returned, not stored, so reading an unknown player creates no record.
     */
    public PlayerState get(UUID id,int fallbackSanity) { return cache.getOrDefault(id,new PlayerState(fallbackSanity,null)); }

    public void update(UUID id,int fallbackSanity,UnaryOperator<PlayerState> change) {
        // Ignored silently when not writable. A change that returns an equal state marks nothing
        // dirty.
        synchronized(mutations) { if(!writable()) return; cache.compute(id,(unused,old)-> { PlayerState base=old==null?new PlayerState(fallbackSanity,null):old; PlayerState changed=change.apply(base); if(!changed.equals(base)) dirty.put(id,changed); return changed; }); }
    }

    /**
     * Re-reads the file on the worker after startup, so it reports the file's current contents
     * rather than those seen at startup.
     */
    public CompletableFuture<LegacyMigration.Source> inspectLegacy(){ return startup.thenApplyAsync(ignored -> { try { return LegacyMigration.inspect(legacyFile,defaultSanity); } catch(Exception e){ throw new CompletionException(e); } }, worker); }

    public CompletableFuture<StorageProvider.MigrationResult> convert() {
        // Setting converting under the lock blocks updates at once, so the cache cannot change
        // while the import runs.
        synchronized(mutations) { if(converting||closing) return CompletableFuture.failedFuture(new IllegalStateException("Conversion already running or storage stopping")); converting=true; }
        // converting is cleared in whenComplete whatever the outcome, including when startup
        // failed and this step never ran.
        return startup.thenApplyAsync(ignored -> {
            try {
                LegacyMigration.Source source=LegacyMigration.inspect(legacyFile,defaultSanity);
                if(source.fingerprint().isEmpty()) throw new IllegalStateException("No playerdata.yml found");
                // Any invalid record refuses the whole import, and the message lists at most the
                // first five errors.
                if(!source.errors().isEmpty()) throw new IllegalStateException("Migrated: 0, skipped: 0, failed: "+source.errors().size()+". Fix invalid records: "+String.join("; ",source.errors().subList(0,Math.min(5,source.errors().size()))));
                // Pending changes are saved before the import so that the reload below does not
                // discard them.
                flush();
                StorageProvider.MigrationResult result; try { result=provider.importMissing(source.records(),source.fingerprint()); } catch(Exception failed) { logger.log(Level.WARNING,"Legacy import failed; transaction rolled back",failed); throw new IllegalStateException("Migrated: 0, skipped: 0, failed: "+source.records().size()+". Database import failed; no imported rows committed. Check console and retry."); }
                // Rebuilds the cache from storage, replacing legacy rows that startup had only
                // placed in memory.
                cache=new ConcurrentHashMap<>(provider.loadAll()); legacyPending=false; return result;
            } catch(Exception e) { throw new CompletionException(e); }
        },worker).whenComplete((ignored,error)->converting=false);
    }

    public CompletableFuture<Void> flushAsync(){ return startup.thenRunAsync(() -> { try { flush(); } catch(Exception e){ throw new CompletionException(e); } },worker); }
    /**
     * Coalesces requests: while one flush is queued, further calls add nothing, and the flag
     * clears once that flush finishes.
     */
    public void requestFlush(){ if(!closing&&flushQueued.compareAndSet(false,true)) worker.execute(() -> { try { flushSafely(); } finally { flushQueued.set(false); } }); }
    /**
     * Removes an entry only if it still holds the saved state. Example: player A saved at sanity
     * 50 but updated to 40 during the save keeps 40 dirty for the next flush. A failed save leaves
     * every entry in place.
     */
    private void flush() throws Exception { Map<UUID,PlayerState> batch=new HashMap<>(dirty); if(batch.isEmpty()) return; provider.save(batch); batch.forEach((id,state)->dirty.remove(id,state)); }
    private void flushSafely(){ if(!loaded) return; try { flush(); } catch(Exception e){ logger.log(Level.SEVERE,"Player-data save failed; changes retained for retry",e); } }

    /**
     * closing is set under the lock so no update follows. The final flush and provider close queue
     * behind any pending worker tasks, and shutdown() refuses new ones. The caller waits up to 30
     * seconds and gets IllegalStateException on failure or timeout. With no provider, as after a
     * failed open, nothing is flushed.
     */
    @Override public void close(){ synchronized(mutations) { closing=true; } Future<?> submitted=worker.submit(() -> { try { if(provider!=null) { try { flush(); } finally { provider.close(); } } } catch(Exception e){ throw new CompletionException(e); } }); worker.shutdown(); try { submitted.get(30,TimeUnit.SECONDS); } catch(InterruptedException e){ Thread.currentThread().interrupt(); throw new IllegalStateException(e); } catch(ExecutionException|TimeoutException e){ throw new IllegalStateException("Final storage flush failed",e); } }
}
