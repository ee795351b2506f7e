/*
 * Finds references to a JavaScript element that a module exports as its default, including usages
 * in the files that import that module. When the searched element is itself a default export,
 * processQuery searches for references to the module's file and examines each one. Otherwise, for
 * a named element, it searches for the element's name, and MyProcessor checks whether an
 * occurrence is `export default name` or `module.exports = name` before running the same module
 * processing. Each import, re-export, dynamic import() or require() of the module then yields
 * synthetic references or queues further searches. Those searches are queued on a
 * SearchRequestCollector rather than run immediately.
 */
package com.intellij.lang.ecmascript6.findUsages;

import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportedDefaultBinding;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSPsiNamedElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSDestructuringPropertyImpl;
import com.intellij.lang.javascript.psi.impl.JSDestructuringPropertyReference;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.application.QueryExecutorBase;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.QuerySearchRequest;
import com.intellij.psi.search.RequestResultProcessor;
import com.intellij.psi.search.SearchRequestCollector;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.UsageSearchContext;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Query executor that adds default-export references to ReferencesSearch results; it only
 * contributes results and never alters the parameters it is given.
 */
public class ES6ExportDefaultReferenceSearcher extends QueryExecutorBase<PsiReference, ReferencesSearch.SearchParameters> {
  public ES6ExportDefaultReferenceSearcher() {
    // Passing true to QueryExecutorBase makes processQuery run inside a read action, which the PSI
    // walks below depend on.
    super(true);
  }

  @Override
  public void processQuery(@NotNull ReferencesSearch.SearchParameters queryParameters, @NotNull Processor<? super PsiReference> consumer) {
    PsiElement element = queryParameters.getElementToSearch();
    // Only JavaScript PSI can be a default export or be referenced from a module import.
    if (!(element instanceof JSElement)) {
      return;
    }

    // A non-null result means the element is itself the default export, so it goes straight to
    // module processing with a fresh collector that shares this search session.
    PsiElement exportElement = ES6PsiUtil.getExportDefaultElement(element);
    if (exportElement != null) {
      processModuleReferences(exportElement, queryParameters, new SearchRequestCollector(queryParameters.getOptimizer().getSearchSession()), consumer);
      return;
    }
    // The word search below needs a name, which only named elements provide.
    if (!(element instanceof JSPsiNamedElementBase)) {
      return;
    }

    DialectOptionHolder holder = DialectDetector.dialectOfElement(element);
    // Dialects without export declarations cannot contain `export default`, so a text search there
    // would find nothing useful.
    if (holder == null || !holder.hasFeature(JSLanguageFeature.EXPORT_DECLARATIONS)) {
      return;
    }

    final String name = ((JSPsiNamedElementBase)element).getName();
    if (name == null) {
      return;
    }

    SearchScope scope = queryParameters.getEffectiveSearchScope();
    final SearchRequestCollector collector = queryParameters.getOptimizer();
    // Queues a case-sensitive search of the name in code over the effective scope; each occurrence
    // goes to MyProcessor, which decides whether it is a default export of the element.
    collector.searchWord(name, scope, UsageSearchContext.IN_CODE, true, element, new MyProcessor(queryParameters));
  }

  private static void processModuleReferences(@NotNull PsiElement exportElement,
                                              @NotNull ReferencesSearch.SearchParameters queryParameters,
                                              @NotNull SearchRequestCollector newCollector,
                                              @NotNull Processor<? super PsiReference> consumer) {
    // Imports point at a file, so script content embedded in markup is replaced by its enclosing
    // XmlFile.
    PsiElement fileOrModule = ES6PsiUtil.getExportScope(exportElement);
    if (fileOrModule instanceof JSEmbeddedContent) {
      fileOrModule = PsiTreeUtil.getContextOfType(fileOrModule, XmlFile.class);
    }
    // Without a file or module there is nothing that importers could reference.
    if (fileOrModule == null) {
      return;
    }
    SearchScope originalUserDeterminedScope = queryParameters.getScopeDeterminedByUser();
    // Usages inside the module's own file are not imports of it, so that file is dropped from the
    // user's scope when possible.
    final SearchScope userDeterminedScope = excludeCurrentModuleScope(originalUserDeterminedScope, fileOrModule);

    // this will find all import statements pointing to current module
    queryParameters.getOptimizer().searchQuery(new QuerySearchRequest(ReferencesSearch.search(fileOrModule, userDeterminedScope), newCollector, false,
                                 (ref, collector) -> {
        // The element holding a module reference is a from clause, or a string literal passed to
        // import() or require().
        PsiElement context = ref.getElement();
        if (context instanceof ES6FromClause) {
          // The parent is either an import or an export declaration; each handler returns true for
          // the kind it does not handle, so calling both is harmless.
          PsiElement importOrExportDeclaration = context.getParent();
          // False means the consumer asked to stop, so the whole query stops too.
          if (!processImportDeclaration(collector, queryParameters, consumer, userDeterminedScope, importOrExportDeclaration, exportElement)) {
            return false;
          }
          // the declaration may also re-export the default export of the module
          return processExportDeclaration(collector, queryParameters, consumer, userDeterminedScope, importOrExportDeclaration);
        }
        else {
          String nameForLocalSearch = null;
          PsiElement searchTarget = null;
          // For `import('./m')`, the default export is reached as `.default` on the result, so the
          // word "default" is searched in the importing file.
          if (context instanceof JSLiteralExpression && context.getParent() instanceof ES6ImportCall) {
            // do default export local search
            nameForLocalSearch = "default";
            searchTarget = exportElement;
          }
          else if (context instanceof JSLiteralExpression) {
            // commonjs require processing
            JSCallExpression requireCall = JSUtils.findCallExprByArg(context);
            if (requireCall != null && requireCall.isRequireCall()) {
              // For `const x = require('./m')` the initialized element is x, and its usages in
              // this file are usages of the default export.
              JSQualifiedNamedElement initializedElement = JSPsiImplUtils.getInitializedElement(requireCall);
              // require() call initializes an element, do local search for that element
              if (initializedElement != null) {
                nameForLocalSearch = initializedElement.getName();
                searchTarget = initializedElement;
              }
              else {
                // require() call is not initializing anything, do search for default module export
                nameForLocalSearch = "default";
                searchTarget = exportElement;
              }
            }
          }
          // Literals that are neither import() nor require() arguments leave the name null and are
          // skipped, while the search still continues.
          if (nameForLocalSearch != null) {
            performLocalSearch(collector, queryParameters, nameForLocalSearch, userDeterminedScope, context.getContainingFile(), searchTarget);
          }
          return true;
        }
      }));
  }

  @NotNull
  static SearchScope excludeCurrentModuleScope(@NotNull SearchScope userDeterminedScope, @NotNull PsiElement fileOrModule) {
    // Only a global scope can filter by virtual file, and only a PsiFile has one; any other scope
    // or module is returned as it is.
    if (userDeterminedScope instanceof GlobalSearchScope && fileOrModule instanceof PsiFile) {
      final VirtualFile moduleFile = ((PsiFile)fileOrModule).getVirtualFile();
      GlobalSearchScope notFilterScope = new DelegatingGlobalSearchScope((GlobalSearchScope)userDeterminedScope) {
        @Override
        public boolean contains(@NotNull VirtualFile file) {
          // A file stays in scope only if the original scope holds it and it is not the module's
          // own file.
          return super.contains(file) && !file.equals(moduleFile);
        }
      };
      return notFilterScope;
    }
    return userDeterminedScope;
  }

  private static boolean processImportDeclaration(@NotNull SearchRequestCollector collector,
                                                  @NotNull ReferencesSearch.SearchParameters queryParameters,
                                                  @NotNull Processor<? super PsiReference> consumer,
                                                  @NotNull SearchScope scope,
                                                  @Nullable PsiElement importDeclarationCandidate,
                                                  @NotNull PsiElement exportElement) {
    // Non-import parents return true so the caller goes on to check for an export declaration.
    if (!(importDeclarationCandidate instanceof ES6ImportDeclaration)) {
      return true;
    }
    ES6ImportDeclaration importDeclaration = (ES6ImportDeclaration)importDeclarationCandidate;

    for (ES6ImportedBinding importedBinding : importDeclaration.getImportedBindings()) {
      // For `import * as ns from './m'` the default export is used as `ns.default`, so "default"
      // is searched in the importing file.
      if (importedBinding.isNamespaceImport()){
        //do default export local search
        performLocalSearch(collector, queryParameters, "default",
                           scope, importDeclaration.getContainingFile(), exportElement);
      }
      else {
        // For `import foo from './m'` the binding's name counts as a reference, and then foo's own
        // usages are searched.
        addExplicitReference(queryParameters, consumer, importedBinding);
        if (!searchAdditionalReferences(collector, consumer, scope, importedBinding)) {
          return false;
        }
      }
    }
    // Specifiers such as `import { default as x }` are handled by processSpecifier, which ignores
    // any that are not default.
    for (ES6ImportSpecifier importSpecifier : importDeclaration.getImportSpecifiers()) {
      if (!processSpecifier(collector, queryParameters, consumer, scope, importSpecifier)) {
        return false;
      }
    }
    return true;
  }

  private static boolean processSpecifier(@NotNull SearchRequestCollector collector,
                                          @NotNull ReferencesSearch.SearchParameters queryParameters,
                                          @NotNull Processor<? super PsiReference> consumer,
                                          @NotNull SearchScope scope,
                                          @NotNull ES6ImportExportSpecifier importExportSpecifier) {
    // Only specifiers that name `default` refer to the default export; the rest are skipped and
    // the search continues.
    if (!importExportSpecifier.isDefault()) {
      return true;
    }

    PsiElement nameElement = importExportSpecifier.getReferenceNameElement();
    // Without a name element there is no text range for an explicit reference.
    if (nameElement == null) {
      return true;
    }

    ES6ImportExportSpecifierAlias alias = importExportSpecifier.getAlias();
    // With no alias, only an export specifier is reported; an import specifier without an alias
    // falls through and returns true.
    if (alias == null) {
      // export { default }
      if (importExportSpecifier instanceof ES6ExportSpecifier) {
        addExplicitReference(queryParameters, consumer, nameElement, importExportSpecifier);
        // Searches references to the re-exporting specifier itself, which reaches modules that
        // import the re-export.
        return searchAdditionalReferences(collector, consumer, scope, importExportSpecifier);
      }
    }
    else {
      //export { default as something }
      //import { default as smth } from ...

      // just add explicit reference to name element
      addExplicitReference(queryParameters, consumer, nameElement, importExportSpecifier);

      // then search usages for 'alias'
      return searchAdditionalReferences(collector, consumer, scope, alias);
    }
    return true;
  }

  private static boolean processExportDeclaration(@NotNull SearchRequestCollector collector,
                                                  @NotNull ReferencesSearch.SearchParameters queryParameters,
                                                  @NotNull Processor<? super PsiReference> consumer,
                                                  @NotNull SearchScope scope,
                                                  @Nullable PsiElement exportDeclarationCandidate) {
    // Import declarations and other parents are left to processImportDeclaration and simply
    // continue.
    if (!(exportDeclarationCandidate instanceof ES6ExportDeclaration)) {
      return true;
    }

    ES6ExportDeclaration exportDeclaration = (ES6ExportDeclaration) exportDeclarationCandidate;
    ES6ExportedDefaultBinding exportBinding = exportDeclaration.getExportedDefaultBinding();
    // A default binding on the export declaration is reported, and its own references are then
    // searched.
    if (exportBinding != null) {
      addExplicitReference(queryParameters, consumer, exportBinding);
      if (!searchAdditionalReferences(collector, consumer, scope, exportBinding)) {
        return false;
      }
    }
    // Covers re-exports such as `export { default as x } from './m'`.
    for (ES6ExportSpecifier specifier : exportDeclaration.getExportSpecifiers()) {
      if (!processSpecifier(collector, queryParameters, consumer, scope, specifier)) {
        return false;
      }
    }
    return true;
  }

  /**
   * The word search goes on the query's optimizer, while _collector is handed to the result
   * processor for follow-up searches of destructured variables.
   */
  private static void performLocalSearch(@NotNull SearchRequestCollector _collector,
                                         @NotNull ReferencesSearch.SearchParameters queryParameters,
                                         @NotNull String nameForLocalSearch,
                                         @NotNull SearchScope userDeterminedScope,
                                         @NotNull PsiFile file,
                                         @NotNull PsiElement searchTarget) {
    SearchRequestCollector collector = queryParameters.getOptimizer();
    // Intersecting with the file keeps the search, for example for "default", inside the one
    // importing file.
    SearchScope scope = userDeterminedScope.intersectWith(new LocalSearchScope(file));
    collector.searchWord(nameForLocalSearch, scope, UsageSearchContext.IN_CODE, true, searchTarget,
                         new JSLocalSearchResultsProcessor(queryParameters, _collector, searchTarget));
  }

  private static boolean searchAdditionalReferences(@NotNull SearchRequestCollector collector,
                                                    @NotNull Processor<? super PsiReference> consumer,
                                                    @NotNull SearchScope scope,
                                                    @NotNull PsiNamedElement elementToSearch) {
    // An unnamed element has no text to search for and is skipped, but the search still continues.
    String name = elementToSearch.getName();
    if (name != null) {
      // The use scope is intersected explicitly on the next line, so the search is not widened to
      // it.
      boolean includeUseScope = false;
      // this search will look for local or foreign references using standard ReferenceProviders
      ReferencesSearch.searchOptimized(elementToSearch, scope.intersectWith(elementToSearch.getUseScope()), includeUseScope, collector, consumer);
    }
    // Always returns true; the boolean lets callers keep their short-circuit form.
    return true;
  }

  /**
   * Filters occurrences found by performLocalSearch down to those that resolve to the target,
   * reporting or following up on each.
   */
  private static class JSLocalSearchResultsProcessor extends RequestResultProcessor {
    private final ReferencesSearch.SearchParameters myQueryParameters;
    private final PsiElement myTargetElement;
    /**
     * Collector for follow-up searches started from destructuring patterns.
     */
    private final SearchRequestCollector myCollector;

    JSLocalSearchResultsProcessor(ReferencesSearch.SearchParameters queryParameters,
                                  SearchRequestCollector collector,
                                  PsiElement targetElement) {
      myQueryParameters = queryParameters;
      myTargetElement = targetElement;
      myCollector = collector;
    }

    @Override
    public boolean processTextOccurrence(@NotNull PsiElement element, int offsetInElement, @NotNull Processor<? super PsiReference> consumer) {
      // destructured properties are processed explicitly here
      if (element instanceof JSDestructuringPropertyImpl) {
        JSDestructuringPropertyImpl prop = (JSDestructuringPropertyImpl)element;
        JSDestructuringPropertyReference reference = prop.getReference();
        if (reference != null && reference.isReferenceTo(myTargetElement)) {
          // add explicit reference to the destructured property
          JSInitializerOwner pattern = prop.getDestructuringElement();
          ES6ExportDefaultReferenceSearcher.addExplicitReference(myQueryParameters, consumer, prop);

          // if the pattern is a variable, search for all usages of destructured property
          if (pattern instanceof JSVariable) {
            JSVariable variable = (JSVariable)pattern;
            return ES6ExportDefaultReferenceSearcher.searchAdditionalReferences(myCollector, consumer, variable.getUseScope(), variable);
          }
        }
      }
      // Plain references such as `ns.default` or `x` that resolve to the target go straight to the
      // consumer; a false result stops the search.
      if (element instanceof JSReferenceExpression) {
        final JSReferenceExpression referenceExpression = (JSReferenceExpression)element;
        if (referenceExpression.isReferenceTo(myTargetElement)) {
          if (!consumer.process(referenceExpression)) {
            return false;
          }
        }
      }
      return true;
    }
  }

  /**
   * If the owner has no name identifier there is no range to report, so nothing is added.
   */
  private static void addExplicitReference(@NotNull final ReferencesSearch.SearchParameters queryParameters,
                                           @NotNull Processor<? super PsiReference> consumer,
                                           @NotNull final PsiNameIdentifierOwner nameIdentifierOwner) {
    PsiElement nameIdentifier = nameIdentifierOwner.getNameIdentifier();
    if (nameIdentifier == null) {
      return;
    }
    addExplicitReference(queryParameters, consumer, nameIdentifier, nameIdentifierOwner);
  }

  /**
   * Builds an immediate reference anchored on parent over the name's range that resolves to the
   * searched element; the consumer's result is ignored here.
   */
  private static void addExplicitReference(@NotNull final ReferencesSearch.SearchParameters queryParameters,
                                           @NotNull Processor<? super PsiReference> consumer,
                                           @NotNull PsiElement nameIdentifier,
                                           @NotNull final PsiNamedElement parent) {
    // The range must be relative to parent; for example, a parent at offset 100 with a name
    // spanning 107 to 110 gives the range 7 to 10.
    TextRange nameRange = getRangeInParentElement(parent, nameIdentifier);
    final PsiReferenceBase.Immediate<PsiElement> ref =
      new PsiReferenceBase.Immediate<PsiElement>(parent, nameRange, queryParameters.getElementToSearch()) {
        @Override
        public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
          // An importer names the default export by a local name or by `default`, neither of
          // which is the export's own name, so renaming the searched element leaves it alone.
          return parent;
        }
      };
    consumer.process(ref);
  }

  private static TextRange getRangeInParentElement(PsiElement parent, PsiElement nameIdentifier) {
    // Shifts the name's absolute range left by the parent's start offset to make it
    // parent-relative.
    return nameIdentifier.getTextRange().shiftRight(-parent.getTextRange().getStartOffset());
  }

  /**
   * Handles text occurrences of the searched element's name and starts module processing when an
   * occurrence default-exports the element.
   */
  private static class MyProcessor extends RequestResultProcessor {
    private final ReferencesSearch.SearchParameters myQueryParameters;
    private final SearchRequestCollector myOwnCollector;

    MyProcessor(@NotNull ReferencesSearch.SearchParameters queryParameters) {
      super();
      myQueryParameters = queryParameters;
      // A separate collector on the same search session, reused for every occurrence this
      // processor handles.
      myOwnCollector = new SearchRequestCollector(queryParameters.getOptimizer().getSearchSession());
    }

    @Override
    public boolean processTextOccurrence(@NotNull PsiElement element, int offsetInElement, @NotNull Processor<? super PsiReference> consumer) {
      // Only references that resolve to the searched element can be its export.
      if (!(element instanceof JSReferenceExpression)) {
        return true;
      }
      final JSReferenceExpression reference = (JSReferenceExpression)element;
      if (!reference.isReferenceTo(myQueryParameters.getElementToSearch())) {
        return true;
      }

      PsiElement parent = element.getParent();
      // For `export default foo` the assignment node serves as the export element for module
      // processing.
      if (parent instanceof ES6ExportDefaultAssignment) {
        processModuleReferences(parent, myQueryParameters, myOwnCollector, consumer);
      }
      // For `module.exports = foo` the occurrence must be the right operand, and the left must be
      // a module.exports definition.
      if (parent instanceof JSAssignmentExpression && ((JSAssignmentExpression)parent).getROperand() == element) {
        JSExpression lOperand = ((JSAssignmentExpression)parent).getLOperand();
        if (CommonJSUtil.isModuleExportsDefinition(lOperand)) {
          processModuleReferences(parent, myQueryParameters, myOwnCollector, consumer);
        }
      }
      // Always continues, because occurrences that are not exports are simply ignored.
      return true;
    }
  }
}
