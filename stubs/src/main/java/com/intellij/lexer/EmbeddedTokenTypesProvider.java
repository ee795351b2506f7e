// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lexer;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

/**
 * Names a token type that markup lexers use for embedded content of a language
 * ({@code embeddedTokenTypesProvider}).
 */
public interface EmbeddedTokenTypesProvider {
  ExtensionPointName<EmbeddedTokenTypesProvider> EXTENSION_POINT_NAME = ExtensionPointName.create("com.intellij.embeddedTokenTypesProvider");

  @NotNull
  String getName();

  @NotNull
  IElementType getElementType();
}
