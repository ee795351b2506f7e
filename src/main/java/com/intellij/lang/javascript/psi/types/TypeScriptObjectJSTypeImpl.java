/*
 * Models the TypeScript non-primitive 'object' type. Its text is the keyword object in every
 * format except RESOLVED. It accepts any non-primitive as assignable, and its record view has no
 * members.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public final class TypeScriptObjectJSTypeImpl extends JSSpecialNamedTypeImpl {

  public TypeScriptObjectJSTypeImpl(@NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance) {
    super(source, staticOrInstance);
  }

  @Override
  public void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // RESOLVED text uses the global Object name instead of the lowercase keyword.
    if (format == TypeTextFormat.RESOLVED) {
      builder.append("Object");
      return;
    }
    builder.append("object");
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // primitive values are not assignable to the non-primitive 'object' type
    elementType = elementType.substitute();
    if (elementType instanceof JSPrimitiveType) {
      return false;
    }
    return true;
  }
  @NotNull
  @Override
  protected JSRecordType asRecordTypeNoCache() {
    // With no members, viewing object as a record adds no properties to member lookups.
    return emptyRecordType();
  }
}
