// Stand-in for SDL's Java part of the native emulator core: not the engine, see README.
package org.libsdl.app;

public final class SDLControllerManager {
    private SDLControllerManager() {}

    public static void nativeSetupJNI() {}

    public static void initialize() {}
}
