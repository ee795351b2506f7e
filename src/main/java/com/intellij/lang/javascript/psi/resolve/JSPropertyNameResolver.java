/*
 * Resolves a property name in an object literal against the literal's contextual expected type.
 * The dialect's qualified-item processor gathers matching members into a sink that filters by the
 * property's name. When the name or the type is missing, or nothing matches, the result is the
 * property itself.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.impl.JSPropertyNameReference;
import com.intellij.lang.javascript.psi.types.JSIntersectionType;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.ResolveCache;

import org.jetbrains.annotations.NotNull;

public class JSPropertyNameResolver implements ResolveCache.PolyVariantResolver<JSPropertyNameReference> {


  @Override
  @NotNull
  public ResolveResult[] resolve(@NotNull final JSPropertyNameReference reference, boolean incompleteCode) {
    final JSProperty property = reference.getElement();
    // The cast requires the property's parent to be an object literal.
    final JSType type = JSDialectSpecificHandlersFactory.findExpectedType(
      (JSObjectLiteralExpression)property.getParent(), JSExpectedTypeKind.CONTEXTUAL);
    final String name = property.getName();

    if (name != null && type != null) {
      final QualifiedItemProcessor<ResolveResultSink> processor =
        JSDialectSpecificHandlersFactory.forElement(property).createQualifiedItemProcessor(new ResolveResultSink(property, name), property);

      // Each part of an intersection goes through the same processor, so matches build up across
      // all parts; for example, A & B yields members found in A and in B.
      if (type instanceof JSIntersectionType) {
        ((JSIntersectionType)type).getTypes().forEach(type1 -> {
          processor.process(type1, new JSEvaluateContext(property.getContainingFile()), property);
        });
      } else {
        processor.process(type, new JSEvaluateContext(property.getContainingFile()), property);
      }

      ResolveResult[] results = processor.getResultsAsResolveResults();

      if (results.length > 0) return results;
    }
    // Falling back to the property itself means the reference never comes back with an empty
    // result.
    return new ResolveResult[]{new JSResolveResult(property)};
  }
}
