/*
 * Offers to convert a named constructor-style function into an ES6 class in ES6 or JSX code.
 * getWrappingFunction finds the function from the caret. checkContext rejects qualified or
 * predefined names, class members, and functions that have no instance-like members in their
 * namespace. invoke repeats these checks and then runs JSConvertToClassProcessor outside a write
 * action. The public flag myGenerateTheWholeTree, when set before invoke, makes the processor
 * generate the whole tree.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.convertToClass.JSConvertToClassProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.EmptyRunnable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopeUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class JSFunctionToES6ClassIntention extends JavaScriptIntention implements ES6CoolRefactoring {
  /**
   * Public and mutable; it is read only in invoke, so it must be set before the intention runs.
   */
  public boolean myGenerateTheWholeTree = false;

  public JSFunctionToES6ClassIntention() {
    setText(JSBundle.message("js.convert.to.es6.class"));
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull final PsiElement element) {
    if (super.isAvailable(project, editor, element) && (DialectDetector.isES6(element) || DialectDetector.isJSX(element))) {
      JSFunction function = getWrappingFunction(element);
      return function != null && function.getName() != null && checkContext(function);
    }
    return false;
  }

  private static boolean checkContext(@NotNull JSFunction function) {
    PsiElement nameIdentifier = function.getNameIdentifier();
    // When the name is a reference, as in `Foo = function(){}`, a qualified form like `a.Foo` is
    // rejected, as are names of well-known predefined globals.
    if (nameIdentifier != null && nameIdentifier.getParent() instanceof JSReferenceExpression) {
      JSReferenceExpression jsRef = (JSReferenceExpression)nameIdentifier.getParent();
      if (jsRef.getQualifier() != null) return false;

      if (JSChangeUtil.isWellKnownPredefined(StringUtil.notNullize(jsRef.getReferenceName()))) {
        return false;
      }
    }

    // Functions that are already class members, directly or inside an object type within a class,
    // are not offered.
    if (function.getParent() instanceof JSClass) return false;
    if (function.getParent() instanceof TypeScriptObjectType && function.getParent().getParent() instanceof JSClass) return false;

    return hasInstanceProperties(function);
  }

  /**
   * Visits the members of the function's namespace. Implicit elements, the function itself and its
   * members are skipped. The callback stops at the first other member that is non-static, or
   * static and named `prototype`, and the negated result is true when such a stop happened.
   */
  private static boolean hasInstanceProperties(@NotNull JSFunction function) {
    // Falls back to the plain name when no qualified name exists.
    String qualifiedName = function.getQualifiedName() == null ? function.getName() : function.getQualifiedName();
    if (qualifiedName == null) return false;
    final GlobalSearchScope useScope = GlobalSearchScopeUtil.toGlobalSearchScope(function.getUseScope(), function.getProject());
    return !JSClassResolver.getInstance().processNamespaceMembers(qualifiedName, useScope, true, psi -> {
      if (psi instanceof JSImplicitElement || psi.equals(function) || JSUtils.isMember(psi)) {
        // Skip, this is part of the defined type
      } else {
        if (psi.getJSContext() == JSContext.STATIC) {
          if ("prototype".equals(psi.getName())) return false;
          return true;
        }
        return false;
      }
      return true; // process rest
    });
  }

  /**
   * Outside a JSFile, this works only inside embedded JavaScript content. A caret on a parameter
   * climbs to its function, and a caret on a variable whose initializer is a function returns that
   * function.
   */
  public static JSFunction getWrappingFunction(@NotNull PsiElement element) {
    PsiFile file = element.getContainingFile();
    if (!(file instanceof JSFile) && PsiTreeUtil.getParentOfType(element, JSEmbeddedContent.class) == null) {
      return null;
    }

    PsiElement parent = element.getParent();
    if (parent instanceof JSParameter) parent = parent.getParent();
    if (parent instanceof JSParameterList) parent = parent.getParent();

    if (parent instanceof JSFunction) {
      return (JSFunction)parent;
    }
    else if (parent instanceof JSVariable && ((JSVariable)parent).getInitializer() instanceof  JSFunction) {
      return (JSFunction)((JSVariable)parent).getInitializer();
    }

    while(parent instanceof JSReferenceExpression || parent instanceof JSDefinitionExpression) parent = parent.getParent();

    // After climbing through references and definitions, an assignment such as `a.Foo =
    // function(){}` yields the assigned function; anything else yields null.
    JSDefinitionExpression definitionExpression = parent instanceof JSAssignmentExpression ?
                                                  ((JSAssignmentExpression)parent).getDefinitionExpression() :
                                                  null;

    if (definitionExpression != null && definitionExpression.getInitializer() instanceof JSFunction) {
      return (JSFunction)definitionExpression.getInitializer();
    }

    return null;
  }

  @Override
  public void invoke(@NotNull final Project project, final Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    final JSFunction jsFunction = getWrappingFunction(element);
    // Repeats the availability checks except the dialect check, and silently does nothing if they
    // fail.
    if (jsFunction == null || jsFunction.getName() == null || !checkContext(jsFunction)) {
      return;
    }

    JSConvertToClassProcessor processor = new JSConvertToClassProcessor(project, EmptyRunnable.getInstance(), jsFunction);
    if (myGenerateTheWholeTree) {
      processor.generateTheWholeTree();
    }
    processor.run();
  }

  @Override
  public boolean startInWriteAction() {
    // invoke must run outside a write action; the modifications are made by processor.run.
    return false;
  }

  @Override
  @Nls
  @NotNull
  public String getFamilyName() {
    return JSBundle.message("js.convert.to.es6.class.family.name");
  }
}
