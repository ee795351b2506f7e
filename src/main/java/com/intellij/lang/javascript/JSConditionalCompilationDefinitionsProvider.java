package com.intellij.lang.javascript;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.module.Module;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Supplies the conditional compilation constants of ActionScript ("CONFIG::debug") that a module's
 * build defines, for completion.
 */
public interface JSConditionalCompilationDefinitionsProvider {
  /**
   * Implementations are found under this name. Both methods may get a null module and must never
   * return null.
   */
  ExtensionPointName<JSConditionalCompilationDefinitionsProvider> EP_NAME =
    ExtensionPointName.create("JavaScript.conditionalCompilationDefinitionsProvider");

  /**
   * All constants with their namespaces, e.g. "CONFIG::debug".
   */
  @NotNull
  Collection<String> getAllConstants(@Nullable Module module);

  /**
   * The names of the constants defined in one namespace, e.g. "debug" for "CONFIG".
   */
  @NotNull
  Collection<String> getConstantNamesForNamespace(@Nullable Module module, @NotNull String namespace);
}
