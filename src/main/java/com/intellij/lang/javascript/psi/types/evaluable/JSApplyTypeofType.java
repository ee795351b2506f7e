/*
 * Models a typeof type query over a single base type. Serialization, copying, equivalence and
 * hashing come from the shared base. Only assignability changes here, with special handling of
 * static namespaces, and the factory returns this class so that copies stay typeof types.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;

/**
 * Represents TS type query like {@code typeof anEntityName}.
 */
public final class JSApplyTypeofType extends JSApplyTypeBase {

  public JSApplyTypeofType(@NotNull JSType baseType, @NotNull JSTypeSource source) {
    super(baseType, source);
  }

  public JSApplyTypeofType(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source, inputStream);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // A namespace in the static context is copied into the instance context, and that copy is
    // tested against the base type instead of the original.
    if (elementType instanceof JSNamespace && ((JSNamespace)elementType).getJSContext() == JSContext.STATIC) {
      final JSNamespace instance = JSNamedTypeFactory.copyWithJSContext((JSNamespace)elementType, JSContext.INSTANCE);
      return myType.isDirectlyAssignableType(instance, processingContext);
    }
    // Any other element, including a namespace already in the instance context, takes the default
    // check.
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @NotNull
  @Override
  protected JSApplyTypeBase create(@NotNull JSType baseType, @NotNull JSTypeSource source) {
    // Used by the base class for both source and hierarchy copies.
    return new JSApplyTypeofType(baseType, source);
  }
}
