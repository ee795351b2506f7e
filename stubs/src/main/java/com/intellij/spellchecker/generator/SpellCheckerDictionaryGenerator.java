// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.spellchecker.generator;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.spellchecker.inspections.PlainTextSplitter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Collects the words of the files of some folders and writes them, sorted, into one dictionary per folder
 * (&lt;output folder&gt;/&lt;name&gt;.dic).
 */
public class SpellCheckerDictionaryGenerator {
  private final Project myProject;
  private final String myDefaultDictName;
  private final String myOutputFolder;
  private final Map<String, VirtualFile> myFolders = new LinkedHashMap<>();

  public SpellCheckerDictionaryGenerator(@NotNull Project project, @NotNull String outputFolder, @NotNull String defaultDictName) {
    myProject = project;
    myOutputFolder = outputFolder;
    myDefaultDictName = defaultDictName;
  }

  public void addFolder(@NotNull String dictName, @Nullable VirtualFile folder) {
    if (folder != null) {
      myFolders.put(dictName, folder);
    }
  }

  public void generate() {
    for (Map.Entry<String, VirtualFile> entry : myFolders.entrySet()) {
      HashSet<String> seenNames = new HashSet<>();
      processFolder(entry.getValue(), seenNames);
      write(entry.getKey(), seenNames);
    }
  }

  private void processFolder(@NotNull VirtualFile folder, @NotNull HashSet<String> seenNames) {
    for (VirtualFile child : folder.getChildren()) {
      if (child.isDirectory()) {
        processFolder(child, seenNames);
        continue;
      }
      PsiFile file = PsiManager.getInstance(myProject).findFile(child);
      if (file != null) {
        processFile(file, seenNames);
      }
    }
  }

  /**
   * Collects the words of the file; by default the words of its leaves.
   */
  protected void processFile(PsiFile file, HashSet<String> seenNames) {
    processLeafsNames(file, seenNames);
  }

  /**
   * Adds the words of the texts of the leaves under the element.
   */
  protected void processLeafsNames(@NotNull PsiElement element, @NotNull HashSet<String> seenNames) {
    PsiElement child = element.getFirstChild();
    if (child == null) {
      String text = element.getText();
      if (text != null) {
        PlainTextSplitter.getInstance().split(text, new TextRange(0, text.length()),
                                              range -> addSeenWord(seenNames, range.substring(text), element.getLanguage()));
      }
      return;
    }
    for (; child != null; child = child.getNextSibling()) {
      processLeafsNames(child, seenNames);
    }
  }

  /**
   * Adds the word in lower case; words shorter than three letters are left out.
   */
  protected void addSeenWord(HashSet<String> seenNames, String word, Language language) {
    if (word.length() >= 3) {
      seenNames.add(word.toLowerCase(Locale.ROOT));
    }
  }

  private void write(@NotNull String dictName, @NotNull HashSet<String> words) {
    List<String> sorted = new ArrayList<>(words);
    sorted.sort(null);
    Path path = Paths.get(myOutputFolder, (dictName.isEmpty() ? myDefaultDictName : dictName) + ".dic");
    try {
      Files.createDirectories(path.getParent());
      Files.write(path, sorted, StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
