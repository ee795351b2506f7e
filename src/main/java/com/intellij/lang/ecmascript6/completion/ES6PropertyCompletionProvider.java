/*
 * Completes property names in object literals and ES6 properties, as well as the lone parameter
 * position of a method property, by delegating to the JavaScript property-name reference
 * completion. addCompletions locates the property through findParentProperty and assertProperty,
 * then builds a type substitutor for the surrounding object literal. When overrides completion is
 * enabled in settings, it passes transformElementIfNeeded as a mapper that drops some candidates
 * and rebuilds others with the renderer and insert handler from ES6ClassMemberCompletionProvider.
 */
package com.intellij.lang.ecmascript6.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.javascript.completion.JSCompletionUtil;
import com.intellij.lang.javascript.completion.JSLookupElementRenderer;
import com.intellij.lang.javascript.completion.JSLookupPriority;
import com.intellij.lang.javascript.completion.JSLookupUtilImpl;
import com.intellij.lang.javascript.completion.JSReferenceCompletionContributor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSPropertyNameReference;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.settings.JSApplicationSettings;
import com.intellij.lang.javascript.validation.fixes.BaseCreateMembersFix;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6PropertyCompletionProvider extends CompletionProvider<CompletionParameters> {
  @Override
  protected void addCompletions(@NotNull final CompletionParameters parameters,
                                @NotNull final ProcessingContext context,
                                @NotNull CompletionResultSet result) {
    final PsiElement parent = parameters.getPosition().getParent();
    PsiElement grandParent = findParentProperty(parent);

    // No enclosing property, for example a parameter in a list of two or more, means this provider
    // adds nothing.
    if (grandParent == null) return;

    JSProperty property = assertProperty(grandParent, parent);
    if (property == null) return;

    //stuff for typescript
    JSTypeSubstitutor substitutor = BaseCreateMembersFix.buildSubstitutorForLiteral(ObjectUtils.tryCast(grandParent.getParent(), JSObjectLiteralExpression.class));
    // With the setting off, null is passed and the variants stay as the delegate builds them. With
    // it on, each variant is mapped and any null result is dropped.
    boolean useOverridesCompletion = JSApplicationSettings.getInstance().isUseOverridesCompletion();

    JSReferenceCompletionContributor.calcPropertyNameReferenceVariants(property, parameters, result, !useOverridesCompletion ? null : set -> {
      List<LookupElement> newSet = new ArrayList<>(set.size());
      for (LookupElement element : set) {
        LookupElement lookupElement = transformElementIfNeeded(grandParent, element, substitutor);
        if (lookupElement != null) newSet.add(lookupElement);
      }
      return newSet;
    });
  }

  /**
   * A method property is returned as is. Otherwise the caret element must be the property's first
   * child, that is its name, and the property's first reference must be a property name reference;
   * its element is returned, and any other case yields null.
   */
  private static JSProperty assertProperty(PsiElement grandParent, PsiElement parent) {
    if (grandParent instanceof ES6FunctionProperty) {
      return (JSProperty)grandParent;
    } else {
      PsiElement firstElement = grandParent.getNode().getFirstChildNode().getPsi();
      if(firstElement.isEquivalentTo(parent)) {
        final PsiReference[] parentReferences = grandParent.getReferences();
        if (parentReferences.length > 0) {
          final PsiReference reference = ArrayUtil.getFirstElement(parentReferences);
          if (reference instanceof JSPropertyNameReference) {
            return ((JSPropertyNameReference)reference).getElement();
          }
        }
      }
    }
    return null;
  }

  @Nullable
  private static PsiElement findParentProperty(PsiElement parent) {
    PsiElement grandParent = null;
    if (parent instanceof JSReferenceExpression) {
      // A reference typed as a property's name sits directly under an ES6Property.
      grandParent = ObjectUtils.tryCast(parent.getParent(), ES6Property.class);
    } else {
      // Any other parent is taken to be a parameter, and this assertion fails for a different kind
      // when assertions are enabled.
      assert parent instanceof JSParameter;
      PsiElement paramsList = parent.getParent();
      // A parent that is not a parameter list leaves the result null.
      if (paramsList instanceof JSParameterList) {
        JSParameterListElement[] parameters = ((JSParameterList)paramsList).getParameters();
        // Only a lone parameter counts: foo(|) inside an object literal method qualifies, while
        // foo(a, |) returns null.
        if (parameters.length == 1 && parameters[0] == parent) {
          grandParent = ObjectUtils.tryCast(paramsList.getParent(), ES6FunctionProperty.class);
        } else {
          return null;
        }
      }
    }
    return grandParent;
  }

  /**
   * Returns null to drop a candidate. In params-only mode, the method-property case, only
   * functions named like the property survive; otherwise non-functions pass through unchanged.
   */
  @Nullable
  private static LookupElement transformElementIfNeeded(@NotNull PsiElement grandParent,
                                                        @NotNull LookupElement element,
                                                        @Nullable JSTypeSubstitutor substitutor) {
    PsiElement psiElement = element.getPsiElement();
    // The object literal itself is the context when the property sits directly in one; otherwise
    // the class around the property is looked up, which may be null.
    PsiElement classOfContext = grandParent.getParent() instanceof JSObjectLiteralExpression ? grandParent.getParent() : JSResolveUtil.getClassOfContext(grandParent);
    String lookupString = element.getLookupString();
    boolean paramsOnly = grandParent instanceof ES6FunctionProperty;
    if (psiElement instanceof JSFunction) {
      JSAttributeList attributeList = ((JSFunction)psiElement).getAttributeList();
      // Private and protected functions are never offered here.
      if (attributeList != null && (attributeList.getAccessType() == JSAttributeList.AccessType.PRIVATE
                                    || attributeList.getAccessType() == JSAttributeList.AccessType.PROTECTED)) {
        return null;
      }
      if (paramsOnly && !Objects.equals(((JSFunction)psiElement).getName(), ((ES6FunctionProperty)grandParent).getName())) {
        return null;
      }
      // Without a context, the function is kept unchanged outside params-only mode and dropped
      // inside it.
      if (classOfContext == null) {
        return paramsOnly ? null : element;
      }
      int priority = (int)JSCompletionUtil.getLookupElementPriority(element);
      // A priority below the maximum marks the item as partial for the renderer, while an element
      // already at MAX_PRIORITY renders as not partial.
      boolean isPartial = priority < JSLookupPriority.MAX_PRIORITY.getPriorityValue();
      JSLookupElementRenderer renderer = ES6ClassMemberCompletionProvider
        .getRenderer(psiElement, JSResolveUtil.getClassOfContext(psiElement), substitutor, element.getLookupString(), isPartial, paramsOnly);
      InsertHandler<LookupElement> insertHandler = ES6ClassMemberCompletionProvider.createInsertHandler(psiElement, classOfContext, lookupString, paramsOnly);
      // The rebuilt item keeps the original lookup string and adds the override renderer and
      // insert handler.
      final LookupElementBuilder result = LookupElementBuilder.create(psiElement, lookupString)
        .withRenderer(renderer)
        .withInsertHandler(insertHandler);
      return JSLookupUtilImpl.wrapWithPriority(element, result);
    } else {
      // Non-function candidates are useless in params-only mode and are kept as is otherwise.
      return paramsOnly ? null : element;
    }
  }
}
