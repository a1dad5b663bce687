package app.safecookie.core;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;
import static java.nio.charset.StandardCharsets.UTF_16LE;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;

/**
 * The program's only door to Windows. Off Windows, and whenever a call fails,
 * each member answers "unavailable" (null, 0, false or nothing) and never throws.
 */
public final class Win {
    private Win() {}

    // Each DLL is loaded once, by its holder class on first use, and never unloaded. A holder
    // that failed to load throws on every later use, which the members catch.
    private static final class Kernel32 {
        static final SymbolLookup LIB = SymbolLookup.libraryLookup("kernel32", Arena.global());
        static final MethodHandle LOCAL_FREE = fn(LIB, "LocalFree", FunctionDescriptor.of(ADDRESS, ADDRESS));
        static final MethodHandle VIRTUAL_LOCK = fn(LIB, "VirtualLock", FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_LONG));
        static final MethodHandle CURRENT_PROCESS = fn(LIB, "GetCurrentProcess", FunctionDescriptor.of(ADDRESS));
    }

    private static final class Crypt32 {
        static final SymbolLookup LIB = SymbolLookup.libraryLookup("crypt32", Arena.global());
        // CryptProtectData and CryptUnprotectData take the same shape: in blob, description,
        // entropy blob, reserved, prompt, flags, out blob.
        static final FunctionDescriptor FD = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS, ADDRESS, ADDRESS, JAVA_INT, ADDRESS);
        static final MethodHandle PROTECT = fn(LIB, "CryptProtectData", FD);
        static final MethodHandle UNPROTECT = fn(LIB, "CryptUnprotectData", FD);
    }

    private static final class User32 {
        static final SymbolLookup LIB = SymbolLookup.libraryLookup("user32", Arena.global());
        static final MethodHandle FIND_WINDOW = fn(LIB, "FindWindowW", FunctionDescriptor.of(ADDRESS, ADDRESS, ADDRESS));
        static final MethodHandle SET_AFFINITY = fn(LIB, "SetWindowDisplayAffinity", FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT));
    }

    private static final class Dwmapi {
        static final SymbolLookup LIB = SymbolLookup.libraryLookup("dwmapi", Arena.global());
        static final MethodHandle SET_ATTRIBUTE = fn(LIB, "DwmSetWindowAttribute", FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS, JAVA_INT));
    }

    private static final class Advapi32 {
        static final SymbolLookup LIB = SymbolLookup.libraryLookup("advapi32", Arena.global());
        static final MethodHandle SDDL_TO_SD = fn(LIB, "ConvertStringSecurityDescriptorToSecurityDescriptorW", FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS, ADDRESS));
        static final MethodHandle SET_SECURITY = fn(LIB, "SetKernelObjectSecurity", FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS));
        static final MethodHandle REG_SET = fn(LIB, "RegSetKeyValueW", FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS, JAVA_INT, ADDRESS, JAVA_INT));
        static final MethodHandle REG_DELETE = fn(LIB, "RegDeleteKeyValueW", FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS));
        // HKEY_CURRENT_USER is (LONG) 0x80000001 widened to a pointer, so it is sign-extended.
        static final MemorySegment HKCU = MemorySegment.ofAddress((long) 0x80000001);
    }

    private static MethodHandle fn(SymbolLookup lib, String name, FunctionDescriptor fd) {
        return Linker.nativeLinker().downcallHandle(lib.find(name).orElseThrow(), fd);
    }

    private static final int CRYPTPROTECT_UI_FORBIDDEN = 0x1;
    private static final int DWMWA_USE_IMMERSIVE_DARK_MODE = 20, DWMWA_BORDER_COLOR = 34,
            DWMWA_CAPTION_COLOR = 35, DWMWA_TEXT_COLOR = 36;
    private static final int WDA_NONE = 0, WDA_EXCLUDEFROMCAPTURE = 0x11;
    private static final int DACL_SECURITY_INFORMATION = 0x4, SDDL_REVISION_1 = 1, REG_SZ = 1;
    // Everyone is denied PROCESS_CREATE_THREAD (0x2), VM_OPERATION (0x8), VM_READ (0x10) and
    // VM_WRITE (0x20); the owner keeps every other process right.
    private static final String PROTECT_SDDL = "D:P(D;;0x3a;;;WD)(A;;0x1fffff;;;OW)";
    private static final String RUN_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run";

    /** Seal ({@code protect}) or unseal data with DPAPI; null when unavailable or refused. */
    public static byte[] dpapi(boolean protect, byte[] data, byte[] entropy) {
        if (!AppPaths.isWindows()) return null;
        try (Arena a = Arena.ofConfined()) {
            MemorySegment out = a.allocate(16, 8);
            int ok = (int) (protect ? Crypt32.PROTECT : Crypt32.UNPROTECT).invoke(blob(a, data), MemorySegment.NULL,
                    entropy == null ? MemorySegment.NULL : blob(a, entropy), MemorySegment.NULL, MemorySegment.NULL,
                    CRYPTPROTECT_UI_FORBIDDEN, out);
            if (ok == 0) return null;
            MemorySegment pb = out.get(ADDRESS, 8);
            try {
                return pb.reinterpret(out.get(JAVA_INT, 0)).toArray(JAVA_BYTE);
            } finally {
                Kernel32.LOCAL_FREE.invoke(pb);
            }
        } catch (Throwable t) {
            return null;
        }
    }

    // DATA_BLOB {DWORD cbData; BYTE* pbData}: 16 bytes on 64-bit, the pointer at offset 8.
    private static MemorySegment blob(Arena a, byte[] bytes) {
        MemorySegment b = a.allocate(16, 8);
        b.set(JAVA_INT, 0, bytes.length);
        b.set(ADDRESS, 8, a.allocateFrom(JAVA_BYTE, bytes));
        return b;
    }

    /** Top-level window handle by exact title; 0 when not found. */
    public static long findWindow(String title) {
        if (!AppPaths.isWindows()) return 0;
        try (Arena a = Arena.ofConfined()) {
            // allocateFrom ends the UTF-16LE title with a two-byte NUL.
            return ((MemorySegment) User32.FIND_WINDOW.invoke(MemorySegment.NULL, a.allocateFrom(title, UTF_16LE))).address();
        } catch (Throwable t) {
            return 0;
        }
    }

    /** Title-bar colours; the colours are 0xRRGGBB. */
    public static void setTitleBar(long hwnd, boolean dark, int bg, int txt, int border) {
        if (!AppPaths.isWindows()) return;
        // Windows older than 11 refuses the colour attributes; each call's result is ignored.
        try (Arena a = Arena.ofConfined()) {
            dwm(a, hwnd, DWMWA_USE_IMMERSIVE_DARK_MODE, dark ? 1 : 0);
            dwm(a, hwnd, DWMWA_CAPTION_COLOR, colorref(bg));
            dwm(a, hwnd, DWMWA_TEXT_COLOR, colorref(txt));
            dwm(a, hwnd, DWMWA_BORDER_COLOR, colorref(border));
        } catch (Throwable ignored) {
        }
    }

    private static void dwm(Arena a, long hwnd, int attr, int value) throws Throwable {
        Dwmapi.SET_ATTRIBUTE.invoke(MemorySegment.ofAddress(hwnd), attr, a.allocateFrom(JAVA_INT, value), 4);
    }

    /** 0xRRGGBB to COLORREF 0x00BBGGRR. */
    private static int colorref(int rgb) {
        return (rgb & 0xFF) << 16 | rgb & 0xFF00 | rgb >> 16 & 0xFF;
    }

    /** Exclude the window from screen capture when {@code on}. */
    public static void setCaptureProtection(long hwnd, boolean on) {
        if (!AppPaths.isWindows()) return;
        try {
            User32.SET_AFFINITY.invoke(MemorySegment.ofAddress(hwnd), on ? WDA_EXCLUDEFROMCAPTURE : WDA_NONE);
        } catch (Throwable ignored) {
        }
    }

    /** Keep the segment's pages out of the page file. */
    public static void virtualLock(MemorySegment segment) {
        if (!AppPaths.isWindows()) return;
        try {
            Kernel32.VIRTUAL_LOCK.invoke(segment, segment.byteSize());
        } catch (Throwable ignored) {
        }
    }

    /** Deny other processes read/write access to this process's memory; true when applied. */
    public static boolean protectProcess() {
        if (!AppPaths.isWindows()) return false;
        try (Arena a = Arena.ofConfined()) {
            MemorySegment slot = a.allocate(ADDRESS);
            if ((int) Advapi32.SDDL_TO_SD.invoke(a.allocateFrom(PROTECT_SDDL, UTF_16LE), SDDL_REVISION_1, slot, MemorySegment.NULL) == 0) {
                return false;
            }
            MemorySegment sd = slot.get(ADDRESS, 0);
            try {
                MemorySegment self = (MemorySegment) Kernel32.CURRENT_PROCESS.invoke();
                return (int) Advapi32.SET_SECURITY.invoke(self, DACL_SECURITY_INFORMATION, sd) != 0;
            } finally {
                Kernel32.LOCAL_FREE.invoke(sd);
            }
        } catch (Throwable t) {
            return false;
        }
    }

    /** Per-user start-up entry: set to {@code command} when on, removed when off or empty. */
    public static void setStartup(boolean on, String command) {
        if (!AppPaths.isWindows()) return;
        try (Arena a = Arena.ofConfined()) {
            MemorySegment key = a.allocateFrom(RUN_KEY, UTF_16LE), name = a.allocateFrom("SafeCookie", UTF_16LE);
            if (on && command != null && !command.isEmpty()) {
                // REG_SZ data is the UTF-16LE command with its NUL, and the size counts that NUL.
                MemorySegment value = a.allocateFrom(command, UTF_16LE);
                Advapi32.REG_SET.invoke(Advapi32.HKCU, key, name, REG_SZ, value, (int) value.byteSize());
            } else {
                Advapi32.REG_DELETE.invoke(Advapi32.HKCU, key, name);
            }
        } catch (Throwable ignored) {
        }
    }
}
