/*
 * Offers the parameter names of the function that a JSDoc comment documents, as completion
 * variants for a JSDoc parameter reference.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionUtilCoreImpl;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.impl.JSDocParamReference;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;

public class JSDocParamReferenceCompletion {
  public static Iterable<LookupElement> getVariants(JSDocParamReference reference) {
    final JSDocComment element = PsiTreeUtil.getParentOfType(reference.getElement(), JSDocComment.class);
    assert element != null;
    // Maps the comment from the completion copy back to the original file, so the parameter list
    // is looked up in the real code.
    final JSDocComment comment = (JSDocComment)CompletionUtilCoreImpl.getOriginalElement(element);
    assert comment != null;
    JSParameterList list = JSDocParamReference.findParameterList(comment);
    if (list != null) {
      final JSParameter[] parameters = list.getParameterVariables();
      return ContainerUtil.map(parameters, parameter ->
        JSLookupUtilImpl.createPrioritizedLookupItem(parameter, StringUtil.notNullize(parameter.getName()), JSLookupPriority.SMART_PRIORITY));
    }
    // When no parameter list is found, there are no variants.
    return Collections.emptyList();
  }
}
