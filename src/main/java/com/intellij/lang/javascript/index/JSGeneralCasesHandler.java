/*
 * Turns certain object-literal properties passed as call arguments into base-type entries in the
 * indexing data. processProperty checks the property name, the kind of its value and where the
 * property sits, then acts in one of three ways. For inheritance names it takes the qualifier of
 * the namespace found from the enclosing argument and records it as a base type against every
 * class expression in the value. For member-block names it returns false without recording
 * anything. Every other property returns true.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.resolve.JSContextResolver;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSGeneralCasesHandler extends FrameworkIndexingHandler {

  private static final String EXTEND_PROPERTY_NAME = "extend";
  private static final String IMPLEMENT_PROPERTY_NAME = "implement";
  private static final String MIXES_PROPERTY_NAME = "include";
  /**
   * The first five names are checked by processProperty as inheritance properties and the last
   * four as member blocks; it compares against these same literals, so renaming one here alone
   * would break the match.
   */
  private static final String[] INTERESTED_PROPERTIES = {EXTEND_PROPERTY_NAME, IMPLEMENT_PROPERTY_NAME,
    MIXES_PROPERTY_NAME, "Extends", "Implements", "members", "proto", "statics", "own"};

  @Override
  @NotNull
  public String[] interestedProperties() {
    return INTERESTED_PROPERTIES;
  }

  @Override
  public boolean processProperty(@Nullable String name, @NotNull JSProperty property, @NotNull JSElementIndexingData outData) {
    final JSExpression value = property.getValue();
    final PsiElement parent = property.getParent();
    final PsiElement grandParent = parent.getParent();

    if ((EXTEND_PROPERTY_NAME.equals(name) || IMPLEMENT_PROPERTY_NAME.equals(name) || MIXES_PROPERTY_NAME.equals(name) ||
        "Extends".equals(name) || "Implements".equals(name)) &&
        (value instanceof JSReferenceExpression || value instanceof JSLiteralExpression || value instanceof JSArrayLiteralExpression ||
         value instanceof JSCallExpression) &&
        parent instanceof JSObjectLiteralExpression &&
        grandParent instanceof JSArgumentList) {

      // The namespace comes from the object literal together with the argument list holding it;
      // without one there is nothing to attach base types to, so the property is passed over with
      // true.
      final Pair<JSExpression, JSContext> namespace =
        JSSymbolUtil.findNamespaceFromArgument((JSObjectLiteralExpression)parent, (JSArgumentList)grandParent);
      if (namespace == null) {
        return true;
      }

      final JSExpression[] classesToExtend = JSSymbolUtil.findClassesNames(value);
      // The qualifier text of the namespace expression becomes the base type shared by every entry
      // added below.
      final String baseType = JSContextResolver.getQualifierOfExprAsString((JSElement)namespace.first);

      // An empty class list or a null qualifier falls through to true, the same result as an
      // unmatched property.
      if (baseType != null && classesToExtend.length > 0) {
        for (final JSExpression classToExtend : classesToExtend) {
          // The text of each class expression is unquoted and unescaped before storing, so literal
          // values are recorded by their content and not with their quotes.
          outData.addBaseType(baseType, JSStringUtil.unquoteAndUnescapeString(classToExtend.getText()));
        }
      } else {
        return true;
      }
      // False is returned only after at least one base type has been added.
      return false;
    } else if (("members".equals(name) || "proto".equals(name) || "statics".equals(name) || "own".equals(name)) &&
             (value instanceof JSCallExpression || value instanceof JSObjectLiteralExpression) &&
             grandParent instanceof JSArgumentList) {
      return false;
    }
    return true;
  }
}
