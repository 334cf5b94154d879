package net.runelite.client.headless;

import com.google.inject.Injector;

import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.runelite.api.Client;
import net.runelite.client.RuneLite;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.client.ui.overlay.OverlayPosition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mirrors plugin overlay positions to the viewer and accepts moves back from it.
 *
 * Positions are changed through {@code Overlay} setters and persisted with
 * {@code OverlayManager#saveOverlay(Overlay)} or cleared with
 * {@code OverlayManager#resetOverlay(Overlay)}. The only reflection is a read
 * of the manager's private {@code overlays} list.
 */
public final class OverlayBridge {
    private static final Logger log = LoggerFactory.getLogger(OverlayBridge.class);

    /**
     * Set by init; while null every command answers "unavailable".
     */
    private static volatile ClientThread clientThread;
    private static volatile OverlayManager overlayManager;
    /** {@code OverlayManager#overlays}, reflected once. */
    private static volatile Field overlaysField;

    /** Cached overlay list as JSON. Built on the client thread, read by other threads. */
    private static volatile String overlaysJson = "{\"available\":false}";

    /** True while the viewer is open so we bother refreshing. */
    private static volatile boolean uiOpen;

    /**
     * Zero forces the next tick to rebuild, because the current time in milliseconds is always far
     * more than 700 past it.
     */
    private static long lastRefresh;

    /** Overlays the HUD veneer lays out itself, by name. */
    static final Set<String> HUD_OWNED = Set.of(
        "RESIZABLE_VIEWPORT_CHATBOX_PARENT",
        "RESIZABLE_VIEWPORT_INVENTORY_PARENT",
        "RESIZABLE_MINIMAP_STONES_WIDGET",
        "RESIZABLE_VIEWPORT_BOTTOM_LINE_CHATBOX_PARENT",
        "RESIZABLE_MINIMAP_WIDGET",
        "RESIZABLE_VIEWPORT_BOTTOM_LINE_TABS1",
        "RESIZABLE_VIEWPORT_BOTTOM_LINE_TABS2",
        "RESIZABLE_VIEWPORT_BOTTOM_LINE_INVENTORY_PARENT");

    private OverlayBridge() {}

    // ---- lifecycle ----

    public static void init(PluginManager pm, ClientThread ct) {
        clientThread = ct;
        // Resolution is lazy (client Guice injector not yet built at init).
    }

    public static boolean isAvailable() { return ensureResolved(); }

    public static void setUiOpen(boolean open) {
        uiOpen = open;
        if (open) lastRefresh = 0; // refresh on next tick
    }

    /** Latest overlay snapshot as JSON. Returns a stub while unresolved. */
    public static String getOverlaysJson() { return overlaysJson; }

    /**
     * Move an overlay to an exact point. Queued onto the client thread; the
     * preferred position is cleared so the point takes effect.
     */
    public static String setOverlayPreferredLocation(String name, int x, int y) {
        ClientThread ct = clientThread;
        // A null name, no client thread or an unresolved manager all give the same "unavailable"
        // answer.
        if (name == null || ct == null || !ensureResolved())
            return ack(name, false, "unavailable");
        // The veneer places these itself.
        // This queues either way, so a positive answer does not mean it was moved.
        if (OverlayBridge.HUD_OWNED.contains(name)) return ack(name, false, "hud-owned");
        // The lookup and the movability check run on the client thread; an unknown or non-movable
        // name is dropped there without any answer.
        ct.invokeLater(() -> {
            Overlay o = findOverlay(name);
            if (o == null || !o.isMovable()) return;
            try {
                // Clear, set, then save, so the saved state holds the point and no anchor.
                o.setPreferredPosition(null);
                o.setPreferredLocation(new Point(x, y));
                overlayManager.saveOverlay(o);
                // Forces the next tick to rebuild so the viewer sees the change.
                lastRefresh = 0;
            } catch (Throwable t) {
                BridgeFaults.note("OverlayBridge.setOverlayPreferredLocation", t);
                log.debug("[overlay] setPreferredLocation failed for {}", name, t);
            }
        });
        // ok=true only means the move was queued; the overlay may be missing or not movable when
        // it runs.
        return ack(name, true, null);
    }

    /**
     * Snap an overlay to a named anchor. Queued onto the client thread; the
     * preferred location is cleared so the anchor takes effect.
     */
    public static String setOverlayPreferredPosition(String name, String positionName) {
        ClientThread ct = clientThread;
        if (name == null || positionName == null || ct == null || !ensureResolved())
            return ack(name, false, "unavailable");
        // The veneer places these itself.
        if (OverlayBridge.HUD_OWNED.contains(name)) return ack(name, false, "hud-owned");
        // Parsed before queueing so a bad anchor name is refused at once instead of being dropped
        // on the client thread.
        final OverlayPosition position = parsePosition(positionName);
        if (position == null) return ack(name, false, "bad-position");
        ct.invokeLater(() -> {
            Overlay o = findOverlay(name);
            // Snapping is gated by isSnappable, not isMovable; unknown names are dropped.
            if (o == null || !o.isSnappable()) return;
            try {
                o.setPreferredLocation(null);
                o.setPreferredPosition(position);
                overlayManager.saveOverlay(o);
                lastRefresh = 0;
            } catch (Throwable t) {
                BridgeFaults.note("OverlayBridge.setOverlayPreferredPosition", t);
                log.debug("[overlay] setPreferredPosition failed for {}", name, t);
            }
        });
        return ack(name, true, null);
    }

    /** Forget an overlay's saved location entirely (it returns to its default). */
    public static String resetOverlay(String name) {
        ClientThread ct = clientThread;
        if (name == null || ct == null || !ensureResolved())
            return ack(name, false, "unavailable");
        // Reset runs whether or not the overlay is movable, and HUD-owned names are not refused
        // here.
        ct.invokeLater(() -> {
            Overlay o = findOverlay(name);
            if (o == null) return;
            try {
                overlayManager.resetOverlay(o);
                lastRefresh = 0;
            } catch (Throwable t) {
                BridgeFaults.note("OverlayBridge.resetOverlay", t);
                log.debug("[overlay] resetOverlay failed for {}", name, t);
            }
        });
        return ack(name, true, null);
    }

    /**
     * Decide which canvas anchor a point falls in: the top half is split into
     * left, centre and right thirds, the bottom half into left and right.
     */
    public static String snapPositionForPoint(int x, int y, int canvasW, int canvasH) {
        // A zero or negative canvas has no halves to split, so TOP_LEFT is the fallback.
        if (canvasW <= 0 || canvasH <= 0) return OverlayPosition.TOP_LEFT.name();
        boolean top = y < canvasH / 2;
        int third = canvasW / 3;
        boolean left = x < third;
        // Example: a 900 x 600 canvas gives third 300 and half 300; (450, 100) is TOP_CENTER, and
        // (450, 400) is BOTTOM_LEFT because the bottom half has no centre.
        boolean right = x >= third * 2;
        if (top) return left ? OverlayPosition.TOP_LEFT.name()
            : right ? OverlayPosition.TOP_RIGHT.name() : OverlayPosition.TOP_CENTER.name();
        return right ? OverlayPosition.BOTTOM_RIGHT.name() : OverlayPosition.BOTTOM_LEFT.name();
    }

    // ---- periodic rebuild ----

    /** Refresh at most every 700 ms while the viewer is open; otherwise a no-op. Runs on the client thread. */
    public static void tick(Client client) {
        if (!uiOpen || client == null || !ensureResolved()) return;
        long now = System.currentTimeMillis();
        // More than 700 ms must pass; a call exactly 700 ms after the last refresh is skipped.
        if (now - lastRefresh <= 700) return;
        lastRefresh = now;
        rebuild();
    }

    /**
     * Builds the whole string locally and publishes it in one volatile write, so readers never see
     * a half-built list.
     */
    private static void rebuild() {
        try {
            StringBuilder sb = new StringBuilder(4096);
            sb.append("{\"available\":true,\"overlays\":[");
            boolean first = true;
            for (Overlay o : currentOverlays()) {
                try {
                    // Only movable, named, non-HUD overlays with bounds are listed; one is dropped
                    // for size only when both width and height are zero or less.
                    if (o == null || !o.isMovable()) continue;
                    String name = o.getName();
                    if (name == null || name.isEmpty()) continue;
                    if (OverlayBridge.HUD_OWNED.contains(name)) continue;
                    Rectangle b = o.getBounds();
                    if (b == null) continue;
                    if (b.width <= 0 && b.height <= 0) continue;
                    // The saved anchor wins over the overlay's own position, and with neither the
                    // position is an empty string; dynamic is true for DYNAMIC and DETACHED.
                    OverlayPosition pos = o.getPreferredPosition() != null
                        ? o.getPreferredPosition() : o.getPosition();
                    if (!first) sb.append(',');
                    first = false;
                    sb.append('{')
                        .append("\"name\":").append(BridgeJson.quoted(name)).append(',')
                        .append("\"bounds\":[").append(b.x).append(',').append(b.y).append(',')
                        .append(b.width).append(',').append(b.height).append("],")
                        .append("\"position\":").append(BridgeJson.quoted(pos == null ? "" : pos.name())).append(',')
                        .append("\"movable\":").append(o.isMovable()).append(',')
                        .append("\"snappable\":").append(o.isSnappable()).append(',')
                        .append("\"resizable\":").append(o.isResizable()).append(',')
                        .append("\"dynamic\":").append(pos == OverlayPosition.DYNAMIC
                            || pos == OverlayPosition.DETACHED)
                        .append('}');
                } catch (Throwable ignored) { /* skip one bad overlay, not the whole rebuild */ }
            }
            sb.append("]}");
            overlaysJson = sb.toString();
        } catch (Throwable t) {
            BridgeFaults.note("OverlayBridge.rebuild", t);
            // A failure outside a single overlay replaces the snapshot with the unavailable stub,
            // not the last good one.
            overlaysJson = "{\"available\":false}";
        }
    }

    /**
     * Reset every HUD-owned overlay that carries a saved location or position,
     * so the veneer can place it. Returns how many were cleared, or -1 when
     * the overlay manager is not resolved.
     */
    static int releaseHudOwned() {
        if (!ensureResolved()) return -1;
        int n = 0;
        for (Overlay o : currentOverlays()) {
            try {
                final String name = o == null ? null : o.getName();
                if (name == null || !OverlayBridge.HUD_OWNED.contains(name)) continue;
                // Overlays with nothing saved are neither reset nor counted, so the result is the
                // number actually cleared.
                if (o.getPreferredLocation() == null && o.getPreferredPosition() == null) continue;
                overlayManager.resetOverlay(o);
                n++;
                log.info("[overlay] cleared the saved position of {}: the HUD veneer places it", name);
            } catch (Throwable t) {
                BridgeFaults.note("OverlayBridge.releaseHudOwned", t);
            }
        }
        return n;
    }

    /**
     * With duplicate names the first in the manager's list wins; a null name finds nothing.
     */
    private static Overlay findOverlay(String name) {
        if (name == null) return null;
        for (Overlay o : currentOverlays()) {
            try {
                if (o != null && name.equals(o.getName())) return o;
            } catch (Throwable ignored) { /* keep looking */ }
        }
        return null;
    }

    // ---- resolution (public API, reflection only on the private field) ----

    private static boolean ensureResolved() {
        // Once resolved it stays resolved; on failure nothing is cached and the next call tries
        // again.
        if (overlayManager != null) return true;
        try {
            Injector inj = RuneLite.getInjector();
            if (inj == null) return false;
            OverlayManager om = inj.getInstance(OverlayManager.class);
            if (om == null) return false;
            Field f = OverlayManager.class.getDeclaredField("overlays");
            f.setAccessible(true);
            // The field is published before the manager, so any thread that sees overlayManager
            // non-null also sees overlaysField.
            overlaysField = f;
            overlayManager = om;
            log.info("[overlay] native bridge resolved");
            return true;
        } catch (Throwable t) {
            BridgeFaults.note("OverlayBridge.ensureResolved", t);
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Overlay> currentOverlays() {
        OverlayManager om = overlayManager;
        Field f = overlaysField;
        // Unresolved state yields an empty list, so callers' loops simply do nothing.
        if (om == null || f == null) return new ArrayList<>();
        try {
            // Copied while holding the manager's monitor; callers iterate the copy, never the live
            // list.
            synchronized (om) {
                Object v = f.get(om);
                if (v instanceof List) return new ArrayList<>((List<Overlay>) v);
            }
        } catch (Throwable t) {
            BridgeFaults.note("OverlayBridge.currentOverlays", t);
        }
        return new ArrayList<>();
    }

    private static OverlayPosition parsePosition(String name) {
        try {
            // Trimmed and upper-cased, so " top_left " gives TOP_LEFT; a null or unknown name
            // gives null.
            return OverlayPosition.valueOf(name.trim().toUpperCase());
        } catch (Throwable ignore) {
            return null;
        }
    }

    private static String ack(String name, boolean ok, String error) {
        StringBuilder sb = new StringBuilder(64);
        sb.append("{\"ok\":").append(ok).append(",\"name\":").append(BridgeJson.quoted(name));
        // The error key appears only on refusals; accepted requests carry just ok and name.
        if (error != null) sb.append(",\"error\":").append(BridgeJson.quoted(error));
        sb.append('}');
        return sb.toString();
    }
}
