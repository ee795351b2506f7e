/*
 * Supplies the editor breadcrumb trail for JavaScript and TypeScript files. acceptElement picks
 * which tree nodes get a crumb, getElementInfo builds each crumb's label, and getParent walks
 * upward from an expression to the definition it initializes, so that definition shows instead.
 * getContextActions adds a single action that copies the element's qualified name to the
 * clipboard.
 */
package com.intellij.lang.javascript.editor;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.findUsages.JSQualifiedNameProvider;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.presentable.JSFormatUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlTag;
import com.intellij.ui.breadcrumbs.BreadcrumbsProvider;
import com.intellij.xml.breadcrumbs.XmlLanguageBreadcrumbsInfoProvider;

import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSBreadcrumbsProvider implements BreadcrumbsProvider {
  @Override
  public Language[] getLanguages() {
    return new Language[]{JavascriptLanguage.INSTANCE, JavaScriptSupportLoader.TYPESCRIPT};
  }

  /**
   * Only XML literals, switch statements and qualified named elements get a crumb.
   * getElementInfo's final cast relies on this.
   */
  @Override
  public boolean acceptElement(@NotNull PsiElement element) {
    if (element instanceof JSXmlLiteralExpression) return true;
    if (element instanceof JSSwitchStatement) return true;
    if (element instanceof JSQualifiedNamedElement) {
      // An expression that initializes something, such as a function assigned to a name, gets no
      // crumb of its own; getParent steps to the definition it initializes instead.
      if (element instanceof JSExpression) {
        JSQualifiedNamedElement assignedTo = JSPsiImplUtils.getInitializedElement((JSExpression)element);
        if (assignedTo != null) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  @Override
  @NotNull
  public String getElementInfo(@NotNull final PsiElement element) {
    // The first two branches match the first two kinds acceptElement allows, so anything past them
    // is a JSQualifiedNamedElement.
    if (element instanceof JSXmlLiteralExpression) {
      return XmlLanguageBreadcrumbsInfoProvider.getInfo(element);
    }
    if (element instanceof JSSwitchStatement) {
      JSExpression expression = ((JSSwitchStatement)element).getSwitchExpression();
      // Long switch expressions are cut to about 20 characters so the crumb stays short; a missing
      // expression shows as "switch (...)".
      String expr = expression != null ? StringUtil.trimLog(expression.getText(), 20) : "...";
      return "switch (" + expr + ")";
    }
    // An unnamed function passed as a call argument, as in foo.bar(function () {}), is labelled by
    // the called name "bar" through the callback message.
    if (element instanceof JSFunctionExpression && ((JSFunctionExpression)element).getName() == null) {
      PsiElement parent = element.getParent();
      if (parent instanceof JSArgumentList) {
        PsiElement callExpr = parent.getParent();
        if (callExpr instanceof JSCallExpression) {
          JSExpression methodExpression = ((JSCallExpression)callExpr).getMethodExpression();
          if (methodExpression instanceof JSReferenceExpression) {
            String referenceName = ((JSReferenceExpression)methodExpression).getReferenceName();
            if (referenceName != null) {
              return JSBundle.message("js.breadcrumbs.callback.for", referenceName);
            }
          }
        }
      }
    }

    StringBuilder builder = new StringBuilder();
    String name = null;
    // A definition expression's label is its qualified name, such as "a.b.c", unless it assigns to
    // "this.x"; that case falls through to the plain name.
    if (element instanceof JSDefinitionExpression) {
      JSExpression expression = ((JSDefinitionExpression)element).getExpression();
      // assignments to "this.x" are shown by their plain name
      if (!(expression instanceof JSReferenceExpression) ||
          !(((JSReferenceExpression)expression).getQualifier() instanceof JSThisExpression)) {
        name = ((JSDefinitionExpression)element).getQualifiedName();
      }
    }
    if (name == null) {
      name = ((JSQualifiedNamedElement)element).getName();
    }
    // Names without a dot, or starting with "[Symbol.", go through handleSpecialPropertyNames with
    // a double quote as the quote character. Dotted qualified names are left as they are.
    if (name != null && (name.startsWith("[Symbol.") || name.indexOf('.') == -1)) {
      name = JSSymbolUtil.handleSpecialPropertyNames(name, '"');
    }
    // When no name is found, the shared anonymous-element text is used.
    if (name == null) name = JSFormatUtil.ANONYMOUS_ELEMENT_PRESENTATION;
    builder.append(name);

    // Functions, and owners whose initializer is a function, get "()" appended. For example, "var
    // f = function () {}" shows as "f()".
    if (element instanceof JSFunction ||
        element instanceof JSInitializerOwner &&
        ((JSInitializerOwner)element).getInitializer() instanceof JSFunction) {
      builder.append("()");
    }

    return builder.toString();
  }

  @Nullable
  @Override
  public String getElementTooltip(@NotNull PsiElement element) {
    // Only XML literals get a tooltip, built by the XML breadcrumbs helper from the literal as a
    // tag. Every other element has none.
    return element instanceof JSXmlLiteralExpression ? XmlLanguageBreadcrumbsInfoProvider.getTooltip((XmlTag)element) : null;
  }

  /**
   * Pairs with acceptElement. An expression that initializes a definition expression reports that
   * definition as its parent, so the definition's crumb stands in its place. Other initialized
   * elements fall back to the tree parent.
   */
  @Override
  public @Nullable PsiElement getParent(@NotNull PsiElement element) {
    if (element instanceof JSExpression) {
      JSQualifiedNamedElement initializedElement = JSPsiImplUtils.getInitializedElement((JSExpression)element);
      if (initializedElement instanceof JSDefinitionExpression) {
        return initializedElement;
      }
    }
    return element.getParent();
  }

  @Override
  public @NotNull List<? extends Action> getContextActions(@NotNull PsiElement element) {
    return Collections.singletonList(new AbstractAction(JSBundle.message("js.copy.qualified.to.clipboard")) {

      // For an XML literal, the qualified name comes from the element its reference resolves to.
      // When there is no reference, or it does not resolve, the literal itself is used.
      private @NotNull PsiElement evaluateElement(@NotNull PsiElement o) {
        if (o instanceof JSXmlLiteralExpression) {
          PsiReference reference = ((JSXmlLiteralExpression)o).getReference();
          if (reference != null) {
            PsiElement resolvedElement = reference.resolve();
            if (resolvedElement != null) {
              return resolvedElement;
            }
          }
        }
        return o;
      }

      @Override
      public boolean isEnabled() {
        // The action is disabled while indexing is in progress (dumb mode) and whenever no
        // qualified name can be computed.
        return !DumbService.isDumb(element.getProject()) && new JSQualifiedNameProvider().getQualifiedName(evaluateElement(element)) != null;
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        // The name is computed again at click time, and nothing is copied if it is null by then.
        String qualifiedName = new JSQualifiedNameProvider().getQualifiedName(evaluateElement(element));
        if (qualifiedName != null) {
          CopyPasteManager.getInstance().setContents(new StringSelection(qualifiedName));
        }
      }
    });
  }
}
