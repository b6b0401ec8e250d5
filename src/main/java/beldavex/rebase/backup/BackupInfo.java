package beldavex.rebase.backup;

import java.util.List;

import beldavex.rebase.instance.Instance;

/** One backup of an instance folder: its archive and when it expires. */
public class BackupInfo {
    /**
     * Package-private fields, stored by Gson in backups.json.
     */
    final String id;
    final String instanceId;
    /** The archive: a zip here, or a tar.gz on the instance's SSH host. */
    final String file;
    final String description;
    /**
     * created and expires are epoch milliseconds.
     */
    final long created;
    final long expires;
    final List<String> excludedPaths;
    /**
     * transient, so Gson neither writes nor reads it. BackupInfo objects from readIndex have it
     * null, and only instanceId is kept.
     */
    transient Instance instance;

    BackupInfo(String id, Instance instance, String file, String description, long created, long expires, List<String> excludedPaths) {
        this.id = id;
        this.instanceId = instance.getInstanceId();
        this.instance = instance;
        this.file = file;
        this.description = description;
        this.created = created;
        this.expires = expires;
        this.excludedPaths = excludedPaths;
    }
}
