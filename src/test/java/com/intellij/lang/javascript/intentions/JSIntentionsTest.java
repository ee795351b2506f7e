/*
 * Exercises several JavaScript and TypeScript intentions end to end. Each test parses or opens
 * code through HostExample, places a caret with editorAt, looks the intention up with registered,
 * and then checks isAvailable or the file text after invoke. Tests that move code between files
 * write real files to a JUnit temporary folder and open it as a project, so the created file and
 * the rewritten imports can be found through LocalFileSystem and PsiManager. The two helpers at
 * the bottom are package-visible and are shared with other tests in the package.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.javascript.intentions.destructuring.JSPropagateToDestructuringIntention;
import com.intellij.lang.javascript.intentions.destructuring.JSSubsequentIndexingToDestructuringIntention;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JSIntentionsTest {
  @Test
  void joiningTheVariableStatementsAtTheCaret() throws Exception {
    HostExample host = HostExample.loaded();
    String text = """
      var a = 1;
      var b;
      f(a, b);
      """;
    PsiFile file = host.parse("a.js", text);
    // The caret sits on the second declaration, and the expected result folds it into the first
    // statement while keeping the initializer of a and the call after it.
    Editor editor = editorAt(text, text.indexOf("b;"), host.getProject());
    IntentionAction intention = registered(JSJoinVariableStatementsIntention.class);
    assertTrue(intention.isAvailable(host.getProject(), editor, file));
    intention.invoke(host.getProject(), editor, file);
    assertEquals("""
      var a = 1, b;
      f(a, b);
      """, file.getText());
  }

  @Test
  void joiningIsNotOfferedOutsideAVariableStatementNorAcrossKeywords() throws Exception {
    HostExample host = HostExample.loaded();
    String text = """
      var a = 1;
      let b;
      f(a, b);
      """;
    PsiFile file = host.parse("a.js", text);
    IntentionAction intention = registered(JSJoinVariableStatementsIntention.class);
    // var and let differ, so joining is refused at b; the second check puts the caret on the call,
    // which lies in no variable statement.
    assertFalse(intention.isAvailable(host.getProject(), editorAt(text, text.indexOf("b;"), host.getProject()), file));
    assertFalse(intention.isAvailable(host.getProject(), editorAt(text, text.indexOf("f("), host.getProject()), file));
  }

  @Test
  void separatingDigitsGroupsThemByTheKindOfLiteral() throws Exception {
    HostExample host = HostExample.loaded();
    IntentionAction intention = registered(JSSeparateDigitsIntention.class);
    // Map.of gives no iteration order, so each entry gets its own parse. Decimal digits are
    // grouped by three, hex by two and binary by four from the right: 0b101010101 has nine digits
    // and becomes 1_0101_0101. The fraction of 1234567.125 and the BigInt suffix n are left as
    // they are, and 999 and 0o7777 expect their input unchanged.
    Map<String, String> separated = Map.of(
      "1234567.125", "1_234_567.125",
      "0xFFFFFF", "0xFF_FF_FF",
      "0b101010101", "0b1_0101_0101",
      "999", "999",
      "0o7777", "0o7777",
      "1234567n", "1_234_567n",
      "0XABCDEF12", "0XAB_CD_EF_12",
      "0B101010101", "0B1_0101_0101");
    separated.forEach((literal, expected) -> {
      String text = "let n = " + literal + ";";
      PsiFile file = host.parse("a.ts", text);
      Editor editor = editorAt(text, text.indexOf(literal), host.getProject());
      // Availability is not asserted, so a literal for which the intention is not offered still
      // passes as long as its expected text equals the input.
      if (intention.isAvailable(host.getProject(), editor, file)) {
        intention.invoke(host.getProject(), editor, file);
      }
      assertEquals("let n = " + expected + ";", file.getText());
    });
  }

  @Test
  void exportingADestructuringDeclaration() throws Exception {
    HostExample host = HostExample.loaded();
    String text = "const {a} = obj;\n";
    PsiFile file = host.parse("a.es6", text);
    // The caret is on the name inside the pattern, yet the export keyword is prepended to the
    // whole const statement.
    Editor editor = editorAt(text, text.indexOf('a'), host.getProject());
    IntentionAction intention = registered(ES6AddExportModifierIntention.class);
    assertTrue(intention.isAvailable(host.getProject(), editor, file));
    intention.invoke(host.getProject(), editor, file);
    assertEquals("export const {a} = obj;\n", file.getText());
  }

  @Test
  void declaringFieldsIsOfferedInTheConstructorOfAClassOnly() throws Exception {
    HostExample host = HostExample.loaded();
    String text = """
      class Point {
        constructor(x) { this.x = x; }
        move(y) { this.y = y; }
      }
      """;
    PsiFile file = host.parse("a.es6", text);
    IntentionAction intention = registered(JSExplicifyFieldsIntention.class);
    // Only the parameter of the constructor qualifies; the same this-assignment pattern inside the
    // method move is not offered.
    assertTrue(intention.isAvailable(host.getProject(), editorAt(text, text.indexOf("x)"), host.getProject()), file));
    assertFalse(intention.isAvailable(host.getProject(), editorAt(text, text.indexOf("y)"), host.getProject()), file));
  }

  @Test
  void movingAClassToAFileOfItsNameCreatesTheFileNextToItsOwn(@TempDir Path dir) throws Exception {
    HostExample host = HostExample.loaded();
    String text = "export class Circle {}\nexport class Square { side = 1; }\n";
    // The source is written to disk before host.open, so the project sees shapes.ts as a real file
    // and square.ts can be looked up afterwards in the same folder.
    Files.writeString(dir.resolve("shapes.ts"), text);
    Project project = host.open(dir);
    PsiManager manager = PsiManager.getInstance(project);
    PsiFile file = manager.findFile(LocalFileSystem.getInstance().findFileByIoFile(dir.resolve("shapes.ts").toFile()));
    // The editor holds its own document copied from text; its caret offset still matches the file
    // because both hold the same text.
    Editor editor = editorAt(text, text.indexOf("Square"), project);
    IntentionAction intention = registered(JSMoveTypeToFileIntention.class);
    assertTrue(intention.isAvailable(project, editor, file));
    intention.invoke(project, editor, file);
    assertEquals("export class Circle {}", file.getText().strip());
    // The new file is named after the class with a lower-case first letter, Square giving
    // square.ts.
    PsiFile created = manager.findFile(LocalFileSystem.getInstance().findFileByIoFile(dir.resolve("square.ts").toFile()));
    assertEquals("export class Square { side = 1; }", created.getText().strip());
  }

  @Test
  void aClassExportedThroughAListIsImportedByNameFromItsNewFile(@TempDir Path dir) throws Exception {
    HostExample host = HostExample.loaded();
    // Both classes are exported only through one export list, and Keeper refers to Lion by type,
    // so moving Lion has to split the list and import Lion back into zoo.ts.
    String text = "class Lion { roar() { return 'roar'; } }\nclass Keeper { feed(l: Lion) { return l.roar(); } }\nexport {Lion, Keeper};\n";
    Files.writeString(dir.resolve("zoo.ts"), text);
    Files.writeString(dir.resolve("visit.ts"), "import {Lion, Keeper} from './zoo';\nnew Keeper().feed(new Lion());\n");
    Project project = host.open(dir);
    PsiManager manager = PsiManager.getInstance(project);
    PsiFile zoo = manager.findFile(LocalFileSystem.getInstance().findFileByIoFile(dir.resolve("zoo.ts").toFile()));
    Editor editor = editorAt(text, text.indexOf("Lion"), project);
    IntentionAction intention = registered(JSMoveTypeToFileIntention.class);
    assertTrue(intention.isAvailable(project, editor, zoo));
    intention.invoke(project, editor, zoo);
    PsiFile lion = manager.findFile(LocalFileSystem.getInstance().findFileByIoFile(dir.resolve("lion.ts").toFile()));
    assertTrue(lion.getText().contains("export {Lion};"), lion.getText());
    // importsAndExports sorts the lines, so these lists hold wherever the intention inserts them;
    // the added imports use double quotes, while the import kept in visit.ts keeps its single
    // quotes.
    assertEquals(List.of("export {Keeper};", "import {Lion} from \"./lion\";"), importsAndExports(zoo));
    PsiFile visit = manager.findFile(LocalFileSystem.getInstance().findFileByIoFile(dir.resolve("visit.ts").toFile()));
    assertEquals(List.of("import {Keeper} from './zoo';", "import {Lion} from \"./lion\";"), importsAndExports(visit));
  }

  @Test
  void propagatingToDestructuringIsNotOfferedForAVariableWhoseMethodIsCalled(@TempDir Path dir) throws Exception {
    HostExample host = HostExample.loaded();
    String text = """
      function f() {
        const counter = {n: 1, next() { return this.n + 1; }};
        counter.next();
        const point = {x: 1, y: 2};
        draw(point.x, point.y);
      }
      """;
    // Unlike the single-snippet tests, this file is written to disk and opened inside a project.
    Files.writeString(dir.resolve("a.es6"), text);
    Project project = host.open(dir);
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(dir.resolve("a.es6").toFile()));
    IntentionAction intention = registered(JSPropagateToDestructuringIntention.class);
    // counter is used through a method call, counter.next(), so nothing is offered there; point is
    // only read for its properties x and y.
    assertFalse(intention.isAvailable(project, editorAt(text, text.indexOf("counter"), project), file));
    assertTrue(intention.isAvailable(project, editorAt(text, text.indexOf("point"), project), file));
  }

  @Test
  void indexingToDestructuringRewritesTheRunAtTheCaretOnly() throws Exception {
    HostExample host = HostExample.loaded();
    String text = """
      function f(arr, x) {
        const a = arr[0];
        const b = arr[1];
        if (x) {}
        const c = arr[2];
        const d = arr[3];
      }
      """;
    PsiFile file = host.parse("a.es6", text);
    // The caret is in the second run, arr[2] and arr[3], which the if statement separates from the
    // first run.
    Editor editor = editorAt(text, text.indexOf("arr[2]"), host.getProject());
    IntentionAction intention = registered(JSSubsequentIndexingToDestructuringIntention.class);
    assertTrue(intention.isAvailable(host.getProject(), editor, file));
    intention.invoke(host.getProject(), editor, file);
    // The first run keeps its exact indexing text while no arr[2] remains, so only the run holding
    // the caret is rewritten.
    assertTrue(file.getText().contains("const a = arr[0];\n  const b = arr[1];\n"), file.getText());
    assertFalse(file.getText().contains("arr[2]"), file.getText());
  }

  private static List<String> importsAndExports(PsiFile file) {
    // Keeps only lines that start with import or export and sorts them; indented lines are
    // dropped, and the order in which the intention inserted lines no longer matters.
    return file.getText().lines().filter(line -> line.startsWith("import") || line.startsWith("export")).sorted().toList();
  }

  static Editor editorAt(String text, int caretOffset, Project project) {
    EditorFactory factory = EditorFactory.getInstance();
    // Builds a new editor on a fresh document holding text, separate from any PsiFile's document,
    // and moves its caret to caretOffset, which callers take from text.indexOf.
    Editor editor = factory.createEditor(factory.createDocument(text), project);
    editor.getCaretModel().moveToOffset(caretOffset);
    return editor;
  }

  static IntentionAction registered(Class<? extends IntentionAction> intentionClass) {
    // Looks the intention up among the instances registered on the intentionAction extension point
    // by exact class, so tests use the same instance the platform holds; findExtensionOrFail
    // throws if none is registered.
    return ExtensionPointName.<IntentionAction>create("com.intellij.intentionAction").findExtensionOrFail(intentionClass);
  }
}
