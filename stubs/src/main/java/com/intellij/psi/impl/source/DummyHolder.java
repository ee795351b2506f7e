// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SingleRootFileViewProvider;
import com.intellij.psi.TokenType;
import com.intellij.psi.impl.source.tree.FileElement;
import com.intellij.testFramework.LightVirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The file that a copy of an element lives in: of the element's language and with the element's context, so that
 * the copy is parsed and resolved as where it was copied from.
 */
public class DummyHolder extends PsiFileImpl {
  private final Language myLanguage;
  private final PsiElement myContext;
  private final FileElement myTreeElement = new FileElement(TokenType.DUMMY_HOLDER, null);

  public DummyHolder(@NotNull PsiManager manager, @NotNull Language language, @Nullable PsiElement context) {
    super(TokenType.DUMMY_HOLDER, TokenType.DUMMY_HOLDER,
          new SingleRootFileViewProvider(manager, new LightVirtualFile("DummyHolder"), false, language));
    myLanguage = language;
    myContext = context;
    myTreeElement.setPsi(this);
  }

  @Override
  @NotNull
  public FileElement calcTreeElement() {
    return myTreeElement;
  }

  @Override
  public FileElement getTreeElement() {
    return myTreeElement;
  }

  @Override
  @NotNull
  public Language getLanguage() {
    return myLanguage;
  }

  @Override
  public PsiElement getContext() {
    return myContext;
  }

  /** The file type of the holder's language, or of the language that it is a dialect of. */
  @Override
  @NotNull
  public FileType getFileType() {
    for (Language language = myLanguage; language != null; language = language.getBaseLanguage()) {
      FileType fileType = language.getAssociatedFileType();
      if (fileType != null) return fileType;
    }
    return PlainTextFileType.INSTANCE;
  }
}
