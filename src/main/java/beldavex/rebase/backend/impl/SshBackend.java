/*
 * Backs an instance that lives on an SSH host, through one SSHManager built from the instance's
 * backend credentials. File operations and uploads run as blocking calls on Executors.IO through
 * the private run helper, which turns an IOException into a failed future. downloadFile fetches to
 * a local temporary file and then uploads it; listResourceEntries asks the remote agent for an
 * index, prunes it to the instance's resource folders, caches it locally and returns one folder's
 * entries.
 */
package beldavex.rebase.backend.impl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import beldavex.rebase.Rebase;
import beldavex.rebase.backend.BackendFeature;
import beldavex.rebase.backend.BackendFileSystem;
import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.backend.feature.NetworkTransferFeature;
import beldavex.rebase.backend.feature.ResourceIndexFeature;
import beldavex.rebase.backend.feature.TerminalFeature;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.ResourceDirectoryResolver;
import beldavex.rebase.util.Executors;
import beldavex.rebase.util.agent.RemoteAgentManager;
import beldavex.rebase.util.ssh.RemoteHost;
import beldavex.rebase.util.ssh.SSHManager;
import beldavex.rescreen.util.HttpUtils;

/**
 * An instance on an SSH host. Files are handled over SFTP; it offers a terminal, downloads onto the
 * host, and an index of the instance's resources made by the remote agent.
 */
public class SshBackend implements ServerBackend, BackendFileSystem, NetworkTransferFeature, ResourceIndexFeature {
    private final SSHManager sshManager;
    private final Instance instance;
    /**
     * One agent manager per backend, used by every listResourceEntries call.
     */
    private final RemoteAgentManager agentManager = new RemoteAgentManager();

    public SshBackend(Instance instance) {
        Map<String, String> credentials = instance.getBackendConfig().credentials;
        this.instance = instance;
        // The port defaults to 22 when absent, and a non-numeric port throws NumberFormatException
        // here; missing credentials reach RemoteHost as null.
        this.sshManager = new SSHManager(new RemoteHost(credentials.get("host"), Integer.parseInt(credentials.getOrDefault("port", "22")),
                credentials.get("username"), credentials.get("password"), credentials.get("privateKey")));
    }

    public SSHManager getSshManager() {
        return sshManager;
    }

    @Override
    public void connect() throws IOException {
        // Connects only when not yet connected, so downloadFile and listResourceEntries can call
        // it before each use.
        if (!sshManager.isConnected()) sshManager.connectSFTPSync();
    }

    @Override
    public BackendFileSystem getFileSystem() {
        return this;
    }

    @Override
    public <T extends BackendFeature> Optional<T> getFeature(Class<T> type) {
        // A TerminalFeature is a new SshTerminalFeature on each call; NetworkTransferFeature and
        // ResourceIndexFeature return this backend itself, and any other type gives empty.
        if (type == TerminalFeature.class) return Optional.of(type.cast(new SshTerminalFeature(sshManager, instance)));
        return type.isInstance(this) ? Optional.of(type.cast(this)) : Optional.empty();
    }

    @Override
    public CompletableFuture<Void> rename(Path from, Path to) {
        return run(() -> {
            // SFTP refuses to rename onto an existing file; like the local move, this replaces it.
            if (sshManager.remoteFileExists(remote(to))) sshManager.getSftpClient().rm(remote(to));
            sshManager.renameRemoteFile(remote(from), remote(to));
        });
    }

    @Override
    public CompletableFuture<Void> delete(List<Path> paths) {
        return run(() -> {
            // Removes each path in turn; the first failure stops the rest and fails the future.
            for (Path path : paths) sshManager.getSftpClient().rm(remote(path));
        });
    }

    /** Downloads here, then copies the file to remotePath over SFTP. */
    @Override
    public CompletableFuture<Void> downloadFile(String url, Path remotePath, BiConsumer<Long, Long> progress) {
        Path local;
        try {
            // A failure to create the temporary file fails the future at once, before any download
            // starts.
            local = Files.createTempFile("remotely-transfer-", ".part");
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
        // The temporary file goes whether the download or the copy succeeds or fails.
        return HttpUtils.downloadToFile(url, local, progress).thenCompose(file -> run(() -> {
            // Runs after the download completes: connects if needed, creates the remote parent
            // folder, then uploads the finished file.
            connect();
            sshManager.prepareRemoteDirectorySync(remote(remotePath.getParent()));
            sshManager.upload(file, remote(remotePath));
        })).whenComplete((done, error) -> local.toFile().delete());
    }

    /**
     * Runs the agent's index of the instance, keeps its entries of the instance's resource folders
     * as cache/remote-index/host_instanceId.json, and lists the entries of the folder fileNames
     * names (relative to directoryPath).
     */
    @Override
    public CompletableFuture<List<Entry>> listResourceEntries(String directoryPath, List<String> fileNames) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                connect();
                // The agent writes its index under the remote home folder, one file per instance
                // id, which is then read back with cat.
                String remoteIndex = sshManager.getRemoteHost().getHomeDirectory() + "/.remotely/index/" + instance.getInstanceId() + ".json";
                // runIndex returning false becomes an IOException, and so a failed future.
                if (!agentManager.runIndex(sshManager, directoryPath, remoteIndex)) throw new IOException("The remote agent could not index " + directoryPath);
                JsonObject index = JsonParser.parseString(sshManager.runRemoteCommandWithOutput("cat " + sshManager.shQuote(remoteIndex))).getAsJsonObject();
                // The agent indexes every folder it knows; the live listing reads the instance's own.
                String root = directoryPath.replaceAll("/+$", "");
                // root has trailing slashes stripped, so '/srv/mc/' gives '/srv/mc' and a mods
                // folder gives '/srv/mc/mods'.
                List<String> folders = ResourceDirectoryResolver.getResourceDirectories(instance).stream().map(dir -> root + "/" + dir).toList();
                // asList is a live view, so removeIf drops entries from the index itself; an entry
                // stays only when its path up to the last slash is one of the instance's folders.
                index.getAsJsonArray("resources").asList().removeIf(element -> {
                    String path = element.getAsJsonObject().get("path").getAsString();
                    return !folders.contains(path.substring(0, path.lastIndexOf('/')));
                });
                Path localIndex = Rebase.get().getCacheManager().getCacheDir().resolve("remote-index")
                        .resolve(instance.getBackendConfig().credentials.get("host") + "_" + instance.getInstanceId() + ".json");
                Files.createDirectories(localIndex.getParent());
                // The cached file holds every kept resource folder, not only the one listed below.
                Files.writeString(localIndex, index.toString());

                // fileNames are path segments under root: ['config', 'mods'] gives root +
                // '/config/mods'.
                String folder = root + "/" + String.join("/", fileNames);
                List<Entry> entries = new ArrayList<>();
                for (JsonElement element : index.getAsJsonArray("resources")) {
                    JsonObject item = element.getAsJsonObject();
                    String path = item.get("path").getAsString();
                    // Only files directly in that folder match, so entries in its subfolders are
                    // skipped.
                    if (!path.equals(folder + "/" + item.get("fileName").getAsString())) continue;
                    // Any nonzero enabled number means enabled; murmur2 may be absent or JSON
                    // null, and both give null.
                    entries.add(new Entry(folder, item.get("fileName").getAsString(), item.get("size").getAsLong(), item.get("mtime").getAsLong(),
                            item.get("enabled").getAsInt() != 0, item.get("hash").getAsString(),
                            item.has("murmur2") && !item.get("murmur2").isJsonNull() ? item.get("murmur2").getAsLong() : null));
                }
                return entries;
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }, Executors.IO);
    }

    /**
     * For example 'mods\a.jar' becomes 'mods/a.jar', so Path strings built on Windows work as
     * remote paths.
     */
    private static String remote(Path path) {
        return path.toString().replace('\\', '/');
    }

    /**
     * Lets lambdas throw IOException, which Runnable cannot.
     */
    private interface IoAction {
        void run() throws IOException;
    }

    private static CompletableFuture<Void> run(IoAction action) {
        // Runs on Executors.IO, keeping the blocking SSH calls off the common pool.
        return CompletableFuture.runAsync(() -> {
            try {
                action.run();
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }, Executors.IO);
    }
}
