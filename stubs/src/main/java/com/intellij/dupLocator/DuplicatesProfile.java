// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.dupLocator;

import com.intellij.dupLocator.treeHash.FragmentsCollector;
import com.intellij.dupLocator.util.PsiFragment;
import com.intellij.lang.Language;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.util.indexing.FileContent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How duplicates are found in one language: which elements count, what they cost and how they hash.
 */
public abstract class DuplicatesProfile {
  public static final ExtensionPointName<DuplicatesProfile> EP_NAME = ExtensionPointName.create("com.intellij.duplicates.profile");

  @NotNull
  public abstract DuplocateVisitor createVisitor(@NotNull FragmentsCollector collector, boolean forIndexing);

  public abstract boolean isMyLanguage(@NotNull Language language);

  /**
   * How the duplicates found with this profile are shown.
   */
  @NotNull
  public abstract DuplicatesPresentation getPresentation();

  @Nullable
  public Language getLanguage(@NotNull PsiElement element) {
    return element.getLanguage();
  }

  @Nullable
  public PsiElementRole getRole(@NotNull PsiElement element) {
    return null;
  }

  public int getNodeCost(@NotNull PsiElement element) {
    return 0;
  }

  public boolean shouldPutInIndex(PsiFragment fragment, int cost, DuplocatorState state) {
    return true;
  }

  public boolean supportDuplicatesIndex() {
    return false;
  }

  public boolean acceptsContentForIndexing(FileContent fileContent) {
    return true;
  }
}
