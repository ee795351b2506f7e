/*
 * Shows type-parameter hints while the caret is inside a TypeScript type argument list.
 * findElementForParameterInfo finds the enclosing list and the reference expression that owns it.
 * It resolves that reference and offers the type parameters of the first resolved declaration that
 * has a parameter list. updateParameterInfo then tracks the current argument by counting commas
 * before the caret, and updateUI renders each parameter as its name plus its constraint.
 * Lookup-time display is switched off.
 */
package com.intellij.lang.typescript.hint;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.parameterInfo.CreateParameterInfoContext;
import com.intellij.lang.parameterInfo.ParameterInfoContext;
import com.intellij.lang.parameterInfo.ParameterInfoHandler;
import com.intellij.lang.parameterInfo.ParameterInfoUIContext;
import com.intellij.lang.parameterInfo.ParameterInfoUtils;
import com.intellij.lang.parameterInfo.UpdateParameterInfoContext;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeArgumentsParameterInfoHandler implements ParameterInfoHandler<TypeScriptTypeArgumentList, TypeScriptTypeParameter> {
  /**
   * Hints are never offered from completion lookup items, which matches getParametersForLookup
   * returning null.
   */
  public boolean couldShowInLookup() {
    return false;
  }

  public Object @Nullable [] getParametersForLookup(LookupElement item, ParameterInfoContext context) {
    return null;
  }

  @Override
  public void showParameterInfo(@NotNull final TypeScriptTypeArgumentList element, @NotNull final CreateParameterInfoContext context) {
    // The hint is anchored one character past the start of the list's text range.
    context.showHint(element, element.getTextRange().getStartOffset() + 1, this);
  }

  /**
   * The checks run in a fixed order: an enclosing reference-list member at any depth wins first.
   * After that come a call expression, then a single type, each only as the list's direct parent.
   * For `foo<string>()` the result is the callee `foo`; anything else yields null.
   */
  private static @Nullable JSExpression getExpression(@NotNull TypeScriptTypeArgumentList referenceParameterList) {
    final JSReferenceListMember listMember = PsiTreeUtil.getParentOfType(referenceParameterList, JSReferenceListMember.class);
    if (listMember != null) {
      return listMember.getExpression();
    }
    final PsiElement parameterListParent = referenceParameterList.getParent();
    final JSCallExpression callExpression = ObjectUtils.tryCast(parameterListParent, JSCallExpression.class);
    if (callExpression != null) {
      return callExpression.getMethodExpression();
    }
    final TypeScriptSingleType singleType = ObjectUtils.tryCast(parameterListParent, TypeScriptSingleType.class);
    return singleType == null ? null : singleType.getReferenceExpression();
  }

  @Override
  public @Nullable TypeScriptTypeArgumentList findElementForParameterInfo(@NotNull CreateParameterInfoContext context) {
    final TypeScriptTypeArgumentList referenceParameterList = ParameterInfoUtils.findParentOfType(
      context.getFile(), context.getOffset(), TypeScriptTypeArgumentList.class);
    if (referenceParameterList == null) return null;
    final JSExpression expression = getExpression(referenceParameterList);
    // A null result also fails this instanceof check, so lists with no resolvable owner show no
    // hint.
    if (!(expression instanceof JSReferenceExpression)) {
      return null;
    }
    // Every resolve candidate is considered, but the loop stops at the first declaration with a
    // non-null type parameter list. Candidates that are not type-parameter owners, or have no
    // list, are skipped.
    ResolveResult[] results = ((JSReferenceExpression)expression).multiResolve(false);
    final Collection<PsiElement> elements = JSResolveResult.toElements(results);
    for (PsiElement element : elements) {
      if (!(element instanceof TypeScriptTypeParameterListOwner)) {
        continue;
      }
      final TypeScriptTypeParameterList list = ((TypeScriptTypeParameterListOwner)element).getTypeParameterList();
      if (list != null) {
        context.setItemsToShow(list.getTypeParameters());
        break;
      }
    }
    // The list is returned even when no candidate supplied items, so the hint request goes ahead
    // with nothing set to show.
    return referenceParameterList;
  }

  @Override
  public @Nullable TypeScriptTypeArgumentList findElementForUpdatingParameterInfo(@NotNull UpdateParameterInfoContext context) {
    return ParameterInfoUtils.findParentOfType(context.getFile(), context.getOffset(), TypeScriptTypeArgumentList.class);
  }

  @Override
  public void updateParameterInfo(@NotNull TypeScriptTypeArgumentList list, @NotNull UpdateParameterInfoContext context) {
    // The index counts commas before the caret within the list; for `Map<string, |` it is 1.
    int index = ParameterInfoUtils.getCurrentParameterIndex(list.getNode(), context.getOffset(), JSTokenTypes.COMMA);
    context.setCurrentParameter(index);
    Object[] objectsToView = context.getObjectsToView();
    // An index outside the shown items, such as a third argument for two parameters, clears the
    // highlight instead of reading past the array. The cast relies on the items being the type
    // parameters set earlier.
    context.setHighlightedParameter(index < objectsToView.length && index >= 0 ? (PsiElement)objectsToView[index] : null);
  }

  @Override
  public void updateUI(TypeScriptTypeParameter parameter, @NotNull ParameterInfoUIContext context) {
    // For a parameter `T` with no constraint the text is `T extends Object`, and the highlight
    // spans offsets 0 to 1, covering the name only. A constraint's source text is used verbatim.
    StringBuilder buffer = new StringBuilder();
    buffer.append(parameter.getName());
    int highlightEndOffset = buffer.length();
    TypeScriptType constraint = parameter.getTypeConstraint();
    buffer.append(" extends ");
    buffer.append(constraint != null ? constraint.getText() : "Object");
    // The row is shown neither disabled nor struck out, on the default parameter background color.
    context.setupUIComponentPresentation(
      buffer.toString(),
      0,
      highlightEndOffset,
      false,
      false,
      false,
      context.getDefaultParameterColor()
    );
  }
}
