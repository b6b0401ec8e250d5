/*
 * Records one commit, with its parent hashes, author and message parts.
 */
package beldavex.rebase.api.git.data;

import java.time.Instant;
import java.util.List;

public record GitCommit(String hash, String shortHash, List<String> parents, String authorName, String authorEmail, Instant time, String subject, String body) {
}
