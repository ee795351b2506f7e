/*
 * A quick fix that adds the file holding a declaration to the tsconfig.json governing the file
 * where the fix is offered. isAvailable requires both the declaration's file and that config.
 * invoke edits the config's document text directly: it appends a quoted path to an existing
 * "include" or "files" array, or else inserts a new "files" property at the start of the root
 * object. It then commits the document, inside a write action.
 */
package com.intellij.lang.typescript.intentions;

import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * For a declaration that the tsconfig.json of the using file does not compile, adds the file of the
 * declaration to the "files" list of that config (or to its "include" list when it has one).
 */
public class TypeScriptAddFileToConfigFix extends LocalQuickFixOnPsiElement {
  /**
   * A smart pointer keeps finding the declaration across edits; when it is gone, getElement gives
   * null and the fix is no longer available.
   */
  @NotNull private final SmartPsiElementPointer<JSElement> myDeclaration;

  /**
   * @param declaration the element the config does not include
   * @param fixTarget   the place that uses it, whose config is changed
   */
  public TypeScriptAddFileToConfigFix(@NotNull JSElement declaration, @NotNull PsiElement fixTarget) {
    super(fixTarget);
    myDeclaration = SmartPointerManager.getInstance(declaration.getProject()).createSmartPsiElementPointer(declaration);
  }

  @Nls
  @NotNull
  @Override
  public String getText() {
    return "Add file to tsconfig.json";
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    return getText();
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    return getDeclarationFile() != null && TypeScriptConfigUtil.getConfigForPsiFile(file) != null;
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    VirtualFile declarationFile = getDeclarationFile();
    TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(file);
    // Both are looked up again at invocation, and if either is missing nothing is changed.
    if (declarationFile == null || config == null) return;
    PsiFile configFile = PsiManager.getInstance(project).findFile(config.getConfigFile());
    if (!(configFile instanceof JsonFile)) return;
    JsonValue topLevel = ((JsonFile)configFile).getTopLevelValue();
    // Only a JSON config whose top-level value is an object is edited.
    if (!(topLevel instanceof JsonObject)) return;
    Document document = PsiDocumentManager.getInstance(project).getDocument(configFile);
    if (document == null) return;

    // Relative to the config folder with '/' separators, e.g. "src/a.ts"; when there is no
    // relative path, the absolute path is used instead.
    String path = VfsUtilCore.findRelativePath(config.getConfigDirectory(), declarationFile, '/');
    if (path == null) path = declarationFile.getPath();
    String literal = "\"" + path + "\"";

    JsonObject root = (JsonObject)topLevel;
    // "include" is used only when the config has an include list and no files list. If the chosen
    // property is absent or is not an array, list is null.
    JsonArray list = findList(root, config.hasIncludesList() && !config.hasFilesList() ? TypeScriptConfig.INCLUDES_PROPERTY : TypeScriptConfig.FILES_PROPERTY);
    if (list != null) {
      List<JsonValue> values = list.getValueList();
      if (values.isEmpty()) {
        // An empty array "[]" gets the literal right after its opening bracket, e.g. ["src/a.ts"].
        document.insertString(list.getTextRange().getStartOffset() + 1, literal);
      }
      else {
        // Inserted after the last element with a leading comma, e.g. ["a.ts"] becomes ["a.ts",
        // "src/b.ts"].
        document.insertString(values.get(values.size() - 1).getTextRange().getEndOffset(), ", " + literal);
      }
    }
    else {
      // The new property goes right after the opening brace, so a trailing comma is needed only
      // when other properties follow it.
      String separator = root.getPropertyList().isEmpty() ? "" : ",";
      document.insertString(root.getTextRange().getStartOffset() + 1,
                            "\n  \"" + TypeScriptConfig.FILES_PROPERTY + "\": [" + literal + "]" + separator);
    }
    // Commits the text changes so the PSI matches the document again.
    PsiDocumentManager.getInstance(project).commitDocument(document);
  }

  @Override
  public boolean startInWriteAction() {
    return true;
  }

  @Nullable
  private VirtualFile getDeclarationFile() {
    JSElement declaration = myDeclaration.getElement();
    PsiFile file = declaration != null ? declaration.getContainingFile() : null;
    return file != null ? file.getOriginalFile().getVirtualFile() : null;
  }

  @Nullable
  private static JsonArray findList(@NotNull JsonObject root, @NotNull String name) {
    JsonProperty property = root.findProperty(name);
    JsonValue value = property != null ? property.getValue() : null;
    return value instanceof JsonArray ? (JsonArray)value : null;
  }
}
