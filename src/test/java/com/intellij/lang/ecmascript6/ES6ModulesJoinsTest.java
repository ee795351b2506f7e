package com.intellij.lang.ecmascript6;

import com.intellij.codeInsight.daemon.ReferenceImporter;
import com.intellij.codeInsight.editorActions.CopyPastePostProcessor;
import com.intellij.lang.ecmascript6.actions.ES6GenerateIndexAction;
import com.intellij.lang.ecmascript6.editor.ES6CopyPasteProcessor;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.typescript.psi.TypeScriptReferenceImporter;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import example.HostExample;
import example.RegisteredActions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ES6ModulesJoinsTest {
  @TempDir
  Path dir;

  @Test
  void copyingCodeRecordsTheImportsItUses() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile a = file(host, "a.ts", "export function greet(name: string) { return name; }\n");
    String text = "import {greet} from \"./a\";\ngreet(\"you\");\n";
    PsiFile b = file(host, "b.ts", text);
    CopyPastePostProcessor<?> processor = registered("com.intellij.copyPastePostProcessor", ES6CopyPasteProcessor.class);
    int start = text.indexOf("greet(");
    List<?> data = processor.collectTransferableData(b, editor(host, text), new int[]{start}, new int[]{text.length()});
    ES6ImportPsiUtil.CreateImportExportInfo greet =
      new ES6ImportPsiUtil.CreateImportExportInfo("greet", "greet", ES6ImportPsiUtil.ImportExportType.SPECIFIER);
    assertEquals(List.of(new ES6CopyPasteProcessor.ImportedElement(a.getVirtualFile().getPath(), greet, false)),
                 ((ES6CopyPasteProcessor.ES6ImportsTransferableData)data.get(0)).getImportedElements());
  }

  @Test
  void theReferenceImporterImportsNothingWithoutACandidateFromTheIndexes() throws Exception {
    HostExample host = HostExample.loaded();
    String text = "greet(\"you\");\n";
    PsiFile file = file(host, "b.ts", text);
    ReferenceImporter importer = registered("com.intellij.referenceImporter", TypeScriptReferenceImporter.class);
    Editor editor = editor(host, text);
    editor.getCaretModel().moveToOffset(2);
    assertFalse(importer.autoImportReferenceAtCursor(editor, file));
    assertEquals(text, file.getText());
  }

  @Test
  void generateIndexCreatesTheIndexFileOfTheChosenFolder() throws Exception {
    Files.writeString(dir.resolve("c.js"), "module.exports = {x: 1};\n");
    Map<String, Object> data = new HashMap<>();
    data.put(CommonDataKeys.PROJECT.getName(), HostExample.loaded().open(dir));
    data.put(CommonDataKeys.VIRTUAL_FILE_ARRAY.getName(), new VirtualFile[]{LocalFileSystem.getInstance().findFileByIoFile(dir.toFile())});
    AnAction action = RegisteredActions.inGroup("ProjectViewPopupMenu").stream().filter(ES6GenerateIndexAction.class::isInstance).findFirst().orElseThrow();
    action.actionPerformed(new AnActionEvent(null, data::get, "ProjectViewPopup", new Presentation()));
    assertTrue(Files.exists(dir.resolve("index.js")));
  }

  private PsiFile file(HostExample host, String name, String text) throws Exception {
    Path path = Files.writeString(dir.resolve(name), text);
    return PsiManager.getInstance(host.getProject()).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
  }

  private static Editor editor(HostExample host, String text) {
    EditorFactory factory = EditorFactory.getInstance();
    return factory.createEditor(factory.createDocument(text), host.getProject());
  }

  @SuppressWarnings("unchecked")
  private static <T> T registered(String epName, Class<?> aClass) {
    return (T)ExtensionPointName.create(epName).getExtensionList().stream().filter(aClass::isInstance).findFirst().orElseThrow();
  }
}
