package net.fabricmc.api;

/** Stand-in for the Fabric loader's client entrypoint interface: the loader is not available here. */
public interface ClientModInitializer {
    void onInitializeClient();
}
