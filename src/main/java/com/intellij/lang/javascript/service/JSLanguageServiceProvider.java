/*
 * Extension point through which plugins supply JavaScript language services, with static helpers
 * that gather the providers registered for a project and flatten the services of each into one
 * list. The default methods fall back to the deprecated no-argument getService. A provider that
 * overrides only that method still reports one service from getAllServices and from
 * getService(file), while one overriding nothing reports none.
 */
package com.intellij.lang.javascript.service;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSLanguageServiceProvider {
  ExtensionPointName<JSLanguageServiceProvider> EP = ExtensionPointName.create("JavaScript.LanguageServiceProvider");

  static @NotNull List<JSLanguageService> getLanguageServices(@Nullable Project project) {
    final List<JSLanguageServiceProvider> providers = getProviders(project);
    // Returns an empty list early when no providers are registered.
    if (providers.size() == 0) {
      return ContainerUtil.emptyList();
    }
    return providers.stream().flatMap(el -> el.getAllServices().stream()).collect(Collectors.toList());
  }

  static @NotNull List<JSLanguageServiceProvider> getProviders(@Nullable Project project) {
    // Gives no providers, rather than failing, when the extension point isn't registered.
    return EP.getExtensionsIfPointIsRegistered(project);
  }

  default @NotNull List<JSLanguageService> getAllServices() {
    @SuppressWarnings("deprecation")
    final JSLanguageService service = getService();
    // Wraps a single service in a one-element list, or gives an empty list for null.
    return service != null ? Collections.singletonList(service) : Collections.emptyList();
  }

  default @Nullable JSLanguageService getService(@NotNull VirtualFile file) {
    return getService();
  }

  /**
   *
   * @deprecated override {@link #getService(VirtualFile)} instead
   */
  @Deprecated
  default @Nullable JSLanguageService getService() { return null; }

  boolean isCandidate(@NotNull VirtualFile file);
}
