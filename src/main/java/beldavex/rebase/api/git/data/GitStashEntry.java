package beldavex.rebase.api.git.data;

import java.time.Instant;

/** stash@{index}; time is when it was listed, hash may be empty. */
public record GitStashEntry(int index, String message, String branch, Instant time, String hash) {
}
