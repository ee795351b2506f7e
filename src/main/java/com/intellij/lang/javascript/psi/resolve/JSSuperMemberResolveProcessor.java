/*
 * Finds the members that a given function, field or field parameter overrides in its supertypes.
 * The class hierarchy is walked locally with implicit declarations skipped, and each candidate is
 * filtered here. Survivors go to a JSMergeResolveProcessor, whose list getResults returns. The
 * constructor's context decides which accessors count and whether static or instance members
 * match.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.util.JSMergeResolveProcessor;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class JSSuperMemberResolveProcessor extends ResolveProcessor {
  private final PsiElement myContext;
  /**
   * When set, only functions are accepted; fields and field parameters are rejected.
   */
  private final boolean myOnlyFunctions;
  private final String myNamespace;
  private final JSMergeResolveProcessor processor;
  private boolean acceptGetter;
  private boolean acceptSetter;
  private boolean isStaticContext;

  JSSuperMemberResolveProcessor(@NotNull final String name, @Nullable final PsiElement context, boolean onlyFunctions, @Nullable String namespace) {
    super(name, context);
    myContext = context;
    processor = new JSMergeResolveProcessor(name, false);
    myOnlyFunctions = onlyFunctions;
    myNamespace = namespace;
    acceptGetter = false;
    acceptSetter = false;
    isStaticContext = false;

    // Accessors match only accessors of the same kind: a getter context accepts getters and a
    // setter context accepts setters. Other contexts accept neither, except field contexts, which
    // execute lets accept both.
    if (context instanceof JSFunction && JSPsiImplUtils.isGetterOrSetter((JSFunction)context)) {
      acceptGetter = ((JSFunction)context).isGetProperty();
      acceptSetter = ((JSFunction)context).isSetProperty();
    }
    if (context instanceof JSFunction || context instanceof JSField) {
      isStaticContext = ((JSQualifiedNamedElement)context).getJSContext() == JSContext.STATIC;
    }

    setLocalResolve(true);
    setToProcessHierarchy(true);
    setSkipImplicitDeclarations(true);
  }

  @NotNull
  List<PsiElement> getResults() {
    return processor.getResults();
  }

  @Override
  public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
    if (element instanceof JSFunction) {
      JSFunction jsFunction = (JSFunction)element;
      // Constructors never count as overridden members.
      if (jsFunction.isConstructor()) return true;

      if (jsFunction.isGetProperty()) {
        // Example: with a setter as context, a getter candidate is skipped here, while a field
        // context lets it through.
        if (!acceptGetter && !(myContext instanceof JSField))
          return true;
      }
      if (jsFunction.isSetProperty()) {
        if (!acceptSetter && !(myContext instanceof JSField))
          return true;
      }
    }

    // A candidate must match the context's static-ness and be a real override for the namespace
    // before the merge processor sees it. Each rejection returns true so the hierarchy walk
    // continues.
    if (isAcceptableElement(element)) {
      final boolean currentStatic = ((JSQualifiedNamedElement)element).getJSContext() == JSContext.STATIC;
      if (currentStatic != isStaticContext) return true;
      if (!JSInheritanceUtil.isRealOverride((JSAttributeListOwner)element, myNamespace, myContext)) return true;
      return processor.execute(element, state);
    }

    return true;
  }

  /**
   * Functions are always acceptable; fields, and parameters that isFieldParameter reports, are
   * acceptable only when the search is not restricted to functions.
   */
  private boolean isAcceptableElement(@NotNull PsiElement element) {
    return
        !myOnlyFunctions && ((element instanceof JSField) || ((element instanceof JSParameter) && TypeScriptPsiUtil.isFieldParameter((JSParameter)element)))
      ||
        (element instanceof JSFunction)
      ;
  }
}
