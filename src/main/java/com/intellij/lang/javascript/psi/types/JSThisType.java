/*
 * Models the JavaScript `this` type, which keeps no state beyond its type source. Assignability is
 * decided by the namespace that the context resolver finds for the source element. Equivalence and
 * hashing both use that same source element, and the type always prints as "this".
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.resolve.JSContextResolver;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSThisType extends JSSimpleTypeBaseImpl {
  public JSThisType(@NotNull JSTypeSource source) {
    super(source);
  }

  /**
   * This constructor takes nothing from inputStream, because the type has no fields of its own to
   * restore.
   */
  public JSThisType(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    final PsiElement sourceElement = getSource().getSourceElement();
    // With no source element, or no namespace resolved from it, every element type is treated as
    // assignable. Otherwise the answer comes entirely from the resolved namespace.
    if (sourceElement != null) {
      final JSNamespace namespace = JSContextResolver.resolveContext(sourceElement);
      if (namespace != null) {
        return namespace.isDirectlyAssignableType(elementType, processingContext);
      }
    }
    return true;
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSThisType(source);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext context, boolean allowResolve) {
    // Two instances are equivalent when their source elements are equal, which includes both being
    // null.
    return Objects.equals(getSource().getSourceElement(), type.getSource().getSourceElement());
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Derived from the source element, matching the equivalence check.
    return Objects.hashCode(getSource().getSourceElement());
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    builder.append("this");
  }
}
