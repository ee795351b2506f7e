/*
 * Tells the IDE's unused-symbol analysis which elements in JSX-dialect files count as used even
 * without a visible reference. A variable named React counts as used, fields are matched by name
 * against five React property names, and functions or properties are matched by name against
 * members of React library classes found through the class stub index. No element is ever reported
 * as an implicit read or write.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.codeInsight.daemon.ImplicitUsageProvider;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.frameworks.react.tsx.TypeScriptReactTagUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.stubs.JSClassIndex;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ReactImplicitUsageProvider implements ImplicitUsageProvider {
  private static final String COMPONENT_NAME = "Component";
  /**
   * The caret-prefixed names are passed unchanged as keys to JSClassIndex, so they must match the
   * keys that index stores.
   */
  private static final String LIFECYCLE_INTERFACE_WITH_MARK = "^ComponentLifecycle";
  private static final String CHILD_CONTEXT_INTERFACE_WITH_MARK = "^ChildContextProvider";
  private static final String COMPONENT_STATIC_NAME = "^ComponentClass";
  public static final String REACT = "React";

  @Override
  public boolean isImplicitUsage(PsiElement element) {
    // Elements outside the JSX dialect return false before any name check or index lookup.
    if (!DialectDetector.isJSX(element)) return false;

    // The name comparison is case-sensitive, so a variable named react does not match.
    if (element instanceof JSVariable && REACT.equals(((JSVariable)element).getName())) return true;

    // Fields are decided by name alone, with no class lookup: a field named propTypes returns
    // true, one named state returns false.
    if (element instanceof JSField) {
      String name = ((JSField)element).getName();
      return ReactUtil.DEFAULT_PROPS_PROPERTY.equals(name) ||
             ReactUtil.PROP_TYPES_PROPERTY.equals(name) ||
             ReactUtil.CONTEXT_TYPES_PROPERTY.equals(name) ||
             ReactUtil.CHILD_CONTEXT_TYPES_PROPERTY.equals(name) ||
             ReactUtil.DISPLAY_NAME_PROPERTY.equals(name);
    }

    // Only functions and properties reach the class lookup, and the cast below assumes both are
    // JSNamedElement.
    if (!(element instanceof JSFunction || element instanceof JSProperty)) return false;

    JSNamedElement namedElement = (JSNamedElement)element;
    String name = namedElement.getName();
    // Anonymous functions or properties have no name to compare, so they are not treated as
    // implicitly used.
    if (name == null) return false;

    // The four lookups short-circuit; their order changes only how much index work is done, not
    // the result.
    if (checkForClass(namedElement, name, CHILD_CONTEXT_INTERFACE_WITH_MARK)) return true;
    if (checkForClass(namedElement, name, LIFECYCLE_INTERFACE_WITH_MARK)) return true;
    if (checkForClass(namedElement, name, COMPONENT_NAME)) return true;
    if (checkForClass(namedElement, name, COMPONENT_STATIC_NAME)) return true;
    return false;
  }

  /**
   * Gathers every class indexed under className in the React library scope plus what getSupers
   * returns for each, then returns true if any of them not named Object declares a function or
   * field called name. For example, name render with className Component is true when the indexed
   * Component class or one of its supers declares render.
   */
  public boolean checkForClass(@NotNull JSNamedElement namedElement, @NotNull String name, @NotNull String className) {
    final Collection<JSElement> jsElements = StubIndex.getElements(JSClassIndex.KEY, className, namedElement.getProject(),
                                                                   TypeScriptReactTagUtil.getReactLibraryScope(namedElement.getProject()),
                                                                   JSElement.class);
    // The set keeps a supertype shared by several indexed classes from being searched more than
    // once.
    Set<JSClass> jsClasses = new THashSet<>();
    for (JSElement el: jsElements) {
      if (el instanceof JSClass) {
        jsClasses.add((JSClass)el);
        ContainerUtil.addAll(jsClasses, ((JSClass)el).getSupers());
      }
    }
    for (JSClass someClass: jsClasses) {
      // Skipping classes named Object keeps members declared there from counting as React members.
      if ("Object".equals(someClass.getName())) continue;

      if (someClass.findFunctionByName(name) != null || someClass.findFieldByName(name) != null) return true;
    }

    return false;
  }

  @Override
  public boolean isImplicitRead(PsiElement element) {
    // Only whole usage is reported by this provider; reads and writes are never implicit.
    return false;
  }

  @Override
  public boolean isImplicitWrite(PsiElement element) {
    return false;
  }
}
