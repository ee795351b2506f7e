/*
 * Reference comments are found by matching their text against a regular expression, and the quoted
 * path is resolved against the containing file. The project file index then tells whether the
 * target lies outside both content and libraries. checkReferences reports on one comment through
 * an annotation holder, getOutOfProjectReferences collects targets over a file's top-level
 * children, and hasOutOfProjectReferences builds on it. The private constructor leaves INSTANCE as
 * the one shared object.
 */
package com.intellij.lang.typescript.psi;

import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.typescript.TypeScriptSettings;
import com.intellij.lang.typescript.intentions.TypeScriptReferencesLibraryFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptReferencePathValidatorImpl implements TypeScriptReferencePathValidator {
  public static final TypeScriptReferencePathValidatorImpl INSTANCE = new TypeScriptReferencePathValidatorImpl();

  /**
   * Group 1 captures the opening quote and the backreference \1 requires the same closing quote,
   * so group 2 is the path alone. For example, /// <reference path='a.d.ts'/> gives group 2 =
   * a.d.ts.
   */
  private static final Pattern REFERENCE_PATH = Pattern.compile("^///\\s*<reference\\s+path\\s*=\\s*(['\"])([^'\"]*)\\1");

  private TypeScriptReferencePathValidatorImpl() {
  }

  @Override
  public void checkReferences(@NotNull PsiComment comment, @NotNull AnnotationHolder holder, boolean checkTypes) {
    final TextRange pathRange = getPathRange(comment);
    if (pathRange == null) return;
    final String path = pathRange.substring(comment.getText());
    final PsiFile file = comment.getContainingFile();
    // The path range is relative to the comment text, so it is shifted by the comment's start
    // offset to give a range in the file for the annotation.
    final TextRange range = pathRange.shiftRight(comment.getTextRange().getStartOffset());
    final VirtualFile target = TypeScriptUtil.findFileByReferencePath(file, path);
    if (target == null) {
      // An unresolved path is reported only when the project settings enable reference path
      // checks, and in either case nothing further is checked.
      if (TypeScriptSettings.getSettings(comment.getProject()).isCheckReferencePaths()) {
        holder.createErrorAnnotation(range, JSBundle.message("typescript.reference.path.file.not.found", path));
      }
      return;
    }
    if (checkTypes && isOutOfProject(comment.getProject(), target)) {
      holder.createWarningAnnotation(range, JSBundle.message("typescript.reference.path.outside.project", path))
        .registerFix(new TypeScriptReferencesLibraryFix(comment));
    }
  }

  @NotNull
  @Override
  public Collection<VirtualFile> getOutOfProjectReferences(@NotNull JSFile file) {
    final Set<VirtualFile> result = new LinkedHashSet<>();
    // Only direct children of the file are scanned, so reference comments nested in other elements
    // are not collected. The LinkedHashSet drops duplicate targets and keeps the order of first
    // appearance.
    for (PsiElement child = file.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (!(child instanceof PsiComment)) continue;
      final TextRange pathRange = getPathRange((PsiComment)child);
      if (pathRange == null) continue;
      final VirtualFile target = TypeScriptUtil.findFileByReferencePath(file, pathRange.substring(child.getText()));
      if (target != null && isOutOfProject(file.getProject(), target)) {
        result.add(target);
      }
    }
    return result;
  }

  @Override
  public boolean hasOutOfProjectReferences(@NotNull JSFile file) {
    return !getOutOfProjectReferences(file).isEmpty();
  }

  /**
   * The range of the path within the text of a reference comment, or null if the comment is none.
   */
  @Nullable
  private static TextRange getPathRange(@NotNull PsiComment comment) {
    final Matcher matcher = REFERENCE_PATH.matcher(comment.getText());
    return matcher.find() ? new TextRange(matcher.start(2), matcher.end(2)) : null;
  }

  private static boolean isOutOfProject(@NotNull Project project, @NotNull VirtualFile file) {
    final ProjectFileIndex fileIndex = ProjectFileIndex.getInstance(project);
    return !fileIndex.isInContent(file) && !fileIndex.isInLibrary(file);
  }
}
