package app.config;

import org.jetbrains.annotations.NotNull;

public final class Settings {

    @NotNull
    public static final Settings instance;
    /**
     * Mutable static with no synchronization; FetchTask reads it as the top margin.
     */
    public static int counter;

    static {
        instance = new Settings();
    }


}
