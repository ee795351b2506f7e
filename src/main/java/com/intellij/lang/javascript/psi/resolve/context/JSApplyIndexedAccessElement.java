/*
 * An indexed access context element; applyWithArgument returns true when it has already reported
 * the result itself.
 */
package com.intellij.lang.javascript.psi.resolve.context;

import com.intellij.lang.javascript.psi.JSType;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public interface JSApplyIndexedAccessElement extends JSApplyContextElement {

  boolean applyWithArgument(@NotNull JSType type, @NotNull Consumer<? super JSType> processor);
}
