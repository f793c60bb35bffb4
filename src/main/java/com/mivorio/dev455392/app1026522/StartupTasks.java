/*
 * A static-only holder whose private constructor blocks instances, so run is called through the
 * class.
 */
package com.mivorio.dev455392.app1026522;

/** The work the application does once at start, after its context is set. */
final class StartupTasks {
    private StartupTasks() {
    }

    static void run() {
    }
}
