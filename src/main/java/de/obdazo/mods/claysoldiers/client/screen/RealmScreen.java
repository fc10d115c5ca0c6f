/*
 * Shows a server-supplied View of one town as a paged panel: eight tab buttons choose a page, that
 * page's text is wrapped and scrolled, and buttons specific to each page send an Action through
 * RealmNetwork.change with the view's id and an argument string. update swaps in a newer View and
 * resets scroll, selection, route detail, name draft and order cursor only when the id differs.
 * Page 5 draws a map of nodes and edges instead of text, and the mapPoints it fills while drawing
 * are what clicks are later hit-tested against. Fields such as page, district, good, orderIndex,
 * selected and nameDraft outlive each run of m_7856_, which recreates the buttons and the name
 * box.
 */
package de.obdazo.mods.claysoldiers.client.screen;

import de.obdazo.mods.claysoldiers.network.RealmLayout;
import de.obdazo.mods.claysoldiers.network.RealmNetwork.Action;
import de.obdazo.mods.claysoldiers.network.RealmView;
import de.obdazo.mods.claysoldiers.network.RealmView.Edge;
import de.obdazo.mods.claysoldiers.network.RealmView.Node;
import de.obdazo.mods.claysoldiers.network.RealmView.Order;
import de.obdazo.mods.claysoldiers.network.RealmView.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import static de.obdazo.mods.claysoldiers.network.RealmNetwork.change;

public final class RealmScreen extends Screen
{
    private View view;
    /**
     * Index of the current tab, 0 to 7, and also the index used into view.pages(); reads clamp it
     * to the last page the view holds.
     */
    private int page;
    /**
     * First wrapped line shown; the wheel handler only keeps it non-negative, and the upper bound
     * is applied while drawing.
     */
    private int scroll;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private EditBox name;
    private String nameDraft = "";
    private RealmLayout layout;
    private UUID selected;
    private String routeDetail = "";
    /**
     * Index into the four district kinds, cycled by its button.
     */
    private int district;
    /**
     * Index into the four goods, cycled by its button.
     */
    private int good;
    /**
     * Grows without bound on each click and is wrapped with floorMod when the Economy buttons are
     * built.
     */
    private int orderIndex;
    /**
     * Screen pixel position of each node, rebuilt on every map frame and reused by the click
     * handler.
     */
    private final Map<UUID, int[]> mapPoints = new HashMap<>();

    public RealmScreen(View view) {
        super(Component.m_237113_("Kingdom Management"));
        this.view = view;
    }

    /**
     * A view with the same id keeps the user's scroll, selection and draft; a different town
     * starts clean.
     */
    public void update(View v) {
        if(!this.view.id().equals(v.id())) {
            this.scroll = 0;
            this.selected = null;
            this.routeDetail = "";
            this.nameDraft = "";
            this.orderIndex = 0;
        }
        this.view = v;
        this.m_232761_();
    }

    private void act(Action action) {
        // Only the Rule page creates the name box, so on the other pages actions are sent with an
        // empty string.
        change(this.view.id(), action, this.name == null ? "" : this.name.m_94155_());
    }

    private net.minecraft.client.gui.components.Button button(String text, int x, int y, int w, Runnable a) {
        // Labels wider than w - 8 pixels are cut to w - 16 and get "..." appended, while the
        // tooltip keeps the full text; for w = 64, text over 56 px is trimmed to 48 px plus the
        // dots.
        var display = this.f_96547_.m_92895_(text) > w - 8 ? this.f_96547_.m_92834_(text, Math.max(0, w - 16)) + "..." : text;
        return this.m_142416_(net.minecraft.client.gui.components.Button.m_253074_(Component.m_237113_(display), b -> a.run())
            .m_252987_(x, y, w, 20).m_257505_(net.minecraft.client.gui.components.Tooltip.m_257550_(Component.m_237113_(text)))
            .m_253136_());
    }

    private net.minecraft.client.gui.components.Button tip(net.minecraft.client.gui.components.Button target, String text) {
        target.m_257544_(net.minecraft.client.gui.components.Tooltip.m_257550_(Component.m_237113_(text)));
        return target;
    }

    @Override
    protected void m_7856_() {
        this.layout = RealmLayout.fit(this.f_96543_, this.f_96544_);
        this.panelWidth = this.layout.width();
        this.panelHeight = this.layout.height();
        // Centres the panel on the screen; left and top offset every widget and drawing call.
        this.left = (this.f_96543_ - this.panelWidth) / 2;
        this.top = (this.f_96544_ - this.panelHeight) / 2;
        // Cleared first so act sends an empty name on pages that never build the box.
        this.name = null;
        String[] tabs = {"Overview", "Works", "Routes", "History", "Rule", "Region", "Districts", "Economy"};
        for(int i = 0; i < 8; i++) {
            final int tab = i;
            var button = this.button(tabs[i], this.left + this.layout.tabX(i), this.top + this.layout.tabY(i),
                this.layout.tabWidth() - 2, () -> { this.page = tab; this.scroll = 0; this.m_232761_(); });
            // A tab is clickable only when it is not the open page and the view has that page, so
            // a view with six pages leaves the last two tabs inactive.
            button.f_93623_ = i != this.page && i < this.view.pages().size();
        }
        int footer = this.top + this.layout.footer();
        this.button("< Town", this.left + 10, footer, 64, () -> this.act(Action.PREVIOUS));
        this.button("Town >", this.left + 78, footer, 64, () -> this.act(Action.NEXT));
        this.tip(this.button("Refresh", this.left + 146, footer, 64, () -> this.act(Action.REFRESH)),
            "Request current town information. Reports are snapshots, not a background simulation.");
        this.button("Done", this.left + this.panelWidth - 60, footer, 50, this::m_7379_);
        // Rule page: four buttons in a row 88 px above the footer, the name box 25 px lower, and
        // four naming buttons 49 px lower; everything except Claim needs edit rights.
        if(this.page == 4) {
            int row = footer - 88;
            int bw = (this.panelWidth - 20) / 4;
            var policy = this.button("Priority", this.left + 10, row, bw - 2, () -> this.act(Action.POLICY)); policy.f_93623_ = this.view.edit();
            var reserve = this.button("Reserve", this.left + 10 + bw, row, bw - 2, () -> this.act(Action.RESERVE)); reserve.f_93623_ = this.view.edit();
            var budget = this.button("Budget", this.left + 10 + 2 * bw, row, bw - 2, () -> this.act(Action.BUDGET)); budget.f_93623_ = this.view.edit();
            var war = this.button("Wars", this.left + 10 + 3 * bw, row, bw - 2, () -> this.act(Action.WAR)); war.f_93623_ = this.view.edit();
            this.name = new EditBox(this.f_96547_, this.left + 10, row + 25, this.panelWidth - 20, 20, Component.m_237113_("Name"));
            this.name.m_94199_(32);
            this.name.m_257771_(Component.m_237113_("Enter a name"));
            this.m_142416_(this.name);
            // The draft is restored and then kept current by the responder, so typed text survives
            // the box being rebuilt.
            this.name.m_94144_(this.nameDraft);
            this.name.m_94151_(value -> this.nameDraft = value);
            this.button("Claim", this.left + 10, row + 49, bw - 2, () -> this.act(Action.CLAIM));
            this.button("Town name", this.left + 10 + bw, row + 49, bw - 2, () -> this.act(Action.RENAME)).f_93623_ = this.view.edit();
            this.button("Ruler name", this.left + 10 + 2 * bw, row + 49, bw - 2, () -> this.act(Action.RULER)).f_93623_ = this.view.edit();
            this.button("Resident", this.left + 10 + 3 * bw, row + 49, bw - 2, () -> this.act(Action.RESIDENT)).f_93623_ = this.view.edit();
        } else if(this.page == 1) {
            this.button("Next unfunded project", this.left + 10, footer - 25, 150, () -> this.act(Action.PROJECT)).f_93623_ = this.view.edit();
        } else if(this.page == 5) {
            int bw = (this.panelWidth - 20) / 4;
            String[] labels = {"Set capital", "Join selected", "Leave region", "Share priority", "Food aid", "Aid reserve", "Open town"};
            Action[] actions = {Action.CAPITAL, Action.JOIN, Action.LEAVE, Action.FOLLOW, Action.AID, Action.REGION_RESERVE, Action.VIEW};
            for(int i = 0; i < labels.length; i++) {
                Action action = actions[i];
                // i % 4 and i / 4 lay the seven buttons out in two rows of four and three; for i =
                // 5 that is column 1 of the lower row. Each sends the selected town's id or an
                // empty string, and only Open town stays active without edit rights.
                this.button(labels[i], this.left + 10 + (i % 4) * bw, footer - 48 + (i / 4) * 23, bw - 2,
                    () -> change(this.view.id(), action, this.selected == null ? "" : this.selected.toString()))
                    .f_93623_ = this.view.edit() || action == Action.VIEW;
            }
        } else if(this.page == 6) {
            String[] kinds = {"RESIDENTIAL", "FARMING", "WORKSHOP", "CIVIC"};
            int bw = (this.panelWidth - 20) / 3;
            // Clicking cycles the kind, 3 wrapping to 0, and the rebuild relabels this button and
            // the two marker buttons that send the kind's name.
            this.button(kinds[this.district], this.left + 10, footer - 25, bw - 2, () -> { this.district = (this.district + 1) % 4; this.m_232761_(); });
            this.button("Mark here", this.left + 10 + bw, footer - 25, bw - 2, () -> change(this.view.id(), Action.DISTRICT, kinds[this.district])).f_93623_ = this.view.edit();
            this.button("Clear marker", this.left + 10 + 2 * bw, footer - 25, bw - 2, () -> change(this.view.id(), Action.CLEAR_DISTRICT, kinds[this.district])).f_93623_ = this.view.edit();
        } else if(this.page == 7) {
            String[] goods = {"BREAD", "TIMBER", "CHARCOAL", "TOOLS"};
            int bw = (this.panelWidth - 20) / 4;
            int row = footer - 72;
            this.tip(this.button("Tax rate", this.left + 10, row, bw - 2, () -> this.act(Action.TAX)),
                "Cycle 0-25% tax on this town's completed standing-order sales. Never takes items from players.").f_93623_ = this.view.edit();
            this.tip(this.button("Investment", this.left + 10 + bw, row, bw - 2, () -> this.act(Action.INVESTMENT)),
                "Choose public lanterns, approach paths, public works, or food reserves. Requires a shared treasury, two civic funds, and real supplies.").f_93623_ = this.view.edit();
            String[] goodNames = {"Bread", "Oak planks", "Charcoal", "Toolkits"};
            this.tip(this.button(goodNames[this.good], this.left + 10 + 2 * bw, row, bw - 2,
                () -> { this.good = (this.good + 1) % 4; this.m_232761_(); }),
                "Choose the good to import: bread, oak planks, charcoal, or workshop toolkits.");
            var candidates = RealmView.suppliers(this.view);
            this.tip(this.button("Add order", this.left + 10 + 3 * bw, row, bw - 2,
                () -> change(this.view.id(), Action.ORDER_ADD, this.selected == null ? "" : this.selected + ":" + goods[this.good]))
                , "Create a recurring import from the selected supplier. Both towns need shared exchanges, friendship, and your authority. Maximum eight orders."
            ).f_93623_ = this.view.edit() && candidates.stream().anyMatch(n -> n.id().equals(this.selected));
            String supplier = this.view.nodes().stream()
                .filter(n -> n.id().equals(this.selected)).map(Node::name).findFirst().orElse("click to choose");
            this.tip(this.button("Supplier: " + supplier, this.left + 10, row + 24, this.panelWidth - 20,
                () -> {
                    // at stays -1 when the current selection is not a candidate, so the next click
                    // picks the first candidate; with three candidates and the third selected, (2
                    // + 1) % 3 returns to the first.
                    int at = -1;
                    for(int index = 0; index < candidates.size(); index++) if(candidates.get(index).id().equals(this.selected)) at = index;
                    this.selected = candidates.get((at + 1) % candidates.size()).id();
                    this.routeDetail = "";
                    this.m_232761_();
                }), candidates.isEmpty()
                    ? "No discovered partner in this region. Discover a sister town and connect both towns on Region."
                    : "Supplier: " + supplier + ". Click to cycle discovered regional partners. You can also select one on Region. The server checks trade permission.").f_93623_ = !candidates.isEmpty();
            // Math.max(1, ...) keeps the divisor non-zero when there are no orders; with three
            // orders an index of 3 wraps to 0, shown as 1/3.
            this.orderIndex = Math.floorMod(this.orderIndex, Math.max(1, this.view.orders().size()));
            Order order = this.view.orders().isEmpty() ? null : this.view.orders().get(this.orderIndex);
            this.tip(this.button(order == null ? "No orders" : (this.orderIndex + 1) + "/" + this.view.orders().size() + " " + order.label(), this.left + 10, row + 48, bw - 2,
                () -> { this.orderIndex++; this.m_232761_(); }), order == null ? "Create an order using the supplier and good above." : order.label() + ". Click to select the next order.");
            Action[] actions = {Action.ORDER_TOGGLE, Action.ORDER_LIMIT, Action.ORDER_REMOVE};
            String[] labels = {"Pause/resume", "Price limit", "Remove"};
            String[] help = {"Pause or resume future departures. A courier already traveling still finishes its delivery.",
                "Cycle the maximum payment per batch. Orders wait instead of exceeding this price.",
                "Remove this order after its current shipment finishes. Pause first to prevent new departures."};
            for(int i = 0; i < 3; i++) {
                Action action = actions[i];
                this.tip(this.button(labels[i], this.left + 10 + (i + 1) * bw, row + 48, bw - 2,
                    () -> change(this.view.id(), action, order == null ? "" : order.id().toString())), help[i])
                    .f_93623_ = this.view.edit() && order != null;
            }
        }
    }

    /**
     * Lower edge of the text area, which the layout sizes per page.
     */
    private int bottom() { return this.top + this.layout.contentBottom(this.page); }
    private List<FormattedCharSequence> lines() {
        ArrayList<FormattedCharSequence> result = new ArrayList<>();
        // The page is clamped to the last page present, and the -1 limit keeps trailing empty
        // lines from the split.
        for(var line : this.view.pages().get(Math.min(this.page, this.view.pages().size() - 1)).split("\\n", -1)) {
            // An empty line is passed as a single space so the blank line is kept as a row; each
            // line wraps to the panel width less 30 px.
            result.addAll(this.f_96547_.m_92923_(Component.m_237113_(line.isEmpty() ? " " : line), this.panelWidth - 30));
        }
        return result;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        this.m_280273_(g);
        g.m_280509_(this.left, this.top, this.left + this.panelWidth, this.top + this.panelHeight, 0xf01c252b);
        g.m_280509_(this.left, this.top, this.left + this.panelWidth, this.top + 24, 0xff384c55);
        String title = this.f_96547_.m_92834_(this.view.name(), this.panelWidth - 25);
        g.m_280056_(this.f_96547_, title, this.left + 10, this.top + 8, 0xffe2b86d, false);
        // The map page returns early, skipping the text and scrollbar, but still calls the
        // superclass method.
        if(this.page == 5) { this.renderMap(g, mx, my); super.m_88315_(g, mx, my, partial); return; }
        var lines = this.lines();
        int visible = this.layout.visibleLines(this.page);
        // With 30 lines and 20 visible, scroll is held between 0 and 10.
        this.scroll = Math.max(0, Math.min(this.scroll, Math.max(0, lines.size() - visible)));
        g.m_280588_(this.left + 8, this.top + this.layout.contentTop(), this.left + this.panelWidth - 8, this.bottom());
        for(int i = 0; i < visible && i + this.scroll < lines.size(); i++) {
            g.m_280649_(this.f_96547_, lines.get(i + this.scroll), this.left + 12, this.top + this.layout.contentTop() + i * 12, 0xffe4e4da, false);
        }
        g.m_280618_();
        if(lines.size() > visible) {
            int track = this.bottom() - this.top - this.layout.contentTop();
            // The thumb is proportional to the visible share, at least 8 px: a 120 px track, 10
            // visible of 40 lines gives 30 px, and scroll 15 of a maximum 30 places it (120 - 30)
            // * 15 / 30 = 45 px down.
            int thumb = Math.max(8, track * visible / lines.size());
            int y = this.top + this.layout.contentTop() + (track - thumb) * this.scroll / Math.max(1, lines.size() - visible);
            g.m_280509_(this.left + this.panelWidth - 7, this.top + this.layout.contentTop(), this.left + this.panelWidth - 4, this.bottom(), 0xff384c55);
            g.m_280509_(this.left + this.panelWidth - 7, y, this.left + this.panelWidth - 4, y + thumb, 0xffe2b86d);
        }
        super.m_88315_(g, mx, my, partial);
    }

    /**
     * Each wheel notch moves three lines, upward for positive delta; the event is always reported
     * as handled.
     */
    @Override public boolean m_6050_(double x, double y, double delta) { this.scroll = Math.max(0, this.scroll - (int)Math.signum(delta) * 3); return true; }
    @Override public boolean m_7043_() { return false; }

    private void renderMap(GuiGraphics g, int mx, int my) {
        // The map starts 14 px below the content top to leave room for the hint line, and leaves
        // 38 px under it for the detail text.
        int x0 = this.left + 12, y0 = this.top + this.layout.contentTop() + 14, w = this.panelWidth - 24;
        int h = Math.max(24, this.bottom() - y0 - 38);
        this.mapPoints.clear();
        g.m_280509_(x0, y0, x0 + w, y0 + h, 0xff142027);
        g.m_280056_(this.f_96547_, "Select a town or route. Gold = capital.", this.left + 12, this.top + this.layout.contentTop(), 0xffb9c9ca, false);
        if(this.view.nodes().isEmpty()) return;
        int minX = this.view.nodes().stream().mapToInt(Node::x).min().orElse(0), maxX = this.view.nodes().stream().mapToInt(Node::x).max().orElse(0);
        int minZ = this.view.nodes().stream().mapToInt(Node::z).min().orElse(0), maxZ = this.view.nodes().stream().mapToInt(Node::z).max().orElse(0);
        // scale town coordinates so all towns fit inside the map area, centred
        double scale = Math.min((w - 30.0) / Math.max(1, maxX - minX), (h - 18.0) / Math.max(1, maxZ - minZ));
        // For a 300 by 150 area, x from 0 to 540 and z from 0 to 100, scale is min(270 / 540, 132
        // / 100) = 0.5, so the node at x = 540 sits (540 - 270) * 0.5 = 135 px right of centre.
        for(Node n : this.view.nodes()) this.mapPoints.put(n.id(), new int[]{x0 + w / 2 + (int)((n.x() - (minX + maxX) / 2.0) * scale), y0 + h / 2 + (int)((n.z() - (minZ + maxZ) / 2.0) * scale)});
        for(Edge edge : this.view.edges()) {
            var a = this.mapPoints.get(edge.from());
            var b = this.mapPoints.get(edge.to());
            // Edges naming an id that is not among the nodes are skipped.
            if(a == null || b == null) continue;
            // Routes are drawn as one-pixel dots, one per pixel along the larger of the two axis
            // distances, so the line has no gaps; routes whose status starts with "Shipment" get
            // the brighter colour.
            int steps = Math.max(Math.abs(a[0] - b[0]), Math.abs(a[1] - b[1]));
            for(int i = 0; i <= steps; i++) {
                int x = a[0] + (b[0] - a[0]) * i / Math.max(1, steps);
                int y = a[1] + (b[1] - a[1]) * i / Math.max(1, steps);
                g.m_280509_(x, y, x + 1, y + 1, edge.status().startsWith("Shipment") ? 0xff75d1ae : 0xff536d79);
            }
        }
        String detail = this.routeDetail;
        for(Node n : this.view.nodes()) {
            var p = this.mapPoints.get(n.id());
            // Hovering within 6 px of a node shows its name, clipped to at most 130 px and to the
            // map's right edge.
            boolean hover = Math.abs(mx - p[0]) < 6 && Math.abs(my - p[1]) < 6;
            // Selection wins over capital colouring; a node counts as a capital when its own id
            // equals its capital field.
            int color = n.id().equals(this.selected) ? 0xffffffff : n.id().equals(n.capital()) ? 0xffe2b86d : 0xff75aac9;
            g.m_280509_(p[0] - 3, p[1] - 3, p[0] + 4, p[1] + 4, color);
            if(hover || n.id().equals(this.selected)) g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(n.name(), Math.min(130, x0 + w - p[0])), p[0] + 5, p[1] - 9, 0xffffffff, false);
            // A clicked route's status takes precedence over the selected town's summary.
            if(n.id().equals(this.selected)) detail = this.routeDetail.isEmpty() ? n.name() + ": " + n.summary() : detail;
        }
        // A refreshed view may hold fewer than six pages, so the index is clamped to the last
        // page the view holds.
        if(detail.isEmpty()) detail = this.view.pages().get(Math.min(5, this.view.pages().size() - 1)).replace('\n', ' ');
        int row = 0;
        for(var line : this.f_96547_.m_92923_(Component.m_237113_(detail), this.panelWidth - 26)) {
            // Stops before a line whose 9 px height would cross the content bottom, so long
            // details are cut rather than overlapping the buttons.
            if(y0 + h + 5 + row * 11 + 9 > this.bottom()) break;
            g.m_280649_(this.f_96547_, line, this.left + 12, y0 + h + 5 + row++ * 11, 0xffe4e4da, false);
        }
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // Only left clicks on the map page are handled here; towns are tested before routes, using
        // a 7 px box slightly larger than the hover box.
        if(this.page == 5 && button == 0) {
            for(var entry : this.mapPoints.entrySet()) {
                if(Math.abs(x - entry.getValue()[0]) < 7 && Math.abs(y - entry.getValue()[1]) < 7) {
                    // Selecting a town clears any route detail so the town summary is shown
                    // instead.
                    this.selected = entry.getKey(); this.routeDetail = ""; return true;
                }
            }
            for(Edge edge : this.view.edges()) {
                var a = this.mapPoints.get(edge.from()); var b = this.mapPoints.get(edge.to());
                if(a == null || b == null) continue;
                // distance from the click to the closest point on the route segment
                double dx = b[0] - a[0], dy = b[1] - a[1];
                // t is the click's projection onto the segment, held to 0..1, and the divisor is
                // at least 1 for routes whose ends share a pixel; for a = (0,0), b = (10,0) and a
                // click at (5,3), t = 0.5 and the distance 3 is under 4, so that route's status is
                // shown.
                double t = Math.max(0, Math.min(1, ((x - a[0]) * dx + (y - a[1]) * dy) / Math.max(1, dx * dx + dy * dy)));
                if(Math.hypot(x - a[0] - t * dx, y - a[1] - t * dy) < 4) { this.routeDetail = edge.status(); return true; }
            }
        }
        // Clicks that hit no map item, and all clicks on other pages, go to the superclass method.
        return super.m_6375_(x, y, button);
    }
}
