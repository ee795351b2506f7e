// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.testFramework.LightVirtualFile;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Makes files from text, in the view provider that the factory registered for their language makes, parsed with
 * the parser definition registered for the provider's language.
 */
public class PsiFileFactory {
  private static final Map<Project, PsiFileFactory> ourInstances = new WeakHashMap<>();

  private final PsiManager myManager;

  protected PsiFileFactory(@NotNull PsiManager manager) {
    myManager = manager;
  }

  @NotNull
  public static PsiFileFactory getInstance(@NotNull Project project) {
    synchronized (ourInstances) {
      return ourInstances.computeIfAbsent(project, p -> new PsiFileFactory(PsiManager.getInstance(p)));
    }
  }

  @Nullable
  public PsiFile createFileFromText(@NotNull String name, @NotNull Language language, @NotNull CharSequence text) {
    return createFileFromText(name, language, text, true, true);
  }

  /**
   * markAsCopy is ignored in this stub. In the IDE it marks the new file as a copy.
   */
  @Nullable
  public PsiFile createFileFromText(@NotNull String name,
                                    @NotNull Language language,
                                    @NotNull CharSequence text,
                                    boolean eventSystemEnabled,
                                    boolean markAsCopy) {
    LanguageFileType fileType = language.getAssociatedFileType();
    LightVirtualFile virtualFile = new LightVirtualFile(name, fileType, text);
    return createFile(virtualFile, language, eventSystemEnabled);
  }

  @NotNull
  public PsiFile createFileFromText(@NonNls @NotNull String name, @NotNull FileType fileType, @NotNull CharSequence text) {
    return createFileFromText(name, fileType, text, 0, false);
  }

  /**
   * modificationStamp is ignored in this stub, so the file's virtual file does not get it. In the
   * IDE the stamp is given to the new light virtual file.
   */
  @NotNull
  public PsiFile createFileFromText(@NonNls @NotNull String name,
                                    @NotNull FileType fileType,
                                    @NotNull CharSequence text,
                                    long modificationStamp,
                                    boolean eventSystemEnabled) {
    Language language = fileType instanceof LanguageFileType ? ((LanguageFileType)fileType).getLanguage() : PlainTextLanguage.INSTANCE;
    LightVirtualFile virtualFile = new LightVirtualFile(name, fileType, text);
    PsiFile file = createFile(virtualFile, language, eventSystemEnabled);
    if (file == null) throw new IllegalStateException("No parser definition for " + language);
    return file;
  }

  @Nullable
  public PsiFile createFileFromText(@NotNull Language language, @NotNull CharSequence text) {
    return createFileFromText("foo.bar", language, text);
  }

  @Nullable
  private PsiFile createFile(@NotNull LightVirtualFile virtualFile, @NotNull Language language, boolean eventSystemEnabled) {
    // the language's factory may give the file another language (a JavaScript file its dialect)
    FileViewProvider viewProvider = myManager.createViewProvider(virtualFile, language, eventSystemEnabled);
    return viewProvider.getPsi(viewProvider.getBaseLanguage());
  }
}
