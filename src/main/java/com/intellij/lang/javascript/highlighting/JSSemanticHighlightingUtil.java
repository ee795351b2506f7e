package com.intellij.lang.javascript.highlighting;

import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiReference;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Colours names by what they declare or refer to: classes, functions and methods, fields,
 * parameters, local and global variables. The keys come from the language's text attribute key
 * provider, so each dialect can use its own colours.
 */
public final class JSSemanticHighlightingUtil {
  private JSSemanticHighlightingUtil() {
  }

  /**
   * A colour key with a short description of the kind of symbol it was chosen for.
   */
  public static class TextAttributeKeyInfo {
    @NotNull private final TextAttributesKey myType;
    @NotNull private final String myDescription;

    public TextAttributeKeyInfo(@NotNull TextAttributesKey type, @NonNls @NotNull String description) {
      myType = type;
      myDescription = description;
    }

    @NotNull
    public TextAttributesKey getType() {
      return myType;
    }

    @NotNull
    public String getDescription() {
      return myDescription;
    }
  }

  /**
   * Colours the name of a declaration, or, for a reference, the reference by what it resolves to.
   */
  public static void highlight(@NotNull PsiElement element, @NotNull JSHighlighter highlighter, @NotNull AnnotationHolder holder) {
    // Declarations colour only their name identifier. An owner without one gets nothing and never
    // falls through to the reference branch.
    if (element instanceof PsiNameIdentifierOwner) {
      PsiElement nameIdentifier = ((PsiNameIdentifierOwner)element).getNameIdentifier();
      if (nameIdentifier != null) highlight(nameIdentifier, element, highlighter, holder);
      return;
    }
    PsiReference reference = element.getReference();
    // Unresolved references keep the plain identifier colour.
    PsiElement resolved = reference != null ? reference.resolve() : null;
    if (resolved != null) highlight(element, resolved, highlighter, holder);
  }

  /**
   * Colours the name element as a name of the given declaration.
   */
  public static void highlight(@NotNull PsiElement nameElement,
                               @NotNull PsiElement declaration,
                               @NotNull JSHighlighter highlighter,
                               @NotNull AnnotationHolder holder) {
    TextAttributeKeyInfo info = buildHighlightForResolveResult(declaration, nameElement, highlighter);
    if (info != null) {
      // The annotation has no message; it only carries the text attributes.
      Annotation annotation = holder.createInfoAnnotation(nameElement, null);
      annotation.setTextAttributes(info.getType());
    }
  }

  /**
   * The colour for a name at the given place that stands for the resolved declaration, or null
   * when such names keep the colour of plain identifiers.
   */
  @Nullable
  public static TextAttributeKeyInfo buildHighlightForResolveResult(@NotNull PsiElement resolve,
                                                                    @NotNull PsiElement place,
                                                                    @NotNull JSHighlighter highlighter) {
    JSTextAttributeKeysProvider provider = JSTextAttributeKeysProvider.INSTANCE.forLanguage(place.getLanguage());
    // Languages without a registered provider use the default one.
    if (provider == null) provider = DefaultJSTextAttributeKeysProvider.getInstance();

    // A provider's own answer wins over all the general rules below.
    TextAttributeKeyInfo special = provider.getTextAttributeKeyInfoForResolveResult(resolve, highlighter);
    if (special != null) return special;

    if (resolve instanceof JSClass) {
      return new TextAttributeKeyInfo(provider.getTextAttributesKeyForClass(), "class");
    }
    // This test comes before the JSVariable test, so a parameter that is also a JSVariable is
    // coloured as a parameter.
    if (resolve instanceof JSParameter) {
      return new TextAttributeKeyInfo(provider.getAttributesKeyForParameter(), "parameter");
    }
    if (resolve instanceof JSFunction) {
      // Only a function whose direct parent is a class counts as a method.
      if (resolve.getParent() instanceof JSClass) {
        return new TextAttributeKeyInfo(provider.getTextAttributesKeyForInstanceMethod(), "instance method");
      }
      // Global functions take the highlighter's mapped key rather than one from the provider.
      // TypeScript has no mapping for JS_GLOBAL_FUNCTION, so it keeps the JavaScript key.
      return new TextAttributeKeyInfo(highlighter.getMappedKey(JSHighlighter.JS_GLOBAL_FUNCTION), "global function");
    }
    if (resolve instanceof JSVariable) {
      // Membership is tested before locality, though for the same variable the two walks cannot
      // both be true.
      if (isClassMember(resolve)) {
        return new TextAttributeKeyInfo(provider.getTextAttributesKeyForInstanceField(), "instance field");
      }
      if (isLocalVariable((JSVariable)resolve, place)) {
        return new TextAttributeKeyInfo(provider.getAttributesKeyForLocalVariable(), "local variable");
      }
      return new TextAttributeKeyInfo(provider.getAttributesKeyForGlobalVariable(), "global variable");
    }
    return null;
  }

  /**
   * A variable is local when it is declared inside a function, whatever the place it is used at.
   */
  public static boolean isLocalVariable(@NotNull JSVariable variable, @NotNull PsiElement place) {
    // The nearest enclosing function or class decides, stopping at the file. A variable in a
    // method is local, a class field is not, and a top-level one is global.
    for (PsiElement parent = variable.getParent(); parent != null && !(parent instanceof PsiFile); parent = parent.getParent()) {
      if (parent instanceof JSFunction) return true;
      if (parent instanceof JSClass) return false;
    }
    return false;
  }

  private static boolean isClassMember(@NotNull PsiElement element) {
    // This is the mirror of isLocalVariable: a class counts only if no function encloses the
    // element first.
    for (PsiElement parent = element.getParent(); parent != null && !(parent instanceof PsiFile); parent = parent.getParent()) {
      if (parent instanceof JSClass) return true;
      if (parent instanceof JSFunction) return false;
    }
    return false;
  }
}
