// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.FileASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.CharTableImpl;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.CharTable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The root node of a file; its element is the file.
 */
public class FileElement extends LazyParseableElement implements FileASTNode {
  private final CharTable myCharTable = new CharTableImpl();
  private PsiElement myFile;

  public FileElement(@NotNull IElementType type, @Nullable CharSequence text) {
    super(type, text);
  }

  @Override
  @NotNull
  public CharTable getCharTable() {
    return myCharTable;
  }

  @Override
  public PsiElement getPsi() {
    return myFile;
  }

  @Override
  public void setPsi(@NotNull PsiElement psi) {
    myFile = psi;
  }

  @Override
  @NotNull
  public Object clone() {
    FileElement clone = (FileElement)super.clone();
    clone.myFile = null;
    return clone;
  }
}
