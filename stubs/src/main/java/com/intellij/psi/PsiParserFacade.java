// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;

/**
 * Makes single elements, such as comments, by parsing text.
 */
public class PsiParserFacade {
  private final Project myProject;

  protected PsiParserFacade(@NotNull Project project) {
    myProject = project;
  }

  /** The accessor of the project's facade. */
  public static final class SERVICE {
    private SERVICE() {
    }

    @NotNull
    public static PsiParserFacade getInstance(@NotNull Project project) {
      return new PsiParserFacade(project);
    }
  }

  @NotNull
  public PsiComment createLineOrBlockCommentFromText(@NotNull Language language, @NotNull String text) throws IncorrectOperationException {
    // Parses the text as given, while the IDE first wraps it in the language's comment prefix.
    PsiFile file = PsiFileFactory.getInstance(myProject).createFileFromText("_Dummy_", language, text);
    PsiComment comment = file == null ? null : PsiTreeUtil.findChildOfType(file, PsiComment.class);
    if (comment == null) throw new IncorrectOperationException("Not a comment: " + text);
    return comment;
  }
}
