/*
 * Builds the "Game Version" settings section for one instance and keeps its linked dropdowns
 * consistent with that instance and with an optional map of remote variables. Client instances get
 * a game version, a mod loader and a loader version; server instances get a game version, server
 * software and a build. A change in one dropdown is written into the instance, mirrored into the
 * VERSION, SOFTWARE or BUILD keys, and cascades down: software reloads supported versions, and
 * version reloads builds or loader versions. Lists arrive from async lookups whose results are
 * applied on the screen manager's executor, and most are dropped if the software or version
 * changed in the meantime. getSettings must run first, because the update methods return early
 * while their dropdowns are still null.
 */
package beldavex.rebase.settings.controllers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import beldavex.rebase.Rebase;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceFactory;
import beldavex.rebase.instance.loaders.ModLoader;
import beldavex.rebase.instance.loaders.ModLoaderVersion;
import beldavex.rebase.minecraft.GameVersion;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.TabSwitchWidget;

public class VersionSettingsController {
    /**
     * Compared against the normalized software type: Velocity takes its version list from the
     * fetched server versions instead of the local base versions.
     */
    private static final String VELOCITY_TYPE = "VELOCITY";

    private final Instance instance;
    /**
     * Source of the async server type, server version and server build lookups; each result is
     * applied through ScreenManager's executor.
     */
    private final InstanceFactory instanceFactory = new InstanceFactory();
    /**
     * Fetched software types keyed by normalized type, refilled in case-insensitive type order so
     * the LinkedHashMap hands the dropdown a sorted list; it is left untouched when a fetch fails
     * or returns nothing.
     */
    private final Map<String, ServerSoftwareInfo> serverSoftwareInfos = new LinkedHashMap<>();
    /**
     * Version id to descriptor for the selected software; when non-empty it limits the version
     * list to supported ids and supplies each version's latest build.
     */
    private final Map<String, InstanceFactory.ServerVersionDescriptor> serverVersionInfos = new LinkedHashMap<>();
    /**
     * Build number to display label used by formatServerBuildName; it is cleared whenever builds
     * reload or a Velocity version list comes back empty.
     */
    private final Map<String, String> serverBuildDisplayNames = new LinkedHashMap<>();
    /**
     * These stay null until getSettings runs, and only one of serverBuildDropdown and
     * modLoaderVersionDropdown is created, depending on whether the instance is a server.
     */
    private DropDownWidget<GameVersion> versionDropdown;
    private DropDownWidget<String> serverSoftwareDropdown;
    private DropDownWidget<String> serverBuildDropdown;
    private DropDownWidget<ModLoaderVersion> modLoaderVersionDropdown;

    /**
     * Row widgets whose hidden text carries status such as "Refreshing", "No builds" or "Not
     * applicable".
     */
    private MountableButtonWidget softwareWidget;
    private MountableButtonWidget versionWidget;
    private MountableButtonWidget loaderVersionWidget;

    /**
     * Constant order must match the tab labels in getSettings, since the tab index is used as an
     * ordinal; names are compared case-insensitively with GameVersion types.
     */
    private enum VersionFilterType {
        RELEASE,
        SNAPSHOT,
        BETA,
        ALPHA
    }

    /**
     * Also stamped as the type of the synthetic Velocity versions built in toSyntheticGameVersion.
     */
    private VersionFilterType currentFilter = VersionFilterType.RELEASE;
    /**
     * Held by reference and edited in place, so every later selection writes back into the
     * caller's map; null means nothing is mirrored.
     */
    private Map<String, String> remoteVariables;

    // связывание с переменными сервера
    public void bindToRemoteVariables(Map<String, String> variables) {
        // The map is kept even when null or when the instance is null; its values are applied to
        // the instance only when both are present.
        this.remoteVariables = variables;

        if (variables != null && instance != null) {
            // VERSION
            String version = normalizeRemoteValue(variables.get("VERSION"));
            // Blank values and "latest" in any case leave the stored version id unchanged; "
            // 1.20.1 " is trimmed to "1.20.1" and stored.
            if (version != null && !"latest".equalsIgnoreCase(version)) {
                instance.setVersionId(version);
            }

            // SOFTWARE
            String software = normalizeServerSoftwareType(variables.get("SOFTWARE"));
            if (instance.isServer()) {
                if (software != null) instance.setServerSoftwareType(software);
                // BUILD is applied even when it is missing: absent, blank, "latest" or "Loading"
                // all clear the stored build number to null.
                instance.setServerBuildNumber(normalizeServerBuildNumber(variables.get("BUILD")));
            } else {
                if (software != null) {
                    try {
                        // For clients SOFTWARE is read as a ModLoader constant name after
                        // normalization, so "fabric" becomes "FABRIC"; a name that matches no
                        // constant throws and the loader stays as it was.
                        ModLoader loader = ModLoader.valueOf(software);
                        instance.setModLoader(loader);
                    } catch (IllegalArgumentException ignored) {}
                }
            }
        }
    }

    public VersionSettingsController(Instance instance) {
        this.instance = instance;
    }

    /**
     * Rows are added in a fixed order (filter, version, software or loader, build or loader
     * version) and all callbacks are wired before the lists are first populated at the end.
     */
    public List<Setting> getSettings() {
        Setting.Builder builder = new Setting.Builder("Game Version");

        TabSwitchWidget versionFilter = new TabSwitchWidget.Builder()
                .options(Arrays.asList("Release", "Snapshot", "Beta", "Alpha"))
                .onChange(index -> {
                    // The tab index picks the enum constant by ordinal, so index 2 selects BETA;
                    // the version list is then rebuilt for that type.
                    this.currentFilter = VersionFilterType.values()[index];
                    updateVersionDropdown();
                })
                .size(200, 20)
                .build();

        MountableButtonWidget filterWidget = new MountableButtonWidget.Builder("Version Type")
                .description("Filter Minecraft versions by release type.")
                .addWidget(versionFilter)
                .build();

        builder.addRow("", true, 30, filterWidget);

        // Starts empty; updateVersionDropdown fills it once all the rows exist.
        versionDropdown = new DropDownWidget.Builder<>(new ArrayList<>())
                .displayFunction(GameVersion::getId)
                .size(200, 20)
                .itemHeight(14)
                .build();

        versionDropdown.setOnSelectionChanged(gv -> {
            // A null selection is ignored, so clearing the list does not wipe the stored version
            // id.
            if (gv == null) return;
            instance.setVersionId(gv.getId());

            // обновляем переменную
            if (remoteVariables != null) {
                remoteVariables.put("VERSION", gv.getId());
            }

            // The next list depends on the chosen version: server builds for servers, loader
            // versions for clients.
            if (isServerInstance()) {
                refreshServerBuilds();
            } else {
                updateModLoaderVersions();
            }
        });

        versionWidget = new MountableButtonWidget.Builder("Minecraft Version")
                .description("Select the Minecraft version.")
                .addWidget(versionDropdown)
                .build();

        builder.addRow("", true, 30, versionWidget);

        if (isServerInstance()) {
            String selectedType = normalizeServerSoftwareType(instance.getServerSoftwareType());
            // Starts with only the stored type, so the current choice shows until
            // refreshServerSoftwareTypes fetches the full list.
            serverSoftwareDropdown = new DropDownWidget.Builder<>(new ArrayList<>(selectedType == null ? List.of() : List.of(selectedType)))
                    .displayFunction(this::formatServerSoftwareName)
                    .selectedItem(selectedType)
                    .size(200, 20)
                    .itemHeight(14)
                    .build();
            serverSoftwareDropdown.setOnSelectionChanged(type -> applyServerSoftwareSelection(type));

            softwareWidget = new MountableButtonWidget.Builder("Server Software")
                    .description("Select server software.")
                    .addWidget(serverSoftwareDropdown)
                    .build();
        } else {
            // Every ModLoader constant is offered, including VANILLA, which disables the loader
            // version row.
            List<ModLoader> modLoaders = Arrays.asList(ModLoader.values());
            DropDownWidget<ModLoader> loaderDropdown = new DropDownWidget.Builder<>(modLoaders)
                    .displayFunction(Enum::toString)
                    .selectedItem(instance.getModLoader())
                    .size(200, 20)
                    .build();
            loaderDropdown.setOnSelectionChanged(loader -> {
                instance.setModLoader(loader);
                // обновляем переменную
                if (remoteVariables != null) {
                    // The loader name is uppercased before it is stored, matching the uppercase
                    // form that bindToRemoteVariables produces before calling valueOf.
                    remoteVariables.put("SOFTWARE", loader.name().toUpperCase(Locale.ROOT));
                }
                updateModLoaderVersions();
            });

            softwareWidget = new MountableButtonWidget.Builder("Mod Loader")
                    .description("Select the mod loader.")
                    .addWidget(loaderDropdown)
                    .build();
        }
        builder.addRow("", true, 30, softwareWidget);

        if (isServerInstance()) {
            serverBuildDropdown = new DropDownWidget.Builder<>(new ArrayList<>())
                    .displayFunction(this::formatServerBuildName)
                    .size(200, 20)
                    .itemHeight(14)
                    .build();
            // Disabled until refreshServerBuilds has a real build list.
            serverBuildDropdown.active = false;
            serverBuildDropdown.setOnSelectionChanged(build -> {
                // The "Loading" placeholder and "latest" both normalize to null, so selecting them
                // clears the stored build number.
                instance.setServerBuildNumber(normalizeServerBuildNumber(build));
                if (remoteVariables != null) {
                    // A null selection is mirrored as "latest" rather than removing the key.
                    remoteVariables.put("BUILD", build != null ? build : "latest");
                }
            });

            loaderVersionWidget = new MountableButtonWidget.Builder("Build")
                    .description("Select the server build.")
                    .addWidget(serverBuildDropdown)
                    .build();
        } else {
            modLoaderVersionDropdown = new DropDownWidget.Builder<>(new ArrayList<>())
                    .displayFunction(ModLoaderVersion::getDisplayName)
                    .size(200, 20)
                    .build();
            modLoaderVersionDropdown.active = false;
            modLoaderVersionDropdown.setOnSelectionChanged(v -> {
                // Placeholder entries carry an empty version string, so choosing "Loading..." or
                // "No versions available" is never stored.
                if (v == null || v.getVersion() == null || v.getVersion().isEmpty()) return;
                instance.setModLoaderVersion(v.getVersion());
                if (remoteVariables != null) {
                    // For clients BUILD is reset to "latest" on every loader version pick; the
                    // loader version itself is not mirrored.
                    remoteVariables.put("BUILD", "latest");
                }
            });

            loaderVersionWidget = new MountableButtonWidget.Builder("Loader Version")
                    .description("Select the specific mod loader version.")
                    .addWidget(modLoaderVersionDropdown)
                    .build();
        }
        builder.addRow("", true, 30, loaderVersionWidget);


        // For servers, the version list is filled first from local versions with no support filter
        // (serverVersionInfos is still empty), then the async software and version fetches
        // repopulate it when they complete.
        updateVersionDropdown();
        if (isServerInstance()) {
            updateServerSoftwareDropdown();
            refreshServerSoftwareTypes();
            refreshServerVersions();
        }
        return List.of(builder.build());
    }

    private void updateVersionDropdown() {
        // Does nothing before getSettings has created the dropdown.
        if (versionDropdown == null || instance == null) return;
        if (isVelocityServer()) {
            updateVelocityVersionDropdown();
            return;
        }

        // Newest release first, with versions lacking a release time at the end.
        List<GameVersion> allVersions = Rebase.get().getLocalBaseVersions().stream()
                .sorted(Comparator.comparing(GameVersion::getReleaseTime, Comparator.nullsLast(Comparator.reverseOrder())))
                .collect(Collectors.toList());

        List<GameVersion> filtered = allVersions.stream()
                .filter(v -> v.getType().equalsIgnoreCase(currentFilter.name()))
                .collect(Collectors.toList());

        // While serverVersionInfos is empty (before the first fetch, or after a failed one maps to
        // an empty result) no support filtering is done.
        if (isServerInstance() && !serverVersionInfos.isEmpty()) {
            filtered = filtered.stream()
                    .filter(this::isVersionSupportedForSelectedSoftware)
                    .collect(Collectors.toList());
        }

        // The preferred version is written back to the instance, so switching type tabs can change
        // the stored version id.
        GameVersion preferredVersion = resolvePreferredVersion(filtered, allVersions);
        versionDropdown.setItems(filtered, preferredVersion);
        if (preferredVersion != null) {
            instance.setVersionId(preferredVersion.getId());
            if (remoteVariables != null) {
                remoteVariables.put("VERSION", preferredVersion.getId());
            }
        }

        if (isServerInstance()) {
            // With no supported versions the dropdown, stored build, VERSION key and build row are
            // all cleared and the build fetch is skipped.
            if (filtered.isEmpty()) {
                versionDropdown.setItems(List.of(), null);
                instance.setServerBuildNumber(null);
                if (remoteVariables != null) {
                    remoteVariables.remove("VERSION");
                    remoteVariables.put("BUILD", "latest");
                }
                if (versionWidget != null) versionWidget.setHiddenText("No supported versions");
                if (serverBuildDropdown != null) {
                    serverBuildDropdown.setItems(List.of(), null);
                    serverBuildDropdown.active = false;
                }
                if (loaderVersionWidget != null) loaderVersionWidget.setHiddenText("No builds");
                return;
            }
            if (versionWidget != null) versionWidget.setHiddenText("");
            // Builds depend on the newly chosen version, so they are reloaded after every rebuild
            // of a non-empty server list.
            refreshServerBuilds();
            return;
        }

        // Client path: loader versions follow the version that was just chosen.
        updateModLoaderVersions();
    }


    /**
     * Loads loader versions for the instance's current loader and version; only client instances
     * that already have the loader version dropdown get past the guards.
     */
    private void updateModLoaderVersions() {
        if (versionDropdown == null || instance == null) return;

        if (isServerInstance()) {
            return;
        }

        if (modLoaderVersionDropdown == null) {
            return;
        }

        ModLoader selectedLoader = instance.getModLoader();
        String mcVersion = instance.getVersionId();

        // VANILLA, or no chosen version, has nothing to list, so the row is emptied, disabled and
        // marked "Not applicable".
        if (selectedLoader == ModLoader.VANILLA || mcVersion == null || mcVersion.isEmpty()) {
            modLoaderVersionDropdown.setItems(List.of(), null);
            modLoaderVersionDropdown.active = false;
            if (loaderVersionWidget != null) loaderVersionWidget.setHiddenText("Not applicable");
            return;
        }

        // A disabled placeholder is shown while the fetch runs; its empty version string keeps it
        // from being stored.
        ModLoaderVersion loadingPlaceholder = new ModLoaderVersion(selectedLoader, "Loading...", "");
        modLoaderVersionDropdown.setItems(List.of(loadingPlaceholder), loadingPlaceholder);
        modLoaderVersionDropdown.active = false;

        if (loaderVersionWidget != null) loaderVersionWidget.setHiddenText("");

        // The lookup runs on the common pool, and the result is applied on the screen manager's
        // executor, where the widgets are updated.
        CompletableFuture.supplyAsync(() -> Rebase.get().getModLoaderVersions(selectedLoader, mcVersion))
                .thenAcceptAsync(versions -> {
                    // Stale-result guard: if the loader or version changed while fetching, this
                    // result is dropped so it cannot overwrite a newer list.
                    if (instance.getModLoader() != selectedLoader) return;
                    if (!instance.getVersionId().equals(mcVersion)) return;

                    if (versions == null || versions.isEmpty()) {
                        ModLoaderVersion emptyPlaceholder = new ModLoaderVersion(selectedLoader, "No versions available", "");
                        modLoaderVersionDropdown.setItems(List.of(emptyPlaceholder), emptyPlaceholder);
                        modLoaderVersionDropdown.active = false;
                        return;
                    }

                    // Keeps the stored loader version when the fetched list contains it, otherwise
                    // takes the first entry, and writes the choice back to the instance.
                    String currentVersion = instance.getModLoaderVersion();
                    ModLoaderVersion selected = versions.stream()
                            .filter(v -> v.getVersion().equals(currentVersion))
                            .findFirst()
                            .orElse(versions.isEmpty() ? null : versions.getFirst());

                    modLoaderVersionDropdown.setItems(versions, selected);
                    modLoaderVersionDropdown.active = true;
                    if (selected != null) {
                        instance.setModLoaderVersion(selected.getVersion());
                    }
                }, ScreenManager.getInstance()::execute);
    }

    private boolean isServerInstance() {
        return instance != null && instance.isServer();
    }

    /**
     * Shows the fetched types plus the stored type; a stored "MY_FORK" missing from the fetched
     * list is put first so the current selection remains visible.
     */
    private void updateServerSoftwareDropdown() {
        if (!isServerInstance() || serverSoftwareDropdown == null) return;

        String selectedType = normalizeServerSoftwareType(instance.getServerSoftwareType());
        List<String> options = new ArrayList<>(serverSoftwareInfos.keySet());
        if (selectedType != null && !options.contains(selectedType)) {
            options.addFirst(selectedType);
        }
        serverSoftwareDropdown.setItems(options, selectedType);
    }

    private void refreshServerSoftwareTypes() {
        if (!isServerInstance() || serverSoftwareDropdown == null) return;

        if (softwareWidget != null) {
            softwareWidget.setHiddenText("Refreshing");
        }

        // A failed fetch becomes an empty map, which leaves the cached software list as it was.
        instanceFactory.getServerTypes()
                .exceptionally(error -> Map.of())
                .thenAcceptAsync(types -> {
                    if (!types.isEmpty()) {
                        serverSoftwareInfos.clear();
                        types.values().stream()
                                .sorted(Comparator.comparing(InstanceFactory.ServerTypeDescriptor::type, String.CASE_INSENSITIVE_ORDER))
                                .forEach(type -> serverSoftwareInfos.put(type.type(), new ServerSoftwareInfo(type.type(), type.categories(), type.compatibility())));
                    }

                    if (softwareWidget != null) {
                        softwareWidget.setHiddenText("");
                    }
                    updateServerSoftwareDropdown();
                    // Re-applying the stored type after the fetch lets applyServerSoftware receive
                    // the fetched categories and compatibility, and it also starts a server
                    // version refresh.
                    applyServerSoftwareSelection(normalizeServerSoftwareType(instance.getServerSoftwareType()));
                }, ScreenManager.getInstance()::execute);
    }

    /**
     * Normalizes the type, stores it on the instance, mirrors it to SOFTWARE and reloads the
     * supported versions; null or blank input does nothing.
     */
    private void applyServerSoftwareSelection(String type) {
        String normalizedType = normalizeServerSoftwareType(type);
        if (normalizedType == null) return;
        ServerSoftwareInfo info = serverSoftwareInfos.get(normalizedType);
        // Known types carry fetched categories and compatibility; a type absent from the cache is
        // stored by name only.
        if (info != null) {
            instance.applyServerSoftware(normalizedType, info.categories(), info.compatibility());
        } else {
            instance.setServerSoftwareType(normalizedType);
        }
        // обновляем переменную
        if (remoteVariables != null) {
            remoteVariables.put("SOFTWARE", normalizedType);
        }
        refreshServerVersions();
    }

    private void refreshServerVersions() {
        if (!isServerInstance()) return;

        String serverType = normalizeServerSoftwareType(instance.getServerSoftwareType());
        if (serverType == null || serverType.isBlank()) return;

        if (versionWidget != null) {
            versionWidget.setHiddenText("Refreshing");
        }

        // A failed fetch becomes an empty map, which clears serverVersionInfos and so turns the
        // support filter off for this software.
        instanceFactory.getServerVersions(serverType)
                .exceptionally(error -> Map.of())
                .thenAcceptAsync(versions -> {
                    // Stale-result guard, as for builds: versions fetched for an earlier software
                    // are ignored so they cannot replace the current list.
                    if (!Objects.equals(normalizeServerSoftwareType(instance.getServerSoftwareType()), serverType)) return;
                    // The map is replaced rather than merged, so ids from a previous software
                    // never linger.
                    serverVersionInfos.clear();
                    serverVersionInfos.putAll(versions);
                    if (versionWidget != null) {
                        versionWidget.setHiddenText("");
                    }
                    // Rebuilding the version list also triggers the build reload for the resulting
                    // version.
                    updateVersionDropdown();
                }, ScreenManager.getInstance()::execute);
    }

    private void refreshServerBuilds() {
        // Loads builds for the current software and version and picks one; the result is applied
        // only if neither changed during the fetch.
        if (!isServerInstance() || serverBuildDropdown == null) return;

        String serverType = normalizeServerSoftwareType(instance.getServerSoftwareType());
        String mcVersion = normalizeRemoteValue(instance.getVersionId());
        // Without a software type or version there is nothing to look up, so the build row is
        // cleared and BUILD falls back to "latest".
        if (serverType == null || mcVersion == null) {
            serverBuildDropdown.setItems(List.of(), null);
            serverBuildDropdown.active = false;
            instance.setServerBuildNumber(null);
            if (loaderVersionWidget != null) loaderVersionWidget.setHiddenText("No builds");
            if (remoteVariables != null) {
                remoteVariables.put("BUILD", "latest");
            }
            return;
        }

        serverBuildDropdown.active = false;
        // The "Loading" placeholder normalizes to null, so formatServerBuildName displays it as
        // "Latest" and a selection of it stores no build number.
        serverBuildDropdown.setItems(List.of("Loading"), "Loading");
        if (loaderVersionWidget != null) loaderVersionWidget.setHiddenText("");

        // A failed lookup maps to null, kept distinct from an empty list so the two cases are
        // handled differently below.
        instanceFactory.getServerBuilds(serverType, mcVersion)
                .exceptionally(error -> null)
                .thenAcceptAsync(builds -> {
                    if (!Objects.equals(normalizeServerSoftwareType(instance.getServerSoftwareType()), serverType)) return;
                    if (!Objects.equals(instance.getVersionId(), mcVersion)) return;
                    if (builds == null || builds.isEmpty()) {
                        serverBuildDisplayNames.clear();
                        serverBuildDropdown.setItems(List.of(), null);
                        serverBuildDropdown.active = false;
                        if (loaderVersionWidget != null) loaderVersionWidget.setHiddenText("No builds");
                        // A failed lookup keeps the stored build; only an empty list resets it.
                        if (builds == null) return;
                        instance.setServerBuildNumber(null);
                        if (remoteVariables != null) {
                            remoteVariables.put("BUILD", "latest");
                        }
                        return;
                    }

                    serverBuildDisplayNames.clear();
                    // Display names are cached before the items are set, so formatServerBuildName
                    // can label the new entries.
                    builds.forEach(build -> serverBuildDisplayNames.put(build.buildNumber(), build.displayName()));

                    List<String> items = builds.stream()
                            .map(InstanceFactory.ServerBuildDescriptor::buildNumber)
                            .toList();
                    // The chosen build is written to the instance and to BUILD, with a null choice
                    // mirrored as "latest".
                    String selectedBuild = resolvePreferredBuild(mcVersion, items);
                    serverBuildDropdown.setItems(items, selectedBuild);
                    serverBuildDropdown.active = true;
                    instance.setServerBuildNumber(normalizeServerBuildNumber(selectedBuild));
                    if (remoteVariables != null) {
                        remoteVariables.put("BUILD", selectedBuild != null ? selectedBuild : "latest");
                    }
                    if (loaderVersionWidget != null) {
                        loaderVersionWidget.setHiddenText(selectedBuild == null ? "Latest build" : "");
                    }
                }, ScreenManager.getInstance()::execute);
    }

    /**
     * A version counts as supported only if the fetched map has a descriptor for its id marked
     * supported; unknown ids are excluded.
     */
    private boolean isVersionSupportedForSelectedSoftware(GameVersion version) {
        if (version == null) return false;
        InstanceFactory.ServerVersionDescriptor descriptor = serverVersionInfos.get(version.getId());
        return descriptor != null && descriptor.supported();
    }

    /**
     * Keeps the stored version when it is still listed, otherwise picks the filtered entry nearest
     * to it in the newest-first order; with allVersions [A, B, C, D], stored C and filtered [A,
     * D], the distances are 2 and 1, so D is chosen.
     */
    private GameVersion resolvePreferredVersion(List<GameVersion> filtered, List<GameVersion> allVersions) {
        if (filtered.isEmpty()) return null;

        // The stored version is looked up in the full list so its position is known even when the
        // filter hides it; an id absent from the local list falls through to the first filtered
        // entry.
        GameVersion current = allVersions.stream()
                .filter(version -> version.getId().equals(instance.getVersionId()))
                .findFirst()
                .orElse(null);
        if (current != null && filtered.stream().anyMatch(version -> version.getId().equals(current.getId()))) {
            return current;
        }

        if (current != null) {
            int currentIndex = allVersions.indexOf(current);
            if (currentIndex >= 0) {
                GameVersion closest = filtered.stream()
                        .min(Comparator.comparingInt(version -> Math.abs(allVersions.indexOf(version) - currentIndex)))
                        .orElse(null);
                if (closest != null) {
                    return closest;
                }
            }
        }

        return filtered.getFirst();
    }

    /**
     * Preference order is the stored build, then the descriptor's latest build for this version,
     * then the first fetched build.
     */
    private String resolvePreferredBuild(String mcVersion, List<String> items) {
        if (items.isEmpty()) return null;

        String currentBuild = normalizeServerBuildNumber(instance.getServerBuildNumber());
        if (currentBuild != null && items.contains(currentBuild)) {
            return currentBuild;
        }

        InstanceFactory.ServerVersionDescriptor versionDescriptor = serverVersionInfos.get(mcVersion);
        String latestBuild = versionDescriptor != null ? normalizeServerBuildNumber(versionDescriptor.latestBuild()) : null;
        if (latestBuild != null && items.contains(latestBuild)) {
            return latestBuild;
        }

        return items.getFirst();
    }

    private String normalizeServerBuildNumber(String build) {
        // Null, blank, "latest" and the "Loading" placeholder all mean "no specific build"; "  512
        // " becomes "512".
        if (build == null || build.isBlank() || "latest".equalsIgnoreCase(build) || "Loading".equalsIgnoreCase(build)) {
            return null;
        }
        return build.trim();
    }

    /**
     * A cached display name is used when present; otherwise the build number itself is shown.
     */
    private String formatServerBuildName(String build) {
        String normalized = normalizeServerBuildNumber(build);
        if (normalized == null) {
            return "Latest";
        }
        return serverBuildDisplayNames.getOrDefault(normalized, normalized);
    }

    private String formatServerSoftwareName(String type) {
        String normalized = normalizeServerSoftwareType(type);
        if (normalized == null) {
            return "Unknown";
        }
        // Names with irregular capitalization are mapped explicitly; the rest are title-cased per
        // underscore-separated word, so "PAPER_SPIGOT" becomes "Paper Spigot" and empty pieces
        // from doubled underscores are dropped.
        return switch (normalized) {
            case "NEOFORGE" -> "NeoForge";
            case "BUNGEECORD" -> "BungeeCord";
            case "CRAFTBUKKIT" -> "CraftBukkit";
            case "LEGACY_FABRIC" -> "Legacy Fabric";
            case "DIVINEMC" -> "DivineMC";
            case "ASPAPER" -> "AsPaper";
            case "LOOHP_LIMBO" -> "Loohp Limbo";
            case "NANOLIMBO" -> "NanoLimbo";
            default -> {
                String[] parts = normalized.split("_");
                yield Arrays.stream(parts)
                        .filter(part -> !part.isBlank())
                        .map(part -> part.substring(0, 1).toUpperCase(Locale.ROOT) + part.substring(1).toLowerCase(Locale.ROOT))
                        .collect(Collectors.joining(" "));
            }
        };
    }

    /**
     * Trims, then turns hyphens and spaces into underscores and uppercases, so " legacy-fabric "
     * becomes "LEGACY_FABRIC".
     */
    private String normalizeServerSoftwareType(String value) {
        String normalized = normalizeRemoteValue(value);
        if (normalized == null) return null;
        return normalized.replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT);
    }

    private boolean isVelocityServer() {
        return VELOCITY_TYPE.equals(normalizeServerSoftwareType(instance.getServerSoftwareType()));
    }

    /**
     * Velocity versions come only from the fetched descriptors marked supported; they are stamped
     * with the current tab's type in toSyntheticGameVersion, so no type filter is applied to them
     * here.
     */
    private void updateVelocityVersionDropdown() {
        List<GameVersion> filtered = serverVersionInfos.values().stream()
                .filter(version -> version != null && version.supported())
                .map(this::toSyntheticGameVersion)
                .sorted(Comparator.comparing(GameVersion::getReleaseTime, Comparator.nullsLast(Comparator.reverseOrder())))
                .toList();

        GameVersion preferredVersion = resolvePreferredVelocityVersion(filtered);
        versionDropdown.setItems(filtered, preferredVersion);
        if (preferredVersion != null) {
            instance.setVersionId(preferredVersion.getId());
            if (remoteVariables != null) {
                remoteVariables.put("VERSION", preferredVersion.getId());
            }
        }

        // The empty case mirrors updateVersionDropdown's server branch and also clears the cached
        // build display names.
        if (filtered.isEmpty()) {
            versionDropdown.setItems(List.of(), null);
            instance.setServerBuildNumber(null);
            serverBuildDisplayNames.clear();
            if (remoteVariables != null) {
                remoteVariables.remove("VERSION");
                remoteVariables.put("BUILD", "latest");
            }
            if (versionWidget != null) versionWidget.setHiddenText("No supported versions");
            if (serverBuildDropdown != null) {
                serverBuildDropdown.setItems(List.of(), null);
                serverBuildDropdown.active = false;
            }
            if (loaderVersionWidget != null) loaderVersionWidget.setHiddenText("No builds");
            return;
        }

        if (versionWidget != null) versionWidget.setHiddenText("");
        refreshServerBuilds();
    }

    /**
     * Builds a GameVersion from a server descriptor, using its version string as both id and name
     * and its creation time as release time so the newest-first sort works.
     */
    private GameVersion toSyntheticGameVersion(InstanceFactory.ServerVersionDescriptor descriptor) {
        GameVersion version = new GameVersion(
                descriptor.version(),
                currentFilter.name(),
                descriptor.version(),
                instance.getModLoader(),
                "",
                null
        );
        version.setReleaseTime(descriptor.created());
        return version;
    }

    /**
     * Keeps the stored version on an exact id match, otherwise takes the first and therefore
     * newest entry.
     */
    private GameVersion resolvePreferredVelocityVersion(List<GameVersion> filtered) {
        if (filtered.isEmpty()) return null;

        String currentVersion = normalizeRemoteValue(instance.getVersionId());
        if (currentVersion != null) {
            GameVersion exact = filtered.stream()
                    .filter(version -> currentVersion.equals(version.getId()))
                    .findFirst()
                    .orElse(null);
            if (exact != null) {
                return exact;
            }
        }

        return filtered.getFirst();
    }

    /**
     * Trims surrounding whitespace; null or blank input yields null, which the callers treat as
     * "not set".
     */
    private String normalizeRemoteValue(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return value.trim();
    }

    /**
     * Per-type data cached from the software fetch and passed to applyServerSoftware when that
     * type is selected.
     */
    private record ServerSoftwareInfo(String type, List<String> categories, List<String> compatibility) {
    }
}
