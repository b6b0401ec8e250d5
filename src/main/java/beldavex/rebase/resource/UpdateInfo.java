package beldavex.rebase.resource;

import beldavex.rebase.resource.provider.OnlineResourceVersion;

/** One resource and the version to update it to. */
public class UpdateInfo {
    /**
     * Package-private and final, readable only inside this package.
     */
    final InstanceResource resource;
    final OnlineResourceVersion newVersion;

    public UpdateInfo(InstanceResource resource, OnlineResourceVersion newVersion) {
        this.resource = resource;
        this.newVersion = newVersion;
    }
}
