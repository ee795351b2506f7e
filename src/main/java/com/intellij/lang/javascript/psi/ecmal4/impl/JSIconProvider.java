/*
 * Supplies class and interface icons for each language. getForLanguage looks for a provider
 * registered under the "JavaScript.iconProvider" extension for the language of the element's file.
 * It falls back to DEFAULT_INSTANCE when the element, its file or a registration is missing. The
 * nested subclasses override both getters with ActionScript and TypeScript icons.
 */
package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.LanguageExtension;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.PlatformIcons;

import icons.JavaScriptPsiIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class JSIconProvider {
  /**
   * Alias for the platform XML tag icon.
   */
  public static final Icon HTML_TAG_ICON = PlatformIcons.XML_TAG_ICON;

  public static final LanguageExtension<JSIconProvider> INSTANCE = new LanguageExtension<JSIconProvider>("JavaScript.iconProvider");

  @NotNull
  public static JSIconProvider getForLanguage(PsiElement psi) {
    PsiFile containingFile = psi != null ? psi.getContainingFile() : null;
    if (containingFile != null) {
      JSIconProvider forLanguage = INSTANCE.forLanguage(containingFile.getLanguage());
      if (forLanguage != null) return forLanguage;
    }
    return DEFAULT_INSTANCE;
  }

  @NotNull
  public Icon getClassIcon() {
    return JavaScriptPsiIcons.Classes.JavaScriptClass;
  }

  @NotNull
  public Icon getInterfaceIcon() {
    return PlatformIcons.INTERFACE_ICON;
  }

  /**
   * The base provider, returning the JavaScript class icon and the platform interface icon;
   * getForLanguage returns it when no registered provider applies.
   */
  public static final JSIconProvider DEFAULT_INSTANCE = new JSIconProvider();

  /**
   * A shared ActionScript provider instance, usable without going through the extension lookup.
   */
  public static final JSIconProvider AS_INSTANCE = new ASIconProvider();


  public static class ASIconProvider extends JSIconProvider {
    @NotNull
    public Icon getClassIcon() {
      return JavaScriptPsiIcons.Classes.ActionScriptClass;
    }

    @NotNull
    public Icon getInterfaceIcon() {
      return JavaScriptPsiIcons.Classes.ActionScriptInterface;
    }
  }

  public static class TypeScriptIconProvider extends JSIconProvider {
    @NotNull
    public Icon getClassIcon() {
      return JavaScriptPsiIcons.Classes.TypeScriptClass;
    }

    @NotNull
    public Icon getInterfaceIcon() {
      return JavaScriptPsiIcons.Classes.Typescript_Interface;
    }
  }


}
