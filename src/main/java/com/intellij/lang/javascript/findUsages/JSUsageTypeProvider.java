/*
 * Classifies one usage element for the find-usages view. It checks the element's own kind first
 * and then the kind of its parent node. ES6 import bindings and quoted string literals are
 * recognised before anything else. Every later rule needs the element to be a reference
 * expression, and the parent's kind picks the category. When no rule matches, null is returned and
 * the usage is left unclassified by this provider.
 */
package com.intellij.lang.javascript.findUsages;

import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.usages.impl.rules.UsageType;
import com.intellij.usages.impl.rules.UsageTypeProvider;

public class JSUsageTypeProvider implements UsageTypeProvider {
  /**
   * Custom categories, labelled from the JavaScript message bundle, returned for quoted-literal
   * usages and for references that are called.
   */
  public static final UsageType STRING_LITERAL = new UsageType(JSBundle.message("js.usage.type.string"));
  public static final UsageType CALL_EXPRESSION = new UsageType(JSBundle.message("js.usage.type.call"));
  @Override
  public UsageType getUsageType(final PsiElement element) {
    // Import bindings are matched before the parent is read, so an imported name counts as an
    // import whatever node encloses it.
    if (element instanceof ES6ImportedBinding || element instanceof ES6ImportSpecifier) {
      return UsageType.CLASS_IMPORT;
    }

    final PsiElement parent = element.getParent();

    // A usage in a quoted string is reported as a string occurrence, not a code reference. This
    // holds whether it is the literal itself or an element directly under one; an unquoted literal
    // falls through.
    if ((element instanceof JSLiteralExpression && ((JSLiteralExpression)element).isQuotedLiteral()) ||
        parent instanceof JSLiteralExpression && ((JSLiteralExpression)parent).isQuotedLiteral()) {
      return STRING_LITERAL;
    }

    // All remaining rules describe where a reference sits, so any other element kind gets null
    // here.
    if (!(element instanceof JSReferenceExpression)) return null;

    if (parent instanceof JSReferenceListMember) {
      return UsageType.CLASS_EXTENDS_IMPLEMENTS_LIST;
    }
    else if (parent instanceof JSNewExpression) {
      return UsageType.CLASS_NEW_OPERATOR;
    }
    else if (parent instanceof JSCallExpression) {
      return CALL_EXPRESSION;
    }
    else if (parent instanceof JSBinaryExpression) {
      // Type checks written with instanceof or is, and casts written with as, are told apart by
      // the operator token. Any other binary operator falls through to the final null.
      final IElementType op = ((JSBinaryExpression)parent).getOperationSign();
      if (op == JSTokenTypes.INSTANCEOF_KEYWORD || op == JSTokenTypes.IS_KEYWORD) {
        return UsageType.CLASS_INSTANCE_OF;
      }
      else if (op == JSTokenTypes.AS_KEYWORD) {
        return UsageType.CLASS_CAST_TO;
      }
    }
    else if (parent instanceof JSImportStatement) {
      return UsageType.CLASS_IMPORT;
    }
    else if (parent instanceof JSReferenceExpression) {
      // A reference under another reference counts as static member access only when it resolves
      // to a class, for example Foo in Foo.bar; otherwise the result is null.
      final JSReferenceExpression expr = (JSReferenceExpression)element;
      final PsiElement resolved = expr.resolve();
      if (resolved instanceof JSClass) {
        return UsageType.CLASS_STATIC_MEMBER_ACCESS;
      }
    }
    else if (parent instanceof JSParameter) {
      // A parameter whose own parent is a parameter list is a method parameter; any other
      // parameter is treated as a catch clause parameter.
      return parent.getParent() instanceof JSParameterList
        ? UsageType.CLASS_METHOD_PARAMETER_DECLARATION
        : UsageType.CLASS_CATCH_CLAUSE_PARAMETER_DECLARATION;
    }
    else if (parent instanceof JSFunction) {
      return UsageType.CLASS_METHOD_RETURN_TYPE;
    }
    else if (parent instanceof JSVariable) {
      // Field versus local variable is decided by whether the enclosing element returned by
      // findParent is a class.
      final boolean in_class = JSResolveUtil.findParent(parent) instanceof JSClass;
      if (in_class) {
        return UsageType.CLASS_FIELD_DECLARATION;
      }
      else {
        return UsageType.CLASS_LOCAL_VAR_DECLARATION;
      }
    }
    else if (parent instanceof TypeScriptImportStatement || parent instanceof ES6ImportedBinding || parent instanceof ES6ExportSpecifierAlias) {
      return UsageType.CLASS_IMPORT;
    }

    return null;
  }
}
