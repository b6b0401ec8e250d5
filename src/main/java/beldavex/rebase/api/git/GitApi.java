/*
 * Declares git operations on one instance's folder, each returning a CompletableFuture so callers
 * chain or join results rather than wait inline. Queries complete with the record types of the
 * data package (status, commits, branches, stash entries, worktrees, tags), while commands that
 * change the repository complete with Void. The bisect commands complete with a String, and
 * bisectIsActive with a Boolean. Stash, worktree, bisect and tag operations each come as a small
 * family addressing their targets the same way: stash entries by index, worktrees by path, tags by
 * name.
 */
package beldavex.rebase.api.git;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.api.git.data.GitBranch;
import beldavex.rebase.api.git.data.GitCommit;
import beldavex.rebase.api.git.data.GitStashEntry;
import beldavex.rebase.api.git.data.GitStatus;
import beldavex.rebase.api.git.data.GitTag;
import beldavex.rebase.api.git.data.GitWorktree;

/** git in an instance's folder. */
public interface GitApi {
    CompletableFuture<Boolean> isGitInstalled();

    CompletableFuture<Boolean> isGitRepo();

    CompletableFuture<Void> init();

    CompletableFuture<GitStatus> getStatus();

    CompletableFuture<Void> add(List<String> files);

    CompletableFuture<Void> reset(List<String> files);

    CompletableFuture<Void> commit(String message);

    CompletableFuture<List<GitCommit>> getLog(int max, String branch);

    CompletableFuture<List<String>> getCommitFiles(String hash);

    CompletableFuture<List<GitBranch>> getBranches();

    CompletableFuture<Void> checkout(String branch);

    CompletableFuture<Void> createBranch(String name);

    CompletableFuture<Void> deleteBranch(String name);

    CompletableFuture<Void> pull();

    CompletableFuture<Void> push();

    CompletableFuture<Void> fetch();

    CompletableFuture<String> diff(String file);

    CompletableFuture<String> diff(String hash, String file);

    CompletableFuture<Void> clone(String url);

    CompletableFuture<Void> addRemote(String name, String url);

    CompletableFuture<Void> stash();

    CompletableFuture<Void> popStash();

    CompletableFuture<List<GitStashEntry>> listStash();

    CompletableFuture<Void> dropStash(int index);

    CompletableFuture<Void> applyStash(int index);

    CompletableFuture<List<GitWorktree>> listWorktrees();

    CompletableFuture<Void> addWorktree(String path, String branch);

    CompletableFuture<Void> removeWorktree(String path);

    CompletableFuture<Void> pruneWorktrees();

    CompletableFuture<String> bisectStart();

    CompletableFuture<String> bisectGood(String commit);

    CompletableFuture<String> bisectBad(String commit);

    CompletableFuture<String> bisectReset();

    CompletableFuture<Boolean> bisectIsActive();

    CompletableFuture<List<GitTag>> listTags();

    CompletableFuture<Void> createTag(String name, String message);

    CompletableFuture<Void> deleteTag(String name);

    CompletableFuture<Void> pushTag(String name);

    CompletableFuture<Void> merge(String branch);

    CompletableFuture<Void> revert(String file);
}
