/*
 * Plain holder pairing a list name with project ids; the constructor stores the given list
 * reference as is, and both fields stay public and mutable.
 */
package beldavex.rebase.preset;

import java.util.List;

public class ResourceList {
    public String name;
    
    public List<String> projectIds;

    public ResourceList(String name, List<String> projectIds) {
        this.name = name;

        this.projectIds = projectIds;
    }
}
