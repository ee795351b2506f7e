/*
 * Computes the default completion variants for a reference or indexed property access, pushes them
 * into the result set and returns them. A CompletionResultSink collects candidates and always
 * excludes names already pushed as smart variants. If the qualifier counts as local, local
 * declarations are processed. Early exits cover a declaration's own name, where the file name is
 * suggested, ActionScript, and TypeScript, which adds global symbols. Any other qualifier has its
 * type evaluated by a dialect-specific processor. Whatever is left then flows through a
 * VariantsProcessor, which adds scope references, indexed symbols, ActionScript conditional
 * compilation constants and its final results.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.javascript.JSFileReference;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSConditionalCompilationDefinitionsProvider;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.lang.javascript.psi.resolve.CompletionResultSink;
import com.intellij.lang.javascript.psi.resolve.JSContextResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.VariantsProcessor;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.TypeScriptResolveHelper;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveState;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSReferenceCompletionUtil {
  @NotNull
  public static Collection<LookupElement> calcDefaultVariants(@NotNull final JSExpression expression,
                                                              PsiFile containingFile,
                                                              final boolean isActionScript,
                                                              @NotNull final Set<String> pushedSmartVariants,
                                                              @NotNull final CompletionParameters parameters,
                                                              @NotNull final CompletionResultSet resultSet) {
    // Only these two expression kinds have the qualifier shapes handled just below.
    assert expression instanceof JSReferenceExpression || expression instanceof JSIndexedPropertyAccessExpression;

    // An indexed access uses its own qualifier. A reference implementation uses its resolve
    // qualifier, and other references fall back to the plain one.
    JSExpression qualifier = expression instanceof JSIndexedPropertyAccessExpression ?
                             ((JSIndexedPropertyAccessExpression)expression).getQualifier()
                             : expression instanceof JSReferenceExpressionImpl ?
                             ((JSReferenceExpressionImpl)expression).getResolveQualifier() :
                             ((JSReferenceExpression)expression).getQualifier();
    // The sink filters by the current prefix matcher, skips pushedSmartVariants, and has its
    // fourth flag off for extended completion.
    final CompletionResultSink sink = new CompletionResultSink(expression, resultSet.getPrefixMatcher(), pushedSmartVariants, !parameters.isExtendedCompletion(), false);

    PsiElement parent = expression.getParent();
    if (JSReferenceExpressionImpl.isLocalResolveQualifier(qualifier)) {
      if (expression instanceof JSReferenceExpression && JSResolveUtil.isSelfReference(parent, (JSReferenceExpression)expression)) {
        // At a declaration name, nothing is offered when the parent is not a qualified named
        // element, is a package statement, or is a variable found inside a class.
        if (!(parent instanceof JSQualifiedNamedElement) ||
            parent instanceof JSPackageStatement ||
            parent instanceof JSVariable && JSResolveUtil.findParent(parent) instanceof JSClass) {
          // don't propose name of entity being declared
          return Collections.emptyList();
        }

        // For remaining named declarations, the only suggestion is the file name without its
        // implicit extension. For example, "my-widget" becomes "MyWidget" in TypeScript and stays
        // as is elsewhere.
        List<LookupElement> results = new SmartList<>();
        VirtualFile file = containingFile.getOriginalFile().getVirtualFile();
        String fileName = JSFileReference.getFileNameWithoutExtension(file.getName(), JSFileReference.IMPLICIT_EXTENSIONS);
        final String newName = DialectDetector.isTypeScript(containingFile) ? capitalizeWords(fileName) : fileName;
        results.add(LookupElementBuilder.create(newName));
        return JSCompletionUtil.pushVariants(results, pushedSmartVariants, resultSet);
      }

      //local global variables resolution
      final SinkResolveProcessor<?> localProcessor = new SinkResolveProcessor<>(sink);
      // Feeds the local declarations visible from the expression into the sink through the
      // processor.
      JSReferenceExpressionImpl.doProcessLocalDeclarations(expression, qualifier, localProcessor, isActionScript, true, null);

      // ActionScript stops here when processing met no any-typed access and no dynamic classes. It
      // returns the sink results joined with conditional compilation constants when the expression
      // is a reference.
      if (isActionScript && !localProcessor.processingEncounteredAnyTypeAccess() &&
          !localProcessor.isEncounteredDynamicClasses()
      ) {
        List<LookupElement> results = sink.getResultsAsObjects();
        List<LookupElement> concat = expression instanceof JSReferenceExpression ?
                                     ContainerUtil.concat(results, conditionalCompilationVars((JSReferenceExpression)expression)) : results;
        return JSCompletionUtil.pushVariants(concat, pushedSmartVariants, resultSet);
      }
      else if (DialectDetector.isTypeScript(expression) &&
               (!(qualifier instanceof JSThisExpression) ||
                JSContextResolver.findContextElement((JSThisExpression)qualifier) instanceof JSClass)
      ) {
        // TypeScript path, taken unless the qualifier is `this` whose context element is not a
        // class. Local results are pushed first.
        Collection<LookupElement> localVariants = sink.pushVariantsWithOverflowHandling(resultSet, pushedSmartVariants);
        // Unqualified references also get global symbols. The local names are used as the
        // exclusion set, so a global with the same name as a local is not offered again.
        if (qualifier == null && shouldProcessGlobalSymbols(expression)) {
          final Set<String> localNames = localVariants.stream().map(el -> {
            return el.getLookupString();
          }).collect(Collectors.toSet());
          final CompletionResultSink globalSink = new CompletionResultSink(expression, resultSet.getPrefixMatcher(), localNames, !parameters.isExtendedCompletion(), true);

          final SinkResolveProcessor<?> globalProcessor = new SinkResolveProcessor<>(globalSink);
          TypeScriptResolveHelper.processGlobalThings(globalProcessor, ResolveState.initial(), expression);

          // The HashSet merges local and global elements, dropping equal elements and not keeping
          // their order.
          final Set<LookupElement> results = new HashSet<>(localVariants);
          results.addAll(globalSink.pushVariantsWithOverflowHandling(resultSet, pushedSmartVariants));
          return results;
        }

        return localVariants;
      }
    }
    else {
      // A non-local qualifier: the dialect's processor receives the symbols of the evaluated type
      // of the original qualifier, resolved against the original file.
      final QualifiedItemProcessor<?> itemProcessor = JSDialectSpecificHandlersFactory.forElement(expression).createCompletionItemProcessor(sink, containingFile);
      JSTypeEvaluator.evaluateTypes(BaseJSSymbolProcessor.getOriginalQualifier(qualifier), containingFile.getOriginalFile(), itemProcessor);
      // When the processor reports that nothing else can match, only its sink results are pushed
      // and returned, and the processing below is skipped.
      if (itemProcessor.noMoreResultsPossible()) {
        // we have only processor results
        return JSCompletionUtil.pushVariants(sink.getResultsAsObjects(), pushedSmartVariants, resultSet);
      }
    }

    // Gathers every collection added below; the return value is their concatenation.
    List<Collection<LookupElement>> resultsList = new ArrayList<>();
    final VariantsProcessor processor = new VariantsProcessor(containingFile, expression, false, parameters, resultSet);
    // Lets the processor skip names already shown as smart variants.
    processor.addPushedVariants(pushedSmartVariants);

    List<LookupElement> results = sink.getResultsAsObjects();
    // Sink results that did not cause an early return are added first.
    if (results.size() > 0) {
      processor.populateCompletionList(results, true, resultSet);
      resultsList.add(results);
    }

    // complete vars used in current scope
    if (!isActionScript) {
      // Adds names referenced in the current scope for non-ActionScript code; the flag tells the
      // processor whether the expression is qualified.
      processor.collectReferencesUsedInCurrentScope(expression, qualifier != null);
    }

    if (shouldProcessGlobalSymbols(expression)) {
      // A false result ends completion with only what was gathered so far, without conditional
      // constants or the processor's final results.
      final boolean result = JSReferenceCompletionContributor.processIndexedSymbols(expression, processor, resultSet, resultsList);
      if (!result) {
        return ContainerUtil.concat(resultsList);
      }
    }

    // conditional compilation vars. Do global completion
    if (qualifier == null && isActionScript && expression instanceof JSReferenceExpression) {
      // Unqualified ActionScript references also get conditional compilation constants, pushed
      // here and kept for the return value.
      List<LookupElement> conditionalCompilationVars = conditionalCompilationVars((JSReferenceExpression)expression);
      JSCompletionUtil.pushVariants(conditionalCompilationVars, pushedSmartVariants, resultSet);
      resultsList.add(conditionalCompilationVars);
    }

    // Always the last step when no early return happened.
    resultsList.add(finishCompletion(resultSet, processor));

    return ContainerUtil.concat(resultsList);
  }

  /**
   * False for a null context, for a private `#` field access context, and when the context is an
   * export assignment.
   */
  public static boolean shouldProcessGlobalSymbols(@Nullable PsiElement context) {
    if (context == null) return false;
    if (JSUtils.isPrivateFieldSharpAccessContext(context)) return false;
    if (context.getContext() instanceof JSExportAssignment) return false;
    return true;
  }

  /**
   * Splits on '-' and '.', capitalizes each word and removes the joining spaces; "foo.service"
   * gives "FooService".
   */
  public static String capitalizeWords(String fileName) {
    return StringUtil.capitalizeWords(fileName, "-.", true, false).replace(" ", "");
  }

  /**
   * Takes the processor's accumulated final results, pushes them into the result set and returns
   * the same collection.
   */
  protected static Collection<LookupElement> finishCompletion(@NotNull CompletionResultSet resultSet, VariantsProcessor processor) {
    Collection<LookupElement> results = processor.getFinalResults();
    processor.populateCompletionList(results, true, resultSet);
    return results;
  }

  @NotNull
  private static List<LookupElement> conditionalCompilationVars(JSReferenceExpression expression) {
    // If the namespace part of the reference resolves to itself, only that namespace's constant
    // names are offered; otherwise every constant from every provider is offered.
    final JSReferenceExpression namespaceReference = JSReferenceExpressionImpl.getNamespaceReference(expression);

    return namespaceReference != null && namespaceReference.resolve() == namespaceReference ?
           getConditionalCompilationConstantNamesForNamespace(expression, namespaceReference.getReferenceName()) :
           getAllConditionalCompilationConstants(expression);
  }

  @NotNull
  private static List<LookupElement> getAllConditionalCompilationConstants(PsiElement context) {
    List<LookupElement> names = new ArrayList<>();
    final Set<String> nameStrings = new HashSet<>();
    // The set keeps the first occurrence of a name across all providers. Each kept name gets the
    // conditional compilation priority.
    for (JSConditionalCompilationDefinitionsProvider provider : JSConditionalCompilationDefinitionsProvider.EP_NAME.getExtensions()) {
      for (String conditional : provider.getAllConstants(ModuleUtilCore.findModuleForPsiElement(context))) {
        if (!nameStrings.add(conditional)) continue;

        LookupElement lookupElement = LookupElementBuilder.create(conditional, conditional);
        names.add(JSCompletionUtil.withJSLookupPriority(lookupElement, JSLookupPriority.CONDITIONAL_COMPILATION_CONSTANTS_PRIORITY));
      }
    }

    return names;
  }

  @NotNull
  private static List<LookupElement> getConditionalCompilationConstantNamesForNamespace(PsiElement context, String namespace) {
    // Concatenates every provider's names for the namespace in the module of the context, as plain
    // elements.
    return Arrays.stream(JSConditionalCompilationDefinitionsProvider.EP_NAME.getExtensions())
      .flatMap(p -> p.getConstantNamesForNamespace(ModuleUtilCore.findModuleForPsiElement(context), namespace).stream())
      .map(name -> LookupElementBuilder.create(name))
      .collect(Collectors.toList());
  }
}
