package net.bravovan.launcher.ui;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.reflect.Method;
import java.util.Locale;

import javafx.scene.Cursor;
import javafx.stage.Stage;
import javafx.stage.Window;

import net.bravovan.launcher.LauncherLog;

/**
 * Native window move and edge resize on Linux (KDE by default, or when {@code velo.nativeDrag} is set) through GDK's
 * {@code gdk_window_begin_move_drag} / {@code gdk_window_begin_resize_drag}. The GdkWindow is found from the X11
 * window ID of the stage via {@code gdk_x11_window_lookup_for_display}. Everything goes through the FFM linker; on any
 * error the native path is turned off and the caller moves or resizes the window itself.
 */
final class NativeWindowDrag
{
    /**
     * Set once the probe has run and never cleared, so setup is tried at most once per process. A
     * non-null beginMove is what marks the native path as usable.
     */
    private static boolean tried;
    private static MethodHandle displayDefault;
    private static MethodHandle lookupWindow;
    private static MethodHandle beginResize;
    private static MethodHandle beginMove;

    private NativeWindowDrag() {}

    /** starts a native resize from the given edge; false = unavailable, the caller resizes the window itself. */
    static boolean resize(Stage stage, Cursor edge, double screenX, double screenY)
    {
        // Maps the cursor to GDK's GdkWindowEdge order, from NORTH_WEST = 0 to SOUTH_EAST = 7. Any
        // other cursor gives -1, and the caller resizes the window itself.
        int gdkEdge = edge == Cursor.NW_RESIZE ? 0 : edge == Cursor.N_RESIZE ? 1 : edge == Cursor.NE_RESIZE ? 2
            : edge == Cursor.W_RESIZE ? 3 : edge == Cursor.E_RESIZE ? 4 : edge == Cursor.SW_RESIZE ? 5
                : edge == Cursor.S_RESIZE ? 6 : edge == Cursor.SE_RESIZE ? 7 : -1;
        if (gdkEdge < 0) {
            return false;
        }
        MemorySegment window = gdkWindow(stage);
        if (window == null) {
            return false;
        }
        try {
            // Arguments are window, edge, button 1, root x, root y and timestamp 0, i.e. the
            // current time. invokeExact needs these exact types; a mismatch throws and turns the
            // native path off.
            beginResize.invokeExact(window, gdkEdge, 1, root(stage, screenX), root(stage, screenY), 0);
            return true;
        } catch (Throwable t) {
            // Any failure disables native drag for the rest of the session, not just for this
            // gesture.
            disable("resize", t);
            return false;
        }
    }

    /** starts a native move; false = unavailable, the caller moves the window itself. */
    static boolean move(Stage stage, double screenX, double screenY)
    {
        MemorySegment window = gdkWindow(stage);
        if (window == null) {
            return false;
        }
        try {
            beginMove.invokeExact(window, 1, root(stage, screenX), root(stage, screenY), 0);
            return true;
        } catch (Throwable t) {
            disable("move", t);
            return false;
        }
    }

    /** JavaFX screen coordinate to physical root pixels for GDK. */
    private static int root(Stage stage, double v)
    {
        // GDK expects physical pixels. For example, screen x 800 at output scale 1.5 gives root x
        // 1200.
        return (int) Math.round(v * stage.getOutputScaleX());
    }

    private static MemorySegment gdkWindow(Stage stage)
    {
        if (!init()) {
            return null;
        }
        try {
            // nativeWindow() goes through glass internals by reflection
            long xid = nativeWindow(stage);
            // Zero means the stage has no peer or glass window yet, for example before it is
            // shown.
            if (xid == 0) {
                return null;
            }
            MemorySegment display = (MemorySegment) displayDefault.invokeExact();
            if (display.address() == 0) {
                return null;
            }
            // GDK returns NULL for an XID it does not own, and that becomes a null result here.
            MemorySegment window = (MemorySegment) lookupWindow.invokeExact(display, xid);
            return window.address() == 0 ? null : window;
        } catch (Throwable t) {
            // Reflection failures also land here, so an inaccessible glass internal permanently
            // falls back to manual moving.
            disable("window lookup", t);
            return null;
        }
    }

    /** X11 window ID through JavaFX internals: WindowHelper.getPeer(stage) -> getPlatformWindow() -> getNativeWindow(). */
    private static long nativeWindow(Stage stage)
        throws ReflectiveOperationException
    {
        Object peer = Class.forName("com.sun.javafx.stage.WindowHelper").getMethod("getPeer", Window.class)
            .invoke(null, stage);
        if (peer == null) {
            return 0;
        }
        // getPlatformWindow may be declared on a superclass of the peer
        Method platform = null;
        // getDeclaredMethod does not see inherited methods, so the search walks up the superclass
        // chain until it finds a match.
        for (Class<?> c = peer.getClass(); c != null && platform == null; c = c.getSuperclass()) {
            try {
                platform = c.getDeclaredMethod("getPlatformWindow");
            } catch (NoSuchMethodException ignored) {}
        }
        if (platform == null) {
            return 0;
        }
        // The method may not be public. If the module system refuses access, the exception is
        // caught in gdkWindow.
        platform.setAccessible(true);
        Object glass = platform.invoke(peer);
        return glass == null ? 0 : (Long) Class.forName("com.sun.glass.ui.Window").getMethod("getNativeWindow")
            .invoke(glass);
    }

    /**
     * Synchronized so concurrent first callers run the probe only once.
     */
    private static synchronized boolean init()
    {
        // After the first run, this reports whether the handles are still usable; disable() clears
        // beginMove, so this becomes false.
        if (tried) {
            return beginMove != null;
        }
        // Set before probing so a probe that returns false or throws is not repeated.
        tried = true;
        // velo.noNativeDrag wins over velo.nativeDrag because it is checked first.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux")
            || Boolean.getBoolean("velo.noNativeDrag")) {
            return false;
        }
        // only used on KDE unless velo.nativeDrag turns it on for other desktops
        String desktop = String.valueOf(System.getenv("XDG_CURRENT_DESKTOP")).toUpperCase(Locale.ROOT);
        // An unset variable becomes the string "NULL" through String.valueOf, so it counts as not
        // KDE instead of throwing.
        if (!desktop.contains("KDE") && !Boolean.getBoolean("velo.nativeDrag")) {
            return false;
        }
        try {
            Linker linker = Linker.nativeLinker();
            // The library is loaded into the global arena and stays loaded. A missing library
            // throws and ends in disable("setup").
            SymbolLookup gdk = SymbolLookup.libraryLookup("libgdk-3.so.0", Arena.global());
            displayDefault = linker.downcallHandle(gdk.find("gdk_display_get_default").orElseThrow(),
                FunctionDescriptor.of(ValueLayout.ADDRESS));
            // X11 window IDs only make sense on an X11 display, so check the default display's type first
            MethodHandle typeName = linker.downcallHandle(gdk.find("gdk_x11_display_get_type").orElseThrow(),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG));
            MethodHandle isA = linker.downcallHandle(
                SymbolLookup.libraryLookup("libgobject-2.0.so.0", Arena.global()).find("g_type_check_instance_is_a")
                    .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG));
            MemorySegment display = (MemorySegment) displayDefault.invokeExact();
            if (display.address() == 0 || (int) isA.invokeExact(display, (long) typeName.invokeExact()) == 0) {
                // no display / not X11: the window is moved by the caller
                LauncherLog.info("Window drag: not an X11 display - moving the window ourselves");
                // This returns without calling disable(). tried stays true and beginMove stays
                // null, so later calls return false.
                return false;
            }
            lookupWindow = linker.downcallHandle(gdk.find("gdk_x11_window_lookup_for_display").orElseThrow(),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG));
            // root coordinates are in physical pixels - see root()
                beginResize = linker.downcallHandle(gdk.find("gdk_window_begin_resize_drag").orElseThrow(),
                    FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT,
                        ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT));
            // Assigned last, because a non-null beginMove is the availability marker; an earlier
            // exception leaves it null.
            beginMove = linker.downcallHandle(gdk.find("gdk_window_begin_move_drag").orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT,
                    ValueLayout.JAVA_INT, ValueLayout.JAVA_INT));
            return true;
        } catch (Throwable t) {
            disable("setup", t);
            return false;
        }
    }

    /**
     * lookupWindow and displayDefault are left set, but init() returns false from now on, so they
     * are never used.
     */
    private static void disable(String what, Throwable t)
    {
        LauncherLog.info("Window drag: native " + what + " unavailable (" + t + ") - moving the window ourselves");
        beginMove = null;
        beginResize = null;
        tried = true;
    }
}
