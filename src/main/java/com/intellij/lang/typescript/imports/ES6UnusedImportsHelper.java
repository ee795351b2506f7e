/*
 * Decides whether parts of an ES6 import declaration, or a TypeScript import statement, are unused
 * within their export scope. getInfo builds an UnusedInfo that checks each specifier and binding
 * of a declaration. Aliases and bindings are checked by a local reference search. Plain specifiers
 * are resolved, and each target's local references are tested for resolving back to that
 * specifier. In JSX code, a name counts as used if it matches the default namespace, the
 * configured JSX namespace or the first segment of any tag name; the namespace and tag names are
 * cached per scope.
 */
package com.intellij.lang.typescript.imports;

import com.intellij.codeInspection.SuppressionUtil;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.inspections.ES6UnusedImportsInspection;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6UnusedImportsHelper {

  /**
   * True when the declaration carries a suppression for the unused-imports inspection, looked up
   * at the ES6ImportDeclaration statement level.
   */
  public static boolean isES6SuppressedUnused(@NotNull ES6ImportDeclaration importDeclaration) {
    return SuppressionUtil.isSuppressedInStatement(importDeclaration, ES6UnusedImportsInspection.SHORT_NAME, ES6ImportDeclaration.class);
  }

  /**
   * The same suppression lookup, scoped to a TypeScript import statement.
   */
  public static boolean isTypeScriptSuppressedUnused(@NotNull TypeScriptImportStatement importDeclaration) {
    return SuppressionUtil.isSuppressedInStatement(importDeclaration, ES6UnusedImportsInspection.SHORT_NAME, TypeScriptImportStatement.class);
  }

  /**
   * Nothing is cached here, so each call repeats every reference search for the declaration.
   */
  @NotNull
  public static UnusedInfo getInfo(@NotNull ES6ImportDeclaration declaration) {
    UnusedInfo info = new UnusedInfo(declaration);
    info.fillUsages();
    return info;
  }

  /**
   * Exported statements and statements with an empty name are never reported; only statements with
   * an external or internal module reference are checked, by searching for local references to the
   * statement itself.
   */
  public static boolean isUnusedTypeScriptImport(@NotNull TypeScriptImportStatement statement) {
    if (statement.isExported()) {
      return false;
    }
    String name = statement.getName();
    if (StringUtil.isEmpty(name)) {
      return false;
    }
    if (statement.getExternalModuleReference() != null || statement.getInternalModuleReference() != null) {
      return isUnusedInContainer(name, statement);
    }
    return false;
  }

  /**
   * An aliased specifier is judged by references to the alias, not to the imported name.
   */
  private static boolean isUnusedAlias(@NotNull ES6ImportSpecifierAlias alias) {
    return isUnusedInContainer(alias.getName(), alias);
  }

  /**
   * With no export scope the result is false, so nothing is reported; a JSX usage of the name also
   * counts as used.
   */
  private static boolean isUnusedSpecifier(@NotNull  ES6ImportSpecifier specifier) {

    JSElement container = ES6PsiUtil.getExportScope(specifier);

    if (container == null) return false;

    if (hasJSXReference(specifier.getReferenceName(), container)) {
      return false;
    }

    ResolveResult[] elements = specifier.multiResolve(false);
    List<ResolveResult> validElements = ContainerUtil.filter(elements, ES6UnusedImportsHelper::isValid);

    // When resolution yields nothing, the specifier itself is searched for references instead.
    if (elements.length == 0) {
      Collection<PsiReference> references = getLocalReferences(specifier, container);
      return references.isEmpty();
    }
    // Results exist but isValid rejected them all, so the specifier is treated as used rather than
    // reported.
    if (validElements.isEmpty()) {
      return false;
    }
    for (ResolveResult result : validElements) {
      PsiElement element = result.getElement();
      // isValid already dropped results with a null element, so this holds.
      assert element != null;
      Collection<PsiReference> references = getLocalReferences(element, container);
      for (PsiReference reference : references) {
        PsiElement referenceElement = reference.getElement();
        // Import specifiers in the same scope that point at the same target are skipped, so a
        // duplicate import does not count as a usage of this one.
        if (referenceElement instanceof ES6ImportSpecifier) {
          PsiElement containerForReference = ES6PsiUtil.getExportScope(referenceElement);
          if (container == containerForReference) {
            continue;
          }
        }
        // Any other reference counts only if resolving its text from its own position lands on
        // this specifier; a reference bound to another declaration of the same target does not
        // keep this import alive.
        if (isReferenceCanBeResolvedToSpecifier(referenceElement, specifier, reference.getCanonicalText())) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Accepts a result that has an element and is either valid or a JSResolveResult whose problem
   * key marks the element as only missing from the config.
   */
  private static boolean isValid(@NotNull ResolveResult result) {
    PsiElement element = result.getElement();
    if (element == null) return false;
    if (result.isValidResult()) return true;
    if (result instanceof JSResolveResult) {
      JSResolveResult jsResolveResult = (JSResolveResult)result;
      String key = jsResolveResult.getResolveProblemKey();
      // elements that are only missing from the config still count as resolved
      if (key == "javascript.element.need.to.be.included.to.config") {
        return true;
      }
    }
    return false;
  }

  private static boolean isUnusedImportedBinding(@NotNull ES6ImportedBinding binding) {
    String name = binding.getName();
    return isUnusedInContainer(name, binding);
  }

  /**
   * Runs a local, type-context resolve of the name from refElement and offers the specifier to it;
   * the negated execute result is true when processing stops on the specifier.
   */
  private static boolean isReferenceCanBeResolvedToSpecifier(@NotNull PsiElement refElement,
                                                             @NotNull PsiElement importSpecifier,
                                                             @NotNull String name){
    ResolveResultSink sink = new ResolveResultSink(refElement,  name);
    SinkResolveProcessor<ResolveResultSink> processor = new SinkResolveProcessor<>(sink);
    processor.setTypeContext(true);
    processor.setLocalResolve(true);
    return !processor.execute(importSpecifier, ResolveState.initial());
  }

  /**
   * False when refElement has no export scope or the name is used as JSX; otherwise true only if
   * no reference to refElement is found inside the scope.
   */
  public static boolean isUnusedInContainer(@Nullable String name, @NotNull PsiElement refElement) {
    JSElement container = ES6PsiUtil.getExportScope(refElement);
    if (container == null) {
      return false;
    }
    if (hasJSXReference(name, container)) {
      return false;
    }
    Collection<PsiReference> references = getLocalReferences(refElement, container);
    return references.isEmpty();
  }

  /**
   * A null name or a non-JSX scope always gives false. Example: with namespace "React" and a tag
   * <Foo.Bar/>, the names "React" and "Foo" match, but "Bar" does not.
   */
  private static boolean hasJSXReference(@Nullable String name, @NotNull JSElement container) {
    if (name != null && DialectDetector.isJSX(container)) {
      Pair<String, Collection<String>> info = getUsedJSXInfo(container);
      Collection<String> tags = info.second;
      String namespace = info.first;
      return JSXNamespaceProvider.DEFAULT_NAMESPACE.equals(name) || namespace.equals(name) || tags.contains(name);
    }
    return false;
  }

  @NotNull
  private static Collection<PsiReference> getLocalReferences(@NotNull PsiElement refElement, @NotNull PsiElement container) {
    LocalSearchScope scope = new LocalSearchScope(container);
    return ReferencesSearch.search(refElement, scope, true).findAll();
  }

  @NotNull
  public static Pair<String, Collection<String>> getUsedJSXInfo(@NotNull JSElement element) {
    Pair<String, Collection<String>> value = CachedValuesManager.getManager(element.getProject())
      .getParameterizedCachedValue(element, TAGS_JSX_KEY, PROVIDER_JSX_TAGS, false, element);
    return value == null ? Pair.create(JSXNamespaceProvider.DEFAULT_NAMESPACE, ContainerUtil.<String>emptyList()) : value;
  }

  /**
   * Collects the first dot-separated segment of each non-empty tag name, so "Foo.Bar" adds "Foo";
   * the HashSet drops duplicates.
   */
  @NotNull
  private static Collection<String> calcUsedJSXTags(@NotNull JSElement container) {
    final Collection<String> results = new HashSet<>();
    container.accept(new JSRecursiveElementVisitor() {

      @Override
      public void visitJSLiteralExpression(JSLiteralExpression node) {
        if (node instanceof XmlTag) {
          String name = node.getName();
          if (!StringUtil.isEmpty(name)) {
            List<String> strings = StringUtil.split(name, ".");
            if (strings.size() > 0) {
              results.add(ContainerUtil.getFirstItem(strings));

            }
          }
        }
        // Keeps descending so tags nested inside this one are collected too.
        super.visitJSLiteralExpression(node);
      }

      // Left empty so the visitor does not descend into import declarations.
      @Override
      public void visitES6ImportDeclaration(ES6ImportDeclaration importDeclaration) {
      }
    });
    return results;
  }

  /**
   * Computes the namespace and tags together; the cached pair is invalidated whenever the type
   * invalidation dependency changes.
   */
  private static final ParameterizedCachedValueProvider<Pair<String, Collection<String>>, JSElement> PROVIDER_JSX_TAGS =
    element -> {
      Collection<String> tags = calcUsedJSXTags(element);
      String namespace = JSXNamespaceProvider.getDefaultNamespace(element);
      return CachedValueProvider.Result.create(Pair.create(namespace, tags), JSTypeUtils.getTypeInvalidationDependency());
    };

  public static final Key<ParameterizedCachedValue<Pair<String, Collection<String>>, JSElement>> TAGS_JSX_KEY =
    Key.create("typescript.possible.tags");


  /**
   * Holds the result of one pass over a declaration. Only getInfo runs fillUsages, so a bare
   * constructor leaves both collections empty and both flags false.
   */
  public static class UnusedInfo {
    @NotNull private final ES6ImportDeclaration myDeclaration;
    private final Collection<ES6ImportedBinding> myUnusedBindings;
    private final Collection<ES6ImportSpecifier> myUnusedSpecifiers;
    private boolean myIsUnused;
    private boolean mySideEffectImport;

    @NotNull
    public ES6ImportDeclaration getDeclaration() {
      return myDeclaration;
    }

    @NotNull
    public Collection<ES6ImportedBinding> getUnusedBindings() {
      return myUnusedBindings;
    }

    @NotNull
    public Collection<ES6ImportSpecifier> getUnusedSpecifiers() {
      return myUnusedSpecifiers;
    }

    public boolean isAllUnused() {
      return myIsUnused;
    }

    public UnusedInfo(@NotNull ES6ImportDeclaration declaration) {
      myUnusedBindings = new HashSet<>();
      myUnusedSpecifiers = new HashSet<>();
      myDeclaration = declaration;
    }

    /**
     * Depends only on syntax, not on fillUsages: true when the declaration has neither specifiers
     * nor bindings, as in import "x".
     */
    public boolean isEmpty() {
      return myDeclaration.getImportSpecifiers().length == 0 && myDeclaration.getImportedBindings().length == 0;
    }

    public boolean isSideEffectImport() {
      return mySideEffectImport;
    }

    /**
     * A specifier with an alias is checked through the alias, otherwise through resolution; any
     * element judged used sets hasUsages.
     */
    private void fillUsages() {
      boolean hasUsages = false;
      ES6ImportSpecifier[] specifiers = myDeclaration.getImportSpecifiers();
      for (ES6ImportSpecifier specifier : specifiers) {
        ES6ImportSpecifierAlias alias = specifier.getAlias();
        if ((alias != null && ES6UnusedImportsHelper.isUnusedAlias(alias)) || (alias == null && ES6UnusedImportsHelper.isUnusedSpecifier(specifier))) {
          myUnusedSpecifiers.add(specifier);
        }
        else {
          hasUsages = true;
        }
      }
      ES6ImportedBinding[] bindings = myDeclaration.getImportedBindings();
      for (ES6ImportedBinding binding : bindings) {
        if (ES6UnusedImportsHelper.isUnusedImportedBinding(binding)) {
          myUnusedBindings.add(binding);
        }
        else {
          hasUsages = true;
        }
      }
      // Any non-empty module text marks a side-effect import, so isAllUnused stays false even when
      // every specifier and binding is unused.
      mySideEffectImport = !StringUtil.isEmpty(myDeclaration.getImportModuleText());
      myIsUnused = !mySideEffectImport && !hasUsages;
    }
  }
}
