/*
 * Carries realm-management data between server and client over one Forge channel. The server sends
 * a Snapshot of a RealmView.View to one player, and the client hands it to RealmView.receive on
 * the main thread. The client sends a Change naming a realm id, an Action and a short text value.
 * The server passes it, with the sending player, to RealmManagement.change. register has to run
 * before either direction is used, so that both message types have their ids.
 */
package de.obdazo.mods.claysoldiers.network;

import de.obdazo.mods.claysoldiers.world.ClayKingdomData;
import de.obdazo.mods.claysoldiers.world.RealmManagement;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class RealmNetwork {
    /**
     * Both sides report protocol version "3" and accept a peer only when its version string equals
     * "3", so a change to either message's wire format needs a new version string here.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("claysoldiers", "realms"), () -> "3",
        version -> "3".equals(version),
        version -> "3".equals(version)
    );

    /**
     * Each Change carries one of these constants, and RealmManagement.change receives it unchanged
     * together with the value text.
     */
    public enum Action {
        REFRESH,
        NEXT,
        PREVIOUS,
        POLICY,
        RESERVE,
        BUDGET,
        WAR,
        RENAME,
        RULER,
        RESIDENT,
        PROJECT,
        CLAIM,
        CAPITAL,
        JOIN,
        LEAVE,
        FOLLOW,
        AID,
        REGION_RESERVE,
        DISTRICT,
        CLEAR_DISTRICT,
        VIEW,
        TAX,
        INVESTMENT,
        ORDER_ADD,
        ORDER_TOGGLE,
        ORDER_REMOVE,
        ORDER_LIMIT
    }

    public static void register() {
        // Discriminator 0 is the server-to-client snapshot and 1 the client-to-server change, each
        // registered for a single network direction.
        CHANNEL.registerMessage(0, Snapshot.class, Snapshot::encode, Snapshot::decode,
            Snapshot::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(1, Change.class, Change::encode, Change::decode,
            Change::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    public static void open(final ServerPlayer player, final ClayKingdomData.Kingdom kingdom) {
        // Server-side entry point that only delegates to RealmManagement.open with the same player
        // and kingdom.
        RealmManagement.open(player, kingdom);
    }

    public static void send(final ServerPlayer player, final RealmView.View view) {
        // The PLAYER distributor targets only the given player.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Snapshot(view));
    }

    public static void change(final UUID id, final Action action, final String value) {
        // Called on the client; the value is capped at 64 characters, the same limit decode reads
        // with.
        CHANNEL.sendToServer(new Change(id, action, value));
    }

    public record Snapshot(RealmView.View view) {
        /**
         * Writes the fields in a fixed order: id, name, edit flag, pages, nodes, edges, orders,
         * with each list preceded by its size. Decode reads exactly this order, so the two must
         * change together.
         */
        static void encode(final Snapshot snapshot, final FriendlyByteBuf buf) {
            buf.m_130077_(snapshot.view.id());
            buf.m_130072_(snapshot.view.name(), 64);
            buf.writeBoolean(snapshot.view.edit());
            buf.m_130130_(snapshot.view.pages().size());
            for(final String s : snapshot.view.pages()) buf.m_130072_(s, 12000);
            buf.m_130130_(snapshot.view.nodes().size());
            for(final RealmView.Node n : snapshot.view.nodes()) {
                buf.m_130077_(n.id());
                buf.m_130072_(n.name(), 64);
                buf.writeInt(n.x());
                buf.writeInt(n.z());
                // The capital is optional: a flag precedes it, and decode rebuilds a null capital
                // when the flag is false.
                buf.writeBoolean(n.capital() != null);
                if(n.capital() != null) buf.m_130077_(n.capital());
                buf.m_130072_(n.summary(), 1000);
            }
            buf.m_130130_(snapshot.view.edges().size());
            for(final RealmView.Edge e : snapshot.view.edges()) {
                buf.m_130077_(e.from());
                buf.m_130077_(e.to());
                buf.m_130072_(e.status(), 300);
            }
            buf.m_130130_(snapshot.view.orders().size());
            for(final RealmView.Order o : snapshot.view.orders()) {
                buf.m_130077_(o.id());
                buf.m_130072_(o.label(), 128);
            }
        }

        static Snapshot decode(final FriendlyByteBuf buf) {
            UUID id = buf.m_130259_();
            final String name = buf.m_130136_(64);
            final boolean edit = buf.readBoolean();
            int size = buf.m_130242_();
            // Counts are checked before any list is filled: 1 to 8 pages, 0 to 64 nodes, 0 to 128
            // edges and 0 to 8 orders. Any other count throws instead of reading further.
            if(size < 1 || size > 8) throw new IllegalArgumentException("Invalid realm page count");
            final List<String> pages = new ArrayList<>();
            for(int i = 0; i < size; i++) pages.add(buf.m_130136_(12000));
            int count = buf.m_130242_();
            if(count < 0 || count > 64) throw new IllegalArgumentException("Invalid regional node count");
            final List<RealmView.Node> nodes = new ArrayList<>();
            // Java evaluates constructor arguments left to right, so the reads happen in the order
            // encode wrote them: id, name, x, z, capital flag and value, then summary.
            for(int i = 0; i < count; i++) nodes.add(new RealmView.Node(buf.m_130259_(), buf.m_130136_(64),
                buf.readInt(), buf.readInt(), buf.readBoolean() ? buf.m_130259_() : null, buf.m_130136_(1000)));
            count = buf.m_130242_();
            if(count < 0 || count > 128) throw new IllegalArgumentException("Invalid regional edge count");
            final List<RealmView.Edge> edges = new ArrayList<>();
            for(int i = 0; i < count; i++) {
                // The from id is read before the to id, matching encode.
                edges.add(new RealmView.Edge(buf.m_130259_(), buf.m_130259_(), buf.m_130136_(300)));
            }
            count = buf.m_130242_();
            if(count < 0 || count > 8) throw new IllegalArgumentException("Invalid order count");
            final List<RealmView.Order> orders = new ArrayList<>();
            for(int i = 0; i < count; i++) {
                orders.add(new RealmView.Order(buf.m_130259_(), buf.m_130136_(128)));
            }
            // The lists are copied into unmodifiable lists before the view is built.
            return new Snapshot(new RealmView.View(id, name, edit, List.copyOf(pages),
                List.copyOf(nodes), List.copyOf(edges), List.copyOf(orders)));
        }

        static void handle(final Snapshot snapshot, final Supplier<NetworkEvent.Context> ctx) {
            final var context = ctx.get();
            // Queued through enqueueWork, so RealmView.receive runs on the client's main thread
            // rather than the network thread.
            context.enqueueWork(() -> RealmView.receive(snapshot.view));
            context.setPacketHandled(true);
        }
    }

    public record Change(UUID id, Action action, String value) {
        static void encode(final Change change, final FriendlyByteBuf buf) {
            // Written in the order id, action, value, which decode reads back identically.
            buf.m_130077_(change.id);
            buf.m_130068_(change.action);
            buf.m_130072_(change.value, 64);
        }

        static Change decode(final FriendlyByteBuf buf) {
            return new Change(buf.m_130259_(), buf.m_130066_(Action.class), buf.m_130136_(64));
        }

        static void handle(final Change change, final Supplier<NetworkEvent.Context> ctx) {
            final var context = ctx.get();
            context.enqueueWork(() -> {
                final ServerPlayer player = context.getSender();
                // The sender is looked up inside the queued task, and the change is dropped when
                // there is no sending player.
                if(player != null) RealmManagement.change(player, change.id, change.action, change.value);
            });
            context.setPacketHandled(true);
        }
    }
}
