// Stand-in for the Egret Native runtime's player interface (not on Maven Central): only the
// handler type that EgretNativeAndroid.setExternalInterface takes.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    /** A handler the game script calls by name with one text message. */
    interface INativeInterface {
        void callback(String message);
    }
}
