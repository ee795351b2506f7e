/*
 * Presents a named stylesheet element by its name, with its containing file's name as the
 * location. The nested WithCustomContext keeps a delegate's text and icon but takes the location
 * from another element's file.
 */
package com.intellij.psi.css.impl;

import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows a named stylesheet element by its name, located by the file it is in.
 */
public class CssNamedItemPresentation implements ItemPresentation {
  /**
   * The element shown; its name is read on each call.
   */
  @NotNull private final PsiNamedElement myElement;
  /**
   * The same icon, possibly null, is returned for every request.
   */
  @Nullable private final Icon myIcon;

  public CssNamedItemPresentation(@NotNull PsiNamedElement element, @Nullable Icon icon) {
    myElement = element;
    myIcon = icon;
  }

  @Nullable
  @Override
  public String getPresentableText() {
    // May be null when the element has no name.
    return myElement.getName();
  }

  @Nullable
  @Override
  public String getLocationString() {
    // Only the file name, with no directory.
    return getLocation(myElement);
  }

  @Nullable
  @Override
  public Icon getIcon(boolean unused) {
    // The flag is ignored.
    return myIcon;
  }

  @Nullable
  private static String getLocation(@NotNull PsiElement element) {
    // Null when the element is not in a file.
    PsiFile file = element.getContainingFile();
    return file != null ? file.getName() : null;
  }

  /**
   * The presentation of an element, located by another element (such as the selector that an '&amp;'
   * selector stands for).
   */
  public static class WithCustomContext implements ItemPresentation {
    /**
     * Text and icon come from the delegate; the location comes from the context element.
     */
    @NotNull private final ItemPresentation myDelegate;
    @NotNull private final PsiElement myContext;

    public WithCustomContext(@NotNull ItemPresentation delegate, @NotNull PsiElement context) {
      myDelegate = delegate;
      myContext = context;
    }

    @Nullable
    @Override
    public String getPresentableText() {
      return myDelegate.getPresentableText();
    }

    @Nullable
    @Override
    public String getLocationString() {
      // The location is the context element's file name, not the delegate's.
      return getLocation(myContext);
    }

    @Nullable
    @Override
    public Icon getIcon(boolean unused) {
      return myDelegate.getIcon(unused);
    }
  }
}
