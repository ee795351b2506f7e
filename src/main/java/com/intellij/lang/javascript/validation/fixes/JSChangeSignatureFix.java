/*
 * Builds a new parameter list for a function and hands it to the change-signature processor, which
 * rewrites the function and its calls. The list starts as the function's current parameters.
 * Unless only types change, matchArguments trims or extends it to fit the arguments of the call
 * the fix was made for. Then any types set by name are applied, and a return type set on the fix
 * replaces the current one. Visibility and name are kept.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.refactoring.changeSignature.JSChangeSignatureProcessor;
import com.intellij.lang.javascript.refactoring.changeSignature.JSMethodDescriptor;
import com.intellij.lang.javascript.refactoring.changeSignature.JSParameterInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Changes the signature of a function, with its calls: to take the arguments of a call (parameters
 * are added for extra arguments and dropped for missing ones), or to give parameters and the result
 * the types set on the fix.
 */
public class JSChangeSignatureFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  /**
   * Held through a smart pointer so the call can still be found after edits; null means there is
   * no call to match.
   */
  @Nullable private final SmartPsiElementPointer<JSArgumentList> myArguments;
  private final boolean myPreviewUsages;
  private final boolean myTypesOnly;
  @Nullable private String myReturnType;
  /**
   * Parameter names mapped to type texts; empty until set after construction.
   */
  @NotNull private Map<String, String> myParameterTypes = Collections.emptyMap();

  public JSChangeSignatureFix(@NotNull JSFunction function, @Nullable JSArgumentList arguments, boolean previewUsages) {
    this(function, arguments, previewUsages, false);
  }

  /**
   * @param previewUsages whether the usages are shown before the change, in the editor
   * @param typesOnly     keep the parameters, change their types and the return type only
   */
  public JSChangeSignatureFix(@NotNull JSFunction function, @Nullable JSArgumentList arguments, boolean previewUsages, boolean typesOnly) {
    super(function);
    myArguments = arguments != null ? SmartPointerManager.getInstance(arguments.getProject()).createSmartPsiElementPointer(arguments) : null;
    myPreviewUsages = previewUsages;
    myTypesOnly = typesOnly;
  }

  public void setReturnType(@Nullable String returnType) {
    myReturnType = returnType;
  }

  public void setParameterTypes(@NotNull Map<String, String> parameterTypes) {
    // Copied, so later changes to the caller's map have no effect here.
    myParameterTypes = new HashMap<>(parameterTypes);
  }

  @NotNull
  @Override
  public String getText() {
    final PsiElement element = getStartElement();
    final String name = element instanceof JSFunction ? ((JSFunction)element).getName() : null;
    // When the start element is gone or has no name, the word "function" is shown instead.
    return "Change signature of '" + (name != null ? name : "function") + "'";
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return "Change signature";
  }

  @Override
  public boolean startInWriteAction() {
    // The fix is not started in a write action, so the processor can show its preview and make its
    // own writes.
    return false;
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    final JSFunction function = (JSFunction)startElement;
    final List<JSParameterInfo> parameters = new ArrayList<>(JSMethodDescriptor.getParameters(function));
    final JSArgumentList argumentList = myArguments != null ? myArguments.getElement() : null;
    // When the call is gone by now, the parameters are only retyped.
    if (!myTypesOnly && argumentList != null) {
      matchArguments(function, parameters, argumentList.getArguments());
    }
    // Types are applied after matching, so a parameter added for an extra argument also gets a
    // type set under its name.
    for (JSParameterInfo parameter : parameters) {
      final String type = myParameterTypes.get(parameter.getName());
      if (type != null) parameter.setTypeText(type);
    }

    final JSAttributeList attributeList = function.getAttributeList();
    // A function without an attribute list is treated as public.
    final JSAttributeList.AccessType visibility = attributeList != null ? attributeList.getAccessType() : JSAttributeList.AccessType.PUBLIC;
    final String returnType = myReturnType != null ? myReturnType : function.getReturnTypeString();
    final JSChangeSignatureProcessor processor = new JSChangeSignatureProcessor(
      function, visibility, function.getName(), returnType, parameters.toArray(JSParameterInfo.EMPTY_ARRAY),
      Collections.emptySet(), Collections.emptySet());
    // The preview is skipped in unit test mode even when asked for.
    processor.setPreviewUsages(myPreviewUsages && !ApplicationManager.getApplication().isUnitTestMode());
    processor.run();
  }

  /**
   * Keeps a parameter for each argument, adding parameters named and typed after the extra
   * arguments unless a rest parameter takes them, and dropping the parameters no argument is passed for.
   */
  private static void matchArguments(@NotNull JSFunction function, @NotNull List<JSParameterInfo> parameters, @NotNull JSExpression[] arguments) {
    final DialectOptionHolder dialect = DialectDetector.dialectOfElement(function);
    final boolean typed = dialect != null && (dialect.isTypeScript || dialect.isECMA4);
    // Drops trailing parameters beyond the argument count, stopping at a rest parameter. For
    // example, (a, b, c) called with one argument becomes (a).
    while (parameters.size() > arguments.length && !parameters.get(parameters.size() - 1).isRest()) {
      parameters.remove(parameters.size() - 1);
    }
    // A trailing rest parameter already takes any extra arguments, so nothing is added.
    if (!parameters.isEmpty() && parameters.get(parameters.size() - 1).isRest()) return;
    final Set<String> names = new HashSet<>();
    for (JSParameterInfo parameter : parameters) names.add(parameter.getName());
    // Each extra argument gets a parameter. A reference is named after itself; any other
    // expression gets a suggested name, or "param" when none comes back. The name is then made
    // unique against the names so far. So f(a) called with (x, y + 1) gains x and a name suggested
    // for y + 1.
    for (int i = parameters.size(); i < arguments.length; i++) {
      final JSExpression argument = arguments[i];
      String name = argument instanceof JSReferenceExpression ? ((JSReferenceExpression)argument).getReferenceName()
                                                               : JSNameSuggestionsUtil.generateVariableNameFromExpression(argument, function);
      if (name == null || name.isEmpty()) name = "param";
      name = JSNameSuggestionsUtil.ensureUniqueVariableName(name, function, names, true);
      names.add(name);
      // Types are inferred only for TypeScript and ActionScript; elsewhere the type text is empty.
      final JSType type = typed ? JSResolveUtil.getExpressionJSType(argument) : null;
      // The old index -1 marks a parameter the function did not have; the argument's text is
      // passed along with it.
      parameters.add(new JSParameterInfo(name, type != null ? BaseCreateFix.getTypeText(type, function) : "", "", argument.getText(), -1));
    }
  }
}
