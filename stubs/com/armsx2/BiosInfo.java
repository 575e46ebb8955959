// Stand-in for the native emulator core's Java side: not the engine, see README.
package com.armsx2;

/** What the core reports of a BIOS image it accepts. */
public final class BiosInfo {
    public final String zone;
    private final String version;

    public BiosInfo(String version, String zone) {
        this.version = version;
        this.zone = zone;
    }

    public String versionString() { return version; }
}
