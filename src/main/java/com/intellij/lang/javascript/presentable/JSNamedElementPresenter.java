/*
 * Builds human-readable text for a PSI element, such as "function 'foo'". The text combines a
 * localized kind label with the element's short or qualified name. The kind and capitalization are
 * fixed in the constructor. Both names are computed on first request and cached in mutable fields.
 * The qualified name falls back to the short name, and the short name falls back to a generated
 * anonymous name, so every describe method returns non-null text.
 */
package com.intellij.lang.javascript.presentable;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSNamedElementBase;
import com.intellij.lang.javascript.psi.JSPsiNamedElementBase;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;

import org.jetbrains.annotations.NotNull;

/**
 * description of {@link PsiNamedElement} (mostly of {@link JSElement}s)
 */
public class JSNamedElementPresenter {

  /**
   * Resolved once from the element; it selects the label's bundle key and the default-export and
   * constructor special cases below.
   */
  private final JSNamedElementKind myKind;
  private final Capitalization myCapitalization;
  /**
   * When false, the describe methods return only the name, or an empty string in the
   * default-export and constructor cases.
   */
  private final boolean myAddElementKind;
  /**
   * Lazily filled caches; null means not computed yet.
   */
  private String myShortName;
  private String myQualifiedName;
  private final PsiElement myElement;

  public JSNamedElementPresenter(@NotNull PsiElement element) {
    this(element, Capitalization.LowerCase);
  }

  public JSNamedElementPresenter(@NotNull PsiElement element, @NotNull Capitalization capitalization) {
    this(element, capitalization, true);
  }

  public JSNamedElementPresenter(@NotNull PsiElement element, @NotNull Capitalization capitalization, boolean addElementKind) {
    myKind = JSNamedElementKind.kind(element);
    myCapitalization = capitalization;
    myAddElementKind = addElementKind;
    myElement = element;
  }

  /**
   * Replaces the cached short name. The qualified name picks it up only if it is not yet cached
   * and the element supplies no qualified name of its own.
   */
  void overrideShortName(@NotNull final String name) {
    myShortName = name;
  }

  @NotNull
  public String getQualifiedName() {
    if (myQualifiedName == null) {
      myQualifiedName = computePresentableName(true);
    }
    return myQualifiedName;
  }

  @NotNull
  public String getShortName() {
    if (myShortName == null) {
      myShortName = computePresentableName(false);
    }
    return myShortName;
  }

  @NotNull
  public String describeElementKind() {
    // Looks up the localized label by the kind's key, then applies the requested capitalization.
    String kindElement = JSBundle.message(myKind.humanReadableKey());
    switch (myCapitalization) {
      case UpperCase:
        return StringUtil.capitalize(kindElement);
      case LowerCase:
        return kindElement;
      default:
        // Any other capitalization value capitalizes every word of the label.
        return StringUtil.capitalizeWords(kindElement, true);
    }
  }

  @NotNull
  private String computePresentableName(boolean qualified) {
    // A non-null qualified name from the element wins; otherwise getShortName() is used, which
    // also fills the short-name cache.
    if (qualified) {
      if (myElement instanceof JSQualifiedNamedElement) {
        final String name = ((JSQualifiedNamedElement)myElement).getQualifiedName();
        // element namespace probably has priority
        if (name != null) return name;
      }
      // rely on short name
      return getShortName();
    }

    // Implicit elements report their own name. Other JS named elements go through
    // getNameOrComputedPropertyName, so computed property keys still yield text. A plain
    // PsiNamedElement uses getName. A null result becomes an anonymous name.
    String name = null;
    if (myElement instanceof JSPsiNamedElementBase) {
      final JSPsiNamedElementBase namedElementBase = (JSPsiNamedElementBase)myElement;

      if (namedElementBase instanceof JSImplicitElementImpl) {
        name = ((JSImplicitElementImpl)namedElementBase).getName();
      } else {
        name = JSPsiImplUtils.getNameOrComputedPropertyName((JSNamedElementBase)namedElementBase, true);
      }

    }
    else if (myElement instanceof PsiNamedElement) {
      name = ((PsiNamedElement)myElement).getName();
    }
    return name != null ? name : JSFormatUtil.getAnonymousName(myElement);
  }

  /**
   * like 'class SomeClass', 'function someFunction'
   */
  @NotNull
  public String describeWithShortName() {
    return describeWithShortName(false);
  }

  /**
   * like 'class SomeClass', 'function someFunction'.
   *
   * @param htmlEmphasize whether the short name is HTML-emphasized instead of quoted
   */
  @NotNull
  public String describeWithShortName(boolean htmlEmphasize) {
    final String kindElement = describeElementKind();

    // A default export has no usable name, so only the kind label is shown.
    if (myKind == JSNamedElementKind.ES6_DEFAULT_EXPORT) {
      return myAddElementKind ? kindElement : "";
    }

    final String shortName = getShortName();

    // A constructor literally named "constructor" would only repeat its kind, so the label stands
    // alone.
    if (myKind == JSNamedElementKind.CONSTRUCTOR && "constructor".equals(shortName)) {
      final String format = kindElement;
      return myAddElementKind ? format : "";
    }
    if (htmlEmphasize) {
      String result = StringUtil.htmlEmphasize(shortName);
      if (myAddElementKind) result = kindElement + " " + result;
      return result;
    } else {
      // With kind "function" and name foo this gives "function 'foo'"; without the kind it gives
      // the bare "foo".
      return myAddElementKind ? kindElement + " '" + shortName + "'" : shortName;
    }
  }

  @NotNull
  public String describeWithQualifiedName() {
    if (myKind == JSNamedElementKind.ES6_DEFAULT_EXPORT) {
      return myAddElementKind ? describeElementKind() : "";
    }
    // Unlike the short form, the qualified name is appended unquoted, for example "class a.b.C".
    return myAddElementKind ? (describeElementKind() + " " + getQualifiedName()) : getQualifiedName();
  }

}
