/*
 * A single instance that holds the full-screen flag, plus the list of mode names that AppManager
 * uses as its default.
 */
package com.talrizo.core.app;

/**
 * How the app shows itself: its build modes and full screen.
 */
public class AppConfig {

    /** The app modes, as given by the APP_MODE meta-data; the last two are test builds. */
    public static final String[] modes = {"release", "online", "test", "dev"};

    private static final AppConfig instance = new AppConfig();

    /**
     * Full screen is on until setFullScreen(false) is called.
     */
    private boolean fullScreen = true;

    public static AppConfig getInstance() {
        return instance;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }
}
