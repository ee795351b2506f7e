/*
 * Marks `System.config(...)` and `SystemJS.config(...)` calls while JavaScript is indexed, so that
 * their object-literal arguments land in the custom string index that `SystemJSConfigFinder`
 * queries. AST checks decide which calls and literals get stubs, and literal values up to two
 * object levels deep inside the argument keep their significant values. `processCallExpression`
 * stores `KEY` in a matching call's indexing data. `getCustomStringIndexKey` then indexes an
 * object literal under `KEY` only when the call holding it carries that marker.
 */
package com.intellij.lang.javascript.frameworks.systemjs;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.types.JSPropertyElementType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SystemJSIndexingHandler extends FrameworkIndexingHandler {

  /**
   * Index key and user-string marker; registered in the static block so it can be stored in
   * indexing data.
   */
  public static final String KEY = "System.config";
  public static final String SYSTEM_TEXT = "System";
  public static final String SYSTEM_JS_TEXT = "SystemJS";

  static {
    JSElementIndexingData.ourUserStringKeysRegisty.registerUserString(KEY);
  }

  @Override
  @Nullable
  public String getCustomStringIndexKey(@NotNull PsiElement elementToIndex) {
    if (isObjectLiteralInSystemConfigCall(elementToIndex)) return KEY;
    return super.getCustomStringIndexKey(elementToIndex);
  }

  private static boolean isObjectLiteralInSystemConfigCall(PsiElement elementToIndex) {
    if (!(elementToIndex instanceof JSObjectLiteralExpression)) return false;

    // The literal's context is normally the argument list, so this steps up to the call itself.
    PsiElement parent = elementToIndex.getContext();
    if (parent instanceof JSArgumentList) {
      parent = parent.getParent();
    }
    if (!(parent instanceof JSCallExpression)) return false;

    JSCallExpression call = (JSCallExpression)parent;
    // Relies on the marker `processCallExpression` put into the call's indexing data rather than
    // rechecking the callee text.
    if (checkIndexedDataInCallExpression(call)) return true;
    return false;
  }

  private static boolean checkIndexedDataInCallExpression(JSCallExpression call) {
    JSElementIndexingData data = call.getIndexingData();
    if (data != null) {
      Map<String, String> strings = data.getUserStrings();
      if (strings != null && strings.containsKey(KEY)) {
        return true;
      }
    }
    return false;
  }

  private static boolean checkIsSystemConfigCall(@NotNull JSCallExpression call) {
    JSExpression methodExpression = call.getMethodExpression();

    if (methodExpression instanceof JSReferenceExpression) {
      JSExpression qualifier = ((JSReferenceExpression)methodExpression).getQualifier();

      if (qualifier instanceof JSReferenceExpression) {
        // The qualifier must itself be unqualified, so `System.config` matches but
        // `window.System.config` does not.
        if (((JSReferenceExpression)qualifier).getQualifier() == null) {
          String text = ((JSReferenceExpression)methodExpression).getReferenceName();
          String qualifierText = ((JSReferenceExpression)qualifier).getReferenceName();
          return isSystemConfigReference(text, qualifierText);
        }
      }
    }
    return false;
  }

  @Override
  public void processCallExpression(JSCallExpression callExpression, @NotNull final JSElementIndexingData outData) {
    if (checkIsSystemConfigCall(callExpression)) {
      // Only the presence of the key matters; the empty value is never read.
      outData.putUserString(KEY, "");
    }

    super.processCallExpression(callExpression, outData);
  }

  @Override
  public boolean shouldCreateStubForCallExpression(final ASTNode node) {
    // AST-level counterpart of `checkIsSystemConfigCall`, used before PSI exists. The qualifier is
    // the reference's first child and the name its last, so for `a.b.config` the qualifier text is
    // `a.b` and does not match.
    final ASTNode methodExpression = node.getFirstChildNode();
    if(methodExpression.getElementType() != JSElementTypes.REFERENCE_EXPRESSION) return false;

    final ASTNode referencedNameElement = methodExpression.getLastChildNode();
    final ASTNode qualifier = methodExpression.getFirstChildNode();

    final String qualifierText = qualifier.getText();
    final String refText = referencedNameElement.getText();
    return isSystemConfigReference(refText, qualifierText);
  }

  private static boolean isSystemConfigReference(@Nullable String refText, @Nullable String qualifierText) {
    // The method name must be exactly `config`; the qualifier is compared ignoring case, so
    // `system.config` also matches.
    return "config".equals(refText)
           && (StringUtil.equalsIgnoreCase(SYSTEM_TEXT, qualifierText) || StringUtil.equalsIgnoreCase(SYSTEM_JS_TEXT, qualifierText));
  }

  @Override
  public boolean hasSignificantValue(@NotNull final JSLiteralExpression expression) {
    return shouldCreateStubForLiteral(expression.getNode());
  }

  private boolean checkInSystemConfigArgumentList(@Nullable final ASTNode parent) {
    if (parent == null) return false;
    if (parent.getElementType() == JSElementTypes.ARGUMENT_LIST) {
      final ASTNode grandParent = parent.getTreeParent();
      return grandParent != null
        && grandParent.getElementType() == JSStubElementTypes.CALL_EXPRESSION
        && shouldCreateStubForCallExpression(grandParent);
    }
    return false;
  }

  @Override
  public boolean shouldCreateStubForLiteral(final ASTNode node) {
    final ASTNode objectLiteral = getLiteralParentNode(node);
    if (objectLiteral == null) return false;
    // Example: in `System.config({baseURL: "x"})` the literal `"x"` is one level deep. In
    // `System.config({paths: {"a": "b"}})` the literal `"b"` is two levels deep and is accepted by
    // the second check; anything deeper is not.
    if (checkInSystemConfigArgumentList(objectLiteral.getTreeParent())) return true;
    final ASTNode grandObjectLiteral = getLiteralParentNode(objectLiteral);
    if (grandObjectLiteral == null) return false;
    return checkInSystemConfigArgumentList(grandObjectLiteral.getTreeParent());
  }

  // Returns the object literal owning the property that contains the given node, if any
  @Nullable
  private static ASTNode getLiteralParentNode(final ASTNode node) {
    final ASTNode parent = node.getTreeParent();
    if (parent == null || !(parent.getElementType() instanceof JSPropertyElementType)) return null;
    final ASTNode grandParent = parent.getTreeParent();
    return grandParent != null && grandParent.getElementType() == JSStubElementTypes.OBJECT_LITERAL_EXPRESSION ? grandParent : null;
  }
}
