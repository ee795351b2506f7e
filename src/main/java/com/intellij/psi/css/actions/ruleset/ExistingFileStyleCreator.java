/*
 * Writes a new ruleset into a stylesheet file and then, when the style was requested from a markup
 * file, makes sure that markup file links the stylesheet. createRuleset asks getTargetFile for the
 * target, so a subclass overriding it can supply a file chosen later. The linking step resolves
 * the stylesheets the markup already uses, forms a relative path and appends a link tag to the
 * first head element.
 */
package com.intellij.psi.css.actions.ruleset;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssElementFactory;
import com.intellij.psi.css.CssRuleset;
import com.intellij.psi.css.CssStylesheet;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.psi.css.resolve.CssResolveManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ArrayUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds the ruleset to an existing stylesheet and, when the style comes from markup, links that
 * stylesheet from the markup file.
 */
public class ExistingFileStyleCreator extends StyleCreator {
  /**
   * The file the style was requested from; it is the one that receives the link tag.
   */
  @NotNull private final PsiFile myContextFile;
  /**
   * The target fixed at construction; null when it is to come from getTargetFile later.
   */
  @Nullable private final StylesheetFile myTargetFile;

  public ExistingFileStyleCreator(@NotNull PsiFile contextFile, @Nullable StylesheetFile targetFile) {
    myContextFile = contextFile;
    myTargetFile = targetFile;
  }

  @NotNull
  protected PsiFile getContextFile() {
    return myContextFile;
  }

  /**
   * The stylesheet to add to; subclasses may ask the user for it.
   */
  @Nullable
  protected StylesheetFile getTargetFile() {
    return myTargetFile;
  }

  @NotNull
  @Override
  public String getName() {
    // Reads the constructor's target directly, so with none given the label stays generic even if
    // getTargetFile later supplies a file.
    return myTargetFile != null ? myTargetFile.getName() : "Existing file...";
  }

  @Nullable
  @Override
  protected CssRuleset createRuleset(@NotNull Project project, @NotNull String selector, @NotNull CssDeclaration[] declarations) {
    StylesheetFile target = getTargetFile();
    CssStylesheet stylesheet = target != null ? target.getStylesheet() : null;
    // Without a target or a parsed stylesheet nothing is written, and null reaches the callback.
    if (stylesheet == null) return null;
    CssRuleset ruleset = CssElementFactory.getInstance(project).createRuleset(selector, declarationsText(declarations), target.getLanguage());
    CssRuleset added = stylesheet.addRuleset(ruleset);
    // The link is added after the ruleset, inside the same write action in which StyleCreator
    // calls createRuleset.
    addCssLinkToContextFileIfNeeded(myContextFile, target);
    return added;
  }

  /**
   * Links the stylesheet from the markup file with a &lt;link rel="stylesheet"&gt; in its head, unless
   * the file links it already or is no markup.
   */
  public static void addCssLinkToContextFileIfNeeded(@NotNull PsiFile contextFile, @NotNull StylesheetFile stylesheetFile) {
    // Only markup files get links, and a stylesheet is never linked from itself.
    if (!(contextFile instanceof XmlFile) || contextFile == stylesheetFile) return;
    StylesheetFile[] linked = CssResolveManager.getInstance().getNewResolver().resolveStyleSheets((XmlFile)contextFile, null);
    // If the markup already reaches the target through the resolver, nothing is added.
    if (ArrayUtil.contains(stylesheetFile, linked)) return;
    VirtualFile contextVirtualFile = contextFile.getVirtualFile();
    VirtualFile stylesheetVirtualFile = stylesheetFile.getVirtualFile();
    // Without both virtual files and a parent directory for the markup file, no relative path can
    // be formed, so nothing is linked.
    if (contextVirtualFile == null || stylesheetVirtualFile == null || contextVirtualFile.getParent() == null) return;
    String path = VfsUtilCore.findRelativePath(contextVirtualFile, stylesheetVirtualFile, '/');
    // An empty or null path means none could be formed, and then no link is written.
    if (StringUtil.isEmpty(path)) return;
    XmlTag head = null;
    for (XmlTag tag : PsiTreeUtil.findChildrenOfType(contextFile, XmlTag.class)) {
      if ("head".equalsIgnoreCase(tag.getLocalName())) {
        head = tag;
        break;
      }
    }
    // The first head element, in any letter case, gets the link; a file without one is left as it
    // is.
    if (head == null) return;
    XmlTag link = XmlElementFactory.getInstance(contextFile.getProject())
      .createHTMLTagFromText("<link rel=\"stylesheet\" href=\"" + StringUtil.escapeXmlEntities(path) + "\">");
    head.add(link);
  }
}
