/*
 * Records a worktree: its path, branch, commit and bare flag.
 */
package beldavex.rebase.api.git.data;

public record GitWorktree(String path, String branch, String commit, boolean bare) {
}
