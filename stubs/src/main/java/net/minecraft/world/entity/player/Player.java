// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public AbstractContainerMenu f_36096_;
    private int containerCounter;

    protected Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        this.m_20084_(profile.getId());
        this.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, 0.0F);
    }

    @Override
    public abstract boolean m_5833_();

    public abstract boolean m_7500_();

    public GameProfile getGameProfile() {
        return this.gameProfile;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(this.gameProfile.getName());
    }

    public Inventory m_150109_() {
        return this.inventory;
    }

    public Abilities m_150110_() {
        return this.abilities;
    }

    public ItemCooldowns m_36335_() {
        return this.cooldowns;
    }

    public boolean m_36204_(BlockPos pos, Direction face, ItemStack stack) {
        // This stub checks only the build ability; the game also allows a stack whose
        // adventure-mode tags permit the block.
        return this.abilities.f_35938_;
    }

    public boolean m_36326_() {
        return this.abilities.f_35938_;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.cooldowns.tick();
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) {
            return this.inventory.selectedItem();
        }
        if (slot == EquipmentSlot.OFFHAND) {
            return this.inventory.offhand;
        }
        return super.m_6844_(slot);
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            this.inventory.items.set(this.inventory.selected, stack);
        } else if (slot == EquipmentSlot.OFFHAND) {
            this.inventory.offhand = stack;
        } else {
            super.m_8061_(slot, stack);
        }
    }

    public InteractionHand m_7655_() {
        // Fixed to the main hand here; the game returns the hand currently using an item.
        return InteractionHand.MAIN_HAND;
    }

    /**
     * Empty in this stub; the game starts the arm swing.
     */
    public void m_21190_(InteractionHand hand) {
    }

    public boolean m_36356_(ItemStack stack) {
        return this.inventory.m_36054_(stack);
    }

    public ItemEntity m_36176_(ItemStack stack, boolean randomly) {
        if (stack.m_41619_() || this.m_9236_().f_46443_) {
            return null;
        }
        ItemEntity item = new ItemEntity(this.m_9236_(), this.m_20185_(), this.m_20188_() - 0.3, this.m_20189_(), stack);
        this.m_9236_().m_7967_(item);
        return item;
    }

    public OptionalInt m_5893_(MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        this.containerCounter = this.containerCounter % 100 + 1;
        this.f_36096_ = provider.m_7208_(this.containerCounter, this.inventory, this);
        return this.f_36096_ == null ? OptionalInt.empty() : OptionalInt.of(this.containerCounter);
    }

    /**
     * Messages are dropped in this stub, as is the one below; the game shows or sends them.
     */
    public void m_5661_(Component message, boolean actionBar) {
    }

    public void m_213846_(Component message) {
    }

    /** Interaction of this player with an entity: the forge event first, then the entity's own interact. */
    public InteractionResult interactOn(Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(this, hand, target);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult();
        }
        // Unlike the game, this stub skips the spectator check and never falls back to the held
        // item's own interaction.
        return target.m_6096_(this, hand);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", this.inventory.save());
        // The game nests these in an abilities compound with lower-case keys; this stub writes
        // them at the top level.
        tag.m_128379_("Instabuild", this.abilities.f_35937_);
        tag.m_128379_("MayBuild", this.abilities.f_35938_);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.inventory.load(tag.m_128469_("Inventory"));
        this.abilities.f_35937_ = tag.m_128471_("Instabuild");
        this.abilities.f_35938_ = !tag.m_128441_("MayBuild") || tag.m_128471_("MayBuild");
    }
}
