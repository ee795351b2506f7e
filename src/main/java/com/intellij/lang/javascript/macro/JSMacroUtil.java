package com.intellij.lang.javascript.macro;

import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.lang.javascript.JavaScriptCodeContextType;
import com.intellij.lang.javascript.liveTemplates.JSStatementContextTypeBase;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the JavaScript live template macros need to know about the place a template is expanded at.
 */
public final class JSMacroUtil {
  private JSMacroUtil() {
  }

  /**
   * The element at the start of the template, or null outside an editor.
   */
  @Nullable
  public static PsiElement getElementFromContext(@NotNull ExpressionContext context) {
    // The element from the context is preferred. The file of the editor's document is consulted
    // only when the context gives none.
    PsiElement element = context.getPsiElementAtStartOffset();
    if (element != null) return element;
    Project project = context.getProject();
    Editor editor = context.getEditor();
    if (project == null || editor == null) return null;
    // A document without a PSI file gives null here.
    PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
    return file != null ? file.findElementAt(context.getStartOffset()) : null;
  }

  /**
   * The variables, parameters and functions declared in the scopes around the template's place
   * (nested functions not looked into), the innermost declaration of each name.
   */
  public static JSNamedElement @NotNull [] getNamedElementsVisibleAt(@NotNull ExpressionContext context) {
    Map<String, JSNamedElement> result = new LinkedHashMap<>();
    // Walks outward from the template's place, scanning the enclosing functions innermost first
    // and then the file. Because putIfAbsent keeps the first entry, an inner declaration hides an
    // outer one of the same name.
    for (PsiElement scope = getElementFromContext(context); scope != null; scope = scope.getParent()) {
      if (scope instanceof JSFunction || scope instanceof PsiFile) {
        collectDeclarations(scope, scope, result);
      }
      // The scan stops at the file, so nothing above it is looked at.
      if (scope instanceof PsiFile) break;
    }
    // The LinkedHashMap keeps insertion order, so inner scopes come before outer ones in the
    // result.
    return result.values().toArray(new JSNamedElement[0]);
  }

  /**
   * A depth-first scan in document order. The name of a nested function is collected, but its body
   * is not entered.
   */
  private static void collectDeclarations(@NotNull PsiElement element, @NotNull PsiElement scope, @NotNull Map<String, JSNamedElement> result) {
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof JSVariable || child instanceof JSParameter || child instanceof JSFunction) {
        String name = ((JSNamedElement)child).getName();
        // Unnamed declarations are skipped. Within one scope, the first declaration of a name in
        // document order wins.
        if (name != null) result.putIfAbsent(name, (JSNamedElement)child);
      }
      // the declarations inside nested functions are not visible here
      if (!(child instanceof JSFunction) || child == scope) collectDeclarations(child, scope, result);
    }
  }

  /**
   * Whether a template context is one of JavaScript code.
   */
  public static boolean isJSLikeContext(@Nullable TemplateContextType context) {
    // A null context gives false.
    return context instanceof JavaScriptCodeContextType || context instanceof JSStatementContextTypeBase;
  }
}
