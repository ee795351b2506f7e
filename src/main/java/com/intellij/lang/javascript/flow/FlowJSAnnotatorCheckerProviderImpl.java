/*
 * Reports whether Flow annotator checks apply to an element: only when its file is in the Flow JS
 * dialect, a Flow server service can be obtained for that file, and the file carries the flow
 * flag.
 */
package com.intellij.lang.javascript.flow;

import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.frameworks.flow.validation.FlowJSAnnotatorCheckerProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class FlowJSAnnotatorCheckerProviderImpl implements FlowJSAnnotatorCheckerProvider {

  @Override
  public boolean isAvailable(@NotNull PsiElement context) {
    PsiFile file = context.getContainingFile();
    if (file != null && file.getLanguage() == JavaScriptSupportLoader.FLOW_JS) {
      FlowJSServerService service = FlowJSServerManager.getService(file);
      return service != null && FlowJSAnnotation.hasFlowAnnotation(file);
    }

    return false;
  }
}
