/*
 * Builds the text, location and icon of a structure view node from the node's PSI element, read
 * anew on each call. A missing or invalid element yields null text and icon rather than an
 * exception.
 */
package com.intellij.lang.javascript.structureView;

import com.intellij.lang.javascript.presentable.JSFormatUtil;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeOwner;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.settings.JSSymbolPresentationProvider;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How a structure view node looks: functions with their signature, variables and fields with
 * their type, other declarations by name; inherited members show the class they come from.
 */
public class JSStructureItemPresentation implements ItemPresentation {
  @NotNull protected final JSStructureViewElementBase element;

  public JSStructureItemPresentation(@NotNull JSStructureViewElementBase element) {
    this.element = element;
  }

  @Nullable
  @Override
  public String getPresentableText() {
    PsiElement psi = element.getElement();
    return psi != null && psi.isValid() ? buildPresentationForElement(psi) : null;
  }

  protected String buildPresentationForElement(final PsiElement element) {
    // Functions are handled first, so an unnamed function still gets its signature after the
    // anonymous name.
    if (element instanceof JSFunction) {
      JSFunction function = (JSFunction)element;
      String name = function.getName();
      return (name != null ? name : JSFormatUtil.getAnonymousName(function)) +
             JSFormatUtil.buildFunctionSignaturePresentation((JSFunctionItem)function);
    }
    String name = element instanceof PsiNamedElement ? ((PsiNamedElement)element).getName() : null;
    // Any other element without a name falls back to the anonymous name and never shows a type.
    if (name == null) return JSFormatUtil.getAnonymousName(element);
    // A typed variable reads name, separator, type text: a variable count of type number gives
    // "count: number" with the default separator. Without a type only the name remains.
    if (element instanceof JSVariable && !(element instanceof JSFunction)) {
      JSType type = ((JSTypeOwner)element).getJSType();
      if (type != null) {
        return name + getTypeSeparator() + type.getTypeText(JSType.TypeTextFormat.PRESENTABLE);
      }
    }
    return name;
  }

  /**
   * What separates a name from its type: ": " in most dialects.
   */
  @NotNull
  protected String getTypeSeparator() {
    // Overridable; by default the presentation provider is asked for the separator of the node's
    // element.
    return JSSymbolPresentationProvider.getDefaultTypeSeparator(element.getElement());
  }

  /**
   * For an inherited member, the class it is declared in.
   */
  @Nullable
  @Override
  public String getLocationString() {
    // Own members show no location, and an inherited member whose containing class cannot be found
    // shows none either.
    if (!element.isInherited()) return null;
    JSClass clazz = JSUtils.getMemberContainingClass(element.getElement());
    return clazz != null ? clazz.getName() : null;
  }

  @Nullable
  @Override
  public Icon getIcon(boolean unused) {
    PsiElement psi = element.getElement();
    // The visibility flag asks for the icon together with its visibility marker.
    return psi != null && psi.isValid() ? psi.getIcon(Iconable.ICON_FLAG_VISIBILITY) : null;
  }
}
