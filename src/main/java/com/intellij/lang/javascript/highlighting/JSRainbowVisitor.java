/*
 * Gives JavaScript variables and parameters rainbow colours in JS and XML files. It colours both
 * declarations and unqualified references that resolve locally to a variable. Each highlight is
 * keyed by the variable's lexical scope (or its file) and its name. The base colour key separates
 * parameters, local variables and global variables.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.codeInsight.daemon.RainbowVisitor;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.HighlightVisitor;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSRainbowVisitor extends RainbowVisitor {
  @Override
  public boolean suitableForFile(@NotNull PsiFile file) {
    return file instanceof JSFile || file instanceof XmlFile;
  }

  @Override
  public void visit(@NotNull PsiElement element) {
    PsiElement resolved = null;
    // Only unqualified references are resolved, and only by a local name lookup, so a qualified
    // access such as a.b is never coloured; a declaration is treated as its own target.
    if (element instanceof JSReferenceExpression && ((JSReferenceExpression)element).getQualifier() == null) {
      String referenceName = ((JSReferenceExpression)element).getReferenceName();
      if (referenceName != null) {
        resolved = JSStubBasedPsiTreeUtil.resolveLocally(referenceName, element, false);
      }
    }
    else if (element instanceof JSVariable) {
      resolved = element;
    }

    if (resolved instanceof JSVariable) {
      // Only the name token is coloured. In the non-reference case, element is the resolved
      // JSVariable itself, which is what makes the cast hold.
      PsiElement var = element instanceof JSReferenceExpression ? ((JSReferenceExpression)element).getReferenceNameElement()
                                                                : ((JSQualifiedNamedElement)element).getNameIdentifier();
      if (var == null) return;

      PsiElement scope = JSUseScopeProvider.getLexicalScopeOrFile(resolved);
      if (scope == null) return;

      // Using the resolved variable's name and scope gives a reference the same colour key as its
      // declaration.
      HighlightInfo info = getInfo(scope, var, getName((JSVariable)resolved), getColorKey(resolved));
      addInfo(info);
    }
  }

  @NotNull
  private static String getName(@NotNull JSQualifiedNamedElement var) {
    final String name = var.getName();
    return name != null ? name : "";
  }

  @Nullable
  protected TextAttributesKey getColorKey(@NotNull PsiElement element) {
    // The parameter check comes first because a parameter is also a JSVariable and would otherwise
    // be coloured as a local or global variable.
    if (element instanceof JSParameter) return JSHighlighter.JS_PARAMETER;
    if (element instanceof JSVariable) return JSSemanticHighlightingUtil.isLocalVariable((JSVariable)element, element) ? JSHighlighter.JS_LOCAL_VARIABLE : JSHighlighter.JS_GLOBAL_VARIABLE;

    return null;
  }

  @Override
  @NotNull
  public HighlightVisitor clone() {
    return new JSRainbowVisitor();
  }
}
