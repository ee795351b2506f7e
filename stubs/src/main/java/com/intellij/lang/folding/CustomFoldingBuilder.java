// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.folding;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A folding builder that leaves the language's fold regions to its subclass.
 */
public abstract class CustomFoldingBuilder {
  /**
   * Unlike the platform's CustomFoldingBuilder, which also adds folds for custom region comments
   * such as "//region" … "//endregion" before asking the subclass, this stub returns only the
   * subclass's language folds, so no custom-region fold is ever built here.
   */
  @NotNull
  public final FoldingDescriptor[] buildFoldRegions(@NotNull PsiElement root, @NotNull Document document, boolean quick) {
    List<FoldingDescriptor> descriptors = new ArrayList<>();
    buildLanguageFoldRegions(descriptors, root, document, quick);
    return descriptors.toArray(FoldingDescriptor.EMPTY);
  }

  public final String getPlaceholderText(@NotNull ASTNode node, @NotNull TextRange range) {
    return getLanguagePlaceholderText(node, range);
  }

  public final boolean isCollapsedByDefault(@NotNull ASTNode node) {
    return isRegionCollapsedByDefault(node);
  }

  protected abstract void buildLanguageFoldRegions(@NotNull List<FoldingDescriptor> descriptors,
                                                   @NotNull PsiElement root,
                                                   @NotNull Document document,
                                                   boolean quick);

  protected abstract String getLanguagePlaceholderText(@NotNull ASTNode node, @NotNull TextRange range);

  protected abstract boolean isRegionCollapsedByDefault(@NotNull ASTNode node);

  /** Whether the element is a comment that opens or closes a custom fold region ("region", "endregion", "editor-fold"). */
  protected static boolean isCustomRegionElement(@NotNull PsiElement element) {
    if (!(element instanceof PsiComment)) return false;
    String text = element.getText();
    int i = 0;
    while (i < text.length() && (text.charAt(i) == '/' || text.charAt(i) == '*' || text.charAt(i) == '#' || text.charAt(i) == '<' ||
                                 text.charAt(i) == '!' || text.charAt(i) == '-' || Character.isWhitespace(text.charAt(i)))) {
      i++;
    }
    String body = text.substring(i);
    return body.startsWith("region") || body.startsWith("endregion") || body.startsWith("editor-fold") || body.startsWith("/editor-fold");
  }

  protected boolean isCustomFoldingCandidate(@NotNull ASTNode node) {
    return false;
  }

  protected boolean isCustomFoldingRoot(@NotNull ASTNode node) {
    return false;
  }
}
