package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import milador.oxy.remotely.mixin.accessor.ScreenAccessor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

/**
 * Stand-in for Minecraft's Screen: it only keeps the widgets added to it. It implements
 * ScreenAccessor itself, as Mixin would after transforming Screen when the game loads.
 */
public class Screen implements ScreenAccessor {
    private final List<GuiEventListener> children = new ArrayList<>();

    protected <T extends GuiEventListener & NarratableEntry> T addRenderableWidget(T widget) {
        // Minecraft also adds the widget to renderables and narratables.
        children.add(widget);
        return widget;
    }

    @Override
    public <T extends GuiEventListener & NarratableEntry> T remotely$addRenderableWidget(T widget) {
        return addRenderableWidget(widget);
    }

    public List<GuiEventListener> children() {
        return children;
    }
}
