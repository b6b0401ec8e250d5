/*
 * Implements a git client by running the git command line inside an Instance's directory, either
 * locally as a child process or on a remote host over SSH. Every public method builds an argument
 * list and hands it to the one private runner. It then drops the text output, returns it raw, or
 * parses it into records such as status, commits, branches, stash entries, worktrees and tags. All
 * work runs asynchronously on the shared IO executor, and no state outlives a call beyond the
 * instance, so each call reads the backend and path afresh.
 */
package beldavex.rebase.backend.impl.git;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import beldavex.rebase.api.git.GitApi;
import beldavex.rebase.api.git.data.GitBranch;
import beldavex.rebase.api.git.data.GitCommit;
import beldavex.rebase.api.git.data.GitFileStatus;
import beldavex.rebase.api.git.data.GitStashEntry;
import beldavex.rebase.api.git.data.GitStatus;
import beldavex.rebase.api.git.data.GitTag;
import beldavex.rebase.api.git.data.GitWorktree;
import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.backend.impl.LocalBackend;
import beldavex.rebase.backend.impl.SshBackend;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.util.Executors;
import beldavex.rebase.util.ssh.SSHManager;

/**
 * The parsers below rely on runGit trimming only trailing whitespace, because the column layout at
 * the start of status and branch lines carries meaning.
 */
public class GitBackendImpl implements GitApi {
    /**
     * Read on every runGit call for both the backend kind and the working directory, so each
     * command targets the instance's current path.
     */
    private final Instance instance;

    public GitBackendImpl(Instance instance) {
        this.instance = instance;
    }

    /**
     * Runs git in the instance's directory and yields its stdout trimmed at the end; every failure
     * reaches callers as a CompletionException wrapping the cause.
     */
    private CompletableFuture<String> runGit(String... args) {
        // Checked exceptions from reflection, SSH or process I/O are all caught below and
        // rewrapped, so callers see a single failure form.
        return CompletableFuture.supplyAsync(() -> {
            ServerBackend backend = instance.getBackend();

            try {
                // Backends other than SSH and local fall through to the
                // UnsupportedOperationException, which is then wrapped like any other failure.
                if (backend instanceof SshBackend) {
                    // Reflection to reach the sshManager field of SshBackend
                    Field sshMgrField = SshBackend.class.getDeclaredField("sshManager");
                    sshMgrField.setAccessible(true);
                    SSHManager ssh = (SSHManager) sshMgrField.get(backend);

                    // Connects only when the manager reports it is not connected, so later calls
                    // reuse the existing connection.
                    if (!ssh.isConnected()) {
                        ssh.connectSFTPSync();
                    }

                    StringBuilder command = new StringBuilder("git");
                    // Each argument is quoted separately for the remote shell, so spaces or
                    // metacharacters in paths, messages or URLs stay inside one argument; "git"
                    // itself is left bare.
                    for (String arg : args) {
                        command.append(' ').append(ssh.shQuote(arg));
                    }

                    String path = instance.getPath();
                    // Joining with && means git never runs when the directory cannot be entered.
                    // For path /srv/app and args log -n 5, the command is cd, the quoted path, &&,
                    // then git followed by the quoted log, -n and 5.
                    String fullCmd = "cd " + ssh.shQuote(path) + " && " + command;
                    return ssh.runRemoteCommandWithOutput(fullCmd);

                } else if (backend instanceof LocalBackend) {
                    // No shell is involved on this branch, so arguments need no quoting and reach
                    // git unchanged.
                    ProcessBuilder pb = new ProcessBuilder();
                    List<String> cmdList = new ArrayList<>();

                    // Run git directly with each argument passed as-is
                    cmdList.add("git");
                    cmdList.addAll(Arrays.asList(args));

                    pb.command(cmdList);
                    pb.directory(new File(instance.getPath())); // Safety: Set CWD
                    Process p = pb.start();

                    // Stdout is read to the end before waitFor; waiting first could stall once the
                    // pipe buffer fills. Stderr is drained at the same time on another thread, so
                    // large error output cannot block git either.
                    CompletableFuture<byte[]> errorBytes = CompletableFuture.supplyAsync(() -> {
                        try { return p.getErrorStream().readAllBytes(); } catch (IOException e) { throw new UncheckedIOException(e); }
                    }, Executors.IO);
                    // Both streams are decoded with the platform default charset.
                    String output = new String(p.getInputStream().readAllBytes());
                    int exitCode = p.waitFor();
                    // A nonzero exit raises only when stderr holds text; with an empty stderr, the
                    // stdout collected so far is returned as if git succeeded.
                    if (exitCode != 0) {
                        String error = new String(errorBytes.join());
                        if(!error.isEmpty()) throw new RuntimeException(error.trim());
                    }
                    // Only the end is trimmed, as over SSH: leading spaces are columns of some outputs.
                    return output.stripTrailing();
                }
                throw new UnsupportedOperationException("Git not supported on this backend type.");
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, Executors.IO);
    }

    @Override
    public CompletableFuture<Boolean> isGitInstalled() {
        // Any failure, including git missing from the PATH or an SSH error, resolves to false
        // instead of completing exceptionally.
        return runGit("--version").thenApply(s -> s.contains("git version")).exceptionally(e -> false);
    }

    @Override
    public CompletableFuture<Boolean> isGitRepo() {
        // Only the exact output "true" yields true; outside a repository git exits with an error,
        // which exceptionally turns into false.
        return runGit("rev-parse", "--is-inside-work-tree").thenApply(s -> s.trim().equals("true"))
                .exceptionally(e -> false);
    }

    @Override
    public CompletableFuture<Void> init() {
        // The runner output is dropped; the future only signals completion or failure, as in the
        // other Void methods here.
        return runGit("init").thenApply(s -> null);
    }

    @Override
    public CompletableFuture<GitStatus> getStatus() {
        // The -b flag prepends a header line starting with ## to the two-column porcelain entries.
        // The branch stays HEAD when no header is seen, and upstream stays null with zero counts
        // when none is configured.
        return runGit("status", "--porcelain=v1", "-b").thenApply(output -> {
            String[] lines = output.split("\n");
            String branch = "HEAD";
            String upstream = null;
            int ahead = 0, behind = 0;
            List<GitFileStatus> files = new ArrayList<>();

            for (String line : lines) {
                if (line.isEmpty()) continue;
                if (line.startsWith("##")) {
                    // Parse header: ## branch...upstream [ahead 1]
                    String branchInfo = line.substring(3).trim().replaceFirst("^No commits yet on ", "");
                    if (branchInfo.contains("...")) {
                        String[] parts = branchInfo.split("\\.\\.\\.");
                        branch = parts[0];
                        if (parts.length > 1) {
                            String rest = parts[1];
                            int spaceIdx = rest.indexOf(' ');
                            // Continuing the example, rest is "origin/main [ahead 1, behind 2]"
                            // and its first space is at index 11, so upstream is origin/main and
                            // counts is "[ahead 1, behind 2]".
                            if (spaceIdx > 0) {
                                upstream = rest.substring(0, spaceIdx);
                                String counts = rest.substring(spaceIdx + 1);
                                if (counts.contains("[")) {
                                    // Dropping the first and last characters removes the brackets,
                                    // leaving "ahead 1, behind 2". That splits into ahead 1 and
                                    // behind 2; when only one side is present, the other count
                                    // stays 0.
                                    counts = counts.substring(1, counts.length() - 1);
                                    String[] c = counts.split(", ");
                                    for(String s : c) {
                                        if (s.startsWith("ahead")) ahead = Integer.parseInt(s.split(" ")[1]);
                                        if (s.startsWith("behind")) behind = Integer.parseInt(s.split(" ")[1]);
                                    }
                                }
                            } else {
                                upstream = rest;
                            }
                        }
                    } else {
                        // With no upstream, the header holds just the branch, for example "##
                        // main".
                        branch = branchInfo;
                    }
                } else if (line.length() > 2) {
                    // The first character is the index state and the second the worktree state,
                    // followed by a space; the path starts at index 3. Example: "R  old.txt ->
                    // new.txt" gives x R, y a space, orig old.txt and path new.txt.
                    char x = line.charAt(0); // Index
                    char y = line.charAt(1); // Workdir
                    String path = line.substring(3);
                    String orig = null;

                    if (path.contains(" -> ")) {
                        String[] p = path.split(" -> ");
                        // Double quotes are stripped from both sides of a rename, since git wraps
                        // paths with unusual characters in quotes; any escape sequences inside are
                        // kept as printed.
                        orig = p[0].replace("\"", "");
                        path = p[1].replace("\"", "");
                    } else {
                        path = path.replace("\"", "");
                    }
                    files.add(new GitFileStatus(path,
                            GitFileStatus.Status.fromChar(x),
                            GitFileStatus.Status.fromChar(y),
                            orig));
                }
            }
            return new GitStatus(branch, upstream, ahead, behind, files);
        });
    }

    @Override
    public CompletableFuture<Void> add(List<String> files) {
        // An empty list finishes at once without starting git.
        if (files.isEmpty()) return CompletableFuture.completedFuture(null);
        List<String> gitArgs = new ArrayList<>();
        gitArgs.add("add");
        gitArgs.addAll(files);
        return runGit(gitArgs.toArray(new String[0])).thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> reset(List<String> files) {
        if (files.isEmpty()) return CompletableFuture.completedFuture(null);
        List<String> gitArgs = new ArrayList<>();
        gitArgs.add("reset");
        // Unstages the paths by resetting their index entries to HEAD; the -- keeps any path from
        // being read as a revision.
        gitArgs.add("HEAD");
        gitArgs.add("--");
        gitArgs.addAll(files);
        return runGit(gitArgs.toArray(new String[0])).thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> commit(String message) {
        // The message goes in as a single argument, quoted over SSH and passed directly locally,
        // so it may contain spaces or newlines.
        return runGit("commit", "-m", message).thenApply(s -> null);
    }

    @Override
    public CompletableFuture<List<GitCommit>> getLog(int max, String branch) {
        // The fields, separated by |, are full hash, short hash, space-separated parent hashes,
        // author name, author email, author time and subject.
        String format = "%H|%h|%P|%an|%ae|%at|%s";
        // A null branch means HEAD; max is passed straight to -n.
        return runGit("log", "-n", String.valueOf(max), "--pretty=format:" + format, branch != null ? branch : "HEAD")
                .thenApply(output -> {
                    List<GitCommit> commits = new ArrayList<>();
                    if (output.isEmpty()) return commits;

                    for (String line : output.split("\n")) {
                        // Clean quotes if shell added them
                        String cleanLine = line.startsWith("\"") && line.endsWith("\"") ? line.substring(1, line.length() - 1) : line;
                        // Limit keeps any '|' inside the subject
                        String[] parts = cleanLine.split("\\|", 7);
                        if (parts.length >= 7) {
                            List<String> parents = parts[2].isEmpty() ? List.of() : Arrays.asList(parts[2].split(" "));
                            // %at is in epoch seconds
                            try {
                                Instant time = Instant.ofEpochSecond(Long.parseLong(parts[5]));
                                commits.add(new GitCommit(parts[0], parts[1], parents, parts[3], parts[4], time, parts[6], ""));
                            } catch (Exception e) {
                                // Ignore malformed date
                            }
                        }
                    }
                    return commits;
                });
    }

    @Override
    public CompletableFuture<List<String>> getCommitFiles(String hash) {
        // Giving --pretty= an empty format suppresses the commit header, so only the changed paths
        // remain, one per line.
        return runGit("show", "--pretty=", "--name-only", hash).thenApply(output -> {
            List<String> files = new ArrayList<>();
            if (output == null || output.isEmpty()) return files;

            // Split by newline and clean up paths
            for (String line : output.split("\n")) {
                // Blank lines are skipped and paths are trimmed on both ends.
                if (!line.trim().isEmpty()) {
                    files.add(line.trim());
                }
            }
            return files;
        });
    }

    @Override
    public CompletableFuture<List<GitBranch>> getBranches() {
        return runGit("branch", "-vv").thenApply(output -> {
            List<GitBranch> branches = new ArrayList<>();
            for (String line : output.split("\n")) {
                if (line.isEmpty()) continue;
                // The current branch has * in the first column and the others a space, so dropping
                // the first character and trimming puts the name first in both cases.
                boolean current = line.startsWith("*");
                String trimmed = line.substring(1).trim();
                // A detached HEAD, "* (HEAD detached at ...)", is not a branch.
                if (trimmed.startsWith("(")) continue;
                // Output format: "name hash [upstream] msg"
                String[] parts = trimmed.split("\\s+");
                // Example: "* main 1a2b3c4 [origin/main] msg" gives name main with current true;
                // only the name is taken from the -vv columns.
                String name = parts[0];
                branches.add(new GitBranch(name, current, false, null));
            }
            return branches;
        });
    }

    @Override
    public CompletableFuture<Void> checkout(String branch) {
        return runGit("checkout", branch).thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> createBranch(String name) {
        // Creates the branch at the current commit and switches to it in one step.
        return runGit("checkout", "-b", name).thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> deleteBranch(String name) {
        // The -D flag deletes the branch even when it is not merged.
        return runGit("branch", "-D", name).thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> pull() {
        return runGit("pull").thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> push() {
        return runGit("push").thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> fetch() {
        return runGit("fetch").thenApply(s -> null);
    }

    @Override
    public CompletableFuture<String> diff(String file) {
        // Compares the working tree with HEAD, so both staged and unstaged changes appear.
        return runGit("diff", "HEAD", "--", file);
    }

    @Override
    public CompletableFuture<String> diff(String hash, String file) {
        // Single commit diff showing the file changes in that specific commit
        return runGit("show", hash, "--", file);
    }

    @Override
    public CompletableFuture<Void> clone(String url) {
        // Clones into the instance directory itself rather than a new subdirectory, which git
        // accepts only when that directory is empty or absent.
        return runGit("clone", url, ".").thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> addRemote(String name, String url) {
        return runGit("remote", "add", name, url).thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> stash() {
        return runGit("stash").thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> popStash() {
        // Pop applies the top entry and removes it, while applyStash below leaves the entry in the
        // list.
        return runGit("stash", "pop").thenApply(s -> null);
    }

    @Override
    public CompletableFuture<List<GitStashEntry>> listStash() {
        return runGit("stash", "list").thenApply(output -> {
            List<GitStashEntry> entries = new ArrayList<>();
            if (output == null || output.isEmpty()) return entries;

            for (String line : output.split("\n")) {
                if (line.isEmpty()) continue;
                try {
                    // Format: stash@{0}: WIP on branch: commit message
                    String[] parts = line.split(":", 2);
                    if (parts.length >= 2) {
                        String indexPart = parts[0].trim();
                        int index = Integer.parseInt(indexPart.split(":")[0].replace("stash@{", "").replace("}", ""));
                        String rest = parts[1].trim();
                        String[] restParts = rest.split(":", 2);
                        String branch = "unknown";
                        String message = "";
                        if (restParts.length >= 2) {
                            // "WIP on main" or "On main" becomes branch main, and the text after
                            // the second colon becomes the message. A rest with no colon keeps
                            // branch "unknown" and becomes the whole message.
                            branch = restParts[0].trim().replaceFirst("^(WIP on|On) ", "");
                            message = restParts[1].trim();
                        } else {
                            message = rest;
                        }
                        // The timestamp is the time of parsing, so all entries from one call carry
                        // nearly the same value.
                        Instant timestamp = Instant.now(); // Git stash list doesn't show timestamp by default
                        entries.add(new GitStashEntry(index, message, branch, timestamp, ""));
                    }
                } catch (Exception e) {
                    // Skip malformed entries
                }
            }
            return entries;
        });
    }

    @Override
    public CompletableFuture<Void> dropStash(int index) {
        // The index becomes a stash@{n} reference, so 0 is the most recent entry.
        return runGit("stash", "drop", "stash@{" + index + "}").thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> applyStash(int index) {
        return runGit("stash", "apply", "stash@{" + index + "}").thenApply(s -> null);
    }

    @Override
    public CompletableFuture<List<GitWorktree>> listWorktrees() {
        // Porcelain output has one block per worktree, each starting with a worktree line; fields
        // are collected until the next such line begins a new block.
        return runGit("worktree", "list", "--porcelain").thenApply(output -> {
            List<GitWorktree> worktrees = new ArrayList<>();
            if (output == null || output.isEmpty()) return worktrees;

            String[] lines = output.split("\n");
            String path = "";
            String branch = "";
            String commit = "";
            boolean isBare = false;

            for (String line : lines) {
                if (line.startsWith("worktree ")) {
                    // Save previous worktree if exists
                    if (!path.isEmpty()) {
                        worktrees.add(new GitWorktree(path, branch, commit, isBare));
                    }
                    // Start new worktree
                    path = line.substring(9).trim();
                    branch = "";
                    commit = "";
                    isBare = false;
                } else if (line.startsWith("HEAD ")) {
                    commit = line.substring(5).trim();
                } else if (line.startsWith("branch ")) {
                    branch = line.substring(7).trim();
                    // Example: "branch refs/heads/feature" gives feature. A worktree without a
                    // branch line, such as a detached one, keeps an empty branch.
                    if (branch.startsWith("refs/heads/")) {
                        branch = branch.substring(11);
                    }
                } else if (line.equals("bare")) {
                    isBare = true;
                }
            }
            // Add last worktree
            if (!path.isEmpty()) {
                worktrees.add(new GitWorktree(path, branch, commit, isBare));
            }
            return worktrees;
        });
    }

    @Override
    public CompletableFuture<Void> addWorktree(String path, String branch) {
        return runGit("worktree", "add", path, branch).thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> removeWorktree(String path) {
        return runGit("worktree", "remove", path).thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> pruneWorktrees() {
        return runGit("worktree", "prune").thenApply(s -> null);
    }

    @Override
    public CompletableFuture<String> bisectStart() {
        return runGit("bisect", "start");
    }

    @Override
    public CompletableFuture<String> bisectGood(String commit) {
        // With a null commit, git marks the currently checked-out commit.
        String[] args = commit == null ? new String[]{"bisect", "good"} : new String[]{"bisect", "good", commit};
        return runGit(args);
    }

    @Override
    public CompletableFuture<String> bisectBad(String commit) {
        String[] args = commit == null ? new String[]{"bisect", "bad"} : new String[]{"bisect", "bad", commit};
        return runGit(args);
    }

    @Override
    public CompletableFuture<String> bisectReset() {
        return runGit("bisect", "reset");
    }

    @Override
    public CompletableFuture<Boolean> bisectIsActive() {
        // If git exits nonzero with error text, runGit fails and exceptionally reports false; the
        // contains check covers the message arriving in the output instead.
        return runGit("bisect", "log").thenApply(output -> {
            // When no bisect is running, log fails with "We are not bisecting"
            return !output.contains("We are not bisecting");
        }).exceptionally(e -> false);
    }

    @Override
    public CompletableFuture<List<GitTag>> listTags() {
        // The --format overrides -n99 output; each line is name|object|unix time (the tagger's for
        // annotated tags, the commit's for lightweight ones).
        return runGit("tag", "-n99", "--format=%(refname:short)|%(objectname)|%(creatordate:unix)").thenApply(output -> {
            List<GitTag> tags = new ArrayList<>();
            if (output == null || output.isEmpty()) return tags;

            for (String line : output.split("\n")) {
                if (line.isEmpty()) continue;
                // Example: "v1.0|9f8e7d|1700000000" gives tag v1.0 with that object and an instant
                // 1700000000 seconds after the epoch; lines with a non-numeric time are skipped.
                String[] parts = line.split("\\|");
                if (parts.length >= 3) {
                    try {
                        long epoch = Long.parseLong(parts[2].trim());
                        Instant timestamp = Instant.ofEpochSecond(epoch);
                        tags.add(new GitTag(parts[0].trim(), parts[1].trim(), timestamp));
                    } catch (Exception e) {
                        // Skip malformed entries
                    }
                }
            }
            return tags;
        });
    }

    @Override
    public CompletableFuture<Void> createTag(String name, String message) {
        // A non-empty message makes an annotated tag; a null or empty message makes a lightweight
        // one.
        String[] args = message != null && !message.isEmpty() ? new String[]{"tag", "-a", name, "-m", message} : new String[]{"tag", name};
        return runGit(args).thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> deleteTag(String name) {
        return runGit("tag", "-d", name).thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> pushTag(String name) {
        // The remote is always origin.
        return runGit("push", "origin", name).thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> merge(String branch) {
        return runGit("merge", branch).thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> revert(String file) {
        // Restores the file from the index, discarding unstaged working-tree changes while leaving
        // staged changes in place.
        return runGit("checkout", "--", file).thenApply(s -> null);
    }
}
