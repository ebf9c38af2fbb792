package com.bumptech.glide;

import android.content.Context;
import androidx.annotation.NonNull;
import com.zalvono.pssd.datasource.glide.BeeDriveGlideModule;
import java.util.Collections;
import java.util.Set;

/**
 * Hand-kept in place of what Glide's annotation processor generates: Glide looks this class up by
 * name and, through it, applies the app's {@link BeeDriveGlideModule}.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final BeeDriveGlideModule appGlideModule = new BeeDriveGlideModule();

  public GeneratedAppGlideModuleImpl(Context context) {}

  @Override
  public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @NonNull
  @Override
  Set<Class<?>> getExcludedModuleClasses() {
    return Collections.emptySet();
  }
}
