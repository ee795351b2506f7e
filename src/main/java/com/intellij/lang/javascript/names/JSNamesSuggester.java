/*
 * Extension point through which plugins can propose a file name for a named JavaScript element,
 * given a new name for it. Returning null means no proposal.
 */
package com.intellij.lang.javascript.names;

import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.openapi.extensions.ExtensionPointName;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ApiStatus.Experimental
public interface JSNamesSuggester {
  ExtensionPointName<JSNamesSuggester> EP_NAME = ExtensionPointName.create("com.intellij.javascript.names.suggester");

  @Nullable String suggestFileName(@NotNull JSNamedElement namedElement, @NotNull String newName);
}
