// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Set;

/**
 * The trees of one file: one per language that its text holds.
 */
public interface FileViewProvider extends UserDataHolder {
  @NotNull
  PsiManager getManager();

  @Nullable
  Document getDocument();

  @NotNull
  CharSequence getContents();

  @NotNull
  VirtualFile getVirtualFile();

  @NotNull
  Language getBaseLanguage();

  @NotNull
  Set<Language> getLanguages();

  @Nullable
  PsiFile getPsi(@NotNull Language target);

  @NotNull
  List<PsiFile> getAllFiles();

  boolean isEventSystemEnabled();

  boolean isPhysical();

  @NotNull
  FileType getFileType();

  long getModificationStamp();

  @Nullable
  PsiElement findElementAt(int offset);

  @Nullable
  PsiReference findReferenceAt(int offset);

  @Nullable
  PsiElement findElementAt(int offset, @NotNull Language language);

  @Nullable
  PsiElement findElementAt(int offset, @NotNull Class<? extends Language> lang);
}
