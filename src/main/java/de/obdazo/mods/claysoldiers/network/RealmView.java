/*
 * Holds client-side realm data: the records a snapshot decodes into, a single-slot handoff from
 * the network handler to whoever takes it, and a helper listing regions that share the home
 * region's capital.
 */
package de.obdazo.mods.claysoldiers.network;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public final class RealmView {
    /**
     * Holds the latest snapshot that has not been taken yet; a newer receive overwrites it.
     */
    private static View pending;

    public record Node(UUID id, String name, int x, int z, UUID capital, String summary) {}
    public record Edge(UUID from, UUID to, String status) {}
    public record Order(UUID id, String label) {}
    public record View(UUID id, String name, boolean edit, List<String> pages, List<Node> nodes, List<Edge> edges, List<Order> orders) {
        public View(final UUID id, final String name, final boolean edit, final List<String> pages, final List<Node> nodes, final List<Edge> edges) {
            this(id, name, edit, pages, nodes, edges, List.of());
        }
        public View(final UUID id, final String name, final boolean edit, final List<String> pages) {
            this(id, name, edit, pages, List.of(), List.of());
        }
    }

    /**
     * Finds the node whose id equals the view's id, then returns every other node with the same
     * capital, sorted by name ignoring case and then by id. For example, "beta" and "Alpha" come
     * out as Alpha, beta. The result is empty when that node is absent or has no capital.
     */
    public static List<Node> suppliers(final View view) {
        final Node home = view.nodes().stream().filter(n -> n.id().equals(view.id())).findFirst().orElse(null);
        if(home == null || home.capital() == null) return List.of();
        return view.nodes().stream().filter(n -> !n.id().equals(view.id()) && home.capital().equals(n.capital()))
            .sorted(Comparator.comparing(Node::name, String.CASE_INSENSITIVE_ORDER).thenComparing(Node::id)).toList();
    }

    public static void receive(final View view) { pending = view; }
    /**
     * Clears the slot so each snapshot is handed out once; returns null when none is waiting.
     */
    public static View take() {
        final View v = pending;
        pending = null;
        return v;
    }
}
