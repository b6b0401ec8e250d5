/*
 * Declares a backend feature that asynchronously lists resource files in a directory and resolves
 * content hashes for resource paths. Implementations must supply the listing. Single-path hashing
 * defaults to an already completed null result. The batch form calls it once per path.
 */
package beldavex.rebase.backend.feature;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.backend.BackendFeature;

public interface ResourceIndexFeature extends BackendFeature {
    CompletableFuture<List<Entry>> listResourceEntries(String directoryPath, List<String> fileNames);

    default CompletableFuture<String> resolveHash(String resourcePath) {
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Each lookup is joined in turn, so the returned future is already complete. Input order is
     * kept, and a duplicate path is stored once. For example, ["a", "", null, "b"] with "a" giving
     * "h1" and "b" throwing yields {a=h1}.
     */
    default CompletableFuture<Map<String, String>> resolveHashes(List<String> resourcePaths) {
        if (resourcePaths == null || resourcePaths.isEmpty()) {
            return CompletableFuture.completedFuture(Map.of());
        }

        Map<String, String> resolved = new LinkedHashMap<>();
        for (String resourcePath : resourcePaths) {
            if (resourcePath == null || resourcePath.isBlank()) {
                continue;
            }
            try {
                String hash = resolveHash(resourcePath).join();
                if (hash != null && !hash.isBlank()) {
                    resolved.put(resourcePath, hash);
                }
            } catch (Exception ignored) {
                // Paths whose hash cannot be resolved are left out.
            }
        }
        return CompletableFuture.completedFuture(resolved);
    }

    /**
     * Unlike the primitive size and mtime, murmur2 is a boxed Long and may be null.
     */
    record Entry(
            String directoryPath,
            String fileName,
            long size,
            long mtime,
            boolean enabled,
            String hash,
            Long murmur2
    ) {}
}
