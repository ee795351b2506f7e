/*
 * Inserts a new parameter into a function's parameter list right after the last non-rest parameter
 * and rewrites call sites to pass a value for it. build scans the existing parameters once and
 * fixes the insertion index and two flags. doInsert then records whether the new parameter is
 * optional and its initializer text, which fixCall reads, so doInsert must run before fixCall.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.refactoring.changeSignature.JSChangeSignatureUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSParameterInserter {

  private final JSParameterList myParameterList;
  private final int myParameterIndex;

  private boolean myOptionalParameter;
  private String myParameterInitializer;

  private final boolean myHasRestParameterAfter;
  private final boolean myHasOptionalParameterBefore;

  private JSParameterInserter(JSParameterList parameterList, int parameterIndex, boolean hasRestParameterAfter, boolean hasOptionalParameterBefore) {
    myParameterList = parameterList;
    myParameterIndex = parameterIndex;
    myHasRestParameterAfter = hasRestParameterAfter;
    myHasOptionalParameterBefore = hasOptionalParameterBefore;
  }

  /**
   * Walks back from the end past rest parameters to the last ordinary one. For (a, b?, ...r) the
   * index is 2 and both flags are true; for (...r) alone it is 0 with a rest parameter after; for
   * an empty list it is 0 with both flags false. Returns null when the function has no parameter
   * list.
   */
  @Nullable
  public static JSParameterInserter build(@NotNull JSFunction fun) {
    final JSParameterList parameterList = fun.getParameterList();
    if (parameterList == null) return null;
    final JSParameterListElement[] existingParameters = parameterList.getParameters();

    int index = 0;
    boolean hasRestParameterAfter = false;
    boolean hasOptionalParameterBefore = false;
    for (int i = existingParameters.length - 1; i >= 0; --i) {
      JSParameterListElement existingParameter = existingParameters[i];
      if (existingParameter.isRest()) {
        hasRestParameterAfter = true;
      } else {
        index = i + 1;
        hasOptionalParameterBefore = existingParameter.isOptional();
        break;
      }
    }

    return new JSParameterInserter(parameterList, index, hasRestParameterAfter, hasOptionalParameterBefore);
  }

  public JSParameter doInsert(final String parameterText, boolean optionalParameter, String parameterInitializer) {
    myParameterInitializer = parameterInitializer;
    myOptionalParameter = optionalParameter;
    // The throwaway function puts the new parameter between two dummy ones, so a comma sits on
    // either side of it and can be copied along with it.
    final JSParameterListElement createdParameter = JSPsiElementFactory.createJSSourceElement("function xxx (x," + parameterText + ",x2) {}", myParameterList, JSFunction.class).getParameters()[1];
    final JSParameterList parameterList = JSChangeSignatureUtil.addParenthesesIfNeeded(myParameterList);
    final boolean hasExistingParameters = parameterList.getParameters().length > 0;
    PsiElement insertionAnchor;
    if (hasExistingParameters && myParameterIndex > 0) {
      insertionAnchor = parameterList.getParameters()[myParameterIndex - 1];
    } else {
      ASTNode lpar = parameterList.getNode().findChildByType(JSTokenTypes.LPAR);
      insertionAnchor = ObjectUtils.assertNotNull(lpar).getPsi();
    }

    // After an existing parameter the copied range is ", p"; after the opening parenthesis in
    // front of existing parameters it is "p,", as when (...r) becomes (p,...r); with no parameters
    // only p is added.
    parameterList.addRangeAfter(
      hasExistingParameters && myParameterIndex > 0 ? createdParameter.getPrevSibling() : createdParameter,
      hasExistingParameters && myParameterIndex == 0 ? createdParameter.getNextSibling() : createdParameter,
      insertionAnchor
    );

    // The first parameter following the anchor is the one just inserted.
    return PsiTreeUtil.getNextSiblingOfType(insertionAnchor, JSParameter.class);
  }

  /**
   * One argument is discounted when a rest parameter follows. Calls with fewer effective arguments
   * than the index are left alone, as are calls that stop exactly at the index when the new
   * parameter is optional and the one before it is not. The call is rebuilt from text, keeping
   * new; with index 1 and initializer null, f(1, 2) becomes f(1,null,2).
   */
  public void fixCall(final JSCallExpression callExpression) {
    final JSExpression[] expressions = callExpression.getArguments();
    int effectiveParametersCount = expressions.length - (myHasRestParameterAfter ? 1 : 0);
    if (effectiveParametersCount < myParameterIndex) return;
    if (effectiveParametersCount == myParameterIndex && myOptionalParameter && !myHasOptionalParameterBefore) return;

    String text = "";
    if (callExpression instanceof JSNewExpression) {
      text += "new ";
    }
    text += callExpression.getMethodExpression().getText() + "(";
    int index = 0;
    // Index 0 is handled before the loop so the initializer goes first even in a call without
    // arguments, giving f(null) for f(); the index > 0 checks stop it being added twice.
    if (index == myParameterIndex) {
      text += myParameterInitializer;
      text += ",";
    }
    for (JSExpression e : expressions) {
      if (index == myParameterIndex && index > 0) { // insert before the current argument
        text += myParameterInitializer;
        text += ",";
      }
      text += e.getText();
      text += ",";
      index++;
    }
    if (index == myParameterIndex && index > 0) {
      text += myParameterInitializer;
      text += ",";
    }
    // Every piece ends with a comma, and the last one is trimmed before the call is closed.
    text = StringUtil.trimEnd(text, ",");
    text += ")";

    callExpression.replace(JSPsiElementFactory.createJSExpression(text, callExpression));
  }

  /**
   * True when the last non-rest parameter, which the new one follows, is optional.
   */
  public boolean mustBeOptional() {
    return myHasOptionalParameterBefore;
  }
}
