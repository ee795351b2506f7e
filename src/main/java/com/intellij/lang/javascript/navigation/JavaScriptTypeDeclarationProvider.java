/*
 * Finds where a JavaScript symbol's type is declared, for type-declaration navigation. A variable
 * or parameter bound to a required module returns that module's exports, or the module file
 * itself. Otherwise a JSType is taken from a function's return type, a variable's type or an
 * expression's type. For TypeScript, elements resolved straight from that type are tried first. A
 * named type is then looked up by qualified name, and failing that by plain name across the
 * resolve scope, keeping only files of the symbol's own dialect. When nothing physical turns up,
 * the symbol itself is returned.
 */
package com.intellij.lang.javascript.navigation;

import com.intellij.codeInsight.navigation.actions.TypeDeclarationProvider;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JavaScriptTypeDeclarationProvider implements TypeDeclarationProvider {
  @Override
  public PsiElement[] getSymbolTypeDeclarations(@NotNull PsiElement symbol) {

    // Only named JS elements are handled; anything else gets null rather than an array.
    if (!(symbol instanceof JSNamedElement)) {
      return null;
    }

    JSType type = null;
    if (symbol instanceof JSFunction) {
      type = ((JSFunction)symbol).getReturnType();
    }
    else if (symbol instanceof JSVariable) {
      // The module check runs before type inference, so a variable initialised by a require-style
      // call goes to the module's exports and not to its inferred type.
      Collection<PsiElement> constructors = findReferencedModuleConstructors((JSVariable)symbol);
      if (!constructors.isEmpty()) {
        return constructors.toArray(PsiElement.EMPTY_ARRAY);
      }
      type = ((JSVariable) symbol).getJSType();
    }
    else if (symbol instanceof JSExpression) {
      type = JSResolveUtil.getExpressionJSType((JSExpression)symbol);
    }

    // Elements resolved from the type win here; an empty result falls through to the named-type
    // lookup below. type may still be null when the symbol is neither a function, a variable nor
    // an expression.
    if (DialectDetector.isTypeScript(symbol)) {
      PsiElement[] elements =
        TypeScriptTypeParser.resolveElementsByType(type).toArray(PsiElement.EMPTY_ARRAY);
      if (elements.length > 0) {
        return elements;
      }
    }

    if (type instanceof JSNamedType) {

      final PsiFile containingFile = symbol.getContainingFile();
      final String typeText = type.getResolvedTypeText();
      final boolean ecmaL4 = DialectDetector.isActionScript(containingFile);
      GlobalSearchScope scope = JSResolveUtil.getResolveScope(containingFile);
      PsiElement item = JSDialectSpecificHandlersFactory.forElement(symbol).getClassResolver().findClassByQName(typeText, symbol);

      if (item == null) {
        final List<JSPsiElementBase> result = new ArrayList<>();
        // Fallback scan over every element named typeText in scope. Matches whose file differs
        // from the symbol's file in being ActionScript are skipped, so the two dialects never
        // resolve into each other.
        JSClassResolver.processElementsByNameIncludingImplicit(typeText, scope, false, element -> {
          final JSPsiElementBase namedElement = element;
          final boolean ecmalL4File = DialectDetector.isActionScript(namedElement.getContainingFile());
          if (ecmalL4File != ecmaL4) return true;
          // Inserting at index 0 means result.get(0) below picks the last match visited; returning
          // true keeps the scan going over all candidates.
          result.add(0, namedElement);
          return true;
        });

        if (!result.isEmpty()) item = result.get(0);
      }

      // A match that is not physical is dropped, and the caller gets the symbol itself as its own
      // type declaration.
      if (item != null && item.isPhysical()) return new PsiElement[]{item};
    }

    return new PsiElement[]{symbol};
  }

  /**
   * Returns what a variable's value comes from when that is a required module; an empty list means
   * there is no such link. A parameter uses the literal the helper returns as its require argument
   * and resolves its references to the highest-priority modules. The first JSFile among them gives
   * its exports, or the file itself when it exports nothing. Other variables count only when their
   * initializer is a call expression.
   */
  @NotNull
  private static Collection<PsiElement> findReferencedModuleConstructors(final JSVariable element) {
    if (element instanceof JSParameter) {
      JSLiteralExpression initialization = JSSymbolUtil.getParameterInitializationIfRequireArgument((JSParameter)element);
      if (initialization != null) {
        PsiReference[] references = initialization.getReferences();

        Collection<PsiElement> modules = JSFileReferencesUtil.getMostPriorityModules(element, references);
        for (PsiElement resolve : modules) {
          if (resolve instanceof JSFile) {
            Collection<? extends PsiElement> exportedElements = JSResolveUtil.getExportedElements((JSFile)resolve);
            return exportedElements.isEmpty() ? Collections.singleton(resolve) : Collections.unmodifiableCollection(exportedElements);
          }
        }
      }
    } else {
      final JSExpression initializer = element.getInitializer();
      if (initializer instanceof JSCallExpression)
      return findReferencedModuleConstructorIfRequireCall((JSCallExpression)initializer); // expecting require('something'!)
    }
    return Collections.emptyList();
  }

  /**
   * Resolves a require-style call to its module and collects that module's exports. A definition
   * export whose initializer reference resolves locally is replaced by the resolved element, so an
   * export assigned from a local name points at that declaration. Other exports are kept as they
   * are. If a module is found but yields nothing (it is not a JSFile or has no exports), the
   * module element is returned instead. With no module, the list is empty.
   */
  @NotNull
  private static Collection<PsiElement> findReferencedModuleConstructorIfRequireCall(@NotNull JSCallExpression callExpression) {
    Collection<PsiElement> result = ContainerUtil.newSmartList();
    PsiElement module = CommonJSUtil.findReferencedModuleIfRequireCall(callExpression);
    if (module instanceof JSFile) {
      Collection<? extends PsiElement> exportedElements = JSResolveUtil.getExportedElements((JSFile)module);
      for (PsiElement exportedElement : exportedElements) {
        if (exportedElement instanceof JSDefinitionExpression) {
          String reference = ((JSDefinitionExpression)exportedElement).getInitializerReference();
          if (reference != null) {
            PsiElement element = JSStubBasedPsiTreeUtil.resolveLocally(reference, exportedElement);
            if (element != null) {
              result.add(element);
              continue;
            }
          }
        }
        if (exportedElement != null) {
          result.add(exportedElement);
        }
      }
    }
    if (result.isEmpty() && module != null) {
      result.add(module);
    }
    return result;
  }
}
