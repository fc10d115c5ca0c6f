// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.level.material;

/** Map colours; only their id and rgb are kept. */
public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor f_283744_ = new MapColor(1, 0xA4A8B8);
    public static final MapColor f_283750_ = new MapColor(2, 0x707070);
    public static final MapColor f_283825_ = new MapColor(3, 0x8F7748);
    public static final MapColor f_283913_ = new MapColor(4, 0x9A6C4C);
    public static final MapColor f_283927_ = new MapColor(5, 0xD87F33);

    public final int id;
    public final int col;

    public MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}
