package app.safecookie.sync;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Private-network checks + local-address discovery for the phone sync endpoint.
 * The CGNAT range 100.64/10 is checked by hand since InetAddress has no flag for it.
 */
public final class SyncNet {
    private SyncNet() {}

    public static final int PORT = 9744;

    /** True when addr is loopback (iff allowLoopback), link-local, site-local, or CGNAT
     *  100.64/10. ULA fc00::/7 is admitted for IPv6. Everything else is refused. */
    public static boolean isPrivate(InetAddress addr, boolean allowLoopback) {
        // Loopback is decided by the flag alone, before any other range is considered.
        if (addr.isLoopbackAddress()) return allowLoopback;
        if (addr.isSiteLocalAddress() || addr.isLinkLocalAddress()) return true;
        byte[] b = addr.getAddress();
        if (b.length == 4 && (b[0] & 0xff) == 0x64 && (b[1] & 0xc0) == 0x40) return true; // 100.64/10
        // The top seven bits 1111110 cover both the fc and fd prefixes.
        if (b.length == 16 && (b[0] & 0xfe) == 0xfc) return true; // fc00::/7 ULA
        return false;
    }

    /** Private IPv4 addresses of up, non-loopback, non-virtual interfaces. */
    public static List<String> localAddresses() {
        List<String> out = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) continue;
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    // Only IPv4 is listed, and loopback is refused even on a non-loopback
                    // interface.
                    if (ia.getAddress() instanceof Inet4Address && isPrivate(ia.getAddress(), false))
                        out.add(ia.getAddress().getHostAddress());
                }
            }
        } catch (java.net.SocketException ignored) {}
        return out;
    }
}
