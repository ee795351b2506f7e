/*
 * Makes a function take the same parameters as the function it forwards its call to. The
 * delegate's parameters become the new list, and each reuses the old index of any own parameter
 * with the same name. The change-signature processor then rewrites the function and its callers.
 * Last, the forwarding call's argument list is replaced by one that passes each parameter by name.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.refactoring.changeSignature.JSChangeSignatureProcessor;
import com.intellij.lang.javascript.refactoring.changeSignature.JSMethodDescriptor;
import com.intellij.lang.javascript.refactoring.changeSignature.JSParameterInfo;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * For a function that passes its parameters on to another one: changes its signature to take the
 * parameters of the other function, and makes the delegating call pass them all.
 */
public class JSChangeSignatureWithDelegationUpdateFix extends JSChangeSignatureFix {
  @NotNull private final SmartPsiElementPointer<JSFunction> myDelegate;
  @NotNull private final SmartPsiElementPointer<JSCallExpression> myDelegatingCall;

  public JSChangeSignatureWithDelegationUpdateFix(@NotNull JSFunction function,
                                                  @NotNull JSFunction functionToTakeParamsFrom,
                                                  @NotNull JSCallExpression delegatingCall) {
    // No call's arguments are matched; invoke takes the parameters from the delegate.
    super(function, null, true);
    final SmartPointerManager manager = SmartPointerManager.getInstance(function.getProject());
    myDelegate = manager.createSmartPsiElementPointer(functionToTakeParamsFrom);
    // Both are smart pointers, so they can still be resolved after the signature change rewrites
    // code.
    myDelegatingCall = manager.createSmartPsiElementPointer(delegatingCall);
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    final JSFunction delegate = myDelegate.getElement();
    final JSFunction function = (JSFunction)startElement;
    // When the delegate is gone, nothing changes.
    if (delegate == null) return;

    // The parameters of the delegate, keeping those of the function that have their names.
    final List<JSParameterInfo> own = JSMethodDescriptor.getParameters(function);
    final List<JSParameterInfo> parameters = new ArrayList<>();
    final List<String> names = new ArrayList<>();
    for (JSParameterInfo parameter : JSMethodDescriptor.getParameters(delegate)) {
      int oldIndex = -1;
      for (JSParameterInfo existing : own) {
        // An own parameter of the same name keeps its old index, so the processor treats it as
        // kept; otherwise -1 marks the parameter as new. When several share the name, the last one
        // wins.
        if (existing.getName().equals(parameter.getName())) oldIndex = existing.getOldIndex();
      }
      parameters.add(new JSParameterInfo(parameter.getDeclarationText(), parameter.getTypeText(), parameter.getInitializer(),
                                         "undefined", oldIndex, parameter.isOptional()));
      // A rest parameter is passed on spread, as "...rest".
      names.add((parameter.isRest() ? "..." : "") + parameter.getName());
    }
    final JSAttributeList attributeList = function.getAttributeList();
    final JSChangeSignatureProcessor processor = new JSChangeSignatureProcessor(
      function, attributeList != null ? attributeList.getAccessType() : JSAttributeList.AccessType.PUBLIC, function.getName(),
      function.getReturnTypeString(), parameters.toArray(JSParameterInfo.EMPTY_ARRAY), Collections.emptySet(), Collections.emptySet());
    // The preview is off here, although the constructor asked for one.
    processor.setPreviewUsages(false);
    processor.run();

    // The delegating call passes all the parameters on.
    final JSCallExpression call = myDelegatingCall.getElement();
    final JSArgumentList arguments = call != null ? call.getArgumentList() : null;
    // If the call or its argument list is gone after the rewrite, only the signature changes.
    if (arguments == null) return;
    final JSCallExpression newCall =
      (JSCallExpression)JSPsiElementFactory.createJSExpression("f(" + String.join(", ", names) + ")", call);
    final JSArgumentList newArguments = newCall.getArgumentList();
    // The replacement is wrapped in a write action because this fix is not started in one.
    if (newArguments != null) WriteAction.run(() -> arguments.replace(newArguments));
  }
}
