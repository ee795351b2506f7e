/*
 * A match predicate that accepts an element when the resolved text of its JavaScript type equals
 * one of several names, optionally checking classes up the hierarchy. match first replaces an
 * identifier with its parent. It then takes the type of an expression, the return type of a
 * function or the type of a variable; for functions and variables with no type, it falls back to
 * usage-based detection. Any other element never matches. doMatch compares the type text exactly
 * or ignoring case, depending on the flag.
 */
package com.intellij.structuralsearch;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.types.TypeFromUsageDetector;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.structuralsearch.impl.matcher.MatchContext;
import com.intellij.structuralsearch.impl.matcher.predicates.MatchPredicate;

import java.util.Collection;
import java.util.List;

public class JSExprTypePredicate extends MatchPredicate {
  private final List<String> myTypes;
  private final boolean myHierarchy;
  private final boolean myCaseSensitive;

  public JSExprTypePredicate(String regex, boolean hierarchy, boolean caseSensitive) {
    // The text is split on '|' and each part is later compared as a literal name, so "Foo|Bar"
    // yields Foo and Bar.
    myTypes = StringUtil.split(regex, "|");
    myHierarchy = hierarchy;
    myCaseSensitive = caseSensitive;
  }

  public boolean match(PsiElement match, int start, int end, MatchContext context) {
    match = StructuralSearchUtil.getParentIfIdentifier(match);
    JSType type;
    if (match instanceof JSExpression) {
      type = JSResolveUtil.getExpressionJSType((JSExpression)match);
    }
    else if (match instanceof JSFunction) {
      JSFunction function = (JSFunction)match;
      JSType returnType = function.getReturnType();
      type = returnType == null ? TypeFromUsageDetector.detectTypeFromUsage(match) : returnType;
    }
    else if (match instanceof JSVariable) {
      JSVariable variable = (JSVariable)match;
      JSType varType = variable.getJSType();
      type = varType == null ? TypeFromUsageDetector.detectTypeFromUsage(match) : varType;
    }
    else {
      return false;
    }
    // The processor returns false, which stops the walk, as soon as a class's static type matches,
    // so processClassesInHierarchy returning false means a hit; hence the negations. ActionScript
    // resolves a single class, while other dialects try every class declaration of the resolved
    // type and return true on the first hit.
    if (myHierarchy && type instanceof JSResolvableType) {
      JSClassUtils.JSClassHierarchyProcessor processor = (c, substitutor, throughInterface, throughGenericsScope, level) -> !doMatch(
        c.getStaticJSType());
      if (DialectDetector.isActionScript(match)) {
        JSClass jsClass = type.resolveClass();
        return jsClass != null && !JSClassUtils.processClassesInHierarchy(jsClass, true, processor);
      }
      else {
        JSResolvableType jsType = (JSResolvableType)type;
        JSResolvedTypeInfo resolvedTypeInfo = jsType.resolveType();
        Collection<JSClass> classes = resolvedTypeInfo.getDeclarationsOfType(JSClass.class);
        for (JSClass jsClass : classes) {
          if (!JSClassUtils.processClassesInHierarchy(jsClass, true, processor)) return true;
        }
        return false;
      }
    }
    else {
      // Used when hierarchy checking is off or the type is not resolvable: only the type's own
      // text is compared.
      return doMatch(type);
    }
  }

  private boolean doMatch(JSType type) {
    // A type that could not be determined never matches.
    if (type == null) return false;
    String text = type.getResolvedTypeText();
    return myTypes.stream().anyMatch(t -> myCaseSensitive ? t.equals(text) : t.equalsIgnoreCase(text));
  }
}
