/*
 * Fills code completion for a JSTextReference. When the reference uses the ActionScript index,
 * resolved names are collected into a CompletionResultSink, optionally limited to inheritors of
 * given base classes; they are added directly unless the element is a string literal. For string
 * literals, or when the index is not used, smart variants come first: string-literal variants from
 * the language's contributor and property variants for indexed access. calcDefaultVariants then
 * feeds smart, index-sink, local and indexed-symbol results through one VariantsProcessor in that
 * order. When smart items exist, later non-ActionScript results are set to lowest priority, and
 * indexed symbols are searched only in extended completion.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.impl.ActionScriptTextReference;
import com.intellij.lang.javascript.psi.impl.ActionScriptTextReferenceResolver;
import com.intellij.lang.javascript.psi.impl.JSTextReference;
import com.intellij.lang.javascript.psi.impl.PublicInheritorFilter;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTagValue;
import com.intellij.lang.javascript.psi.jsdoc.impl.JSDocReference;
import com.intellij.lang.javascript.psi.resolve.CompletionResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.VariantsProcessor;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSTextReferenceCompletion {

  static void addVariants(JSTextReference reference, @NotNull CompletionParameters completionParameters,
                          @NotNull CompletionResultSet resultSet) {
    final PsiElement element = reference.getElement();
    final PsiFile containingFile = element.getContainingFile();
    List<LookupElement> localResults = null;

    // Chooses between the index-based sink path and the default-variants path; string literals run
    // both.
    boolean newResolveAndCompletion = reference.useActionScriptIndex(containingFile);
    if (newResolveAndCompletion) {
      CompletionResultSink resultSink = new CompletionResultSink(containingFile, resultSet.getPrefixMatcher());
      final String[] baseClassFqns = reference instanceof ActionScriptTextReference
                                     ? ((ActionScriptTextReference)reference).getBaseClassFqns()
                                     : ArrayUtilRt.EMPTY_STRING_ARRAY;
      // getBaseClassFqns may return null or an empty array, and in either case no class filter is
      // set.
      if (baseClassFqns != null && baseClassFqns.length > 0) {
        setCompletionFilter(resultSink, baseClassFqns, containingFile);
      }

      ActionScriptTextReferenceResolver.processToSink(reference, containingFile, resultSink);
      localResults = resultSink.getResultsAsObjects();
      // For a string literal the sink results are not added here; they go on to
      // calcDefaultVariants as localResults, where smart items can lower their priority.
      if (!(element instanceof JSLiteralExpression)) resultSet.addAllElements(localResults);
      // Forced qualification only marks the elements; it has an effect only for primary, FQN-only
      // ActionScript references.
      forceQualifyIfNeeded(reference, localResults);
    }

    // localResults stays null when the index path did not run, so calcDefaultVariants then skips
    // its local-results step.
    if (!newResolveAndCompletion || (element instanceof JSLiteralExpression)) {
      List<LookupElement> smartResults = new ArrayList<>();

      if (element instanceof JSLiteralExpression) {    // add smart variants for string literals only
        final JSSmartCompletionContributor contributor = JSSmartCompletionContributor.EP_NAME.forLanguage(
          DialectDetector.languageOfElement(element));
        List<LookupElement> variants;

        variants = contributor.getStringLiteralVariants((JSExpression)element, true);
        if (variants != null) {
          smartResults.addAll(variants);
        }
      }

      final PsiElement parent = element.getParent();

      if (parent instanceof JSIndexedPropertyAccessExpression) {
        // The collector's consumer does nothing; its matched items are read afterwards and treated
        // as smart results.
        final TextReferencePropertiesCollector innerSet = new TextReferencePropertiesCollector(resultSet.getPrefixMatcher(), c -> {});
        JSReferenceCompletionUtil.calcDefaultVariants(
          (JSExpression)parent,
          containingFile,
          containingFile.getLanguage() == JavaScriptSupportLoader.ECMA_SCRIPT_L4,
          new HashSet<>(),
          completionParameters,
          innerSet
        );
        smartResults.addAll(innerSet.getCollectedItems());
      }
      calcDefaultVariants(reference, containingFile, localResults, smartResults, completionParameters, resultSet);

      // Add predefined types for JSDoc references
      if (reference instanceof JSDocReference) addJSDocPredefinedTypes(reference, resultSet);
    }
  }

  /**
   * Adds four built-in JSDoc type names, but only for a primary reference inside a JSDoc tag
   * value.
   */
  private static void addJSDocPredefinedTypes(JSTextReference reference, CompletionResultSet set) {
    if ((reference.getElement() instanceof JSDocTagValue) && reference.isPrimary()) {
      set.addElement(JSCompletionUtil.withJSLookupPriority(LookupElementBuilder.create("boolean"), JSLookupPriority.SMART_PRIORITY));
      set.addElement(JSCompletionUtil.withJSLookupPriority(LookupElementBuilder.create("function"), JSLookupPriority.SMART_PRIORITY));
      set.addElement(JSCompletionUtil.withJSLookupPriority(LookupElementBuilder.create("number"), JSLookupPriority.SMART_PRIORITY));
      set.addElement(JSCompletionUtil.withJSLookupPriority(LookupElementBuilder.create("string"), JSLookupPriority.SMART_PRIORITY));
    }
  }

  /**
   * Each later stage is skipped or demoted when earlier smart items exist; indexed symbols are
   * searched only when there are no smart results or completion is extended.
   */
  public static void calcDefaultVariants(@NotNull JSTextReference reference,
                                         PsiFile containingFile,
                                         List<LookupElement> localResults,
                                         List<? extends LookupElement> smartResults,
                                         @NotNull CompletionParameters parameters,
                                         @NotNull CompletionResultSet resultSet) {
    final PsiElement referenceElement = reference.getElement();
    final boolean hasSmartItems = smartResults.size() > 0;

    // The completion copy differs from the file, so the reference at the same offset in the
    // original element supplies a canonical name. A candidate whose qualified name equals it, for
    // example a.b.Foo, is also treated as the element being completed.
    final PsiElement originalElement = CompletionUtil.getOriginalElement(referenceElement);
    String _originalQualifiedName = null;
    if (originalElement != null) {
      final PsiReference ref = originalElement.findReferenceAt(reference.getRangeInElement().getStartOffset());
      if (ref != null) _originalQualifiedName = ref.getCanonicalText();
    }
    final String finalOriginalQualifiedName = _originalQualifiedName;

    final VariantsProcessor processor = new VariantsProcessor(containingFile, referenceElement, false, parameters, resultSet) {
      @Override
      protected boolean isOriginalElement(@NotNull final JSPsiElementBase element) {
        return super.isOriginalElement(element) ||
               (finalOriginalQualifiedName != null && finalOriginalQualifiedName.equals(element.getQualifiedName()));
      }
    };

    // For "a.b.c" the parent name "a.b" becomes a namespace whose members are offered; with no
    // qualifier, non-ActionScript files use the global type instead.
    JSQualifiedName qualifier = reference.getQualifiedName().getParent();
    if (qualifier != null) {
      JSNamespace ns = JSNamedTypeFactory.createNamespace(qualifier,
                                                          JSContext.UNKNOWN,
                                                          reference.getElement(), true);
      processor.addTypeHierarchy(ns);
    } else if (!DialectDetector.isActionScript(containingFile)) {
      processor.getTypeInfo().addGlobalType();
    }

    // smart items are populated first
    if (hasSmartItems) {
      processor.populateCompletionList(smartResults, false, resultSet);
    }

    // Smart items are added before this call; later results must match the prefix completely.
    processor.setAddOnlyCompleteMatches();

    if (qualifier == null) {
      // Only an unqualified string literal lets partial matches back in.
      if (referenceElement instanceof JSLiteralExpression) processor.allowPartialResults(); // string literals accept partial results
    }

    if (localResults != null) {
      if (hasSmartItems) patchResultPrioritiesAndDecorations(containingFile, localResults);
      processor.populateCompletionList(localResults, false, resultSet);
    }

    final PsiElement context = containingFile.getContext();
    // Local variants are gathered only when the file has a context element or the reference is
    // primary.
    if (context != null || reference.isPrimary()) {
      final CompletionResultSink sink = new CompletionResultSink(referenceElement, resultSet.getPrefixMatcher());
      SinkResolveProcessor<CompletionResultSink> localProcessor = new SinkResolveProcessor<>(sink);

      reference.processLocalVariants(localProcessor);
      final List<LookupElement> processorResults = sink.getResultsAsObjects();

      if (processorResults.size() > 0) {
        if (hasSmartItems) patchResultPrioritiesAndDecorations(containingFile, processorResults);
        processor.populateCompletionList(processorResults, false, resultSet);
      }
    }

    // Any smart result ends completion here unless completion is extended.
    if (!smartResults.isEmpty() && !parameters.isExtendedCompletion()) return;

    List<Collection<LookupElement>> populatedResults = new ArrayList<>();
    // processIndexedSymbols returning false means the search was stopped, so the processor's final
    // results are not added.
    boolean stop = !JSReferenceCompletionContributor.processIndexedSymbols(referenceElement, processor, resultSet, populatedResults);

    if (stop) return;

    // The results are copied into a new list, so the priority patch replaces entries in the copy.
    List<LookupElement> results = new ArrayList<>(processor.getFinalResults());

    if (hasSmartItems) {
      patchResultPrioritiesAndDecorations(containingFile, results);
    }

    processor.populateCompletionList(results, false, resultSet);
  }

  private static void patchResultPrioritiesAndDecorations(PsiFile containingFile, List<LookupElement> results) {
    // ActionScript files keep their original priorities; in other files every entry is replaced by
    // a lowest-priority wrapper so it sorts below smart items.
    if (!DialectDetector.isActionScript(containingFile)) {
      for (int i = 0; i < results.size(); i++) {
        LookupElement element = results.get(i);
        results.set(i, JSCompletionUtil.withJSLookupPriority(element, JSLookupPriority.LOWEST_PRIORITY));
      }
    }
  }

  private static void forceQualifyIfNeeded(JSTextReference reference, List<LookupElement> results) {
    final boolean isOnlyFqns = reference instanceof ActionScriptTextReference && ((ActionScriptTextReference)reference).isOnlyFqns();
    if (isOnlyFqns && reference.isPrimary()) {
      for (final Object result : results) {
        if (result instanceof LookupElement) {
          JSLookupUtilImpl.setForceQualify((LookupElement)result);
        }
      }
    }
  }

  /**
   * Without a module no filter is set and all classes are accepted. The search scope is the module
   * plus its libraries. One name gives a single public-inheritor filter; several names are
   * combined with OR, so for names A and B a class matching either is accepted.
   */
  private static void setCompletionFilter(final CompletionResultSink resultSink,
                                          @NotNull final String[] baseClassFqns,
                                          PsiFile containingFile) {
    final Module module = ModuleUtilCore.findModuleForPsiElement(containingFile);
    if (module != null) {
      final GlobalSearchScope scope = GlobalSearchScope.moduleWithLibrariesScope(module);
      final Condition<JSClass> filter;
      if (baseClassFqns.length == 1) {
        filter = new PublicInheritorFilter(module.getProject(), baseClassFqns[0], scope, false);
      }
      else {
        final List<Condition<JSClass>> conditions =
          ContainerUtil.map(baseClassFqns, fqn -> new PublicInheritorFilter(module.getProject(), fqn, scope, false));
        filter = aClass -> {
          for (Condition<JSClass> condition : conditions) {
            if (condition.value(aClass)) return true;
          }
          return false;
        };
      }
      resultSink.acceptOnlyClasses(filter);
    }
  }
}
