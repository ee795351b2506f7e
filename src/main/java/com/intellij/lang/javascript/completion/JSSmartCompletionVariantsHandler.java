/*
 * Fetches smart-completion variants for a reference expression from the
 * JSSmartCompletionContributor registered for its language, and provides a type check for
 * candidate elements. When the expression is a call argument and the next parameter is required,
 * each variant is tagged so accepting it inserts a comma. isAcceptableVariant reads the resolution
 * place from a ProcessingContext built by initProcessingContext and uses that same context to
 * cache its verdict for each type text.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.TailType;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ProcessingContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSSmartCompletionVariantsHandler {
  /**
   * Key for the place element stored by initProcessingContext; isAcceptableVariant reads it back
   * when computing an element's type.
   */
  private static final Key<PsiElement> ourPlaceKey = Key.create("place");

  /**
   * Returns null when the language has no contributor or the contributor returns null; otherwise
   * returns the contributor's list after wrapVariants has tagged it.
   */
  @Nullable
  static List<LookupElement> getSmartVariants(@NotNull JSReferenceExpression expr) {
    JSSmartCompletionContributor contributor = JSSmartCompletionContributor.EP_NAME.forLanguage(expr.getLanguage());
    if (contributor == null) return null;
    List<LookupElement> variants = contributor.getSmartCompletionVariants(expr);
    return variants != null ? wrapVariants(variants, expr) : null;
  }

  @NotNull
  private static List<LookupElement> wrapVariants(@NotNull List<LookupElement> variants, PsiElement expr) {
    // Example: for f(a, b) with completion at the first argument, the parameter list is (a, b), so
    // index 0 and 0 + 1 < 2 hold; if b is neither optional nor rest, every variant gets a comma
    // tail. When completing the last argument, no comma is forced.
    if (!variants.isEmpty()) {
      final PsiElement parent = expr.getParent();
      if (parent instanceof JSArgumentList argumentList) {
        final JSParameterItem parameter = JSResolveUtil.findParameterForUsedArgument((JSExpression)expr, argumentList);
        if (parameter instanceof JSParameter) {
          final JSParameterListElement[] parameters = ((JSParameterList)((JSParameter)parameter).getParent()).getParameters();
          final int index = ArrayUtil.indexOf(parameters, parameter);
          if (index >= 0 && index + 1 < parameters.length) {
            final JSParameterListElement nextParameter = parameters[index + 1];
            if (!nextParameter.isOptional() && !nextParameter.isRest()) {
              for (Object o : variants) {
                // Prioritized wrappers are unwrapped so the forced tail is stored on the delegate
                // element.
                if (o instanceof PrioritizedLookupElement) o = ((PrioritizedLookupElement) o).getDelegate();
                if (o instanceof LookupElement) ((LookupElement)o).putUserData(JSInsertHandler.FORCED_TAIL_TYPE, TailType.COMMA);
              }
            }
          }
        }
      }
    }

    // The list passed in is returned as is; only user data on its elements may have changed.
    return variants;
  }

  public static boolean isAcceptableVariant(PsiElement element, @NotNull JSType expectedType, ProcessingContext processingContext) {
    // A non-getter function passes for a primitive function type without any type comparison.
    if (expectedType instanceof JSPrimitiveFunctionType && element instanceof JSFunction && !((JSFunction)element).isGetProperty()) {
      return true;
    }
    JSType elementType = JSTypeImpl.fromElement(element, processingContext.get(ourPlaceKey));
    if (elementType == null) return false;
    String typeText = elementType.getTypeText();
    // The context's user data also caches verdicts, keyed by type text: TRUE or FALSE returns the
    // earlier answer, and null means this type has not been checked yet.
    final Boolean aBoolean = (Boolean)processingContext.get(typeText);
    if (aBoolean == Boolean.TRUE) return true;
    if (aBoolean == Boolean.FALSE) return false;

    // An element must pass both the coercion-free assignability check and the direct-assignability
    // check.
    boolean result = JSTypeUtils.typeCanBeAssignedWithoutCoercion(expectedType, elementType) &&
           expectedType.isDirectlyAssignableType(elementType, processingContext);
    processingContext.put(typeText, result ? Boolean.TRUE:Boolean.FALSE);
    return result;
  }

  public static ProcessingContext initProcessingContext(PsiElement place) {
    final ProcessingContext processingContext = new ProcessingContext();
    processingContext.put(ourPlaceKey, place);
    return processingContext;
  }
}
