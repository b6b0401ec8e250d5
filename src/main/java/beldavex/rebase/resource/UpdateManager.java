/*
 * Finds, applies and undoes updates for an instance's installed resources. checkForUpdates asks
 * each resource's provider for its versions on a small thread pool and picks the newest with
 * findLatestVersion and VersionComparator. Results whose version is not in the saved ignore set go
 * into the shared availableUpdates map. performUpdate and performBulkUpdate can take a backup
 * first, install through ResourceInstallationService, then let finalizeUpdate swap the old file
 * for the new one. On failure the backup is restored automatically, and on success the
 * notification offers an undo when a backup exists. installVersion and quickDownload add new
 * resources together with dependencies not yet present.
 */
package beldavex.rebase.resource;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import beldavex.rebase.Rebase;
import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.backup.BackupInfo;
import beldavex.rebase.backup.BackupManager;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.minecraft.GameVersion;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResource;
import beldavex.rebase.resource.provider.OnlineResourceVersion;
import beldavex.rebase.service.ResourceInstallationService;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.util.Notification;

public class UpdateManager {
    /**
     * JSON array of "projectId:versionId" keys, read once by the constructor and rewritten in full
     * whenever a new key is ignored.
     */
    private final Path ignoredUpdatesFile;

    /**
     * Newest non-ignored version per project id. It is cleared at the start of each
     * checkForUpdates and filled by several pool threads at once, which is why it is a concurrent
     * map.
     */
    private final Map<String, OnlineResourceVersion> availableUpdates = new ConcurrentHashMap<>();

    /**
     * Concurrent set, because checker threads read it while ignoreUpdate may add to it.
     */
    private final Set<String> ignoredUpdates = ConcurrentHashMap.newKeySet();

    private final Gson gson = new Gson();

    /**
     * Shared by all update checks, so it caps how many provider queries run at the same time.
     */
    private final ExecutorService updateCheckExecutor;

    public UpdateManager(Path rootDir) {
        this.ignoredUpdatesFile = rootDir.resolve("ignored_updates.json");
        // Loads synchronously before the pool exists, so the ignore set is complete before any
        // check can start.
        loadIgnoredUpdates();

        // Clamps the pool to 2 to 6 threads: a 1-core machine gets 2, a 4-core machine 4, a
        // 16-core machine 6.
        int threads = Math.max(2, Math.min(6, Runtime.getRuntime().availableProcessors()));

        this.updateCheckExecutor = Executors.newFixedThreadPool(threads);

        // On JVM exit, running checks get up to 5 seconds to finish before being interrupted. If
        // the hook thread is itself interrupted, it forces shutdown at once and restores its
        // interrupt flag.
        Runtime.getRuntime().addShutdownHook(
                new Thread(
                        () -> {
                            updateCheckExecutor.shutdown();
                            try {
                                if (!updateCheckExecutor.awaitTermination(5, TimeUnit.SECONDS)) updateCheckExecutor.shutdownNow();
                            } catch (InterruptedException e) {
                                updateCheckExecutor.shutdownNow();

                                Thread.currentThread().interrupt();
                            }
                        }));
    }

    /**
     * Checks one resource and hands the newer version straight to the caller. It neither writes
     * availableUpdates nor consults the ignore list. A resource without a project id completes at
     * once with an empty result.
     */
    public CompletableFuture<Optional<OnlineResourceVersion>> checkSingleResourceUpdate(Instance instance, InstanceResource resource) {
        if (resource.getProjectId() == null) return CompletableFuture.completedFuture(Optional.empty());

        return CompletableFuture.supplyAsync(
                () -> {
                    IResourceProvider provider =
                            Rebase.get()
                                    .getResourceProvider(resource.getProviderName());

                    // An unknown provider name counts as "no update" rather than as an error.
                    if (provider == null) return Optional.empty();

                    try {
                        // join blocks a pool thread until the provider answers. Any failure is
                        // rethrown wrapped, so the returned future completes exceptionally with
                        // the original cause inside.
                        List<OnlineResourceVersion> versions =
                                provider.getResourceVersions(
                                        resource.getProjectId(),
                                        resolveInstanceForQuery(instance),
                                        resource.getType()).join();

                        return findLatestVersion(
                                versions,
                                resource.getVersionId(),
                                resource.getVersion());
                    } catch (Exception e) {
                        throw new CompletionException(e);
                    }
                },
                updateCheckExecutor);
    }

    /**
     * A missing file leaves the set empty, and a file holding JSON null adds nothing. Unreadable
     * or malformed content is only logged, so construction never fails here.
     */
    @SuppressWarnings("unchecked")
    private void loadIgnoredUpdates() {
        if (Files.exists(ignoredUpdatesFile)) {
            try {
                String json = Files.readString(ignoredUpdatesFile);

                // The anonymous TypeToken subclass captures the generic List<String> type, which
                // Gson needs to produce strings instead of raw objects.
                Type type = new TypeToken<List<String>>() {
                }.getType();

                List<String> loadedList = gson.fromJson(json, type);

                if (loadedList != null) ignoredUpdates.addAll(loadedList);
            } catch (IOException | JsonSyntaxException e) {
                Rebase.get().log("Could not load ignored updates: " + e.getMessage());
            }
        }
    }

    /**
     * Snapshots the concurrent set into a list so Gson writes a plain JSON array. A write error is
     * only logged, so the in-memory set can then hold keys the file lacks.
     */
    private void saveIgnoredUpdates() {
        try {
            String json = gson.toJson(new ArrayList<>(ignoredUpdates));

            Files.writeString(ignoredUpdatesFile, json);
        } catch (IOException e) {
            Rebase.get().log("Could not save ignored updates: " + e.getMessage());
        }
    }

    /**
     * Checks every resource that has both a project id and a version id, in parallel on the pool.
     * A failure for one resource is logged and swallowed, so one bad provider never fails the
     * whole check. The result is an immutable snapshot of availableUpdates, taken after all checks
     * finish.
     */
    public CompletableFuture<Map<String, OnlineResourceVersion>> checkForUpdates(
            Instance instance, BiConsumer<Integer, Integer> progressCallback) {
        // Cleared before the resource list arrives, so getAvailableUpdates shows an empty map
        // while a check is in progress.
        availableUpdates.clear();

        return Rebase.get()
                .getResourceManager()
                .getResources(instance)
                .thenCompose(
                        resources -> {
                            List<InstanceResource> resourcesToCheck =
                                    resources.stream().filter(r -> r.getProjectId() != null && r.getVersionId() != null).toList();

                            if (resourcesToCheck.isEmpty()) return CompletableFuture.completedFuture(Map.copyOf(availableUpdates));

                            // Shared across pool threads. Being atomic, each completion gets a
                            // distinct count from 1 to n.
                            AtomicInteger completed = new AtomicInteger(0);

                            List<CompletableFuture<Void>> futures = new ArrayList<>();

                            for (InstanceResource resource : resourcesToCheck) {

                                CompletableFuture<Void> future =
                                        CompletableFuture.runAsync(
                                                        () -> checkSingleUpdateBlocking(
                                                                        instance,
                                                                        resource),
                                                        updateCheckExecutor)
                                                .exceptionally(
                                                        ex -> {
                                                            // Logging here turns the failure into a normal
                                                            // completion, so the thenRun below still counts this
                                                            // resource toward progress and allOf never fails.
                                                            Rebase.get().log("Failed to check updates for " + resource.getName() + ": " + ex.getMessage());

                                                            return null;
                                                        })
                                                .thenRun(() -> {
                                                    // Called on whichever thread finished. With 5
                                                    // resources, the callback receives done values 1 to
                                                    // 5, each once, possibly interleaved: (3,5) may
                                                    // arrive before (2,5).
                                                    int done = completed.incrementAndGet();

                                                    if (progressCallback != null) progressCallback.accept(done, resourcesToCheck.size());
                                                });
                                futures.add(future);
                            }

                            // Every per-resource future completes normally, so the copy is taken
                            // only after all puts into availableUpdates have happened.
                            return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                                    .thenApply(v -> Map.copyOf(availableUpdates));
                        });
    }

    /**
     * Runs on a pool thread. A newer version is recorded under its project id unless
     * "projectId:versionId" is ignored. Ignoring is per version, so a later, even newer version
     * shows up again. Each project holds at most one pending update.
     */
    private void checkSingleUpdateBlocking(Instance instance, InstanceResource resource) {
        if (resource.getProjectId() == null) return;

        IResourceProvider provider = Rebase.get().getResourceProvider(resource.getProviderName());

        if (provider == null) return;

        try {
            List<OnlineResourceVersion> versions = provider.getResourceVersions(resource.getProjectId(), resolveInstanceForQuery(instance), resource.getType()).join();

            findLatestVersion(versions, resource.getVersionId(), resource.getVersion())
                    .ifPresent(latestVersion -> {
                        String updateKey = getIgnoredUpdateKey(resource.getProjectId(), latestVersion.id);

                        if (!ignoredUpdates.contains(updateKey) && resource.getProjectId() != null) availableUpdates.put(resource.getProjectId(), latestVersion);
                    });
        } catch (Exception e) {
            throw new CompletionException(e);
        }
    }

    public CompletableFuture<Map<String, OnlineResourceVersion>> checkForUpdates(Instance instance) {
        return checkForUpdates(instance, null);
    }

    /**
     * Installs the newest compatible version of a browsed resource, plus missing dependencies, in
     * the background. Every stage is reported through one notification, which stays visible until
     * it ends in success or error. Failures never reach the caller; they only become the
     * notification's text.
     */
    public void quickDownload(
            Instance instance,
            IResourceProvider provider,
            OnlineResource resource,
            Runnable refreshCallback,
            ResourceType contextType) {
        Notification notification =
                new Notification.Builder()
                        .message("Quick Download")
                        .description("Resolving latest version for " + resource.title + "...")
                        .type(Notification.Type.INFO)
                        .autoSlideOut(false)
                        .build();

        ServerBackend backend = instance.getBackend();
        // Without a backend nothing is downloaded, and the error notification stays on screen
        // because autoSlideOut is still false.
        if (backend == null) {
            notification.update().description("Backend is not initialized.").type(Notification.Type.ERROR);
            return;
        }

        provider.getLatestCompatibleVersion(resource.id, resolveInstanceForQuery(instance), contextType)
                .thenCompose(versionOpt -> {
                    // An empty result becomes a failed future, so the single exceptionally handler
                    // below reports it like any other error.
                    if (versionOpt.isEmpty()) {
                        return CompletableFuture.failedFuture(new IOException("No compatible version found."));
                    }

                    OnlineResourceVersion version = versionOpt.get();
                    // Takes the file flagged primary, else the first file. An empty file list
                    // makes getFirst throw, and that exception also ends in the error handler
                    // below.
                    OnlineResourceVersion.VersionFile file =
                            version.files.stream().filter(f -> f.primary).findFirst().orElse(version.files.getFirst());

                    notification.update().description("Downloading " + file.filename);

                    return installVersion(instance, provider, version, contextType, null)
                            .thenRun(
                                    () -> {
                                        // Invalidating the cache makes the next getResources call
                                        // see the new file. The refresh callback is handed to
                                        // ScreenManager to run.
                                        Rebase.get().getResourceManager().invalidateCache(instance);

                                        if (refreshCallback != null) ScreenManager.getInstance().execute(refreshCallback);

                                        notification
                                                .update()
                                                .description(resource.title + " has been added to " + instance.getName())
                                                .type(Notification.Type.SUCCESS)
                                                .autoSlideOut(true);
                                    });
                })
                .exceptionally(
                        e -> {
                            // Failures from composed stages arrive wrapped in a
                            // CompletionException, so the cause carries the readable message, such
                            // as "No compatible version found.".
                            Throwable cause = e.getCause() != null ? e.getCause() : e;

                            notification.update().description(cause.getMessage()).type(Notification.Type.ERROR).autoSlideOut(true);
                            return null;
                        });
    }

    /**
     * Updates one resource in order: optional backup, install, file swap, then a success
     * notification. If any step fails, handleUpdateFailure restores a backup if one was made, and
     * the returned future completes exceptionally.
     */
    public CompletableFuture<Void> performUpdate(
            Instance instance,
            InstanceResource resource,
            OnlineResourceVersion newVersion,
            BiConsumer<Long, Long> progressCallback,
            Runnable refreshCallback,
            boolean backup,
            int retentionDays) {
        BackupManager backupManager = Rebase.get().getBackupManager();
        // Lets the exceptionally handler reach the backup made inside thenCompose. It stays null
        // when backup is off or creating the backup failed, and in that case nothing is restored.
        AtomicReference<BackupInfo> backupInfoRef = new AtomicReference<>();

        CompletableFuture<BackupInfo> backupFuture =
                backup ? createBackup(instance, "Pre-Update backup | " + resource.getName(), backupManager, retentionDays) : CompletableFuture.completedFuture(null);

        return backupFuture
                .thenCompose(
                        backupInfo -> {
                            backupInfoRef.set(backupInfo);

                            return performUpdateInternal(instance, resource, newVersion, progressCallback).thenRun(() -> {
                                if (refreshCallback != null) ScreenManager.getInstance().execute(refreshCallback);

                                // null when no backup was taken, so the notification then carries
                                // no undo action.
                                Runnable undoAction = createUndoAction(backupInfo, backupManager, refreshCallback, resource.getName() + " Was Restored.", "Update Undone");
                                new Notification(
                                        "Update Complete",
                                        resource.getName() + " Updated To " + newVersion.versionNumber,
                                        Notification.Type.SUCCESS,
                                        undoAction);
                            });
                        })
                .exceptionally(
                        ex -> {
                            handleUpdateFailure(ex, backupInfoRef.get(), backupManager, refreshCallback);

                            return null;
                        });
    }

    /**
     * Downloads the new version through the installation service, then works out the path of its
     * primary file and passes it to finalizeUpdate. It fails with an IOException when the provider
     * is unknown or the file name would land outside the destination folder.
     */
    private CompletableFuture<Void> performUpdateInternal(
            Instance instance, InstanceResource resource, OnlineResourceVersion newVersion, BiConsumer<Long, Long> progressCallback) {

        IResourceProvider provider =
                Rebase.get()
                        .getResourceProvider(resource.getProviderName());

        if (provider == null) return CompletableFuture.failedFuture(new IOException("Provider not found: " + resource.getProviderName()));

        return ResourceInstallationService.getInstance()
                .performUpdate(instance, provider, newVersion, resource.getType(), progressCallback)
                .thenCompose(
                        v -> {
                            OnlineResourceVersion.VersionFile fileToDownload =
                                    newVersion.files.stream().filter(f -> f.primary).findFirst().orElse(newVersion.files.getFirst());

                            ResourceType type = resource.getType();
                            Path destinationDir = ResourceInstallationService.getInstance().resolveDestinationPath(type);
                            // Server data packs live inside the world folder
                            if (instance.isServer() && type == ResourceType.DATA_PACK) {
                                // level-name falls back to "world", so a server without that
                                // property uses <instance>/world/<data pack folder>.
                                String worldName = instance.getServerProperties().getProperty("level-name", "world");
                                destinationDir = Paths.get(instance.getPath(), worldName, type.getDirectoryName());
                            } else destinationDir = Paths.get(instance.getPath()).resolve(destinationDir);

                            // Normalising both paths before startsWith rejects names like
                            // "../x.jar", which resolve outside the folder. The equals check
                            // rejects names like "." or an empty name, which resolve to the folder
                            // itself.
                            Path baseDir = destinationDir.normalize();
                            Path newFilePath = baseDir.resolve(fileToDownload.filename).normalize();

                            if (!newFilePath.startsWith(baseDir) || newFilePath.equals(baseDir))
                                return CompletableFuture.failedFuture(new IOException("Invalid file name: " + fileToDownload.filename));

                            return finalizeUpdate(instance, resource, newFilePath, newVersion);
                        });
    }

    /**
     * Order matters: the new file takes on the old file's disabled state by gaining a ".disabled"
     * suffix, then the old file is deleted unless the new one took its path; with a backend, both
     * go through its file system.
     */
    private CompletableFuture<Void> finalizeUpdate(Instance instance, InstanceResource oldResource, Path newFile, OnlineResourceVersion newVersion) {
        return CompletableFuture.runAsync(
                () -> {
                    try {
                        ServerBackend backend = instance.getBackend();
                        // True when the old file already sits where the new file ends up: the new
                        // path for an enabled resource, or the new path plus ".disabled" for a
                        // disabled one. For example, old a-1.2.jar.disabled with new a-1.2.jar
                        // gives true, and the old path is then kept because it now holds the new
                        // file.
                        boolean replaced = oldResource.getPath().normalize().equals(oldResource.isEnabled() ? newFile : Paths.get(newFile + ".disabled"));

                        // Carry over the disabled state of the old file, then remove the old file
                        if (backend != null) {
                            // Each backend call is joined, so the rename finishes before the
                            // delete starts and any error surfaces in this catch.
                            if (!oldResource.isEnabled()) backend.getFileSystem().rename(newFile, Paths.get(newFile + ".disabled")).join();

                            if (!replaced) backend.getFileSystem().delete(Collections.singletonList(oldResource.getPath())).join();
                        } else {
                            // REPLACE_EXISTING lets the move overwrite an existing ".disabled"
                            // file of the same name.
                            if (!oldResource.isEnabled()) Files.move(newFile, Paths.get(newFile + ".disabled"), StandardCopyOption.REPLACE_EXISTING);

                            if (!replaced) Files.delete(oldResource.getPath());
                        }

                        // Runs on the common pool rather than updateCheckExecutor. Invalidating
                        // the cache here makes listings show the swapped files.
                        Rebase.get()
                                .getResourceManager()
                                .invalidateCache(instance);
                    } catch (Exception e) {
                        throw new CompletionException(e);
                    }
                });
    }

    /**
     * Installs the version, then lists the instance's resources to learn which project ids are
     * present. Each resolved dependency whose project is not yet there is then installed.
     * Dependency installs run in parallel, and the returned future fails if any of them fails.
     */
    public CompletableFuture<Void> installVersion(
            Instance instance, IResourceProvider provider, OnlineResourceVersion version, ResourceType type, BiConsumer<Long, Long> progressCallback) {

        return ResourceInstallationService.getInstance()
                .installResource(instance, provider, version, progressCallback)
                .thenCompose(
                        v -> Rebase.get()
                                .getResourceManager()
                                .getResources(instance)
                                .thenCompose(installed -> {
                                    Set<String> installedIds = installed.stream()
                                            .map(InstanceResource::getProjectId)
                                            .filter(Objects::nonNull)
                                            .collect(ConcurrentHashMap::newKeySet, Set::add, Set::addAll);

                                    // Adds the version's own project, so a dependency pointing
                                    // back at it is skipped.
                                    if (version.projectId != null) installedIds.add(version.projectId);

                                    return ResourceInstallationService.getInstance()
                                            .resolveDependencies(provider, version, instance)
                                            .thenCompose(deps -> {
                                                List<CompletableFuture<Void>> futures = new ArrayList<>();
                                                for (OnlineResourceVersion depVer : deps) {
                                                    // add returns false for an id already present, so a
                                                    // project listed twice among the dependencies is
                                                    // installed only once. Dependencies with a null
                                                    // project id are always installed.
                                                    if (depVer.projectId != null && !installedIds.add(depVer.projectId)) continue;
                                                    futures.add(ResourceInstallationService.getInstance()
                                                            .installResource(instance, provider, depVer, null));
                                                }
                                                return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
                                            });
                                }));
    }

    private CompletableFuture<Void> installDependencies(
            Instance instance,
            OnlineResourceVersion version,
            IResourceProvider provider,
            ResourceType type,
            Set<String> installedIds) {

        return CompletableFuture.completedFuture(null);
    }

    private CompletableFuture<Void> resolveAndInstallDependency(
            Instance instance,
            OnlineResourceVersion.Dependency dep,
            IResourceProvider provider,
            ResourceType type,
            Set<String> installedIds) {
        return CompletableFuture.completedFuture(null);
    }

    private CompletableFuture<BackupInfo> createBackup(Instance instance, String description, BackupManager backupManager, int retentionDays) {

        // retentionDays becomes the retention Duration, so 7 gives a 7-day Duration.
        return backupManager.createBackup(instance, description, List.of(), Duration.ofDays(retentionDays));
    }

    /**
     * Returns null when there is no backup. Otherwise each run of the runnable restores the
     * backup. On success it runs the refresh and shows an info notification through ScreenManager;
     * on failure it shows an error notification instead.
     */
    private Runnable createUndoAction(BackupInfo backupInfo, BackupManager backupManager, Runnable refreshCallback, String successMessage, String title) {
        if (backupInfo == null) return null;

        return () -> backupManager.restoreBackup(backupInfo)
                .thenRun(() -> ScreenManager.getInstance().execute(() -> {
                    if (refreshCallback != null) refreshCallback.run();

                    new Notification(title, successMessage, Notification.Type.INFO);
                }))
                .exceptionally(ex -> {
                    ScreenManager.getInstance().execute(() -> new Notification("Undo Failed", ex.getMessage(), Notification.Type.ERROR));

                    return null;
                });
    }

    /**
     * Starts restoring the backup without waiting for it, then rethrows. Because of the rethrow,
     * the caller's exceptionally stage completes the returned future exceptionally instead of with
     * null. The outcome of the restore is only logged, or followed by a refresh.
     */
    private void handleUpdateFailure(
            Throwable ex,
            BackupInfo backupInfo,
            BackupManager backupManager,
            Runnable refreshCallback) {
        if (backupInfo != null) {
            backupManager
                    .restoreBackup(backupInfo)
                    .whenComplete(
                            (res, err) -> {
                                if (err != null) Rebase.get().log("Auto-Restore Failed: " + err.getMessage());
                                else {
                                    if (refreshCallback != null) ScreenManager.getInstance().execute(refreshCallback);
                                }
                            });
        }

        throw new CompletionException(ex);
    }

    /**
     * Lists modpack versions ranked above the installed one. Without a modpack project id, a
     * provider name or a known provider, the result is an empty list. Two empty lists are passed
     * to the query in place of instance-based filters.
     */
    public CompletableFuture<List<OnlineResourceVersion>> getAvailableModpackUpdates(Instance instance) {
        if (instance.getModpackProjectId() == null || instance.getModpackProvider() == null) return CompletableFuture.completedFuture(Collections.emptyList());

        IResourceProvider provider =
                Rebase.get()
                        .getResourceProvider(instance.getModpackProvider());

        if (provider == null) return CompletableFuture.completedFuture(Collections.emptyList());

        return provider.getResourceVersions(instance.getModpackProjectId(), Collections.emptyList(), Collections.emptyList(), ResourceType.MODPACK)
                .thenApply(
                        versions -> {
                            VersionComparator versionComparator = new VersionComparator();
                            return versions.stream()
                                    .filter(v -> v != null && v.id != null && !v.id.equals(instance.getModpackVersionId()) && v.versionNumber != null)
                                    .filter(v -> versionComparator.compare(v.versionNumber, instance.getModpackVersionNumber()) > 0)
                                    .sorted(Comparator.comparing(v -> v.datePublished, Comparator.nullsLast(Comparator.reverseOrder())))
                                    .collect(Collectors.toList());
                        });
    }

    /**
     * A read-only live view, not a copy, so it reflects a check in progress and each clear.
     */
    public Map<String, OnlineResourceVersion> getAvailableUpdates() {
        return Collections.unmodifiableMap(availableUpdates);
    }

    /**
     * Like performUpdate, but for a list: one shared backup, all updates started together and
     * running concurrently, and one notification. Any single failure fails the whole future and
     * restores the one shared backup. progressCallback is called without a null check.
     */
    public CompletableFuture<Void> performBulkUpdate(
            Instance instance,
            List<UpdateInfo> updates,
            BiConsumer<String, Integer> progressCallback,
            Runnable refreshCallback,
            boolean backup,
            int retentionDays) {
        if (updates == null || updates.isEmpty()) return CompletableFuture.completedFuture(null);

        BackupManager backupManager = Rebase.get().getBackupManager();
        AtomicReference<BackupInfo> backupInfoRef = new AtomicReference<>();

        CompletableFuture<BackupInfo> backupFuture =
                backup
                        ? createBackup(
                        instance,
                        "Pre-Update backup for " + updates.size() + " resources",
                        backupManager,
                        retentionDays)
                        : CompletableFuture.completedFuture(null);

        return backupFuture
                .thenCompose(
                        backupInfo -> {
                            backupInfoRef.set(backupInfo);

                            int total = updates.size();

                            List<CompletableFuture<Void>> updateFutures = new ArrayList<>();

                            // The loop starts every update immediately, so the i/total count shows
                            // list position, not completion order.
                            for (int i = 0; i < total; i++) {
                                UpdateInfo updateInfo = updates.get(i);
                                int currentCount = i + 1;

                                BiConsumer<Long, Long> singleProgress = (current, max) -> {
                                    String text = String.format("Updating %s (%d/%d)...", updateInfo.resource.getName(), currentCount, total);

                                    // Integer division reports whole kilobytes: 1536 bytes shows
                                    // as 1 KB.
                                    if (max > 0) text += String.format(" %d/%d KB", current / 1024, max / 1024);

                                    // Completed share plus this item's fraction of one share. For
                                    // item 2 of 4 at 512 of 1024 KB: 25 + 50/4 = 37.5, cast to 37.
                                    // Because items run concurrently, successive calls can come
                                    // from different items.
                                    int percentage = (int) (((currentCount - 1) * 100.0 / total) + (max > 0 ? ((current * 100.0 / max) / total) : 0));

                                    progressCallback.accept(text, percentage);
                                };

                                // Initial report before each item starts: item 1 of 4 shows 0 and
                                // item 3 shows 50.
                                progressCallback.accept(String.format("Updating %s (%d/%d)...", updateInfo.resource.getName(), currentCount, total), (int) (((currentCount - 1) * 100.0 /  total)));

                                updateFutures.add(performUpdateInternal(instance, updateInfo.resource, updateInfo.newVersion, singleProgress));
                            }

                            return CompletableFuture.allOf(updateFutures.toArray(new CompletableFuture[0]))
                                    .thenRun(() -> {
                                        Runnable undoAction = createUndoAction(backupInfo, backupManager, refreshCallback, "All updated resources were restored.", "Bulk Update Undone");

                                        new Notification(
                                                "Update Complete",
                                                updates.size() + " resources updated successfully.",
                                                Notification.Type.SUCCESS,
                                                undoAction);
                                    });
                        })
                .exceptionally(
                        ex -> {
                            handleUpdateFailure(ex, backupInfoRef.get(), backupManager, refreshCallback);

                            return null;
                        });
    }

    /**
     * Compares the dot-separated numbers before the first "-", ignoring any "+" build suffix; text
     * after the first "-" is a pre-release tag. Examples: 1.10 > 1.9, 1.2 equals 1.2.0, 1.2-beta <
     * 1.2, and 1.2+build5 equals 1.2.
     */
    public static class VersionComparator implements Comparator<String> {
        @Override
        public int compare(String v1, String v2) {
            // null sorts below every version, and two nulls are equal.
            if (v1 == null || v2 == null) return Objects.equals(v1, v2) ? 0 : (v1 == null ? -1 : 1);

            String[] v1Parts = v1.split("-", 2);
            String[] v2Parts = v2.split("-", 2);

            // Splitting on "-" happens first, so in 1.0-rc1+b2 the main part is 1.0 and the tag
            // keeps "rc1+b2".
            String main1 = v1Parts[0].split("\\+")[0];
            String main2 = v2Parts[0].split("\\+")[0];

            String pre1 = v1Parts.length > 1 ? v1Parts[1] : null;
            String pre2 = v2Parts.length > 1 ? v2Parts[1] : null;

            try {
                String[] parts1 = main1.split("\\.");
                String[] parts2 = main2.split("\\.");

                int length = Math.max(parts1.length, parts2.length);
                for (int i = 0; i < length; i++) {
                    // Missing or empty parts count as 0, so "1..2" reads as 1, 0, 2 and "1.2"
                    // matches "1.2.0". Surrounding spaces are trimmed before parsing.
                    int p1 = i < parts1.length && !parts1[i].isEmpty() ? Integer.parseInt(parts1[i].trim()) : 0;
                    int p2 = i < parts2.length && !parts2[i].isEmpty() ? Integer.parseInt(parts2[i].trim()) : 0;
                    if (p1 < p2) return -1;
                    if (p1 > p2) return 1;
                }

                // A release ranks above a pre-release of the same version
                if (pre1 == null && pre2 != null) return 1;

                if (pre1 != null && pre2 == null) return -1;

                // Both tags present: they are compared as text, so alpha < beta < rc.
                if (pre1 != null) return pre1.compareTo(pre2);

                return 0;
            } catch (NumberFormatException e) {
                // Any part that is not an integer, such as "v1" or "1.a", makes the whole strings
                // compare as text.
                return v1.compareTo(v2);
            }
        }
    }

    /**
     * Keeps candidates with a non-null id, number and date whose id differs from currentVersionId.
     * It takes the highest by VersionComparator, with publish date breaking ties, and returns it
     * only if it ranks strictly above currentVersionNumber. Example: current 1.2.0 with candidates
     * 1.2.0, 1.3-beta and 1.3 yields 1.3; a second 1.2.0 alone yields empty.
     */
    public Optional<OnlineResourceVersion> findLatestVersion(List<OnlineResourceVersion> versions, String currentVersionId, String currentVersionNumber) {
        VersionComparator versionComparator = new VersionComparator();

        Optional<OnlineResourceVersion> latestAvailable =
                versions.stream().filter(v -> v != null && v.id != null && !v.id.equals(currentVersionId) && v.versionNumber != null && v.datePublished != null)
                        .max(Comparator.comparing((OnlineResourceVersion v) -> v.versionNumber, versionComparator)
                                .thenComparing(
                                        v -> {
                                            try {
                                                // An unparseable date is logged and counted as the
                                                // epoch, so among equal version numbers it loses to
                                                // any parsed later date.
                                                return Instant.parse(v.datePublished);
                                            } catch (DateTimeParseException e) {
                                                Rebase.get().log("Could not parse date: " + v.datePublished + " for version " + v.id);

                                                return Instant.EPOCH;
                                            }
                                        }));

        if (latestAvailable.isPresent() && versionComparator.compare(latestAvailable.get().versionNumber, currentVersionNumber) > 0) return latestAvailable;

        return Optional.empty();
    }

    private String getIgnoredUpdateKey(String projectId, String versionId) {
        return projectId + ":" + versionId;
    }

    /**
     * Writes the file only when the key is new, so ignoring the same version twice causes no
     * second write. The project stays in availableUpdates until the next check skips it.
     */
    public void ignoreUpdate(String projectId, String versionId) {
        if (ignoredUpdates.add(getIgnoredUpdateKey(projectId, versionId))) saveIgnoredUpdates();
    }

    private Instance resolveInstanceForQuery(Instance instance) {
        // "latest" instances are queried as the newest locally known release
        if (instance != null && "latest".equalsIgnoreCase(instance.getVersionId())) {
            // Picks the release whose release time is greatest, compared as text with nulls
            // lowest. With no local releases, "any" is used.
            String latestVersion = Rebase.get().getLocalBaseVersions().stream().filter((v) -> "release".equalsIgnoreCase(v.getType())).max(Comparator.comparing(GameVersion::getReleaseTime, Comparator.nullsFirst(String::compareTo))).map(GameVersion::getId).orElse("any");

            // The resolved id goes on a new Instance built from the original, and that new object
            // is what providers receive; the original reference is not changed here.
            Instance searchInstance = new Instance(instance, instance.getName());
            searchInstance.setVersionId(latestVersion);
            return searchInstance;
        }
        return instance;
    }
}
