package beldavex.rebase.api.git.data;

import java.util.List;

/** The branch, its upstream (or null) with the commits ahead and behind, and the changed files. */
public record GitStatus(String branch, String upstream, int ahead, int behind, List<GitFileStatus> files) {
}
