/*
 * Browses the local network over DNS-SD for "_lannolor._tcp" services and resolves the first one
 * found to an IPv4 host and port. It passes that address to the screen and then stops browsing.
 * The active field holds the one current listener. Every callback hops onto the main handler and
 * checks that its listener is still active, so results from a stopped or replaced discovery are
 * dropped. active is read and written without locking.
 */
package io.lannolor.tv;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;

import java.net.Inet4Address;
import java.net.InetAddress;

final class Discovery {
    private static final String TYPE = "_lannolor._tcp";

    private final NsdManager manager;
    private final Handler main;
    private final TvScreen screen;
    private NsdManager.DiscoveryListener active;

    Discovery(NsdManager manager, Handler main, TvScreen screen) {
        this.manager = manager;
        this.main = main;
        this.screen = screen;
    }

    void stop() {
        // active is cleared before stopping, so callbacks already posted see a mismatch and do
        // nothing. Any RuntimeException from the manager is ignored.
        final NsdManager.DiscoveryListener old = active;
        active = null;
        if (old != null) {
            try {
                manager.stopServiceDiscovery(old);
            } catch (RuntimeException e) {
            }
        }
    }

    @SuppressWarnings("deprecation")
    void start() {
        // Does nothing without a manager or while a discovery is already running.
        if (manager == null || active != null) return;
        final NsdManager.DiscoveryListener attempt = new NsdManager.DiscoveryListener() {
            @Override public void onServiceFound(final NsdServiceInfo info) {
                // Captured because inside the nested ResolveListener `this` would refer to that
                // listener.
                final NsdManager.DiscoveryListener current = this;
                main.post(() -> {
                    if (active != current) return;
                    try {
                        manager.resolveService(info, new NsdManager.ResolveListener() {
                            @Override public void onServiceResolved(NsdServiceInfo resolved) {
                                final InetAddress address = resolved.getHost();
                                // Non-IPv4 hosts are ignored, and discovery keeps running for
                                // other services.
                                if (!(address instanceof Inet4Address)) return;
                                final String origin = MacClient.normalizedAddress(
                                        address.getHostAddress() + ":" + resolved.getPort());
                                main.post(() -> {
                                    if (active != current || origin == null) return;
                                    screen.discovered(origin);
                                    // Stopping after the first valid origin means only one server
                                    // is ever reported per start.
                                    stop();
                                });
                            }
                            @Override public void onResolveFailed(NsdServiceInfo info, int errorCode) {}
                        });
                    } catch (RuntimeException e) {
                    }
                });
            }
            @Override public void onServiceLost(NsdServiceInfo info) {}
            @Override public void onDiscoveryStarted(String type) {}
            @Override public void onDiscoveryStopped(String type) {}
            @Override public void onStartDiscoveryFailed(String type, int errorCode) {
                // Clears active so that start can be called again.
                main.post(() -> { if (active == this) active = null; });
            }
            @Override public void onStopDiscoveryFailed(String type, int errorCode) {}
        };
        // Set before discoverServices so callbacks that arrive at once already match. It is reset
        // on failure so start can be called again.
        active = attempt;
        try {
            manager.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, attempt);
        } catch (RuntimeException e) {
            active = null;
        }
    }
}
