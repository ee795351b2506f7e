// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInspection;

import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Suppression of inspections by "noinspection" comments: a line comment "//noinspection Id1,Id2" just before a statement
 * suppresses those inspections in it ("ALL" suppresses every inspection).
 */
public final class SuppressionUtil {
  private static final String ALL = "ALL";
  private static final String COMMON_SUPPRESS_REGEXP = "\\s*noinspection\\s+([a-zA-Z_0-9.-]+(\\s*,\\s*[a-zA-Z_0-9.-]+)*)\\s*\\w*";
  public static final Pattern SUPPRESS_IN_LINE_COMMENT_PATTERN = Pattern.compile("//" + COMMON_SUPPRESS_REGEXP + ".*");

  private SuppressionUtil() {
  }

  public static boolean isSuppressedInStatement(@NotNull PsiElement place,
                                                @NotNull String toolId,
                                                @NotNull Class<? extends PsiElement> statementClass) {
    return getStatementToolSuppressedIn(place, toolId, statementClass, SUPPRESS_IN_LINE_COMMENT_PATTERN) != null;
  }

  /**
   * The comment before the statement (of the class) holding the place that suppresses the tool there, or null.
   */
  @Nullable
  public static PsiElement getStatementToolSuppressedIn(@NotNull PsiElement place,
                                                        @NotNull String toolId,
                                                        @NotNull Class<? extends PsiElement> statementClass,
                                                        @NotNull Pattern suppressInLineCommentPattern) {
    PsiElement statement = PsiTreeUtil.getNonStrictParentOfType(place, statementClass);
    if (statement == null) {
      return null;
    }
    PsiElement prev = statement.getPrevSibling();
    while (prev instanceof PsiWhiteSpace) {
      prev = prev.getPrevSibling();
    }
    if (prev instanceof PsiComment) {
      String text = prev.getText();
      Matcher matcher = text == null ? null : suppressInLineCommentPattern.matcher(text);
      if (matcher != null && matcher.matches() && isInspectionToolIdMentioned(matcher.group(1), toolId)) {
        return prev;
      }
    }
    return null;
  }

  /**
   * Whether the tool was suppressed at the place; the tool decides where it is suppressed.
   */
  public static boolean inspectionResultSuppressed(@NotNull PsiElement place, @NotNull LocalInspectionTool tool) {
    return tool.isSuppressedFor(place);
  }

  private static boolean isInspectionToolIdMentioned(@NotNull String inspectionsList, @NotNull String inspectionToolID) {
    for (String id : inspectionsList.split("[, ]")) {
      String trimmed = id.trim();
      if (trimmed.equals(inspectionToolID) || trimmed.equals(ALL)) {
        return true;
      }
    }
    return false;
  }
}
