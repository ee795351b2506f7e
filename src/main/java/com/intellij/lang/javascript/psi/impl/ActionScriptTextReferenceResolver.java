package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveState;
import com.intellij.psi.search.GlobalSearchScope;

import org.jetbrains.annotations.NotNull;

/**
 * Resolve and completion of ActionScript names written as text through the class index: the first
 * segment sees what is visible at the text and the top-level declarations, a later segment sees
 * the members of the package or class named by the segments before it.
 */
public final class ActionScriptTextReferenceResolver {
  private ActionScriptTextReferenceResolver() {
  }

  /**
   * Offers the candidates of the reference to the sink: the sink decides by its name which of them
   * are results (a resolve sink) or collects them all (a completion sink).
   */
  public static void processToSink(@NotNull final JSTextReference reference, @NotNull final PsiFile file, @NotNull final ResultSink sink) {
    final PsiElement element = reference.getElement();
    final SinkResolveProcessor<ResultSink> processor = new SinkResolveProcessor<>(sink.getName(), element, sink);
    final GlobalSearchScope scope = JSResolveUtil.getResolveScope(file);
    final PsiReference qualifier = reference.getQualifier();

    // An unqualified name is offered two sets in turn: first what is visible at the element, then
    // the top-level declarations from the index.
    if (qualifier == null) {
      JSResolveUtil.treeWalkUp(processor, element, null, element);
      JSClassResolver.getInstance().processNamespaceMembers("", scope, member -> processor.execute(member, ResolveState.initial()));
      return;
    }

    // The qualifier name comes from the reference's own qualified name when that has a parent.
    // Otherwise it is the qualifier's canonical text.
    final String qualifierName = reference.getQualifiedName().getParent() != null
                                 ? reference.getQualifiedName().getParent().getQualifiedName()
                                 : qualifier.getCanonicalText();
    // Package members are offered first. A false result means the processor has stopped, so the
    // qualifier is not resolved at all.
    final boolean continueWithPackage =
      JSClassResolver.getInstance().processNamespaceMembers(qualifierName, scope, member -> processor.execute(member, ResolveState.initial()));
    if (!continueWithPackage) return;

    // Next come the members of whatever the qualifier resolves to, such as a class. The target
    // itself is passed as lastParent.
    final PsiElement qualifierTarget = qualifier.resolve();
    if (qualifierTarget != null) {
      qualifierTarget.processDeclarations(processor, ResolveState.initial(), qualifierTarget, element);
    }
  }
}
