/*
 * Gives a parameter a default value by rebuilding its declaration text with " = value" appended,
 * parsing it inside a dummy one-parameter function and putting the parsed parameter in place of
 * the old one. The fix text names the parameter when it has a name.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives a parameter a default value, making it optional.
 */
public class JSInitializeParameterFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  /**
   * Source text of the default value, inserted as it is.
   */
  @NotNull private final String myValue;

  public JSInitializeParameterFix(@NotNull JSParameterListElement parameter, @NotNull String value) {
    super(parameter);
    myValue = value;
  }

  @NotNull
  @Override
  public String getText() {
    final PsiElement element = getStartElement();
    final String name = element instanceof JSParameterListElement ? ((JSParameterListElement)element).getName() : null;
    // For a parameter x and value 0 this reads "Initialize parameter 'x' with '0'"; without a name
    // the quoted name is left out.
    return "Initialize parameter" + (name != null ? " '" + name + "'" : "") + " with '" + myValue + "'";
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return "Initialize parameter";
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    final JSParameterListElement parameter = (JSParameterListElement)startElement;
    // A parameter that already has a default is left alone, so it never gets a second initializer.
    if (parameter.getInitializer() != null) return;
    // An optional mark is dropped, the default value makes the parameter optional anyway.
    final String text = parameter.getText().replaceFirst("\\?(\\s*:)", "$1").replaceFirst("\\?$", "");
    // The cleaned text, e.g. "x?: number" turned into "x: number", is parsed as "function f(x:
    // number = 0) {}" for the value 0.
    final JSFunction function = JSPsiElementFactory.createJSSourceElement("function f(" + text + " = " + myValue + ") {}", parameter, JSFunction.class);
    final JSParameterListElement[] parameters = function.getParameters();
    // Any other count means the text did not parse as a single parameter, and nothing is replaced.
    if (parameters.length == 1) parameter.replace(parameters[0]);
  }
}
