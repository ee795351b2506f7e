package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.javascript.psi.impl.ActionScriptTextReferenceResolver;
import com.intellij.lang.javascript.psi.impl.JSReferenceSet;
import com.intellij.lang.javascript.psi.impl.JSTextReference;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A segment of a class name written as text in ActionScript (in metadata, MXML or a string), which
 * resolves through the class index. It may require the class to extend one of given base classes
 * and may accept only fully qualified names.
 */
public class ActionScriptTextReference extends JSTextReference {
  @Nullable private final String[] myBaseClassFqns;
  private final boolean myOnlyFqns;

  public ActionScriptTextReference(@NotNull final JSReferenceSet set,
                                   @NotNull final String text,
                                   @NotNull final TextRange range,
                                   @Nullable final String[] baseClassFqns,
                                   final boolean onlyFqns) {
    super(set, text, range);
    myBaseClassFqns = baseClassFqns;
    myOnlyFqns = onlyFqns;
  }

  /**
   * The qualified names of the classes a target must extend or implement; no restriction when null
   * or empty.
   */
  @Nullable
  public String[] getBaseClassFqns() {
    return myBaseClassFqns;
  }

  /**
   * Whether the name must be written fully qualified, so that completion inserts qualified names.
   */
  public boolean isOnlyFqns() {
    return myOnlyFqns;
  }

  /**
   * Always resolve through the ActionScript class index, whatever the language of the containing
   * file.
   */
  @Override
  public boolean useActionScriptIndex(@NotNull final PsiFile file) {
    return true;
  }

  @Override
  @NotNull
  protected ResolveResult[] doResolve() {
    final PsiFile file = getElement().getContainingFile();
    final ResolveResultSink sink = new ResolveResultSink(getElement(), getCanonicalText());
    // The ActionScript resolver runs first.
    ActionScriptTextReferenceResolver.processToSink(this, file, sink);
    // The sink may give null as well as an empty list; both mean that nothing was found.
    final List<PsiElement> results = sink.getResults();
    // The general text resolution of the superclass runs only when the ActionScript resolver found
    // nothing, so the two sets of results never mix.
    return results != null && !results.isEmpty() ? JSResolveResult.toResolveResults(results) : super.doResolve();
  }
}
