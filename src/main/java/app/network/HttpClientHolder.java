/*
 * Holds one shared OkHttpClient, built once with default builder settings when the class is first
 * initialized.
 */
package app.network;

import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;

public final class HttpClientHolder {
    @NotNull
    public static final HttpClientHolder instance;
    @NotNull
    public static final OkHttpClient client;

    static {
        instance = new HttpClientHolder();
        client = new OkHttpClient.Builder().build();
    }

}
