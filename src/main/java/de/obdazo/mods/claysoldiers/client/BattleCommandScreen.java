/*
 * Lets the player edit a battle command staff's settings through a screen of cycling buttons. Each
 * button reads one setting from the held ItemStack through BattleCommandStaffItem, advances it and
 * writes it back to the stack. It then pushes the change to the server through ModNetwork, and
 * refreshLabels rewrites the captions from the stack. Team, mode and formation changes send the
 * full settings bundle, while the relation button sends only a diplomacy update for the chosen
 * pair of teams.
 */
package de.obdazo.mods.claysoldiers.client;

import de.obdazo.mods.claysoldiers.data.BattleCommandMode;
import de.obdazo.mods.claysoldiers.data.FormationType;
import de.obdazo.mods.claysoldiers.data.TeamRelation;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.item.BattleCommandStaffItem;
import de.obdazo.mods.claysoldiers.network.ModNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class BattleCommandScreen extends Screen {
    /**
     * The stack being edited; every read and write in this screen goes through it, so the captions
     * show whatever was last written to it.
     */
    private final ItemStack staff;
    private Button teamButton;
    private Button modeButton;
    private Button formationButton;
    private Button otherTeamButton;
    private Button relationButton;

    public BattleCommandScreen(ItemStack staff) {
        super(Component.m_237115_("screen.claysoldiers.battle_command"));
        this.staff = staff;
    }

    @Override
    protected void m_7856_() {
        // Centres a 200-wide column: on a 400 by 300 screen x is 100 and y is 78, so the top row
        // sits 72 pixels above the middle.
        int x = f_96543_ / 2 - 100;
        int y = f_96544_ / 2 - 72;

        teamButton = m_142416_(Button.m_253074_(Component.m_237119_(), button -> cycleTeam(false))
                .m_252987_(x, y, 200, 20).m_253136_());
        // next(1) steps the mode forward by one, and the new value is stored on the stack before
        // sendSettings reads it back for the packet.
        modeButton = m_142416_(Button.m_253074_(Component.m_237119_(), button -> {
            BattleCommandStaffItem.setMode(staff, BattleCommandStaffItem.getMode(staff).next(1));
            sendSettings();
        }).m_252987_(x, y + 24, 98, 20).m_253136_());
        formationButton = m_142416_(Button.m_253074_(Component.m_237119_(), button -> {
            BattleCommandStaffItem.setFormation(staff, BattleCommandStaffItem.getFormation(staff).next(1));
            sendSettings();
        }).m_252987_(x + 102, y + 24, 98, 20).m_253136_());
        // The diplomacy row sits at y + 72, below the diplomacy heading that the render method
        // draws at height / 2 - 14, which is y + 58.
        otherTeamButton = m_142416_(Button.m_253074_(Component.m_237119_(), button -> cycleTeam(true))
                .m_252987_(x, y + 72, 98, 20).m_253136_());
        // Advances only the cached relation and sends it as a diplomacy change between the staff's
        // team and the other team; because it skips sendSettings, it calls refreshLabels itself.
        relationButton = m_142416_(Button.m_253074_(Component.m_237119_(), button -> {
            TeamRelation relation = BattleCommandStaffItem.getCachedRelation(staff).next();
            BattleCommandStaffItem.setCachedRelation(staff, relation);
            ModNetwork.setDiplomacy(BattleCommandStaffItem.getTeam(staff),
                BattleCommandStaffItem.getOtherTeam(staff), relation);
            refreshLabels();
        }).m_252987_(x + 102, y + 72, 98, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> m_7379_())
            .m_252987_(x, y + 100, 200, 20).m_253136_());
        // Runs last, so all five buttons are assigned before refreshLabels sets their captions.
        refreshLabels();
    }

    /**
     * Advances either the staff's own team or its diplomacy team and wraps past the last TeamType
     * to the first: with five constants, ordinal 4 becomes (4 + 1) % 5 = 0.
     */
    private void cycleTeam(boolean diplomacyTeam) {
        TeamType current = diplomacyTeam ? BattleCommandStaffItem.getOtherTeam(staff)
            : BattleCommandStaffItem.getTeam(staff);
        TeamType next = TeamType.values()[(current.ordinal() + 1) % TeamType.values().length];
        if(diplomacyTeam) {
            BattleCommandStaffItem.setOtherTeam(staff, next);
        } else {
            BattleCommandStaffItem.setTeam(staff, next);
        }
        // Any team change resets the cached relation to HOSTILE, so the old relation does not
        // carry over to the new pair; the reset goes out in the settings packet.
        BattleCommandStaffItem.setCachedRelation(staff, TeamRelation.HOSTILE);
        sendSettings();
    }

    /**
     * Sends all five settings together, so the server gets the whole current state after any
     * single change.
     */
    private void sendSettings() {
        ModNetwork.updateBattleStaff(BattleCommandStaffItem.getTeam(staff), BattleCommandStaffItem.getMode(staff),
            BattleCommandStaffItem.getFormation(staff), BattleCommandStaffItem.getOtherTeam(staff),
            BattleCommandStaffItem.getCachedRelation(staff));
        refreshLabels();
    }

    private void refreshLabels() {
        // teamButton stays null until the buttons are built, so an earlier call does nothing.
        if(teamButton == null) {
            return;
        }
        TeamType team = BattleCommandStaffItem.getTeam(staff);
        BattleCommandMode mode = BattleCommandStaffItem.getMode(staff);
        FormationType formation = BattleCommandStaffItem.getFormation(staff);
        TeamType other = BattleCommandStaffItem.getOtherTeam(staff);
        teamButton.m_93666_(Component.m_237110_("screen.claysoldiers.team", Component.m_237115_(team.translationKey())));
        modeButton.m_93666_(mode.displayName());
        formationButton.m_93666_(formation.displayName());
        otherTeamButton.m_93666_(Component.m_237115_(other.translationKey()));
        relationButton.m_93666_(BattleCommandStaffItem.getCachedRelation(staff).displayName());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws the background first, then the title and the two grey section headings, and
        // finally the base class draws the buttons on top.
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, f_96544_ / 2 - 100, 0xFFFFFF);
        graphics.m_280653_(f_96547_, Component.m_237115_("screen.claysoldiers.orders"), f_96543_ / 2, f_96544_ / 2 - 86, 0xAAAAAA);
        graphics.m_280653_(f_96547_, Component.m_237115_("screen.claysoldiers.diplomacy"), f_96543_ / 2, f_96544_ / 2 - 14, 0xAAAAAA);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
