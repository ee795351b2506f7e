package com.intellij.psi.css.resolve;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssFileType;
import com.intellij.psi.css.CssRuleset;
import com.intellij.psi.css.CssSelector;
import com.intellij.psi.css.CssStylesheet;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.psi.css.impl.util.CssUtil;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the styles of markup: the stylesheets an HTML file links, the rulesets that can apply to a
 * tag and the declarations that apply to it.
 */
public class CssResolver {
  private boolean myCollectingCompletionVariants;
  @Nullable private String myResolvedAttrName;
  private boolean myProcessAllCssFilesMode;
  private boolean myStrictResolveMode;
  private boolean myUseAgentStylesheet = true;
  /**
   * Set by processAllRulesetsForTag on each call; tells whether the last call took in all of the
   * project's stylesheets.
   */
  private boolean myProcessedAllCssFilesInProject;

  /**
   * While completion variants are collected, rulesets are offered without matching their selectors.
   */
  public void setCollectingCompletionVariants(boolean collectingCompletionVariants) {
    myCollectingCompletionVariants = collectingCompletionVariants;
  }

  /**
   * The attribute (class or id) whose value is being resolved, for which selector matching is
   * relaxed on the tag itself.
   */
  public void setResolvedAttrName(@Nullable String resolvedAttrName) {
    myResolvedAttrName = resolvedAttrName;
  }

  /**
   * Whether every stylesheet of the project is looked at, not only the linked ones.
   */
  public void setProcessAllCssFilesMode(boolean processAllCssFilesMode) {
    myProcessAllCssFilesMode = processAllCssFilesMode;
  }

  /**
   * In strict mode only stylesheets the file really links count.
   */
  public void setStrictResolveMode(boolean strictResolveMode) {
    myStrictResolveMode = strictResolveMode;
  }

  /**
   * Whether the browser's own default styles may take part. No default stylesheet ships with the
   * plug-in, so only the project's stylesheets and inline styles are ever resolved.
   */
  public void setUseAgentStylesheet(boolean useAgentStylesheet) {
    myUseAgentStylesheet = useAgentStylesheet;
  }

  public boolean hasProcessedAllCssFilesInProject() {
    return myProcessedAllCssFilesInProject;
  }

  /**
   * The stylesheets of the markup file: those its &lt;link rel="stylesheet"&gt; tags point to, and
   * those these import.
   */
  @NotNull
  public StylesheetFile[] resolveStyleSheets(@NotNull XmlFile file, @Nullable PsiElement context) {
    // A LinkedHashSet keeps link order and drops a stylesheet that is linked or imported more than
    // once.
    Set<StylesheetFile> result = new LinkedHashSet<>();
    for (XmlTag link : findLinkTags(file)) {
      XmlAttribute href = link.getAttribute("href");
      XmlAttributeValue value = href != null ? href.getValueElement() : null;
      if (value == null) continue;
      // Each href resolves relative to the markup file, or from the root for a leading '/';
      // external URLs give nothing.
      for (PsiFile resolved : CssResolveManager.getInstance().resolveFiles(value)) {
        if (resolved instanceof StylesheetFile) result.add((StylesheetFile)resolved);
      }
    }
    if (!myStrictResolveMode) {
      PsiManager manager = PsiManager.getInstance(file.getProject());
      // Iterates a copy because result grows inside the loop; files added here are not themselves
      // iterated.
      for (StylesheetFile stylesheetFile : new ArrayList<>(result)) {
        for (VirtualFile imported : CssUtil.getImportedFiles(stylesheetFile, stylesheetFile, false)) {
          PsiFile importedFile = manager.findFile(imported);
          if (importedFile instanceof StylesheetFile) result.add((StylesheetFile)importedFile);
        }
      }
    }
    return result.toArray(new StylesheetFile[0]);
  }

  /**
   * The addresses of the stylesheets the markup file links, as written.
   */
  @NotNull
  public String[] resolveStyleSheetNames(@NotNull XmlFile file) {
    List<String> result = new ArrayList<>();
    for (XmlTag link : findLinkTags(file)) {
      String href = link.getAttributeValue("href");
      // Empty hrefs are skipped; the others are returned as written, unresolved.
      if (StringUtil.isNotEmpty(href)) result.add(href);
    }
    return result.toArray(new String[0]);
  }

  @NotNull
  private static Collection<XmlTag> findLinkTags(@NotNull XmlFile file) {
    List<XmlTag> result = new ArrayList<>();
    for (XmlTag tag : PsiTreeUtil.findChildrenOfType(file, XmlTag.class)) {
      // Link tags anywhere in the tree count, and the local name ignores any namespace prefix. rel
      // must be exactly "stylesheet" after trimming, ignoring case, so rel="alternate stylesheet"
      // is left out.
      if ("link".equalsIgnoreCase(tag.getLocalName()) && "stylesheet".equalsIgnoreCase(StringUtil.notNullize(tag.getAttributeValue("rel")).trim())) {
        result.add(tag);
      }
    }
    return result;
  }

  /**
   * Feeds the processor the rulesets that may style the tag: those of the linked stylesheets, or of
   * every stylesheet of the project in "all files" mode. Stops when the processor returns false.
   */
  public void processAllRulesetsForTag(@NotNull XmlTag tag, @NotNull Processor<? super CssRuleset> processor) {
    List<CssStylesheet> stylesheets = new ArrayList<>();
    PsiFile file = tag.getContainingFile();
    if (file instanceof XmlFile) {
      for (StylesheetFile stylesheetFile : resolveStyleSheets((XmlFile)file, tag)) {
        ContainerUtil.addIfNotNull(stylesheets, stylesheetFile.getStylesheet());
      }
    }
    // Reset on every call, so the flag reflects only this call.
    myProcessedAllCssFilesInProject = false;
    if (myProcessAllCssFilesMode) {
      Project project = tag.getProject();
      PsiManager manager = PsiManager.getInstance(project);
      // Only files of the CSS file type within project scope are added here.
      for (VirtualFile virtualFile : FileTypeIndex.getFiles(CssFileType.INSTANCE, GlobalSearchScope.projectScope(project))) {
        PsiFile psiFile = manager.findFile(virtualFile);
        if (psiFile instanceof StylesheetFile) {
          CssStylesheet stylesheet = ((StylesheetFile)psiFile).getStylesheet();
          // Stylesheets already linked are not added twice.
          if (stylesheet != null && !stylesheets.contains(stylesheet)) stylesheets.add(stylesheet);
        }
      }
      myProcessedAllCssFilesInProject = true;
    }
    for (CssStylesheet stylesheet : stylesheets) {
      for (CssRuleset ruleset : stylesheet.getRulesets(true)) {
        // Checked for each ruleset, so a scan of many stylesheets can be cancelled.
        ProgressManager.checkCanceled();
        // While collecting completion variants or resolving an attribute, selectors are not
        // matched at all and every ruleset is passed on.
        if (!myCollectingCompletionVariants && myResolvedAttrName == null && !matches(ruleset, tag)) continue;
        // A false return stops the scan across all remaining stylesheets.
        if (!processor.process(ruleset)) return;
      }
    }
  }

  private boolean matches(@NotNull CssRuleset ruleset, @NotNull XmlTag tag) {
    for (CssSelector selector : ruleset.getSelectors()) {
      // One matching selector of the group is enough.
      if (selector.isMatch(tag, this, null)) return true;
    }
    return false;
  }

  /**
   * The declarations that apply to the tag, in cascade order: those of the matching rulesets of the
   * stylesheets (only the one named, when a name is given), then the tag's own style attribute.
   */
  @NotNull
  public CssDeclaration[] resolve(@NotNull XmlTag tag, @NotNull XmlFile[] files, @Nullable String stylesheetName) {
    // Declarations come in source order: markup files as given, stylesheets in link order,
    // rulesets as written. They are not sorted by specificity.
    List<CssDeclaration> result = new ArrayList<>();
    for (XmlFile file : files) {
      for (StylesheetFile stylesheetFile : resolveStyleSheets(file, tag)) {
        // The name is compared by suffix, so "css/main.css" selects a file named "main.css".
        if (stylesheetName != null && !stylesheetName.endsWith(stylesheetFile.getName())) continue;
        CssStylesheet stylesheet = stylesheetFile.getStylesheet();
        if (stylesheet == null) continue;
        for (CssRuleset ruleset : stylesheet.getRulesets()) {
          if (matches(ruleset, tag) && ruleset.getBlock() != null) {
            for (CssDeclaration declaration : ruleset.getBlock().getDeclarations()) {
              result.add(declaration);
            }
          }
        }
      }
    }
    // When a stylesheet name is given, the inline style is left out.
    if (stylesheetName == null) {
      // the inline style of the tag comes last and wins
      for (CssDeclaration declaration : CssUtil.getCssDeclarationsDefinedForTag(tag)) {
        result.add(declaration);
      }
    }
    return result.toArray(CssDeclaration.EMPTY_ARRAY);
  }
}
