// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (this.value.length() > maxLength) {
            this.m_94144_(this.value.substring(0, maxLength));
        }
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_94144_(String value) {
        String next = value.length() > this.maxLength ? value.substring(0, this.maxLength) : value;
        boolean changed = !next.equals(this.value);
        this.value = next;
        // The responder runs only when the text actually changes; Minecraft's EditBox calls it on
        // every accepted set, even with the same text.
        if (changed && this.responder != null) {
            this.responder.accept(next);
        }
    }

    /** Appends a printable character (not the section sign) while there is room. */
    @Override
    public boolean m_5534_(char character, int modifiers) {
        if (!this.f_93623_ || character < ' ' || character == 127 || character == '\u00a7') {
            return false;
        }
        this.m_94144_(this.value + character);
        return true;
    }

    public String m_94155_() {
        return this.value;
    }
}
