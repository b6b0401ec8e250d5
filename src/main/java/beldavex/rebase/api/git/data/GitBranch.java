package beldavex.rebase.api.git.data;

/** A branch; upstream is null when it is not known. */
public record GitBranch(String name, boolean current, boolean remote, String upstream) {
}
