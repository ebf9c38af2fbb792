package androidx.startup;

import android.content.Context;
import android.os.Bundle;

/** Runs one initializer the way the manifest's InitializationProvider entry does (eagerly). */
public final class ManifestStartup {
    public static void run(Context context, Class<? extends Initializer<?>> initializer) {
        Bundle metadata = new Bundle();
        metadata.putString(initializer.getName(), "androidx.startup");
        AppInitializer.getInstance(context).discoverAndInitialize(metadata);
    }
}
