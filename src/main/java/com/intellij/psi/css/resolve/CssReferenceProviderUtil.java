package com.intellij.psi.css.resolve;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.css.CssImport;
import com.intellij.psi.css.CssString;
import com.intellij.psi.css.CssUri;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where the addresses of stylesheets are written (a string, or the address of url()) and the
 * references they make.
 */
public final class CssReferenceProviderUtil {
  /**
   * "//" covers protocol-relative addresses.
   */
  @NonNls private static final String[] URL_SCHEMES = {"http://", "https://", "ftp://", "//"};

  private CssReferenceProviderUtil() {
  }

  /**
   * The address the element holds and its range in the element: the text between the quotes of a
   * string, the raw address of url(). Null for elements that hold no address, and for data URIs.
   */
  @Nullable
  public static Pair<String, TextRange> getFileReferenceData(@NotNull PsiElement element) {
    String text = element.getText();
    TextRange range;
    if (element instanceof CssString || isStringToken(element)) {
      // Strings shorter than two characters have no address.
      if (text.length() < 2) return null;
      char quote = text.charAt(0);
      // For example "'a.css'" gives "a.css" at 1..6; an unclosed "'a.css" gives the same.
      int end = text.length() > 1 && text.charAt(text.length() - 1) == quote ? text.length() - 1 : text.length();
      range = TextRange.create(1, end);
    }
    else if (element instanceof CssUri) {
      PsiElement value = ((CssUri)element).getValueElement();
      if (value == null) return null;
      Pair<String, TextRange> data = getFileReferenceData(value);
      // The inner range is shifted by the value's offset, so it is relative to the url() element:
      // url(a.css) gives 4..9.
      return data != null ? Pair.create(data.first, data.second.shiftRight(value.getStartOffsetInParent())) : null;
    }
    else if (isUrlToken(element)) {
      range = TextRange.create(0, text.length());
    }
    else {
      return null;
    }
    String path = range.substring(text);
    // Data URIs are recognized ignoring case and leading whitespace; the returned range is not
    // trimmed.
    if (StringUtil.startsWithIgnoreCase(path.trim(), "data:")) return null;
    return Pair.create(path, range);
  }

  /**
   * Whether the address is an external URL rather than a path.
   */
  public static boolean isUrl(@NotNull String path) {
    // Schemes match ignoring case, after trimming; other schemes such as "mailto:" are treated as
    // paths.
    String lower = StringUtil.toLowerCase(path.trim());
    for (String scheme : URL_SCHEMES) {
      if (lower.startsWith(scheme)) return true;
    }
    return false;
  }

  /**
   * The references of an address: a URL reference for an external URL, otherwise file references
   * along the path. Paths of @import are stylesheet references.
   */
  @NotNull
  public static PsiReference[] getReferences(@NotNull PsiElement element) {
    Pair<String, TextRange> data = getFileReferenceData(element);
    if (data == null || StringUtil.isEmptyOrSpaces(data.first)) return PsiReference.EMPTY_ARRAY;
    if (isUrl(data.first)) {
      return new PsiReference[]{new UrlReference(element, data.second)};
    }
    // a query or a fragment is not part of the file path
    String path = data.first;
    int cut = StringUtil.indexOfAny(path, "?#");
    // For example "img.png?v=2#top" is resolved as "img.png"; the range passed on still starts
    // where the address starts.
    if (cut >= 0) path = path.substring(0, cut);
    // Addresses inside an @import become stylesheet references.
    boolean fromImport = PsiTreeUtil.getParentOfType(element, CssImport.class) != null;
    List<PsiReference> result = new ArrayList<>();
    StylesheetFileReference.Set set = new StylesheetFileReference.Set(path, element, data.second.getStartOffset(), fromImport);
    Collections.addAll(result, set.getAllReferences());
    return result.toArray(PsiReference.EMPTY_ARRAY);
  }

  private static boolean isStringToken(@NotNull PsiElement element) {
    ASTNode node = element.getNode();
    return node != null && node.getElementType() == CssElementTypes.CSS_STRING_TOKEN;
  }

  private static boolean isUrlToken(@NotNull PsiElement element) {
    ASTNode node = element.getNode();
    return node != null && node.getElementType() == CssElementTypes.CSS_URL;
  }
}
