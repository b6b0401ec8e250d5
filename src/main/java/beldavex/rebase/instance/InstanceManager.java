/*
 * Loads every saved instance at start-up and keeps the live list read through getLocalInstances.
 * The constructor reads each direct subfolder that holds instance.json once. Both createInstance
 * forms hand creation to the factory and pass the finished instance through register, which saves
 * it and adds it to the list. The copy-on-write list lets readers iterate while a creation
 * finishes on another thread.
 */
package beldavex.rebase.instance;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import beldavex.rebase.Rebase;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.util.Notification;

/** The instances under rootDir/instances, each saved as instance.json in its own folder. */
public class InstanceManager {
    private static final String INSTANCE_FILE = "instance.json";

    private final Path instancesDir;
    private final InstanceFactory factory = new InstanceFactory();
    private final List<Instance> instances = new CopyOnWriteArrayList<>();
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public InstanceManager(Path instancesDir) {
        this.instancesDir = instancesDir;
        // Without the folder there is nothing to load and the list starts empty.
        if (!Files.isDirectory(instancesDir)) return;
        try (Stream<Path> folders = Files.list(instancesDir)) {
            // Sorting by file path gives the same list order on every run; an unreadable file is
            // logged and skipped without stopping the rest.
            folders.map(folder -> folder.resolve(INSTANCE_FILE)).filter(Files::exists).sorted().forEach(file -> {
                try {
                    instances.add(gson.fromJson(Files.readString(file), Instance.class));
                } catch (Exception e) {
                    RebaseLogger.log("Could not read " + file + ": " + e.getMessage());
                }
            });
        } catch (IOException e) {
            RebaseLogger.log("Could not list " + instancesDir + ": " + e.getMessage());
        }
    }

    public static InstanceManager getInstance() {
        return Rebase.get().getInstanceManager();
    }

    public List<Instance> getLocalInstances() {
        return instances;
    }

    /** Creates a server from the template, showing progress in the notification, and registers it. */
    public CompletableFuture<Instance> createInstance(Instance template, Notification progressNotification) {
        return factory.createInstance(template, instancesDir, progressNotification).thenApply(this::register);
    }

    /** Creates a server from the template, writing progress to its logger, and registers it. */
    public CompletableFuture<Instance> createInstance(Instance template) {
        return factory.createInstanceWithLogger(template, instancesDir).thenApply(this::register);
    }

    private Instance register(Instance instance) {
        try {
            // Needs the factory to have set the path to an existing folder; a failed save is
            // logged and the instance is still registered for this run.
            Files.writeString(Path.of(instance.getPath(), INSTANCE_FILE), gson.toJson(instance));
        } catch (IOException e) {
            RebaseLogger.log("Could not save instance " + instance.getName() + ": " + e.getMessage());
        }
        // Replacing by path keeps one entry per folder when an instance is created again in the
        // same place.
        instances.removeIf(known -> known.getPath().equals(instance.getPath()));
        instances.add(instance);
        return instance;
    }
}
