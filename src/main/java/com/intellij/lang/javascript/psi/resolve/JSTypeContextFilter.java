package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.util.JSUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Completion filter for places where a type is expected (a doc comment type, after new...): names
 * that may denote a type. Only classes certainly do; other names (functions, variables...) may hold
 * a constructor, so they are partial results.
 */
public abstract class JSTypeContextFilter extends JSCompletionPlaceFilter {
  public static final JSTypeContextFilter JS_TYPE_CONTEXT = new JSTypeContextFilter() {
  };

  @Override
  public boolean isAcceptable(@NotNull JSPsiElementBase element) {
    // Classes are checked first so the member rule below can never reject them.
    if (element instanceof JSClass) return true;
    // members of a class are no types, except constructors
    if (JSUtils.getMemberContainingClass(element) != null) {
      // Of class members, only constructors can name a type.
      return element instanceof JSFunction && ((JSFunction)element).isConstructor();
    }
    // Anything outside a class (functions, variables) may hold a constructor.
    return true;
  }

  @Override
  boolean isPartialResult(@NotNull JSPsiElementBase element) {
    // Everything but a class is partial, accepted constructors included.
    return !(element instanceof JSClass);
  }
}
