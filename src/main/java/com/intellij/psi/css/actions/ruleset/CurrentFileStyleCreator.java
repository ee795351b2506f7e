/*
 * Creates the ruleset inside the file it was built for: a stylesheet file gets it appended to its
 * stylesheet, and a markup file gets a new style element holding it, added to its first head
 * element. It returns the ruleset found in the file after insertion, or null when there is no
 * stylesheet tree or no head.
 */
package com.intellij.psi.css.actions.ruleset;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssElementFactory;
import com.intellij.psi.css.CssRuleset;
import com.intellij.psi.css.CssStylesheet;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds the ruleset to the file the style comes from: to the stylesheet itself, or to a &lt;style&gt;
 * element of the markup file (made in its head when there is none).
 */
public class CurrentFileStyleCreator extends StyleCreator {
  @NotNull private final PsiFile myFile;

  public CurrentFileStyleCreator(@NotNull PsiFile file) {
    myFile = file;
  }

  @NotNull
  @Override
  public String getName() {
    return "Current file";
  }

  @Nullable
  @Override
  protected CssRuleset createRuleset(@NotNull Project project, @NotNull String selector, @NotNull CssDeclaration[] declarations) {
    if (myFile instanceof StylesheetFile) {
      CssStylesheet stylesheet = ((StylesheetFile)myFile).getStylesheet();
      if (stylesheet == null) return null;
      // The ruleset is built in the file's own language, so dialect syntax is parsed the same way
      // as the rest of the file.
      return stylesheet.addRuleset(CssElementFactory.getInstance(project)
                                     .createRuleset(selector, declarationsText(declarations), myFile.getLanguage()));
    }
    XmlTag head = null;
    // The first tag named head, in any letter case, is taken; a markup file without one gets no
    // style.
    for (XmlTag tag : PsiTreeUtil.findChildrenOfType(myFile, XmlTag.class)) {
      if ("head".equalsIgnoreCase(tag.getLocalName())) {
        head = tag;
        break;
      }
    }
    if (head == null) return null;
    XmlTag style = XmlElementFactory.getInstance(project)
      .createHTMLTagFromText("<style>\n" + selector + " {" + declarationsText(declarations) + "}\n</style>");
    // add returns the tag as placed in the tree, so the ruleset is searched for in it rather than
    // in the template tag.
    XmlTag added = (XmlTag)head.add(style);
    return PsiTreeUtil.findChildOfType(added, CssRuleset.class);
  }
}
