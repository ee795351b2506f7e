/*
 * Completes property names inside an object destructuring pattern. From the caret it climbs to the
 * JSDestructuringProperty and its enclosing JSDestructuringObject, and collects the names already
 * listed there. It then gathers candidates in two passes: a type-based pass that evaluates the
 * pattern's type through a dialect-specific item processor, and the general reference variants
 * collected by VariantsProcessor. Both sets go through filterResults before they are added by the
 * same VariantsProcessor. This drops names already destructured, the default export when "default"
 * is taken, and elements whose namespace is in JSCommonTypeNames.OBJECT_FUNCTION_CLASS_NAMES.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSNamedElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.CompletionResultSink;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.lang.javascript.psi.resolve.VariantsProcessor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * completion for object destructuring: {key, <caret>}
 */
public class JSDestructuringPropertyCompletionProvider extends CompletionProvider<CompletionParameters> {
  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context, @NotNull CompletionResultSet result) {
    final PsiElement position = parameters.getPosition();
    PsiElement parent = position.getParent();
    // When the caret's parent is a JSVariable, the destructuring property sits one level further
    // up, so step up once more.
    if (parent instanceof JSVariable) {
      parent = parent.getParent();
    }
    assert parent instanceof JSDestructuringProperty : "must be filtered in JSPatternBasedCompletionContributor";
    final JSDestructuringProperty destructuringProperty = (JSDestructuringProperty)parent;

    final JSDestructuringObject objectPattern = destructuringProperty.getParent() instanceof JSDestructuringObject
                                                ? (JSDestructuringObject)destructuringProperty.getParent()
                                                : null;
    // A property whose parent is not an object pattern gets no completion.
    if (objectPattern == null) return;

    // Names of every property already in the pattern, including the one being typed; the cast
    // requires each property to be a JSNamedElementBase.
    final Set<String> existingProperties = ContainerUtil.map2Set(objectPattern.getProperties(), property -> ((JSNamedElementBase)property).getName());

    PsiFile file = objectPattern.getContainingFile();
    final QualifiedItemProcessor<? extends ResultSink> localProcessor = createCompletionItemProcessor(destructuringProperty, result.getPrefixMatcher());
    // Evaluates the type of the object pattern and feeds the elements found to localProcessor,
    // whose CompletionResultSink matches them against the current prefix.
    JSTypeEvaluator.evaluateExpressionOrElementTypes(file, localProcessor, objectPattern);
    final List<PsiElement> localResults = localProcessor.getResults();

    final VariantsProcessor processor = new VariantsProcessor(file, destructuringProperty, true, parameters, result);
    // A null result list skips the type-based pass entirely.
    if (localResults != null) {
      // Type-based candidates are added first, each given SMART_PRIORITY by toLookupElements.
      processor.populateCompletionList(filterResults(toLookupElements(localResults), existingProperties), false, result);
    }
    // The general reference-completion variants are then gathered into the same processor and
    // filtered the same way.
    JSReferenceCompletionContributor.processCompeteMatchedElements(processor);
    final Collection<? extends LookupElement> variantProcessorResults = processor.getCurrentResults();
    processor.populateCompletionList(filterResults(variantProcessorResults, existingProperties), false, result);
  }

  private static List<LookupElement> filterResults(@NotNull Collection<? extends LookupElement> results, @NotNull Set<String> existingProperties) {
    return ContainerUtil.filter(results, lookupElement -> {
      final PsiElement element = lookupElement.getPsiElement();
      // skip the default export when "default" is already destructured
      if (element instanceof ES6ExportDefaultAssignment && existingProperties.contains("default")) {
        return false;
      }
      if (element instanceof JSQualifiedNamedElement) {
        // Object.**
        JSQualifiedName namespace = ((JSQualifiedNamedElement)element).getNamespace();
        if (namespace != null && JSCommonTypeNames.OBJECT_FUNCTION_CLASS_NAMES.contains(namespace.getName())) {
          return false;
        }
      }
      // Names already in the pattern are dropped; with {a, b, <caret>}, candidates named a and b
      // are removed.
      if (element instanceof PsiNamedElement && existingProperties.contains(((PsiNamedElement)element).getName())) {
        return false;
      }
      return true;
    });
  }

  @NotNull
  private static List<LookupElement> toLookupElements(@NotNull List<PsiElement> localResults) {
    // Elements without a name map to null and mapNotNull drops them; the default export is the
    // exception and is offered under the name "default".
    return ContainerUtil.mapNotNull(localResults, element -> {
      if (element instanceof ES6ExportDefaultAssignment) {
        // default is processed in a special way - we consider element has "default" name
        return PrioritizedLookupElement.withPriority(
          JSLookupUtilImpl.createLookupElement(element, "default"),
          JSLookupPriority.SMART_PRIORITY.getPriorityValue());
      }
      else if (!(element instanceof PsiNamedElement)) {
        return null;
      }
      return JSLookupUtilImpl.createPrioritizedLookupElement((PsiNamedElement)element, JSLookupPriority.SMART_PRIORITY);
    });
  }

  @NotNull
  private static QualifiedItemProcessor<? extends ResultSink> createCompletionItemProcessor(@NotNull JSElement destructuringElement, PrefixMatcher prefixMatcher) {
    // The dialect handler for the element builds the processor, so the type-based pass follows
    // that JavaScript dialect's rules.
    return JSDialectSpecificHandlersFactory.forElement(destructuringElement).createCompletionItemProcessor(new CompletionResultSink(destructuringElement, prefixMatcher), destructuringElement.getContainingFile());
  }
}
