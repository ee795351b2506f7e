/*
 * Resolves a go-to-declaration request in Flow code by asking the Flow server. It only applies
 * when the source element's parent is Flow JS, a Flow service exists, and other Flow services are
 * enabled in settings. Module specifiers, such as require arguments or the string in an ES6 from
 * clause, are resolved to the module. Any other element goes to its definition, and an import or
 * export specifier is followed one step further to what it resolves to. Every other case returns
 * null.
 */
package com.intellij.lang.javascript.flow;

import com.intellij.javascript.JavaScriptReferenceContributor;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiUtilCore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSGoToDeclaration {

  @Nullable
  public static PsiElement getGotoDeclarationTarget(@Nullable final PsiElement sourceElement, @NotNull Document document) {
    if (sourceElement == null) {
      return null;
    }

    final PsiElement parent = sourceElement.getParent();

    // The language check uses the parent because the source element is usually a leaf token.
    if (parent.getLanguage() == JavaScriptSupportLoader.FLOW_JS) {
      final PsiFile file = parent.getContainingFile();
      final FlowJSServerService service = FlowJSServerManager.getService(file);

      if (service == null || !FlowJSSettingsManager.areOtherServicesEnabled(file)) {
        return null;
      }

      // A require argument or the string literal in `from '...'` names a module, so it resolves to
      // the module, not to a definition.
      if (JavaScriptReferenceContributor.REQUIRE_ARG_PLACE.accepts(parent) ||
          (PsiUtilCore.getElementType(sourceElement) == JSTokenTypes.STRING_LITERAL && parent instanceof ES6FromClause)) {
        return service.findModuleOfElement(document, sourceElement);
      }
      else {
        PsiElement element = service.getDefinitionOfElement(document, sourceElement);

        if (element != null) {
          PsiElement elementsParent = element.getParent();

          // A definition that lands on an import or export specifier points only at the local
          // binding. Resolving the specifier reaches the declaration it brings in, and if that
          // fails the specifier's element is kept.
          if (elementsParent instanceof ES6ImportExportSpecifier) {
            PsiElement resolveElement = ((ES6ImportExportSpecifier)element.getParent()).resolve();

            if (resolveElement != null) {
              element = resolveElement;
            }
          }
        }

        return element;
      }
    }

    return null;
  }
}
