// Stand-in for the Egret Native runtime's launch settings (not on Maven Central): the fields the
// launcher sets before initialize.
package org.egret.egretnativeandroid;

public class EgretNativeAndroidConfig {
    public boolean showFPS;
    public int fpsLogTime;
    public boolean disableNativeRender;
    public boolean clearCache;
    public long loadingTimeout;
    /** Local folder the game's files are loaded from before the network. */
    public String preloadPath;
}
