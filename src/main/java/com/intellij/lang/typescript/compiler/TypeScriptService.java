package com.intellij.lang.typescript.compiler;

import com.intellij.lang.typescript.compiler.ui.TypeScriptServerServiceSettings;

import org.jetbrains.annotations.Nullable;

/**
 * A service of the project that works with a TypeScript server.
 */
public interface TypeScriptService {
  /**
   * @return the switch of this service shown on the TypeScript settings page, or null when the service is
   * switched with the settings of the page itself
   */
  @Nullable
  TypeScriptServerServiceSettings getServiceSettings();
}
