/*
 * Allows comments in JSON only for files of the tsconfig file type. For a comment in any other
 * JSON file, this override returns false.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.json.codeinsight.JsonStandardComplianceProvider;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class TypeScriptConfigComplianceProvider extends JsonStandardComplianceProvider {

  public boolean isCommentAllowed(@NotNull PsiComment comment) {
    PsiFile file = comment.getContainingFile();
    // The check is on the containing file's type, not its name.
    return file.getFileType() instanceof TypeScriptConfigFileType;
  }
}
