package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveState;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A segment of a name written as text, e.g. in a string literal or a JSDoc comment, resolved like
 * a reference expression of the same qualified name. Its completion variants come from the
 * completion contributor, not from {@link #getVariants()}.
 */
public class JSTextReference extends JSReferenceSetElement {
  public JSTextReference(@NotNull final JSReferenceSet set, @NotNull final String text, @NotNull final TextRange range) {
    super(set, text, range);
  }

  /**
   * Whether the text is a string literal used as a property key (in a TypeScript literal key type
   * or as the index of {@code x['name']}), which resolves to the property rather than by name.
   */
  public boolean isLiteralKeyReference() {
    // Both checks are needed. Only a literal can be a key, and a non-null key result shows that it
    // is one.
    return getElement() instanceof JSLiteralExpression && getLiteralKeyResults(getElement()) != null;
  }

  /**
   * Whether resolve and completion go through the ActionScript class index; plain text references
   * do not.
   */
  public boolean useActionScriptIndex(@NotNull final PsiFile file) {
    // This level returns false for every file. The file is not examined here.
    return false;
  }

  /**
   * The declarations visible at the element are the local candidates of the first segment.
   */
  @Override
  public void processLocalVariants(final SinkResolveProcessor<?> resolveProcessor) {
    // The filter accepts every scope, so the walk continues up to the file.
    doProcessLocalVariants(resolveProcessor, element -> true);
  }

  /**
   * Offers the declarations of the scopes around the element, innermost first, walking up while
   * the filter accepts the scope and up to the file.
   */
  protected void doProcessLocalVariants(@NotNull final SinkResolveProcessor<?> resolveProcessor,
                                        @NotNull final Condition<? super PsiElement> scopeFilter) {
    final PsiElement element = getElement();
    PsiElement lastParent = element;
    // The walk follows getContext rather than getParent, so it follows the element's context even
    // where that differs from the tree parent. It stops at the first scope the filter rejects.
    for (PsiElement scope = element.getContext(); scope != null && scopeFilter.value(scope); scope = scope.getContext()) {
      // A processor that returns false has found what it needs, so the walk ends.
      if (!scope.processDeclarations(resolveProcessor, ResolveState.initial(), lastParent, element)) return;
      // The file is the last scope offered, and nothing beyond it is visited.
      if (scope instanceof PsiFile) return;
      // lastParent tells the next scope which of its children the walk came from.
      lastParent = scope;
    }
  }

  /**
   * The qualified name of the components, null when there are none.
   */
  @Nullable
  protected static JSQualifiedName qNameFromNames(@NotNull final List<String> components) {
    return JSQualifiedNameImpl.fromComponents(components);
  }
}
