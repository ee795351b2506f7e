/*
 * Finds what a run of sibling PSI elements inside an ES6 module depends on outside itself,
 * optionally limited to a text range. A recursive visitor walks each sibling, resolves each
 * unqualified reference expression and the top-level tag reference of each JSX literal within the
 * file, and sorts every target. Same-module declarations outside the run become locals or exported
 * locals. Import bindings, specifiers, aliases and elements of other modules become import
 * descriptors, and imports whose from clause does not resolve are recorded apart. Seeing any JSX
 * literal also adds the default JSX namespace as an import, and addValidations turns the result
 * into conflict messages.
 */
package com.intellij.lang.ecmascript6.refactoring;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.frameworks.react.references.JSXResolveUtil;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.impl.JSXXmlLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.imports.JSXNamespaceProvider;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ReferenceExpressionsInfo {
  /**
   * Returned when no enclosing module is found; the instance is shared and its getters hand out
   * these collections directly, so a change made through one caller would be seen by every later
   * caller.
   */
  public final static ES6ReferenceExpressionsInfo EMPTY = new ES6ReferenceExpressionsInfo(ContainerUtil.emptyList(),
                                                                                          ContainerUtil.emptyList(),
                                                                                          new HashMap<>(), Collections.emptyMap());

  @NotNull private final Collection<PsiElement> myLocals; //all local elements (local to the given two elements)
  @NotNull private final Collection<PsiElement> myExportedLocals; //all local elements with export
  /**
   * The value is the element the imported name resolves to, or the module of the from clause when
   * the name itself did not resolve.
   */
  @NotNull private final Map<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement> myImports; //imports from other files
  /**
   * Keys are import declarations whose from clause could not be resolved; values are the unquoted
   * module text of that clause.
   */
  @NotNull private final Map<PsiElement, String> myUnresolvedImports;

  private ES6ReferenceExpressionsInfo(@NotNull Collection<PsiElement> locals,
                                      @NotNull Collection<PsiElement> exportedLocals,
                                      @NotNull Map<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement> imports,
                                      @NotNull Map<PsiElement, String> unresolvedImports) {
    // The collections are stored as passed and the getters return these same instances.
    this.myLocals = locals;
    this.myExportedLocals = exportedLocals;
    this.myImports = imports;
    this.myUnresolvedImports = unresolvedImports;
  }

  /**
   * @return all local elements (local to the given two elements)
   */
  @NotNull
  public Collection<PsiElement> getLocalReferencedElements() {
    return myLocals;
  }

  @NotNull
  public Map<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement> getReferencedImports() {
    return myImports;
  }

  @NotNull
  public Collection<PsiElement> getExportedLocalReferencedElements() {
    return myExportedLocals;
  }

  /**
   * Each unresolved import adds one message keyed by its declaration and naming the module text.
   * Each local referenced element that excludedFilter rejects adds one message keyed by that
   * element. Exported locals and resolved imports produce no conflict.
   */
  public static void addValidations(@NotNull ES6ReferenceExpressionsInfo info,
                                    @NotNull JSPsiElementBase element,
                                    @NotNull Condition<? super PsiElement> excludedFilter,
                                    @NotNull MultiMap<PsiElement, String> conflicts) {
    String elementDescription = RefactoringUIUtil.getDescription(element, false);
    for (Map.Entry<PsiElement, String> unresolvedImport : info.myUnresolvedImports.entrySet()) {
      String message =
        JSBundle.message("es6.move.module.members.references.unresolved.import.message", elementDescription, unresolvedImport.getValue());
      conflicts.putValue(unresolvedImport.getKey(), message);
    }
    for (PsiElement referencedElement : info.getLocalReferencedElements()) {
      if (!excludedFilter.value(referencedElement)) {
        String referencedDescription = RefactoringUIUtil.getDescription(referencedElement, false);
        String message = JSBundle.message("es6.move.module.members.references.local.message", elementDescription, referencedDescription);
        conflicts.putValue(referencedElement, message);
      }
    }
  }

  @NotNull
  public static ES6ReferenceExpressionsInfo getInfo(@NotNull PsiElement element) {
    // The cast picks the TextRange overload, because a bare null would match both the TextRange
    // and the PsiElement variants.
    return getInfo(element, (TextRange)null);
  }

  @NotNull
  public static ES6ReferenceExpressionsInfo getInfo(@NotNull PsiElement element, @Nullable final TextRange range) {
    return getInfo(element, range, ES6PsiUtil.findExternalModule(element, false));
  }

  @NotNull
  public static ES6ReferenceExpressionsInfo getInfo(@NotNull PsiElement element, @Nullable final PsiElement module) {
    return getInfo(element, null, module);
  }

  @NotNull
  public static ES6ReferenceExpressionsInfo getInfo(@NotNull PsiElement element,
                                                    @Nullable final TextRange textRange,
                                                    @Nullable PsiElement module) {
    // A single element is treated as a run whose first and last sibling are the same element.
    return getInfoForRange(element, element, textRange, module);
  }

  @NotNull
  public static ES6ReferenceExpressionsInfo getInfoForRange(@NotNull PsiElement first, @NotNull PsiElement last) {
    return getInfoForRange(first, last, null, ES6PsiUtil.findExternalModule(first, false));
  }

  @NotNull
  private static ES6ReferenceExpressionsInfo getInfoForRange(@NotNull final PsiElement first,
                                                             @NotNull final PsiElement last,
                                                             @Nullable final TextRange textRange,
                                                             @Nullable final PsiElement module) {
    // Without a module there is nothing to compare resolved elements against, so nothing is
    // collected.
    if (module == null) {
      return EMPTY;
    }

    // Linked sets keep the order in which targets were first met and drop repeats when one
    // declaration is referenced many times.
    final Set<PsiElement> locals = new LinkedHashSet<>();
    final Set<PsiElement> exportedLocals = new LinkedHashSet<>();
    // A Ref is used because the anonymous visitor below cannot assign to a captured local
    // variable.
    final Ref<Boolean> containsJsx = new Ref<>(Boolean.FALSE);
    // Descriptors that are equal keys overwrite the earlier value but keep their first position in
    // the iteration order.
    final Map<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement> imports = new LinkedHashMap<>();
    final Map<PsiElement, String> unresolvedImports = new LinkedHashMap<>();

    final JSRecursiveWalkingElementVisitor visitor = new JSRecursiveWalkingElementVisitor() {
      @Override
      public void visitJSReferenceExpression(JSReferenceExpression node) {
        // Children are visited first, so in a.b the qualifier a is still processed even though a.b
        // itself is skipped below.
        super.visitJSReferenceExpression(node);
        if (node.getQualifier() != null) return; //do not process references with qualifiers

        // The range test uses intersects, so a reference that only partly overlaps the range still
        // counts.
        if (textRange != null && !textRange.intersects(node.getTextRange())) return;

        String referenceName = node.getCanonicalText();
        if (StringUtil.isEmpty(referenceName)) {
          return;
        }
        processReference(node, referenceName);
      }

      @Override
      public void visitJSLiteralExpression(JSLiteralExpression node) {
        super.visitJSLiteralExpression(node);

        // Other literals are only recursed into by the super call.
        if (!(node instanceof JSXXmlLiteralExpressionImpl)) {
          return;
        }
        if (textRange != null && !textRange.intersects(node.getTextRange())) return;

        final JSXmlLiteralExpression xmlLiteral = (JSXmlLiteralExpression)node;
        // The flag is set before the tag reference is checked, so the namespace import is added
        // even when the tag reference is missing or empty.
        containsJsx.set(Boolean.TRUE);

        final PsiPolyVariantReference topLevelReference = JSXResolveUtil.getTopLevelReference(xmlLiteral);
        if (topLevelReference == null) return;
        final String referenceName = topLevelReference.getCanonicalText();
        if (StringUtil.isEmpty(referenceName)) {
          return;
        }

        processReference(topLevelReference, referenceName);
      }

      private void processReference(@NotNull PsiPolyVariantReference reference, @NotNull String referenceName) {
        // Resolution stays within the file's own scopes; a name with no local declaration, such as
        // a global, is ignored.
        PsiElement localElement = JSStubBasedPsiTreeUtil.resolveReferenceLocally(reference, referenceName);
        if (localElement == null) return;
        processResolvedElement(referenceName, localElement);
      }

      private void processResolvedElement(@NotNull String referenceName, @NotNull PsiElement resultElement) {
        final PsiElement resultModule = ES6PsiUtil.findExternalModule(resultElement);
        // A target in the same module as the run is a declaration or import of this file.
        if (module.isEquivalentTo(resultModule)) { //local
          // An import statement in this file stands for a dependency on another module, so it is
          // recorded as an import and not as a local.
          if (resultElement instanceof ES6ImportedBinding ||
              resultElement instanceof ES6ImportSpecifierAlias ||
              resultElement instanceof ES6ImportSpecifier) {
            addImportInfo(referenceName, resultElement, imports, unresolvedImports);
          }
          else if (!isContainedInRange(resultElement)) {
            final Collection<PsiElement> toProcess =
              ES6ImportHandler.isExportedWithNameOrDefault(resultElement) ? exportedLocals : locals;
            toProcess.add(resultElement);
          }
        }
        else {
          // A target in another module is recorded as an import as well. It is kept only if it is
          // an import binding, specifier or alias; any other element adds nothing.
          addImportInfo(referenceName, resultElement, imports, unresolvedImports);
        }
      }

      private boolean isContainedInRange(@NotNull PsiElement resultElement) {
        final TextRange resultElementRange = resultElement.getTextRange();
        // Because && binds before ||, a given range must fully contain the element. Without a
        // range, only ancestry within the siblings decides.
        if (resultElementRange == null || textRange != null && !textRange.contains(resultElementRange)) {
          return false;
        }
        for (PsiElement element : JSPsiImplUtils.getSiblingsForward(first, last)) {
          // A strict value of false lets a sibling itself count as containing the element.
          if (PsiTreeUtil.isAncestor(element, resultElement, false)) return true;
        }
        return false;
      }
    };
    // The visitor is shared, so every collection accumulates over all siblings of the run.
    for (PsiElement element : JSPsiImplUtils.getSiblingsForward(first, last)) {
      element.accept(visitor);
    }

    if (Boolean.TRUE.equals(containsJsx.get())) {
      // The namespace is resolved from the first element of the run, once, after the whole walk.
      addReactImport(first, imports, unresolvedImports);
    }

    return new ES6ReferenceExpressionsInfo(locals, exportedLocals, imports, unresolvedImports);
  }

  private static void addReactImport(@NotNull PsiElement context,
                                     @NotNull Map<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement> imports,
                                     @NotNull Map<PsiElement, String> unresolvedImports) {
    final String namespace = JSXNamespaceProvider.getDefaultNamespace(context);
    if (StringUtil.isEmpty(namespace)) return;
    // Only a namespace declared locally is added, and only if it resolves to an import binding,
    // specifier or alias; addImportInfo ignores any other element.
    final PsiElement result = JSStubBasedPsiTreeUtil.resolveLocally(namespace, context);
    if (result == null) return;
    addImportInfo(namespace, result, imports, unresolvedImports);
  }

  private static void addImportInfo(@NotNull String referenceName,
                                    @NotNull PsiElement resultElement,
                                    @NotNull Map<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement> imports,
                                    @NotNull Map<PsiElement, String> unresolvedImports) {
    // Each of the three import kinds builds its own descriptor. Any other element falls through
    // and nothing is recorded.
    if (resultElement instanceof ES6ImportSpecifier) {
      ES6ImportSpecifier specifier = (ES6ImportSpecifier)resultElement;
      // Only the first resolve result is used; if there is none, the later overload falls back to
      // the module of the from clause.
      PsiElement resolved = ContainerUtil.getFirstItem(JSResolveResult.resolveReference(specifier));
      final ES6ImportPsiUtil.CreateImportExportInfo info = createImportInfoForSpecifier(referenceName, specifier, null);
      addImportInfo(specifier, resolved, info, imports, unresolvedImports);
    }
    else if (resultElement instanceof ES6ImportedBinding) {
      ES6ImportedBinding binding = (ES6ImportedBinding)resultElement;
      PsiElement resolved = ContainerUtil.getFirstItem(binding.findReferencedElements());
      final ES6ImportPsiUtil.CreateImportExportInfo info = createImportInfoForBinding(referenceName, binding);
      addImportInfo(binding, resolved, info, imports, unresolvedImports);
    }
    else if (resultElement instanceof ES6ImportSpecifierAlias) {
      ES6ImportSpecifierAlias alias = (ES6ImportSpecifierAlias)resultElement;
      // The specifier supplies the imported name, while the alias supplies the element the import
      // points to.
      ES6ImportSpecifier specifier = (ES6ImportSpecifier)alias.findSpecifierElement();
      if (specifier == null) return;
      addImportInfo(specifier, alias.findAliasedElement(), createImportInfoForSpecifier(referenceName, specifier, alias), imports,
                    unresolvedImports);
    }
  }

  /**
   * @param resolvedElement the element the import resolves to; if null, the module of the from clause is used instead
   */
  private static void addImportInfo(@NotNull ES6ImportExportDeclarationPart importPart,
                                    @Nullable PsiElement resolvedElement,
                                    @NotNull ES6ImportPsiUtil.CreateImportExportInfo info,
                                    @NotNull Map<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement> imports,
                                    @NotNull Map<PsiElement, String> unresolvedImports) {
    final ES6ImportExportDeclaration declaration = importPart.getDeclaration();
    final ES6FromClause fromClause = declaration != null ? declaration.getFromClause() : null;
    // A part with no declaration or no from clause has no source module, so nothing is recorded.
    if (fromClause == null) return;

    final PsiElement fromClauseReferencedModule = ContainerUtil.getFirstItem(fromClause.resolveReferencedElements());
    if (fromClauseReferencedModule == null) {
      // Keyed by the declaration, so import {a, b} from an unresolvable module gives one entry
      // holding its unquoted module text.
      unresolvedImports.put(declaration,
                            JSStringUtil.unquoteStringLiteralValue(StringUtil.notNullize(fromClause.getReferenceText())));
      return;
    }
    // The resolved element is used when present, and otherwise the module of the from clause.
    PsiElement element = ObjectUtils.coalesce(resolvedElement, fromClauseReferencedModule);
    // Elements whose module is a TypeScript augmentation module are left out of the imports.
    if (isAvailableForES6Import(element)) {
      imports.put(info, element);
    }
  }

  private static boolean isAvailableForES6Import(@NotNull PsiElement element) {
    return !TypeScriptPsiUtil.isAugmentationModule(ES6PsiUtil.findExternalModule(element, false));
  }

  @NotNull
  private static ES6ImportPsiUtil.CreateImportExportInfo createImportInfoForBinding(@NotNull String referenceName,
                                                                                    @NotNull ES6ImportedBinding binding) {
    // A namespace import such as import * as ns uses IMPORT_BINDING_ALL. Any other binding is
    // taken as a default import.
    final ES6ImportPsiUtil.ImportExportType importType =
      binding.isNamespaceImport() ? ES6ImportPsiUtil.ImportExportType.IMPORT_BINDING_ALL : ES6ImportPsiUtil.ImportExportType.DEFAULT;
    return new ES6ImportPsiUtil.CreateImportExportInfo(referenceName, null, importType, true, isFlowTypeContext(binding));
  }

  @NotNull
  private static ES6ImportPsiUtil.CreateImportExportInfo createImportInfoForSpecifier(@NotNull String referenceName,
                                                                                      @NotNull ES6ImportSpecifier specifier,
                                                                                      @Nullable ES6ImportSpecifierAlias alias) {
    // For import {foo as bar} with the reference bar, the first argument becomes the specifier's
    // text foo and the second stays bar. Without an alias, both arguments are the reference name.
    return new ES6ImportPsiUtil.CreateImportExportInfo(alias == null ? referenceName : specifier.getCanonicalText(), referenceName,
                                                       ES6ImportPsiUtil.ImportExportType.SPECIFIER, true, isFlowTypeContext(specifier));
  }

  private static boolean isFlowTypeContext(@NotNull ES6ImportExportDeclarationPart part) {
    ES6ImportExportDeclaration declaration = part.getDeclaration();
    // Type-only imports are detected only in the Flow dialect; in any other dialect the result is
    // false.
    if (declaration != null && DialectDetector.isFlow(part)) {
      ASTNode node = declaration.getNode();
      final ASTNode keyword = node.findChildByType(JSTokenTypes.IMPORT_KEYWORD);
      if (keyword != null) {
        // A declaration of the form import type {...} makes each of its parts a type import.
        if (isTypeImport(keyword.getPsi())) {
          return true;
        }
        else if (part instanceof ES6ImportSpecifier) {
          // Otherwise a single specifier counts as a type import only when its first child is the
          // type keyword, as in import {type T}.
          PsiElement firstChild = part.getFirstChild();
          return firstChild != null && firstChild.getNode().getElementType() == JSTokenTypes.TYPE_KEYWORD;
        }
      }
    }
    return false;
  }

  /**
   * Returns true when the token after the import keyword is the type keyword, as in import type X.
   * At most one whitespace element is skipped, so a comment in between gives false.
   */
  public static boolean isTypeImport(@NotNull PsiElement importKeyWord) {
    PsiElement next = importKeyWord.getNextSibling();
    if (next != null) {
      PsiElement typeElement = next instanceof PsiWhiteSpace ? next.getNextSibling() : next;
      if (typeElement != null && typeElement.getNode().getElementType() == JSTokenTypes.TYPE_KEYWORD) {
        return true;
      }
    }
    return false;
  }
}
