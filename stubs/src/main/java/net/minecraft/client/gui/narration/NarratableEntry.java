package net.minecraft.client.gui.narration;

/** Stand-in for the Minecraft interface of the same name: the game is not available here. */
public interface NarratableEntry {
}
