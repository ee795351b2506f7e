// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.lang.html.HTMLLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Makes XML elements by parsing text.
 */
public class XmlElementFactory {
  private final Project myProject;

  protected XmlElementFactory(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public static XmlElementFactory getInstance(@NotNull Project project) {
    // A new factory per call in this stub, while the platform gives the project's one shared
    // service.
    return new XmlElementFactory(project);
  }

  @NotNull
  public XmlTag createHTMLTagFromText(@NotNull @NonNls String text) throws IncorrectOperationException {
    PsiFile file = PsiFileFactory.getInstance(myProject).createFileFromText("dummy.html", HTMLLanguage.INSTANCE, text);
    XmlTag tag = file == null ? null : PsiTreeUtil.findChildOfType(file, XmlTag.class);
    if (tag == null) throw new IncorrectOperationException("Not a tag: " + text);
    return tag;
  }
}
