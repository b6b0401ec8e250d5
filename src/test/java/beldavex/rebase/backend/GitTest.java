/*
 * Runs GitBackendImpl against real temporary repositories and checks each result with the git
 * command line, which reads the same folders. Every test is parameterized over a local instance
 * and one reached through the test sshd; both point at a folder on this machine, so the same
 * assertions hold. Repositories that need a remote come from cloned(), which sets an identity,
 * pushes a first commit and sets its upstream.
 */
package beldavex.rebase.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import beldavex.rebase.api.git.data.GitBranch;
import beldavex.rebase.api.git.data.GitCommit;
import beldavex.rebase.api.git.data.GitFileStatus;
import beldavex.rebase.api.git.data.GitFileStatus.Status;
import beldavex.rebase.api.git.data.GitStashEntry;
import beldavex.rebase.api.git.data.GitStatus;
import beldavex.rebase.api.git.data.GitTag;
import beldavex.rebase.api.git.data.GitWorktree;
import beldavex.rebase.backend.impl.git.GitBackendImpl;
import beldavex.rebase.instance.Instance;
import testsupport.Ssh;

/** Each group runs in a folder of this machine, once directly and once through the sshd. */
class GitTest {
    /**
     * Runs git with -C so it acts on dir whatever the working directory. Stderr is merged into
     * stdout and read to the end before waitFor, so a chatty command cannot block on a full pipe,
     * and a non-zero exit fails the test with git's output as the message. Trimming lets a
     * one-line answer compare without its newline.
     */
    private static String git(Path dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("git", "-C", dir.toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes()).trim();
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    /**
     * Both kinds get the same local folder as their path, so a remote run works on files the test
     * can read directly.
     */
    private static Instance instance(boolean remote, Path dir) throws Exception {
        Instance instance = remote ? Ssh.instance("git", false) : new Instance("git", false);
        instance.setPath(dir.toString());
        return instance;
    }

    private record Repo(GitBackendImpl git, Path dir) {
    }

    /** A folder cloned from a new bare repository, with a first commit of a.txt pushed. */
    private static Repo cloned(boolean remote, Path bare) throws Exception {
        // The bare path is absolute, so init creates it inside its parent temporary folder.
        git(bare.getParent(), "init", "-q", "--bare", bare.toString());
        Path dir = Files.createTempDirectory("work");
        GitBackendImpl repo = new GitBackendImpl(instance(remote, dir));
        repo.clone(bare.toString()).join();
        // Set only after clone has made the repository, and before the first commit, which needs a
        // user name and email.
        identity(dir);
        Files.writeString(dir.resolve("a.txt"), "one\n");
        repo.add(List.of("a.txt")).join();
        repo.commit("first").join();
        repo.push().join();
        // The inner call reads the current branch name, which depends on git's default branch
        // setting; the upstream lets status report ahead and behind counts.
        git(dir, "branch", "--set-upstream-to=origin/" + git(dir, "branch", "--show-current"));
        return new Repo(repo, dir);
    }

    /**
     * Written to the repository's own config, so the machine's global settings are neither needed
     * nor changed; push.default current makes a plain push go to the branch of the same name.
     */
    private static void identity(Path dir) throws Exception {
        git(dir, "config", "user.name", "Tess Ter");
        git(dir, "config", "user.email", "tess@example.org");
        git(dir, "config", "push.default", "current");
    }

    private static void commitFile(GitBackendImpl repo, Path dir, String file, String content, String message) throws Exception {
        Files.writeString(dir.resolve(file), content);
        repo.add(List.of(file)).join();
        repo.commit(message).join();
    }
    @ParameterizedTest(name = "over SSH: {0}")
    @ValueSource(booleans = {false, true})
    void repositories(boolean remote) throws Exception {
        Path dir = Files.createTempDirectory("repo");
        GitBackendImpl repo = new GitBackendImpl(instance(remote, dir));
        assertTrue(repo.isGitInstalled().join());
        assertFalse(repo.isGitRepo().join());
        repo.init().join();
        assertTrue(repo.isGitRepo().join());
        // The URL need not exist; the test only reads back what addRemote stored.
        repo.addRemote("backup", "/srv/backup.git").join();
        assertEquals("/srv/backup.git", git(dir, "remote", "get-url", "backup"));

        Path bare = Files.createTempDirectory("origin").resolve("origin.git");
        Path clone = Files.createTempDirectory("clone");
        git(bare.getParent(), "init", "-q", "--bare", bare.toString());
        GitBackendImpl cloned = new GitBackendImpl(instance(remote, clone));
        cloned.clone(bare.toString()).join();
        assertTrue(cloned.isGitRepo().join());
        assertEquals(bare.toString(), git(clone, "remote", "get-url", "origin"));
    }

    @ParameterizedTest(name = "over SSH: {0}")
    @ValueSource(booleans = {false, true})
    void changes(boolean remote) throws Exception {
        Path dir = Files.createTempDirectory("repo");
        GitBackendImpl repo = new GitBackendImpl(instance(remote, dir));
        repo.init().join();
        // Before the first commit the branch is compared with git's own answer rather than a fixed
        // name, since that name comes from git's configuration.
        assertEquals(git(dir, "branch", "--show-current"), repo.getStatus().join().branch(), "the branch of a repository with no commits yet");
        identity(dir);
        Files.writeString(dir.resolve("a.txt"), "one\n");
        Files.writeString(dir.resolve("c.txt"), "see\n");
        repo.add(List.of("a.txt", "c.txt")).join();
        repo.commit("first").join();

        Files.writeString(dir.resolve("a.txt"), "one\nchanged\n");
        Files.writeString(dir.resolve("b.txt"), "new\n");
        git(dir, "mv", "c.txt", "d.txt");
        GitStatus status = repo.getStatus().join();
        assertTrue(List.of("master", "main").contains(status.branch()), status.branch());
        // Expected order and columns: a.txt changed only in the work tree, d.txt a rename staged
        // by git mv with c.txt as its original path, and b.txt untracked in both columns, listed
        // last.
        assertEquals(List.of(new GitFileStatus("a.txt", Status.UNMODIFIED, Status.MODIFIED, null),
                new GitFileStatus("d.txt", Status.RENAMED, Status.UNMODIFIED, "c.txt"),
                new GitFileStatus("b.txt", Status.UNTRACKED, Status.UNTRACKED, null)), status.files());

        repo.add(List.of("a.txt")).join();
        assertEquals(Status.MODIFIED, repo.getStatus().join().files().stream().filter(f -> f.path().equals("a.txt")).findFirst().orElseThrow().index());
        // reset unstages a.txt, so its index column goes back from MODIFIED to UNMODIFIED while
        // the work tree change stays, which the diff below shows.
        repo.reset(List.of("a.txt")).join();
        assertEquals(Status.UNMODIFIED, repo.getStatus().join().files().stream().filter(f -> f.path().equals("a.txt")).findFirst().orElseThrow().index());
        assertTrue(repo.diff("a.txt").join().contains("+changed"));

        // Quotes, &, $HOME and a pipe would be altered by a shell, so the subject coming back
        // unchanged shows the message reaches git as one literal argument, over SSH too.
        String message = "fix: it's \"quoted\" & $HOME | spaced";
        repo.add(List.of("a.txt")).join();
        repo.commit(message).join();
        GitCommit last = repo.getLog(1, null).join().getFirst();
        assertEquals(message, last.subject());
        // The work tree now equals the commit, so +changed can only come from the patch that
        // commit introduced.
        assertTrue(repo.diff(last.hash(), "a.txt").join().contains("+changed"));

        Files.writeString(dir.resolve("a.txt"), "scribble\n");
        repo.revert("a.txt").join();
        assertEquals("one\nchanged\n", Files.readString(dir.resolve("a.txt")));
    }

    @ParameterizedTest(name = "over SSH: {0}")
    @ValueSource(booleans = {false, true})
    void historyAndBranches(boolean remote) throws Exception {
        Path bare = Files.createTempDirectory("origin").resolve("origin.git");
        Repo clone = cloned(remote, bare);
        GitBackendImpl repo = clone.git();
        Path dir = clone.dir();
        String main = git(dir, "branch", "--show-current");
        // The pipe in the subject checks that log entries are not split on that character.
        commitFile(repo, dir, "b.txt", "bee\n", "add b | with a pipe");

        List<GitCommit> log = repo.getLog(10, null).join();
        assertEquals(List.of("add b | with a pipe", "first"), log.stream().map(GitCommit::subject).toList());
        // The newer commit's only parent is the first one, and the root commit has none.
        assertEquals(List.of(log.get(1).hash()), log.getFirst().parents());
        assertEquals(List.of(), log.get(1).parents());
        assertEquals(List.of("Tess Ter", "tess@example.org"), List.of(log.getFirst().authorName(), log.getFirst().authorEmail()));
        // Commit time must parse to a recent Instant, so a time read in the wrong unit or zone
        // would fail here.
        assertTrue(Duration.between(log.getFirst().time(), Instant.now()).toMinutes() < 5);
        assertEquals(List.of("b.txt"), repo.getCommitFiles(log.getFirst().hash()).join());
        assertEquals(1, repo.getStatus().join().ahead());

        repo.createBranch("feature").join();
        commitFile(repo, dir, "c.txt", "see\n", "feature work");
        // createBranch also switches to the new branch, as feature is now the current one; the
        // list is expected in this order with the current flag as the second field.
        assertEquals(List.of(new GitBranch("feature", true, false, null), new GitBranch(main, false, false, null)), repo.getBranches().join());
        repo.checkout(main).join();
        assertEquals(List.of(new GitBranch("feature", false, false, null), new GitBranch(main, true, false, null)), repo.getBranches().join());
        repo.merge("feature").join();
        assertTrue(Files.exists(dir.resolve("c.txt")));
        repo.deleteBranch("feature").join();
        assertEquals(List.of(main), repo.getBranches().join().stream().map(GitBranch::name).toList());

        repo.push().join();
        assertEquals("feature work", git(bare, "log", "-1", "--format=%s"));
        GitStatus status = repo.getStatus().join();
        assertEquals(List.of("origin/" + main, 0, 0), List.of(status.upstream(), status.ahead(), status.behind()));

        // A second clone pushes a commit the first lacks: fetch alone makes status one behind, and
        // pull then brings d.txt and clears the count.
        Path other = Files.createTempDirectory("other");
        git(other, "clone", "-q", bare.toString(), ".");
        identity(other);
        Files.writeString(other.resolve("d.txt"), "dee\n");
        git(other, "add", "d.txt");
        git(other, "commit", "-q", "-m", "from elsewhere");
        git(other, "push", "-q");
        repo.fetch().join();
        assertEquals(1, repo.getStatus().join().behind());
        repo.pull().join();
        assertTrue(Files.exists(dir.resolve("d.txt")));
        assertEquals(0, repo.getStatus().join().behind());

        // Each new branch is a line on stderr, 2000 of them more than a pipe holds.
        StringBuilder refs = new StringBuilder();
        String head = git(bare, "rev-parse", main);
        // Writes 2000 refs straight into packed-refs, each line the main commit's hash and
        // refs/heads/many-N for N from 1000 to 2999, instead of creating them with git one by one.
        for (int i = 1000; i < 3000; i++) refs.append(head).append(" refs/heads/many-").append(i).append('\n');
        Files.writeString(bare.resolve("packed-refs"), refs);
        // A 60 second timeout makes a fetch that hangs fail the test with a TimeoutException
        // instead of blocking it.
        repo.fetch().get(60, TimeUnit.SECONDS);
        assertTrue(git(dir, "branch", "-r").contains("origin/many-2999"));
    }

    @ParameterizedTest(name = "over SSH: {0}")
    @ValueSource(booleans = {false, true})
    void stashesWorktreesTagsAndBisect(boolean remote) throws Exception {
        Path bare = Files.createTempDirectory("origin").resolve("origin.git");
        Repo clone = cloned(remote, bare);
        GitBackendImpl repo = clone.git();
        Path dir = clone.dir();
        String main = git(dir, "branch", "--show-current");
        // The root commit's hash, later the known good end of the bisect.
        String first = repo.getLog(1, null).join().getFirst().hash();
        commitFile(repo, dir, "a.txt", "two\n", "second");
        commitFile(repo, dir, "a.txt", "three\n", "third");

        Files.writeString(dir.resolve("a.txt"), "work in progress\n");
        repo.stash().join();
        assertEquals("three\n", Files.readString(dir.resolve("a.txt")));
        Files.writeString(dir.resolve("a.txt"), "named\n");
        // A stash made by git directly becomes entry 0 and moves the first stash to index 1.
        git(dir, "stash", "push", "-q", "-m", "named");
        assertEquals(List.of(0, 1), repo.listStash().join().stream().map(e -> e.index()).toList());
        assertEquals(List.of(main, main), repo.listStash().join().stream().map(GitStashEntry::branch).toList(), "\"On <branch>\" and \"WIP on <branch>\"");
        // Dropping entry 0 removes the named stash, so the work-in-progress one moves to 0;
        // applyStash keeps the entry, which is why it is dropped after revert, leaving an empty
        // list.
        repo.dropStash(0).join();
        repo.applyStash(0).join();
        assertEquals("work in progress\n", Files.readString(dir.resolve("a.txt")));
        repo.revert("a.txt").join();
        repo.dropStash(0).join();
        assertEquals(List.of(), repo.listStash().join());
        Files.writeString(dir.resolve("a.txt"), "again\n");
        repo.stash().join();
        repo.popStash().join();
        assertEquals("again\n", Files.readString(dir.resolve("a.txt")));
        assertEquals(List.of(), repo.listStash().join());
        repo.revert("a.txt").join();

        git(dir, "branch", "side");
        Path tree = Files.createTempDirectory("trees").resolve("side");
        repo.addWorktree(tree.toString(), "side").join();
        List<GitWorktree> trees = repo.listWorktrees().join();
        assertEquals(2, trees.size());
        // The main worktree comes first, so the one added here is the second entry, on branch side
        // and not bare.
        assertEquals(List.of(tree.toString(), "side", false), List.of(trees.get(1).path(), trees.get(1).branch(), trees.get(1).bare()));
        assertEquals(List.of(main, "side"), repo.getBranches().join().stream().map(GitBranch::name).toList(), "side is checked out in the other worktree");
        repo.removeWorktree(tree.toString()).join();
        assertEquals(1, repo.listWorktrees().join().size());
        repo.addWorktree(tree.toString(), "side").join();
        // Deleting the folder by hand leaves git's record of the worktree; pruneWorktrees must
        // drop it so only the main one is listed.
        deleteTree(tree);
        repo.pruneWorktrees().join();
        assertEquals(1, repo.listWorktrees().join().size());

        repo.createTag("v1", "release one").join();
        repo.createTag("light", null).join();
        List<GitTag> tags = repo.listTags().join();
        // Expected in name order; the lightweight tag resolves to the HEAD commit, while v1, made
        // with a message, resolves to its own tag object.
        assertEquals(List.of("light", "v1"), tags.stream().map(GitTag::name).toList());
        assertEquals(git(dir, "rev-parse", "HEAD"), tags.getFirst().objectName());
        assertEquals(git(dir, "rev-parse", "v1"), tags.get(1).objectName());
        repo.deleteTag("light").join();
        repo.pushTag("v1").join();
        assertEquals("v1", git(bare, "tag"));

        assertFalse(repo.bisectIsActive().join());
        repo.bisectStart().join();
        // null marks the current commit as bad; with first as good, a commit lies between them, so
        // git checks one out and reports that it is bisecting.
        repo.bisectBad(null).join();
        assertTrue(repo.bisectGood(first).join().contains("Bisecting"));
        assertTrue(repo.bisectIsActive().join());
        assertEquals(List.of(main, "side"), repo.getBranches().join().stream().map(GitBranch::name).toList(), "a detached HEAD is no branch");
        repo.bisectReset().join();
        assertFalse(repo.bisectIsActive().join());
    }

    /**
     * A child's path sorts after its parent's, so reverse order deletes every folder's contents
     * before the folder itself.
     */
    private static void deleteTree(Path tree) throws Exception {
        try (var paths = Files.walk(tree)) {
            for (Path path : paths.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(path);
        }
    }
}
