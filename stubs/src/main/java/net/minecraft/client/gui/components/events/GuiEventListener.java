package net.minecraft.client.gui.components.events;

/** Stand-in for the Minecraft interface of the same name: the game is not available here. */
public interface GuiEventListener {
}
