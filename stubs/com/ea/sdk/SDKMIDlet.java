package com.ea.sdk;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SDK's MIDlet base class, which cannot be had: only the members the game calls.
 * a(key) reads the running MIDlet's application property, c() leaves the application.
 */
public abstract class SDKMIDlet extends MIDlet {

    private static SDKMIDlet running;

    protected SDKMIDlet() {
        running = this;
    }

    /** The running MIDlet's application property, or null. */
    public static String a(String key) {
        return running == null ? null : running.getAppProperty(key);
    }

    /** Leaves the application. */
    public static void c() {
        if (running != null) {
            running.notifyDestroyed();
        }
    }
}
