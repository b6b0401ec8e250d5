/*
 * Tracks, per instance id, whether that instance's resource list is loading, loaded or failed, and
 * passes every load and resource change on to the registered listeners. The three notifyLoad
 * methods record the state and then fire. notifyAdded, notifyModified and notifyRemoved only fire
 * and leave the load state as it was. Listeners run on the calling thread in the order they were
 * added.
 */
package beldavex.rebase.resource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import beldavex.rebase.instance.Instance;

/** The load state of each instance's resource list, and the listeners told of every change. */
public class ResourceStateManager {
    public enum Event { LOAD_STARTED, LOAD_COMPLETED, LOAD_FAILED, ADDED, MODIFIED, REMOVED }

    public interface Listener {
        /** resources holds the loaded list, or the one resource added, modified or removed. */
        void onEvent(Instance instance, Event event, List<InstanceResource> resources);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by instance id, so instances that share an id share one state.
     */
    private final Map<String, Event> loadStates = new ConcurrentHashMap<>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** LOAD_STARTED, LOAD_COMPLETED or LOAD_FAILED; null before the first load. */
    public Event getLoadState(Instance instance) {
        return loadStates.get(instance.getInstanceId());
    }

    public void notifyLoadStarted(Instance instance) {
        // A start sends an empty list, as does a failure.
        load(instance, Event.LOAD_STARTED, List.of());
    }

    public void notifyLoadCompleted(Instance instance, List<InstanceResource> resources) {
        load(instance, Event.LOAD_COMPLETED, resources);
    }

    public void notifyLoadFailed(Instance instance) {
        load(instance, Event.LOAD_FAILED, List.of());
    }

    public void notifyAdded(Instance instance, InstanceResource resource) {
        fire(instance, Event.ADDED, List.of(resource));
    }

    public void notifyModified(Instance instance, InstanceResource resource) {
        fire(instance, Event.MODIFIED, List.of(resource));
    }

    public void notifyRemoved(Instance instance, InstanceResource resource) {
        fire(instance, Event.REMOVED, List.of(resource));
    }

    private void load(Instance instance, Event event, List<InstanceResource> resources) {
        // The state is stored before listeners run, so a listener calling getLoadState sees the
        // new event.
        loadStates.put(instance.getInstanceId(), event);
        fire(instance, event, resources);
    }

    private void fire(Instance instance, Event event, List<InstanceResource> resources) {
        // A listener that throws stops the later ones and passes the exception to the notifying
        // caller; the copy-on-write list lets listeners be added while this loop runs.
        for (Listener listener : listeners) listener.onEvent(instance, event, resources);
    }
}
