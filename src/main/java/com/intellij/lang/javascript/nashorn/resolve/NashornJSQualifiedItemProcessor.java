package com.intellij.lang.javascript.nashorn.resolve;

import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveState;

import org.jetbrains.annotations.NotNull;

/**
 * Collects the members of a qualifier in Nashorn scripts. Java objects carry members the code does
 * not declare, so a qualifier whose type is only known in part never closes the set of members.
 */
public class NashornJSQualifiedItemProcessor<T extends ResultSink> extends QualifiedItemProcessor<T> {
  public NashornJSQualifiedItemProcessor(T sink, PsiFile containingFile) {
    super(sink, containingFile);
  }

  @Override
  public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
    // The base processing runs first and its result is returned unchanged; only the resolve state
    // is widened.
    boolean result = super.execute(element, state);
    // A fully resolved type is opened up to members it does not declare, since Java objects may
    // carry more. Not done when myTypeScript is set.
    if (resolved == TypeResolveState.Resolved && !myTypeScript) {
      resolved = TypeResolveState.ResolvedAllowsExtras;
    }
    return result;
  }
}
