/*
 * Detects Flow-marked JavaScript files. One check asks a JS file for its flow flag, another tests
 * whether a comment's text contains the marker, and the finder uses that test to find a matching
 * top-level comment.
 */
package com.intellij.lang.javascript.flow;

import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSAnnotation {

  public static final String TEXT = "@flow";

  private FlowJSAnnotation() {
  }

  public static boolean hasFlowAnnotation(@NotNull PsiFile file) {
    return file instanceof JSFile && ((JSFile)file).hasFlowFlag();
  }

  public static boolean isFlowComment(@Nullable PsiComment element) {
    // A substring match, so any comment whose text contains the marker counts, whatever else it
    // says.
    return element != null && element.getText().contains(TEXT);
  }

  @Nullable
  public static PsiComment findFlowFlagComment(@NotNull PsiFile file) {
    return JSPsiImplUtils.findTopLevelComment(file, FlowJSAnnotation::isFlowComment);
  }
}
