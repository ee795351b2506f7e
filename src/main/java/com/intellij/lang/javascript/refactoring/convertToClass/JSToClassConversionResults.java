package com.intellij.lang.javascript.refactoring.convertToClass;

import com.intellij.psi.PsiElement;
import com.intellij.usageView.UsageInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The usages of a converted function the conversion cannot express in the class; they stay as
 * they are and are reported.
 */
public class JSToClassConversionResults {
  /**
   * The same usage may be added more than once.
   */
  private final List<UsageInfo> myNotConverted = new ArrayList<>();

  public void notConverted(@NotNull UsageInfo info) {
    myNotConverted.add(info);
  }

  /**
   * Each usage once, even when several steps reported it.
   */
  @NotNull
  public List<UsageInfo> getNotConvertedWithoutDuplicates() {
    List<UsageInfo> result = new ArrayList<>();
    Set<PsiElement> seen = new HashSet<>();
    for (UsageInfo info : myNotConverted) {
      PsiElement element = info.getElement();
      // Usages without an element cannot be compared, so all of them are kept. Otherwise the first
      // report of each element wins, in order.
      if (element == null || seen.add(element)) result.add(info);
    }
    return result;
  }
}
