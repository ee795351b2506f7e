package com.intellij.psi.css.impl.stubs.index;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.css.CssSelector;
import com.intellij.psi.css.CssSelectorSuffix;
import com.intellij.psi.css.CssSelectorSuffixType;
import com.intellij.psi.css.index.CssTemplateSelectorsIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.util.PairProcessor;
import com.intellij.util.Processor;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.ID;

import org.jetbrains.annotations.NotNull;

/**
 * Walks the CSS indexes within a scope.
 */
public final class CssIndexUtil {
  private CssIndexUtil() {
  }

  /**
   * Feeds the processor the keys of the file index that some file of the scope has; stops when it
   * returns false.
   */
  public static <V> boolean processKeysInScope(@NotNull ID<String, V> indexId, @NotNull Project project, @NotNull GlobalSearchScope scope,
                                               @NotNull Processor<? super String> processor) {
    FileBasedIndex index = FileBasedIndex.getInstance();
    // getAllKeys is not limited to the scope, so each key is checked against the scope below.
    for (String key : index.getAllKeys(indexId, project)) {
      // Lets a long walk over all keys be cancelled.
      ProgressManager.checkCanceled();
      // An array, so the lambda can set it. A captured local must be effectively final.
      boolean[] inScope = {false};
      // The value processor returns false at the first hit, because one file in scope is enough to
      // keep the key.
      index.processValues(indexId, key, null, (file, value) -> {
        inScope[0] = true;
        return false;
      }, scope);
      // Keys with no file in scope are skipped and do not stop the walk.
      if (inScope[0] && !processor.process(key)) return false;
    }
    return true;
  }

  /**
   * Feeds the processor every class or id selector of the scope with its name; stops when it returns
   * false. Other kinds of suffixes are not indexed.
   */
  public static boolean processAllSelectorSuffixes(@NotNull CssSelectorSuffixType type, @NotNull Project project,
                                                   @NotNull GlobalSearchScope scope,
                                                   @NotNull PairProcessor<? super String, ? super CssSelectorSuffix> processor) {
    StubIndexKey<String, CssSelectorSuffix> key;
    if (type == CssSelectorSuffixType.CLASS) {
      key = CssClassIndex.KEY;
    }
    else if (type == CssSelectorSuffixType.ID) {
      key = CssIdIndex.KEY;
    }
    else {
      // True, not false: other suffix types have no index, so there is nothing to report and the
      // caller's walk goes on.
      return true;
    }
    StubIndex stubIndex = StubIndex.getInstance();
    for (String name : stubIndex.getAllKeys(key, project)) {
      ProgressManager.checkCanceled();
      // A false from the processor ends the whole walk, not just this name.
      if (!stubIndex.processElements(key, name, project, scope, CssSelectorSuffix.class, suffix -> processor.process(name, suffix))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Feeds the processor the '&amp;' selectors of the scope; stops when it returns false.
   */
  public static boolean processAmpersandSelectors(@NotNull Project project, @NotNull GlobalSearchScope scope,
                                                  @NotNull Processor<? super CssSelector> processor) {
    // One lookup is enough, since all ampersand selectors share one key.
    return StubIndex.getInstance().processElements(CssAmpersandSelectorIndex.KEY, CssAmpersandSelectorIndex.AMPERSAND_KEY, project, scope,
                                                   CssSelector.class, processor);
  }

  /**
   * Feeds the processor the class (".name") and id ("#name") selectors markup of the scope uses.
   */
  public static boolean processSelectorNamesFromHtmlAttributes(@NotNull Project project, @NotNull GlobalSearchScope scope,
                                                               @NotNull Processor<? super String> processor) {
    return processKeysInScope(CssTemplateSelectorsIndex.KEY, project, scope, processor);
  }
}
