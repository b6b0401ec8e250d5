/*
 * Records a tag: its name, target object and time.
 */
package beldavex.rebase.api.git.data;

import java.time.Instant;

public record GitTag(String name, String objectName, Instant time) {
}
