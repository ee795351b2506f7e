// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.intellij.plugins.intelliLang.inject;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * The injections made for now only (not saved), kept per project.
 */
public class TemporaryPlacesRegistry {
  private final LanguageInjectionSupport mySupport = new AbstractLanguageInjectionSupport() {
    @NotNull
    @Override
    public String getId() {
      return "temp";
    }
  };

  @NotNull
  public static TemporaryPlacesRegistry getInstance(@NotNull Project project) {
    TemporaryPlacesRegistry registry = project.getService(TemporaryPlacesRegistry.class);
    return registry != null ? registry : new TemporaryPlacesRegistry();
  }

  @NotNull
  public LanguageInjectionSupport getLanguageInjectionSupport() {
    return mySupport;
  }
}
