package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.stubs.StubIndexKey;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Doc comments that declare generic parameters (@template), by the qualified name of the class or
 * typedef the parameters belong to.
 */
public class JSGenericsIndex extends StringStubIndexExtension<JSDocComment> {
  public static final StubIndexKey<String, JSDocComment> KEY = StubIndexKey.createIndexKey("js.generics");

  @NotNull
  @Override
  public StubIndexKey<String, JSDocComment> getKey() {
    return KEY;
  }

  @Nullable
  public static List<String> findGenericParameters(@NotNull String qualifiedName, @NotNull PsiFile context) {
    // Searches the file's resolve scope, so comments the file cannot see are not found.
    return findGenericParameters(qualifiedName, JSResolveUtil.getResolveScope(context));
  }

  /**
   * The generic parameters declared for the name, or null when no comment in scope declares any.
   */
  @Nullable
  public static List<String> findGenericParameters(@NotNull String qualifiedName, @NotNull GlobalSearchScope scope) {
    final JSDocComment comment = findGenericParametersComment(qualifiedName, scope);
    return comment != null ? comment.getGenericParameters() : null;
  }

  /**
   * Returns the first comment whose list is not empty; if several are in scope, the index order
   * decides which.
   */
  @Nullable
  public static JSDocComment findGenericParametersComment(@NotNull String qualifiedName, @NotNull GlobalSearchScope scope) {
    // A scope that is not bound to a project (such as the empty scope) has nothing to search.
    final Project project = scope.getProject();
    if (project == null) return null;
    for (JSDocComment comment : StubIndex.getElements(KEY, qualifiedName, project, scope, JSDocComment.class)) {
      // A comment indexed under the name may declare no parameters; such comments are skipped, not
      // returned.
      if (!comment.getGenericParameters().isEmpty()) return comment;
    }
    // Null here is passed on as null by findGenericParameters.
    return null;
  }
}
