/*
 * Defines a Forge SimpleChannel and four message records that carry clay-soldier controls between
 * client and server. Client code calls cycleDisruptor, updateBattleStaff or setDiplomacy to send a
 * record to the server. There, each handler queues its work, looks up the sending player and
 * writes either to an item that player holds or to the world's diplomacy data. The server calls
 * townArrival to push a notice to one player's client. register must run before any send, and each
 * record's decode must read its fields in the order its encode writes them.
 */
package de.obdazo.mods.claysoldiers.network;

import de.obdazo.mods.claysoldiers.data.BattleCommandMode;
import de.obdazo.mods.claysoldiers.data.DisruptorMode;
import de.obdazo.mods.claysoldiers.data.FormationType;
import de.obdazo.mods.claysoldiers.data.TeamRelation;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.item.BattleCommandStaffItem;
import de.obdazo.mods.claysoldiers.item.DisruptorItem;
import de.obdazo.mods.claysoldiers.registry.ModItems;
import de.obdazo.mods.claysoldiers.world.TeamDiplomacyData;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ModNetwork
{
    /**
     * Handed out as this side's channel version and compared with equals on both sides, so a peer
     * with any other string is rejected.
     */
    private static final String VERSION = "2";
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("claysoldiers", "main"),
            () -> VERSION,
            VERSION::equals,
            VERSION::equals);

    private ModNetwork() { }

    /**
     * Ids are positional, so client and server must register the same records under the same
     * numbers and in the same pairing. Only TownArrival is limited to one direction here; the
     * other three get no direction restriction.
     */
    public static void register() {
        CHANNEL.registerMessage(0, CycleDisruptor.class, CycleDisruptor::encode, CycleDisruptor::decode, CycleDisruptor::handle);
        CHANNEL.registerMessage(1, UpdateBattleStaff.class, UpdateBattleStaff::encode, UpdateBattleStaff::decode, UpdateBattleStaff::handle);
        CHANNEL.registerMessage(2, SetDiplomacy.class, SetDiplomacy::encode, SetDiplomacy::decode, SetDiplomacy::handle);
        CHANNEL.registerMessage(3, TownArrival.class, TownArrival::encode, TownArrival::decode, TownArrival::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * Trims the name to fit the 256 bound used by the encoder, so a 300-character name is sent as
     * its first 256 characters.
     */
    public static void townArrival(ServerPlayer player, String name, Component detail, int color) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new TownArrival(name.length() > 256 ? name.substring(0, 256) : name, detail, color));
    }

    /**
     * The server-to-client notice. decode reads the name with the same 256 bound that encode
     * passes, then the detail and the color in write order.
     */
    public record TownArrival(String name, Component detail, int color) {
        public static void encode(TownArrival msg, FriendlyByteBuf buf) {
            buf.m_130072_(msg.name, 256);
            buf.m_130083_(msg.detail);
            buf.writeInt(msg.color);
        }

        public static TownArrival decode(FriendlyByteBuf buf) {
            return new TownArrival(buf.m_130136_(256), buf.m_130238_(), buf.readInt());
        }

        /**
         * The notice is stored through enqueueWork, so TownArrivalNotice's static state is set on
         * the main thread and not on the network thread.
         */
        static void handle(TownArrival msg, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> TownArrivalNotice.show(msg.name, msg.detail, msg.color));
            ctx.setPacketHandled(true);
        }
    }

    public static void cycleDisruptor(int direction) {
        CHANNEL.sendToServer(new CycleDisruptor(direction));
    }

    public static void updateBattleStaff(TeamType team, BattleCommandMode mode, FormationType formation,
                                         TeamType otherTeam, TeamRelation relation)
    {
        CHANNEL.sendToServer(new UpdateBattleStaff(team, mode, formation, otherTeam, relation));
    }

    public static void setDiplomacy(TeamType first, TeamType second, TeamRelation relation) {
        CHANNEL.sendToServer(new SetDiplomacy(first, second, relation));
    }

    /**
     * Checks the main hand first, so a staff there wins when both hands hold one. Returns
     * ItemStack.f_41583_ when neither hand matches, and callers stop when m_41619_ holds for the
     * result.
     */
    private static ItemStack heldStaff(ServerPlayer player) {
        if (player.m_21205_().m_150930_(ModItems.BATTLE_COMMAND_STAFF.get())) {
            return player.m_21205_();
        }
        if (player.m_21206_().m_150930_(ModItems.BATTLE_COMMAND_STAFF.get())) {
            return player.m_21206_();
        }
        return ItemStack.f_41583_;
    }

    /**
     * Only the sign of the direction survives the trip to the server.
     */
    private record CycleDisruptor(int direction)
    {
        static void encode(CycleDisruptor msg, FriendlyByteBuf buf) {
            // Writes only the low 8 bits of the int, so 200 arrives as the byte -56.
            buf.writeByte(msg.direction);
        }

        static CycleDisruptor decode(FriendlyByteBuf buf) {
            // Turns any value into a single step: bytes 0 to 127 become 1 and bytes -128 to -1
            // become -1. So 5 moves one mode forward, 0 also counts as forward, and a sent 200
            // (byte -56) moves back one.
            return new CycleDisruptor(buf.readByte() >= 0 ? 1 : -1);
        }

        static void handle(CycleDisruptor msg, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                // Does nothing without a sender or when the m_6144_ check fails.
                if (player == null || !player.m_6144_()) {
                    return;
                }
                // Only the main hand is read here, while the staff messages also accept the off
                // hand.
                ItemStack stack = player.m_21205_();
                if (!stack.m_150930_(ModItems.DISRUPTOR.get())) {
                    return;
                }
                // The mode is read from the stack, moved one step through next, written back, and
                // then shown to the player.
                DisruptorMode mode = DisruptorItem.getMode(stack).next(msg.direction);
                DisruptorItem.setMode(stack, mode);
                player.m_5661_(mode.displayName(), true);
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Carries the whole staff setup, and the handler overwrites all five stored values on the held
     * staff together.
     */
    private record UpdateBattleStaff(TeamType team, BattleCommandMode mode, FormationType formation,
                                     TeamType otherTeam, TeamRelation relation)
    {
        static void encode(UpdateBattleStaff msg, FriendlyByteBuf buf) {
            buf.m_130068_(msg.team);
            buf.m_130068_(msg.mode);
            buf.m_130068_(msg.formation);
            buf.m_130068_(msg.otherTeam);
            buf.m_130068_(msg.relation);
        }

        /**
         * Reads in the order encode writes: team, mode, formation, other team, relation.
         */
        static UpdateBattleStaff decode(FriendlyByteBuf buf) {
            return new UpdateBattleStaff(buf.m_130066_(TeamType.class), buf.m_130066_(BattleCommandMode.class),
                    buf.m_130066_(FormationType.class), buf.m_130066_(TeamType.class), buf.m_130066_(TeamRelation.class));
        }

        static void handle(UpdateBattleStaff msg, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player == null) {
                    return;
                }
                ItemStack stack = heldStaff(player);
                if (stack.m_41619_()) {
                    return;
                }
                BattleCommandStaffItem.setTeam(stack, msg.team);
                BattleCommandStaffItem.setMode(stack, msg.mode);
                BattleCommandStaffItem.setFormation(stack, msg.formation);
                BattleCommandStaffItem.setOtherTeam(stack, msg.otherTeam);
                // Relation goes only into the staff's cached value; the shared TeamDiplomacyData
                // is left unchanged, unlike in SetDiplomacy.
                BattleCommandStaffItem.setCachedRelation(stack, msg.relation);
            });
            ctx.setPacketHandled(true);
        }
    }

    private record SetDiplomacy(TeamType first, TeamType second, TeamRelation relation)
    {
        static void encode(SetDiplomacy msg, FriendlyByteBuf buf) {
            buf.m_130068_(msg.first);
            buf.m_130068_(msg.second);
            buf.m_130068_(msg.relation);
        }

        static SetDiplomacy decode(FriendlyByteBuf buf) {
            return new SetDiplomacy(buf.m_130066_(TeamType.class), buf.m_130066_(TeamType.class), buf.m_130066_(TeamRelation.class));
        }

        static void handle(SetDiplomacy msg, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                // Drops requests that pair a team with itself before touching any data, as well as
                // requests without a sender.
                if (player == null || msg.first == msg.second) {
                    return;
                }
                ItemStack stack = heldStaff(player);
                if (stack.m_41619_()) {
                    return;
                }
                // Writes the relation to the diplomacy data fetched for the player's m_284548_,
                // then copies it onto the staff so its cached value agrees. The player then gets a
                // message naming both teams and the relation.
                TeamDiplomacyData.get(player.m_284548_()).setRelation(msg.first, msg.second, msg.relation);
                BattleCommandStaffItem.setCachedRelation(stack, msg.relation);
                player.m_5661_(Component.m_237110_("message.claysoldiers.diplomacy_set",
                        Component.m_237115_(msg.first.translationKey()),
                        Component.m_237115_(msg.second.translationKey()),
                        msg.relation.displayName()), true);
            });
            ctx.setPacketHandled(true);
        }
    }
}
