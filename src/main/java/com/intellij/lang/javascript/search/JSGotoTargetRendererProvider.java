/*
 * Supplies the renderer for go-to-target popups when the target is a named JavaScript element,
 * returning null for any other element. The renderer maps a function that belongs to a class onto
 * that class before it computes text, location, icon and sort key. As a result, such a function is
 * listed and sorted as its class.
 */
package com.intellij.lang.javascript.search;

import com.intellij.codeInsight.navigation.GotoTargetHandler;
import com.intellij.codeInsight.navigation.GotoTargetRendererProvider;
import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSPsiNamedElementBase;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiElement;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class JSGotoTargetRendererProvider implements GotoTargetRendererProvider {

  public PsiElementListCellRenderer getRenderer(@NotNull final PsiElement element, @NotNull GotoTargetHandler.GotoData gotoData) {
    if (element instanceof JSPsiNamedElementBase) {
      return new JSClassListCellRenderer();
    }
    return null;
  }

  public static class JSClassListCellRenderer extends PsiElementListCellRenderer<JSPsiNamedElementBase> {

    @Override
    public String getElementText(JSPsiNamedElementBase element) {
      element = getDistinctElement(element);
      String name = element.getName();
      // An element without a name is shown as "anonymous".
      return name != null? name : "anonymous";
    }

    @Override
    protected String getContainerText(JSPsiNamedElementBase element, final String name) {
      element = getDistinctElement(element);
      ItemPresentation presentation = element.getPresentation();
      // The presentation's location string becomes the container text; with no presentation there
      // is none.
      return presentation != null? presentation.getLocationString() : null;
    }

    @Override
    protected Icon getIcon(PsiElement element) {
      element = getDistinctElement(element);
      return super.getIcon(element);
    }

    protected int getIconFlags() {
      return Iconable.ICON_FLAG_VISIBILITY;
    }

    @NotNull
    @Override
    public Comparable getComparingObject(JSPsiNamedElementBase element) {
      // The inherited sort key reads PSI, so it is computed inside a read action, and from the
      // mapped element so a method sorts with its class.
      return ReadAction.compute(() -> super.getComparingObject(getDistinctElement(element)));
    }

    // functions declared in a class are shown as their class
    private static <T extends PsiElement> T getDistinctElement(T element) {
      // A function with no containing class, and every non-function, is returned unchanged.
      if (element instanceof JSFunction) {
        final JSClass clazz = JSUtils.getMemberContainingClass(element);
        if (clazz != null) {
          return (T)clazz;
        }
      }
      return element;
    }
  }
}
