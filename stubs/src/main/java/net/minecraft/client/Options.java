// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Boolean> forceUnicodeFont = new OptionInstance<>(false);

    public OptionInstance<Boolean> m_231819_() {
        return this.forceUnicodeFont;
    }
}
