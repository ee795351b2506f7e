/*
 * Checks two TypeScript module extensions as the host registers them. The copy-paste processor
 * must record which imports a copied range relies on, and the reference importer must leave a file
 * untouched when it has nothing to import. Each test writes real .ts files into a temporary
 * folder, so they are read through the local file system and the PSI manager. It then opens a
 * separate editor on the same text and hands that editor to the extension.
 */
package com.intellij.lang.ecmascript6;

import com.intellij.codeInsight.daemon.ReferenceImporter;
import com.intellij.codeInsight.editorActions.CopyPastePostProcessor;
import com.intellij.lang.ecmascript6.editor.ES6CopyPasteProcessor;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.typescript.psi.TypeScriptReferenceImporter;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class ES6ModulesJoinsTest {
  @TempDir
  Path dir;

  @Test
  void copyingCodeRecordsTheImportsItUses() throws Exception {
    HostExample host = HostExample.loaded();
    // a.ts is written first so that the import in b.ts can resolve to a file on disk; its path is
    // the one the recorded element must carry.
    PsiFile a = file(host, "a.ts", "export function greet(name: string) { return name; }\n");
    String text = "import {greet} from \"./a\";\ngreet(\"you\");\n";
    PsiFile b = file(host, "b.ts", text);
    CopyPastePostProcessor<?> processor = registered("com.intellij.copyPastePostProcessor", ES6CopyPasteProcessor.class);
    // The selection starts at the call and leaves the import statement out. Here start is 27 and
    // the text length is 41, so the range is [27, 41): the processor has to reach the import
    // through the greet reference inside it.
    int start = text.indexOf("greet(");
    // Start and end offsets are parallel arrays with one entry per selected range; here there is a
    // single range.
    List<?> data = processor.collectTransferableData(b, editor(host, text), new int[]{start}, new int[]{text.length()});
    ES6ImportPsiUtil.CreateImportExportInfo greet =
      new ES6ImportPsiUtil.CreateImportExportInfo("greet", "greet", ES6ImportPsiUtil.ImportExportType.SPECIFIER);
    // Exactly one imported element is expected: greet under both its exported and local name,
    // imported as a specifier, tied to the path of a.ts.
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
    // Offset 2 puts the caret inside the identifier greet.
    editor.getCaretModel().moveToOffset(2);
    // No file declares greet, so the importer must return false and the file text must stay
    // exactly as written.
    assertFalse(importer.autoImportReferenceAtCursor(editor, file));
    assertEquals(text, file.getText());
  }

  private PsiFile file(HostExample host, String name, String text) throws Exception {
    Path path = Files.writeString(dir.resolve(name), text);
    // The text is written under the temporary folder and read back as a PSI file through the local
    // file system.
    return PsiManager.getInstance(host.getProject()).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
  }

  /**
   * The editor gets a fresh document holding the same text, not the file's own document; caret
   * offsets fit the file only because the two texts are equal.
   */
  private static Editor editor(HostExample host, String text) {
    EditorFactory factory = EditorFactory.getInstance();
    return factory.createEditor(factory.createDocument(text), host.getProject());
  }

  @SuppressWarnings("unchecked")
  private static <T> T registered(String epName, Class<?> aClass) {
    // Returns the first extension of the named point that is an instance of the class, cast
    // unchecked to the caller's type; orElseThrow fails the test when none is registered.
    return (T)ExtensionPointName.create(epName).getExtensionList().stream().filter(aClass::isInstance).findFirst().orElseThrow();
  }
}
