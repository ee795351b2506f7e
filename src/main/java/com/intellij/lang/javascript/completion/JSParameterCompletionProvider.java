/*
 * Suggests names for the parameter being typed in a function expression, taken from the function
 * item behind the expression's expected function type. It finds the index of the caret's parameter
 * among the expression's parameters. If that is the only parameter and the expected function has
 * more, it also offers one item joining every expected name. It then offers the expected
 * parameter's name at the same index.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.psi.PsiElement;
import com.intellij.util.PlatformIcons;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class JSParameterCompletionProvider extends CompletionProvider<CompletionParameters> {

  @Override
  protected void addCompletions(@NotNull CompletionParameters completionParameters,
                                @NotNull ProcessingContext context,
                                @NotNull CompletionResultSet result) {
    final PsiElement parent = completionParameters.getPosition().getParent();
    // The completion position's parent must be a JSParameter; with assertions enabled, any other
    // position fails here.
    assert parent instanceof JSParameter;
    JSFunction function = ((JSParameter)parent).getDeclaringFunction();

    if (function instanceof JSFunctionExpression) {
      JSType type = JSDialectSpecificHandlersFactory.findExpectedType((JSFunctionExpression)function);
      type = JSTypeUtils.getValuableType(type);
      if (type instanceof JSFunctionTypeImpl) {
        PsiElement sourceElement = type.getSource().getSourceElement();
        if (sourceElement instanceof JSFunctionItem) {
          JSParameterItem[] parameters = ((JSFunctionItem)sourceElement).getParameters();
          JSParameterItem[] funcParameters = function.getParameters();
          // Found by identity; stays -1 when the caret's parameter is not among the function's
          // parameters.
          int parameterIndex = -1;
          for(int i = 0; i < funcParameters.length; ++i) {
            if (parent == funcParameters[i]) {
              parameterIndex = i;
              break;
            }
          }
          // E.g. expected parameters a, b, c with one parameter being typed yields the item "a, b,
          // c".
          if (parameterIndex == 0 && funcParameters.length == 1 && parameters.length > 1) {
            StringBuilder paramsText = new StringBuilder();
            for(JSParameterItem pi:parameters) {
              if (paramsText.length() > 0) paramsText.append(", ");
              paramsText.append(pi.getName());
            }
            final LookupElementBuilder element = JSLookupUtilImpl.createMultiparamCompletionItem(sourceElement, paramsText.toString());
            result.addElement(element);
          }

          // Guards both ends: an unmatched index, or a position beyond the expected parameters,
          // such as a third parameter when only two are expected, adds nothing.
          if (parameterIndex < 0 || parameterIndex >= parameters.length) return;
          final String name = parameters[parameterIndex].getName();
          // Nameless expected parameters add no item.
          if (name != null) {
            result.addElement(LookupElementBuilder.create(sourceElement, name).withIcon(PlatformIcons.PARAMETER_ICON));
          }
        }
      }
    }
  }
}
