/*
 * Reference that resolves to the element of one path mapping and offers the mapping's pattern as
 * its completion variant.
 */
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReferenceBase;
import com.intellij.psi.ResolveResult;

import org.jetbrains.annotations.NotNull;

public class JSPathMappingReference extends PsiPolyVariantReferenceBase<PsiElement> implements JSParentReference{

  private final JSModuleMappingInfo myMapping;
  private final String myPatternString;

  public JSPathMappingReference(PsiElement container, TextRange textRange, JSModuleMappingInfo mapping, String patternString) {
    super(container, textRange);
    myMapping = mapping;
    myPatternString = patternString;
  }

  @NotNull
  @Override
  public ResolveResult[] multiResolve(boolean incompleteCode) {
    // Exactly one result wraps the mapping's element, whatever incompleteCode is.
    ResolveResult[] result = {new JSResolveResult(myMapping.getElement())};
    if (result == null) {
      throw new IllegalStateException("@NotNull method com/intellij/lang/javascript/frameworks/modules/JSPathMappingReference.multiResolve must not return null");
    }
    return result;
  }

  @NotNull
  @Override
  public Object[] getVariants() {
    // The pattern string passed to the constructor is the sole variant.
    Object[] arr = {myPatternString};
    if (arr == null) {
      throw new IllegalStateException("@NotNull method com/intellij/lang/javascript/frameworks/modules/JSPathMappingReference.getVariants must not return null");
    }
    return arr;
  }
}
