/*
 * Merges Flow server completion with the variants from the other completion contributors and
 * returns the merged set as the only result. Both entry points go through checkAndGetService, and
 * when it yields null they return without touching the context or result set.
 * fillCompletionVariants gets a name-to-type map from the server and captures the other
 * contributors' elements. It raises elements whose names the server also returned to smart
 * priority and creates property elements for names only the server knows. Inside an import
 * declaration it then filters by import kind before adding everything and stopping.
 */
package com.intellij.javascript.flow;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionInitializationContext;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResult;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.refactoring.ES6ReferenceExpressionsInfo;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.completion.JSCompletionUtil;
import com.intellij.lang.javascript.completion.JSLookupPriority;
import com.intellij.lang.javascript.completion.JSLookupUtilImpl;
import com.intellij.lang.javascript.flow.FlowJSServerManager;
import com.intellij.lang.javascript.flow.FlowJSServerService;
import com.intellij.lang.javascript.flow.FlowJSSettingsManager;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCompileTimeType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.PlatformIcons;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSCompletionContributor extends CompletionContributor {
  @Override
  public void beforeCompletion(@NotNull CompletionInitializationContext context) {
    // A null service means Flow services are off for this file or none is available, so the
    // initialization context stays as the platform set it.
    FlowJSServerService service = checkAndGetService(context.getFile());
    if (service == null) return;
    service.beforeCompletion(context);
  }

  @Override
  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull final CompletionResultSet resultSet) {
    FlowJSServerService service = checkAndGetService(parameters.getOriginalFile());
    if (service == null) return;

    Document document = parameters.getEditor().getDocument();
    // The server gets the original file and document plus the full text of the completion copy,
    // which includes the inserted dummy identifier; keys are suggested names and values the type
    // text shown beside them.
    Map<String, String> names =
      service.getCompletionOfElement(parameters.getOriginalFile(), document, parameters, parameters.getPosition().getContainingFile().getText());

    Set<LookupElement> entrySet = new HashSet<>();
    // Later contributors run now and their elements are captured here instead of reaching
    // resultSet, so they can be merged with the server's names before anything is shown.
    resultSet.runRemainingContributors(parameters, result -> entrySet.add(result.getLookupElement()));

    Map<String, LookupElement> entryMap = new HashMap<>();
    // Indexes captured elements by lookup string; when two share a string, the later put replaces
    // the earlier in the map while both remain in entrySet.
    entrySet.forEach(element -> {
      LookupElement replaced = entryMap.put(element.getLookupString(), element);
    });

    Set<LookupElement> elementsToAdd = new HashSet<>();
    // Example: the server returns {foo: number, baz: string} and others offered foo and bar; foo
    // is reused at smart priority and marked non-partial, baz becomes a new element typed string,
    // and bar is added unchanged afterwards.
    for (Map.Entry<String, String> entry : names.entrySet()) {
      LookupElement element = entryMap.get(entry.getKey());
      JSLookupPriority priority = JSLookupPriority.SMART_PRIORITY;
      if (element != null) {
        elementsToAdd.add(JSLookupUtilImpl.withPartial(JSCompletionUtil.withJSLookupPriority(element, priority), false));
        entryMap.remove(entry.getKey());
        // Dropping the matched element here keeps the addAll below from adding its unprioritized
        // original next to the wrapped copy.
        entrySet.remove(element);
      } else {
        LookupElement lookupElement =
          LookupElementBuilder.create(entry.getKey()).withTypeText(entry.getValue(), false).withIcon(PlatformIcons.PROPERTY_ICON);
        elementsToAdd.add(JSCompletionUtil.withJSLookupPriority(lookupElement, priority));
      }
    }
    elementsToAdd.addAll(entrySet);

    removeIncorrectCompletionElements(parameters.getPosition(), elementsToAdd);

    resultSet.addAllElements(elementsToAdd);
    // Later contributors already ran above, so stopping keeps them from contributing a second
    // time.
    resultSet.stopHere();
  }

  @Nullable
  private static FlowJSServerService checkAndGetService(@NotNull PsiFile originalFile) {
    if (!FlowJSSettingsManager.areOtherServicesEnabled(originalFile)) return null;

    return FlowJSServerManager.getService(originalFile);
  }

  /**
   * Only acts when the caret sits in an import declaration that starts with the import keyword;
   * type imports keep just compile-time types and classes, value imports drop type aliases.
   */
  private static void removeIncorrectCompletionElements(@NotNull PsiElement element, @NotNull Set<LookupElement> results) {
    PsiElement importKeyword = checkImport(element);
    if (importKeyword == null) {
      return;
    }

    if (ES6ReferenceExpressionsInfo.isTypeImport(importKeyword)) {
      removeImportSuggestions(results, true);
    }
    else {
      removeImportSuggestions(results, false);
    }
  }

  private static void removeImportSuggestions(@NotNull Set<LookupElement> results, boolean isType) {
    // Removals go to a copy because removing from results while forEach iterates it would fail;
    // elements with no PSI element are never removed.
    Set<LookupElement> copyOfSet = new HashSet<>(results);
    results.forEach(element -> {
      PsiElement psiElement = element.getPsiElement();
      if (psiElement != null) {
        if (isType) {
          if (!(psiElement instanceof TypeScriptCompileTimeType) && !(psiElement instanceof ES6Class)) {
            copyOfSet.remove(element);
          }
        }
        else {
          if (psiElement instanceof TypeScriptTypeAlias) {
            copyOfSet.remove(element);
          }
        }
      }
    });
    results.clear();
    results.addAll(copyOfSet);
  }

  @Nullable
  private static PsiElement checkImport(@NotNull PsiElement element) {
    // Nearest enclosing import declaration or null; its first child must be the import keyword
    // token, which is what isTypeImport is given.
    PsiElement importElement = PsiTreeUtil.getParentOfType(element, ES6ImportDeclaration.class);
    if (importElement != null) {
      PsiElement importKeyWord = importElement.getFirstChild();
      if (importKeyWord.getNode().getElementType() == JSTokenTypes.IMPORT_KEYWORD) {
        return importKeyWord;
      }
    }
    return null;
  }
}
