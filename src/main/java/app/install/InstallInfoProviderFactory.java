/*
 * Creates InstallInfoProvider instances for dependency lookup: each get call asks the injected
 * provider for a Context and wraps it in a new InstallInfoProvider, so no instance is reused
 * between calls.
 */
package app.install;

import android.content.Context;

import app.core.Provider;

public final class InstallInfoProviderFactory implements Provider {

  private final Provider<Context> contextProvider;

  public InstallInfoProviderFactory(Provider<Context> contextProvider) {

    this.contextProvider = contextProvider;
  }

  @Override
  public final Object get() {
    Context context = contextProvider.get();
    return new InstallInfoProvider(context);
  }

  public static InstallInfoProviderFactory create(Provider<Context> contextProvider) {
    return new InstallInfoProviderFactory(contextProvider);
  }
}
