// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block together with one value for each of its properties. */
public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block m_60734_() {
        return block;
    }

    public boolean m_60713_(Block other) {
        return block == other;
    }

    public boolean m_204336_(TagKey<Block> tag) {
        return block.isIn(tag);
    }

    public boolean m_60795_() {
        return block.isAir();
    }

    public boolean m_61138_(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.stateDefinition().state(changed);
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    public FluidState m_60819_() {
        return block.fluidState(this);
    }

    public boolean m_247087_() {
        return block.replaceable(this);
    }

    public boolean hasCollisionShape() {
        return block.hasCollision() && !m_60795_();
    }

    public boolean m_280296_() {
        return !m_60795_() && block.hasCollision() && m_60819_().m_76178_();
    }

    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
        // Passes a null context, where the game passes CollisionContext.empty(), so an override
        // that reads the context fails here.
        return block.m_5940_(this, level, pos, null);
    }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return block.hasCollision() ? m_60808_(level, pos) : Shapes.m_83040_();
    }

    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        // The face is ignored: true only when one box of the collision shape covers the whole
        // cube, so a bottom slab is sturdy on no face here, while the game counts its underside.
        return isFull(m_60812_(level, pos));
    }

    public boolean m_60804_(BlockGetter level, BlockPos pos) {
        return block.occludes() && isFull(m_60808_(level, pos));
    }

    public boolean m_60710_(BlockGetter level, BlockPos pos) {
        return block.canSurvive(this, level, pos);
    }

    public int lightEmission() {
        return block.lightEmission(this);
    }

    public boolean isSignalSource() {
        return block.m_7899_(this);
    }

    public BlockState m_60717_(Rotation rotation) {
        return block.m_6843_(this, rotation);
    }

    private static boolean isFull(VoxelShape shape) {
        return shape.m_83299_().stream().anyMatch(b -> b.f_82288_ <= 0 && b.f_82289_ <= 0 && b.f_82290_ <= 0
                && b.f_82291_ >= 1 && b.f_82292_ >= 1 && b.f_82293_ >= 1);
    }

    @Override
    public String toString() {
        return block + (values.isEmpty() ? "" : values.toString());
    }
}
