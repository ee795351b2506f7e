// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.navigation;

import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.PopupChooserBuilder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.PsiElementProcessor;
import org.jetbrains.annotations.NotNull;

import javax.swing.JList;

/**
 * Navigation helpers.
 */
public final class NavigationUtil {
  private NavigationUtil() {
  }

  /**
   * A popup listing the elements; choosing one hands it to the processor.
   */
  @NotNull
  @SuppressWarnings("unchecked")
  public static <T extends PsiElement> JBPopup getPsiElementPopup(T @NotNull [] elements,
                                                                  @NotNull PsiElementListCellRenderer renderer,
                                                                  @NotNull String title,
                                                                  @NotNull PsiElementProcessor<? super T> processor) {
    JList<T> list = new JList<>(elements);
    list.setCellRenderer(renderer);
    return new PopupChooserBuilder<>(list)
      .setTitle(title)
      .setItemChoosenCallback(() -> {
        T selected = list.getSelectedValue();
        if (selected != null) {
          processor.execute(selected);
        }
      })
      .createPopup();
  }

  /**
   * Closes the popup when indexing starts; indexing never starts here.
   */
  public static void hidePopupIfDumbModeStarts(@NotNull JBPopup popup, @NotNull Project project) {
  }

  /**
   * Opens the file of the element in an editor; there are no editors here, so nothing is opened.
   */
  public static boolean activateFileWithPsiElement(@NotNull PsiElement element) {
    return false;
  }
}
