// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.IEventBus;

/** The client: its player, level, open screen, options, font and the renderers the mod registered. */
public class Minecraft {
    private static Minecraft instance;
    /** The GUI size of a 1280x720 window at GUI scale 3. */
    private static final int GUI_WIDTH = 427;
    private static final int GUI_HEIGHT = 240;

    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    public Entity f_91076_;
    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer(this.itemRenderer);
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new LinkedHashMap<>();
    private final Map<Item, ItemColor> itemColors = new HashMap<>();
    private final List<PreparableReloadListener> reloadListeners = new ArrayList<>();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    /** Closes the open screen (its m_7861_ runs) and shows the given one, or none. */
    public void m_91152_(Screen screen) {
        if (this.f_91080_ != null) {
            this.f_91080_.m_7861_();
        }
        this.f_91080_ = screen;
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    public BlockEntityRenderDispatcher m_167982_() {
        return this.blockEntityRenderDispatcher;
    }

    public EntityModelSet m_167973_() {
        return this.entityModels;
    }

    public ItemRenderer m_91291_() {
        return this.itemRenderer;
    }

    /**
     * Loads the client resources through the mod bus: layer definitions, entity renderers (built
     * here) and their extra layers, item colours and the client reload listeners.
     */
    public void reloadResources(IEventBus modBus) {
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions(this.entityModels));
        Map<EntityType<?>, EntityRendererProvider<?>> providers = new LinkedHashMap<>();
        modBus.post(new EntityRenderersEvent.RegisterRenderers(providers));
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this.entityModels, this.itemInHandRenderer);
        this.renderers.clear();
        providers.forEach((type, provider) -> this.renderers.put(type, provider.create(context)));
        modBus.post(new EntityRenderersEvent.AddLayers(this.renderers));
        this.itemColors.clear();
        modBus.post(new RegisterColorHandlersEvent.Item(this.itemColors));
        this.reloadListeners.clear();
        modBus.post(new RegisterClientReloadListenersEvent(this.reloadListeners));
        ClasspathResourceManager resources = new ClasspathResourceManager("assets");
        for (PreparableReloadListener listener : this.reloadListeners) {
            listener.onReload(resources);
        }
    }

    /** The renderer built for the type, or null. */
    public EntityRenderer<?> getEntityRenderer(EntityType<?> type) {
        return this.renderers.get(type);
    }

    /** The tint of the stack's layer, -1 (white) without a colour handler. */
    public int getItemColor(ItemStack stack, int tintIndex) {
        ItemColor color = this.itemColors.get(stack.m_41720_());
        return color == null ? -1 : color.getColor(stack, tintIndex);
    }
}
