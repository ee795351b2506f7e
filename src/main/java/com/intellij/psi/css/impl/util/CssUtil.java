package com.intellij.psi.css.impl.util;

import com.google.common.net.MediaType;
import com.intellij.lang.ASTNode;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.css.CssAtRule;
import com.intellij.psi.css.CssBlock;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssElementFactory;
import com.intellij.psi.css.CssImport;
import com.intellij.psi.css.CssStylesheet;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.psi.css.descriptor.CssContextType;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.css.resolve.CssResolveManager;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.IncorrectOperationException;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers of the CSS support that work on the PSI of stylesheets and of the markup around them.
 */
public final class CssUtil {
  /**
   * Each character counts on its own, and only the first character of a property name is looked up
   * here.
   */
  @NonNls private static final String HACK_PREFIXES = "*_#$&+.:/!";

  private CssUtil() {
  }

  /**
   * The scope selectors and files are looked for in: the element's module with its dependencies and
   * libraries, or the whole project for an element outside any module.
   */
  @NotNull
  public static GlobalSearchScope getCompletionAndResolvingScopeForElement(@NotNull PsiElement element) {
    Module module = ModuleUtilCore.findModuleForPsiElement(element);
    return module != null ? GlobalSearchScope.moduleWithDependenciesAndLibrariesScope(module) : GlobalSearchScope.allScope(element.getProject());
  }

  /**
   * The file the stylesheet element is in, or the host file for CSS injected into markup.
   */
  @NotNull
  public static SearchScope getLocalUseScope(@NotNull PsiFile file) {
    // For CSS injected into markup this is the host file, so a style attribute is searched in the
    // whole markup file.
    PsiFile topLevelFile = InjectedLanguageManager.getInstance(file.getProject()).getTopLevelFile(file);
    return GlobalSearchScope.fileScope(topLevelFile != null ? topLevelFile : file);
  }

  /**
   * The stylesheets the file takes styles from, through its @import rules or, for markup, through
   * its links and the imports of the linked stylesheets.
   *
   * @param withFileItself whether the file itself is part of the result
   */
  @NotNull
  public static Set<VirtualFile> getImportedFiles(@NotNull PsiFile file, @NotNull PsiElement context, boolean withFileItself) {
    // Insertion order is kept, so the result lists files breadth-first in the order they were
    // reached.
    Set<VirtualFile> result = new LinkedHashSet<>();
    // Tracks walked files so an import cycle (a imports b, b imports a) ends instead of looping.
    Set<PsiFile> visited = new LinkedHashSet<>();
    Deque<PsiFile> queue = new ArrayDeque<>();
    // Any other kind of file leaves the queue empty and gives an empty result.
    if (file instanceof StylesheetFile) {
      queue.add(file);
    }
    else if (file instanceof XmlFile) {
      // A markup file is never queued itself, so withFileItself cannot add it.
      for (StylesheetFile stylesheetFile : CssResolveManager.getInstance().getNewResolver().resolveStyleSheets((XmlFile)file, context)) {
        queue.add(stylesheetFile);
      }
    }
    while (!queue.isEmpty()) {
      PsiFile current = queue.poll();
      // A file imported twice is walked and counted once.
      if (!visited.add(current)) continue;
      VirtualFile virtualFile = current.getVirtualFile();
      // Files with no virtual file are still walked for their imports but are not returned.
      if (virtualFile != null && (withFileItself || current != file)) {
        result.add(virtualFile);
      }
      // A linked file that is not a stylesheet is returned but contributes no imports.
      CssStylesheet stylesheet = current instanceof StylesheetFile ? ((StylesheetFile)current).getStylesheet() : null;
      if (stylesheet == null) continue;
      for (CssImport cssImport : stylesheet.getImports(false)) {
        for (PsiFile imported : cssImport.resolve()) {
          queue.add(imported);
        }
      }
    }
    return result;
  }

  /**
   * Whether the property name starts with a character of the old browser hacks ("*zoom", "_height").
   */
  public static boolean isHackPropertyName(@NotNull String propertyName) {
    // An empty name gives false, "*zoom" gives true and "zoom" gives false.
    return !propertyName.isEmpty() && HACK_PREFIXES.indexOf(propertyName.charAt(0)) >= 0;
  }

  public static boolean isInsideFontFace(@NotNull PsiElement context) {
    return isInsideAtRule(context, CssContextType.FONT_FACE);
  }

  public static boolean isInsideKeyframes(@NotNull PsiElement context) {
    return isInsideAtRule(context, CssContextType.KEYFRAMES);
  }

  public static boolean isInsidePageRuleset(@NotNull PsiElement context) {
    return isInsideAtRule(context, CssContextType.PAGE);
  }

  private static boolean isInsideAtRule(@NotNull PsiElement context, @NotNull CssContextType type) {
    // Only the nearest enclosing at-rule is checked, so inside a nested at-rule the answer is
    // about the inner one.
    CssAtRule atRule = PsiTreeUtil.getParentOfType(context, CssAtRule.class);
    return atRule != null && atRule.getType() == type;
  }

  /**
   * Adds ';' after the statement (a declaration, an import...) the element ends, unless one is there.
   */
  public static void appendStatementWithSemicolonIfNeeded(@NotNull Project project, @NotNull PsiElement element) {
    PsiElement next = PsiTreeUtil.skipWhitespacesAndCommentsForward(element);
    if (next != null && next.getNode() != null && next.getNode().getElementType() == CssElementTypes.CSS_SEMICOLON) return;
    PsiElement parent = element.getParent();
    // A detached element has no parent to add the token to.
    if (parent == null) return;
    PsiElement semicolon = CssElementFactory.getInstance(project).createToken(";", element.getLanguage());
    // The semicolon goes directly after the element, before any whitespace or comment that
    // followed it.
    parent.addAfter(semicolon, element);
  }

  /**
   * The declarations of the tag's style attribute.
   */
  @NotNull
  public static CssDeclaration[] getCssDeclarationsDefinedForTag(@NotNull XmlTag tag) {
    String style = tag.getAttributeValue("style");
    // A missing, empty or blank attribute gives no declarations.
    if (StringUtil.isEmptyOrSpaces(style)) return CssDeclaration.EMPTY_ARRAY;
    try {
      // The attribute text is parsed again on every call as the body of a new ruleset, so the
      // declarations belong to that new tree and not to the tag.
      CssBlock block = CssElementFactory.getInstance(tag.getProject()).createRuleset("inline", style, null).getBlock();
      return block != null ? block.getDeclarations() : CssDeclaration.EMPTY_ARRAY;
    }
    catch (IncorrectOperationException e) {
      return CssDeclaration.EMPTY_ARRAY;
    }
  }

  /**
   * The media type of a data URI ("data:image/png;base64,..." gives image/png); null when the URI
   * names none or an invalid one.
   */
  @Nullable
  public static MediaType getMediaTypeFromDataUri(@NotNull String dataUri) {
    String text = dataUri.trim();
    // The scheme is matched ignoring case, so "DATA:" also counts.
    if (!StringUtil.startsWithIgnoreCase(text, "data:")) return null;
    int end = text.indexOf(',');
    // With no comma the whole rest is the header: "data:image/png;base64,AAA" gives
    // "image/png;base64", and "data:image/png" gives "image/png".
    String header = text.substring("data:".length(), end >= 0 ? end : text.length());
    int semicolon = header.indexOf(';');
    String type = (semicolon >= 0 ? header.substring(0, semicolon) : header).trim();
    // "data:,text" names no type, and null is returned rather than a default type.
    if (type.isEmpty()) return null;
    try {
      // A type without a subtype, such as "image", makes parse throw, and null is returned.
      return MediaType.parse(type);
    }
    catch (IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * Binds the file reference of the value element to the file, so the path is written the way the
   * reference writes paths.
   */
  public static void rebindFileReference(@NotNull PsiElement valueElement, @NotNull PsiElement target) throws IncorrectOperationException {
    PsiReference[] references = valueElement.getReferences();
    // When the value element has no references of its own, its parent's references are used.
    if (references.length == 0 && valueElement.getParent() != null) {
      references = valueElement.getParent().getReferences();
    }
    // Searched from the last so that, for a path split into several file references, the one
    // naming the file is bound. When no file reference exists, nothing changes.
    for (int i = references.length - 1; i >= 0; i--) {
      if (references[i] instanceof FileReference) {
        references[i].bindToElement(target);
        return;
      }
    }
  }
}
