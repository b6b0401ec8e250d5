package beldavex.rebase.resource.provider;

import java.util.List;

/** A project as a provider describes it. */
public class OnlineResource {
    public String id;
    public String title;
    public String description;
    public String iconUrl;
    public String bannerUrl;
    /** The Minecraft versions it supports, as display text. */
    public String displaySupportedMcVersions;
    /**
     * Null until a provider fills it; getAuthor copes with null and empty.
     */
    public List<String> authors;
    /**
     * 0 when the provider reports no count.
     */
    public long downloads;
    public long followers;

    /** The first author, or null. */
    public String getAuthor() {
        return authors == null || authors.isEmpty() ? null : authors.getFirst();
    }
}
