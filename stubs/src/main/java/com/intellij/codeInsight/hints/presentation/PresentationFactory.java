// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.hints.presentation;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.Arrays;
import java.util.function.Supplier;

/**
 * Makes inlay presentations for an editor. There is nothing to draw on here, so backgrounds, folding and navigation
 * leave the presentations as they are: a collapsible one is shown collapsed or expanded as it starts.
 */
public class PresentationFactory {
  private final Editor myEditor;

  public PresentationFactory(@NotNull Editor editor) {
    myEditor = editor;
  }

  @NotNull
  public InlayPresentation smallText(@NotNull String text) {
    return new TextPresentation(text);
  }

  @NotNull
  public InlayPresentation seq(InlayPresentation @NotNull ... presentations) {
    return new SequencePresentation(Arrays.asList(presentations));
  }

  @NotNull
  public InlayPresentation roundWithBackground(@NotNull InlayPresentation base) {
    return base;
  }

  @NotNull
  public InlayPresentation collapsible(@NotNull InlayPresentation prefix,
                                       @NotNull InlayPresentation collapsed,
                                       @NotNull Supplier<? extends InlayPresentation> expanded,
                                       @NotNull InlayPresentation suffix,
                                       boolean startWithPlaceholder) {
    // Never toggles here, unlike the IDE, where clicking switches it.
    return seq(prefix, startWithPlaceholder ? collapsed : expanded.get(), suffix);
  }

  /**
   * The presentation, navigating to the resolved element when clicked.
   */
  @NotNull
  public InlayPresentation psiSingleReference(@NotNull InlayPresentation base, @NotNull Supplier<? extends PsiElement> resolve) {
    // resolve is never called here, unlike the IDE.
    return base;
  }

  private static final class TextPresentation implements InlayPresentation {
    private final String myText;

    private TextPresentation(@NotNull String text) {
      myText = text;
    }

    @Override
    public int getWidth() {
      return myText.length();
    }

    @Override
    public int getHeight() {
      return 1;
    }

    @Override
    public String toString() {
      return myText;
    }
  }
}
