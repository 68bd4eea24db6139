package net.bravovan.launcher;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

/**
 * Returns freed heap pages to the OS.
 *
 * <p>glibc's malloc keeps freed chunks in its own arenas; {@code malloc_trim(0)} hands those
 * pages back to the kernel. Only available on Linux; elsewhere {@link #trim()} does nothing.
 * {@code velo.noMallocTrim=true} disables it.
 */
public final class NativeMemory {
	/**
	 * Resolved once at class load; null makes trim() a no-op.
	 */
	private static final MethodHandle MALLOC_TRIM = find();

	private NativeMemory() {}

	private static MethodHandle find() {
		if (!System.getProperty("os.name", "").toLowerCase().contains("linux")
			|| Boolean.getBoolean("velo.noMallocTrim")) return null;
		try {
			Linker linker = Linker.nativeLinker();
			return linker.defaultLookup().find("malloc_trim")
				.map(symbol -> linker.downcallHandle(symbol, FunctionDescriptor.of(
					ValueLayout.JAVA_INT, ValueLayout.JAVA_LONG)))
				.orElse(null);
		} catch (Throwable neverDisruption) {
			return null;
		}
	}

	/** Release free heap pages back to the OS; a no-op when malloc_trim is unavailable. */
	public static void trim() {
		if (MALLOC_TRIM == null) return;
		try {
			// invokeExact needs the exact (long)int types, hence 0L and the int cast; a pad of 0
			// keeps no extra slack at the heap top.
			int result = (int) MALLOC_TRIM.invokeExact(0L);
		} catch (Throwable neverDisruption) {
			// a failed trim is a missed optimization, not an error
		}
	}
}
