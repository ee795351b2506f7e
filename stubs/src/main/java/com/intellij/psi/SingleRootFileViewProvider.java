// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.file.PsiBinaryFileImpl;
import com.intellij.psi.impl.source.PsiPlainTextFileImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The view of a file that holds one language: one tree, made by the language's parser definition.
 */
public class SingleRootFileViewProvider extends UserDataHolderBase implements FileViewProvider {
  private final PsiManager myManager;
  private final VirtualFile myVirtualFile;
  private final boolean myEventSystemEnabled;
  private final Language myBaseLanguage;
  private CharSequence myContents;
  private PsiFile myPsiFile;

  public SingleRootFileViewProvider(@NotNull PsiManager manager, @NotNull VirtualFile virtualFile) {
    this(manager, virtualFile, true);
  }

  public SingleRootFileViewProvider(@NotNull PsiManager manager, @NotNull VirtualFile virtualFile, boolean eventSystemEnabled) {
    this(manager, virtualFile, eventSystemEnabled, calcBaseLanguage(virtualFile));
  }

  public SingleRootFileViewProvider(@NotNull PsiManager manager,
                                    @NotNull VirtualFile virtualFile,
                                    boolean eventSystemEnabled,
                                    @NotNull Language language) {
    myManager = manager;
    myVirtualFile = virtualFile;
    myEventSystemEnabled = eventSystemEnabled;
    myBaseLanguage = language;
  }

  @NotNull
  private static Language calcBaseLanguage(@NotNull VirtualFile file) {
    FileType fileType = FileTypeRegistry.getInstance().getFileTypeByFileName(file.getName());
    return fileType instanceof LanguageFileType ? ((LanguageFileType)fileType).getLanguage() : PlainTextLanguage.INSTANCE;
  }

  /**
   * In this stub no file counts as too large. The IDE's class compares the file's length with its
   * content-loading limit.
   */
  public static boolean isTooLargeForContentLoading(@NotNull VirtualFile vFile) {
    return false;
  }

  /**
   * Empty body in this stub. The IDE's class marks the file so that the size limit is no longer
   * applied to it.
   */
  public static void doNotCheckFileSizeLimit(@NotNull VirtualFile vFile) {
  }

  @Override
  @NotNull
  public PsiManager getManager() {
    return myManager;
  }

  @Override
  @Nullable
  public Document getDocument() {
    PsiFile file = getPsi(getBaseLanguage());
    return file == null ? null : PsiDocumentManager.getInstance(myManager.getProject()).getDocument(file);
  }

  @Override
  @NotNull
  public CharSequence getContents() {
    if (myContents == null) {
      try {
        myContents = new String(myVirtualFile.contentsToByteArray(), StandardCharsets.UTF_8);
      }
      catch (IOException e) {
        myContents = "";
      }
    }
    return myContents;
  }

  @Override
  @NotNull
  public VirtualFile getVirtualFile() {
    return myVirtualFile;
  }

  @Override
  @NotNull
  public Language getBaseLanguage() {
    return myBaseLanguage;
  }

  @Override
  @NotNull
  public Set<Language> getLanguages() {
    return Collections.singleton(getBaseLanguage());
  }

  @Override
  @Nullable
  public PsiFile getPsi(@NotNull Language target) {
    if (target != getBaseLanguage()) return null;
    synchronized (this) {
      if (myPsiFile == null) {
        myPsiFile = createFile(target);
      }
      return myPsiFile;
    }
  }

  /** Makes the provider answer with the given file from now on. */
  public void forceCachedPsi(@NotNull PsiFile psiFile) {
    synchronized (this) {
      myPsiFile = psiFile;
    }
  }

  /** The file of the language's parser definition; a file of plain text or of a type without a language is a binary or plain-text one. */
  @Nullable
  protected PsiFile createFile(@NotNull Language lang) {
    ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(lang);
    if (definition == null && lang == PlainTextLanguage.INSTANCE) {
      return getFileType().isBinary() ? new PsiBinaryFileImpl(this) : new PsiPlainTextFileImpl(this);
    }
    return definition == null ? null : definition.createFile(this);
  }

  @Override
  @NotNull
  public List<PsiFile> getAllFiles() {
    PsiFile file = getPsi(getBaseLanguage());
    return file == null ? Collections.emptyList() : Collections.singletonList(file);
  }

  @Override
  public boolean isEventSystemEnabled() {
    return myEventSystemEnabled;
  }

  @Override
  public boolean isPhysical() {
    return isEventSystemEnabled();
  }

  @Override
  @NotNull
  public FileType getFileType() {
    return myVirtualFile.getFileType();
  }

  @Override
  public long getModificationStamp() {
    return 0;
  }

  @Override
  @Nullable
  public PsiElement findElementAt(int offset) {
    return findElementAt(offset, getBaseLanguage());
  }

  @Override
  @Nullable
  public PsiReference findReferenceAt(int offset) {
    PsiFile file = getPsi(getBaseLanguage());
    return file == null ? null : file.findReferenceAt(offset);
  }

  @Override
  @Nullable
  public PsiElement findElementAt(int offset, @NotNull Language language) {
    PsiFile file = getPsi(language);
    return file == null ? null : file.findElementAt(offset);
  }

  @Override
  @Nullable
  public PsiElement findElementAt(int offset, @NotNull Class<? extends Language> lang) {
    if (!lang.isInstance(getBaseLanguage())) return null;
    return findElementAt(offset, getBaseLanguage());
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{myVirtualFile=" + myVirtualFile + "}";
  }
}
