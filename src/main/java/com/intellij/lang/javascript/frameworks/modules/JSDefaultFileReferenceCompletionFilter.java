/*
 * Filters file-system items offered in path completion. It hides names starting with a dot and
 * directories named in JSLibraryUtil.LIBRARY_DIR_NAMES. It also hides directories sitting directly
 * inside node_modules/@types, a rule subclasses can disable, and the item backed by the filter's
 * own file.
 */
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ArrayUtil;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class JSDefaultFileReferenceCompletionFilter implements Condition<PsiFileSystemItem> {
  protected final @Nullable VirtualFile myFile;

  public JSDefaultFileReferenceCompletionFilter(@Nullable PsiElement element) {
    myFile = PsiUtilCore.getVirtualFile(element);
  }

  @Override
  public boolean value(final PsiFileSystemItem el) {
    String name = el.getName();
    if (StringUtil.startsWithChar(name, '.')) return false;
    if (el.isDirectory()) {
      if (ArrayUtil.contains(name, JSLibraryUtil.LIBRARY_DIR_NAMES)) return false;
      final PsiFileSystemItem parent = el.getParent();
      if (shouldExcludeTypes() && isFromTypesDirectory(parent)) return false;
    }
    // An item whose virtual file equals the one captured at construction is rejected, so the
    // current file is not offered to itself.
    return !Objects.equals(myFile, el.getVirtualFile());
  }

  protected boolean shouldExcludeTypes() {
    return true;
  }

  private static boolean isFromTypesDirectory(@Nullable PsiFileSystemItem parent) {
    if (parent != null && "@types".equals(parent.getName())) {
      PsiFileSystemItem nodeModulesCandidate = parent.getParent();
      return nodeModulesCandidate != null && "node_modules".equals(nodeModulesCandidate.getName());
    }
    return false;
  }
}
