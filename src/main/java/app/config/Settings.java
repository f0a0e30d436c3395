package app.config;

import org.jetbrains.annotations.NotNull;

public final class Settings {

    @NotNull
    public static final Settings instance;
    /**
     * Mutable static with no synchronization; AppBarMarginTask reads it as the top margin.
     */
    public static int statusBarHeight;

    static {
        instance = new Settings();
    }


}
