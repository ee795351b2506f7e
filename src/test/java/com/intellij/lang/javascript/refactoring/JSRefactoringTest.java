/*
 * Covers JavaScript and TypeScript refactorings and related services, including rename, in-place
 * rename availability, introduce variable and parameter, and extract function. It also covers
 * implement members, type hierarchy, safe delete, function anchors, change signature doc tags,
 * extract superclass, pull up and interface property building. Most tests parse a snippet through
 * HostExample, find elements with PsiTreeUtil, call a handler or processor directly, and compare
 * the file text, usually as stripped lines. Tests that need a real project file write it to a
 * temporary folder and open that folder. refactored drives a registered handler through an editor
 * selection, while context and editorAt build the data context and caret position that handlers
 * query.
 */
package com.intellij.lang.javascript.refactoring;

import com.intellij.ide.hierarchy.HierarchyProvider;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.javascript.generation.ElementsToSelect;
import com.intellij.lang.javascript.generation.TypeScriptImplementMembersHandler;
import com.intellij.lang.javascript.hierarchy.type.jsclass.JSSupertypesHierarchyTreeStructure;
import com.intellij.lang.javascript.hierarchy.type.jsclass.JSTypeHierarchyNodeDescriptor;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.changeSignature.JSChangeSignatureProcessor;
import com.intellij.lang.javascript.refactoring.changeSignature.JSChangeSignatureUtil;
import com.intellij.lang.javascript.refactoring.changeSignature.JSParameterInfo;
import com.intellij.lang.javascript.refactoring.extractSuper.ES6ExtractSuperParameters;
import com.intellij.lang.javascript.refactoring.extractSuper.ES6ExtractSuperProcessor;
import com.intellij.lang.javascript.refactoring.extractSuper.JSExtractSuperMode;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseIntroduceHandler;
import com.intellij.lang.javascript.refactoring.introduceVariable.JSIntroduceVariableHandler;
import com.intellij.lang.javascript.refactoring.introduceVariable.Settings;
import com.intellij.lang.javascript.refactoring.memberPullUp.JSPullUpHelper;
import com.intellij.lang.javascript.refactoring.rename.JSInplaceRenameHandler;
import com.intellij.lang.javascript.refactoring.util.JSMemberInfo;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.refactoring.RefactoringSupportProvider;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.rename.RenameHandler;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.refactoring.ui.DocCommentPanel;
import com.intellij.util.containers.MultiMap;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JSRefactoringTest {
  @Test
  void renamingALocalVariableRenamesItsReferencesInTheFile() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.js", """
      var count = 0;
      function f() {
        var count = 1;
        count++;
        return count;
      }
      """);
    // Searching inside f returns the inner count, so the top-level var of the same name must stay
    // untouched.
    JSVariable variable = PsiTreeUtil.findChildOfType(PsiTreeUtil.findChildOfType(file, JSFunction.class), JSVariable.class);
    RenamePsiElementProcessor processor = null;
    for (Object extension : ExtensionPointName.create("com.intellij.renamePsiElementProcessor").getExtensionList()) {
      // The null check keeps the first registered processor that accepts the variable; later
      // matches do not replace it.
      if (processor == null && ((RenamePsiElementProcessor)extension).canProcessElement(variable)) processor = (RenamePsiElementProcessor)extension;
    }
    // The JavaScript default processor is expected to be the first one that accepts a local
    // variable.
    assertSame(JSDefaultRenameProcessor.class, processor.getClass());
    // Each reference found in the variable's use scope is rewritten in place, and the declaration
    // itself is renamed separately afterwards.
    for (PsiReference reference : processor.findReferences(variable, variable.getUseScope(), false)) {
      reference.handleElementRename("total");
    }
    variable.setName("total");
    // Only the inner declaration and its two uses change, because the top-level count is a
    // different variable outside this search.
    assertEquals("""
      var count = 0;
      function f() {
        var total = 1;
        total++;
        return total;
      }
      """, file.getText());
  }

  @Test
  void inPlaceRenameIsOfferedForALocalVariableButNotForAGlobalOneNorInAString() throws Exception {
    HostExample host = HostExample.loaded();
    String text = """
      var global = 1;
      function f() { var local = global; return local + 'local'; }
      """;
    PsiFile file = host.parse("a.js", text);
    RenameHandler handler = null;
    for (Object extension : ExtensionPointName.create("com.intellij.renameHandler").getExtensionList()) {
      // The last JSInplaceRenameHandler in the list is kept, and handler stays null if none is
      // registered.
      if (extension instanceof JSInplaceRenameHandler) handler = (RenameHandler)extension;
    }
    assertNotNull(handler);
    JSVariable global = PsiTreeUtil.findChildOfType(file, JSVariable.class);
    JSVariable local = PsiTreeUtil.findChildOfType(PsiTreeUtil.findChildOfType(file, JSFunction.class), JSVariable.class);
    Project project = host.getProject();
    // The first local in the text is the declared name, which comes before the string literal.
    assertTrue(handler.isAvailableOnDataContext(context(project, editorAt(text, text.indexOf("local"), project), file, local)));
    // One past the opening quote puts the caret inside the string 'local'. There the handler must
    // not be offered, even though the element is the local variable.
    assertFalse(handler.isAvailableOnDataContext(context(project, editorAt(text, text.indexOf("'local'") + 1, project), file, local)));
    // global is declared at the top level of the file, outside any function, and rename is not
    // offered in place for it.
    assertFalse(handler.isAvailableOnDataContext(context(project, editorAt(text, text.indexOf("global"), project), file, global)));
  }

  @Test
  void introduceVariableDeclaresTheExpressionAndReplacesItsOccurrences() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.js", """
      function f(a) {
        g(a * 2);
        return a * 2;
      }
      """);
    // Takes the refactoring support registered for the file's language and, from it, the introduce
    // variable handler.
    RefactoringSupportProvider provider = new LanguageExtension<RefactoringSupportProvider>("com.intellij.lang.refactoringSupport").forLanguage(file.getLanguage());
    JSIntroduceVariableHandler handler = (JSIntroduceVariableHandler)provider.getIntroduceVariableHandler();
    // The first binary expression in tree order is the a * 2 inside the call to g.
    JSExpression expression = PsiTreeUtil.findChildOfType(file, JSBinaryExpression.class);
    Pair<JSExpression, TextRange> descriptor = Pair.create(expression, null);
    // Searches f for expressions matching the first one, and both copies of a * 2 match, hence the
    // count of 2.
    JSExpression[] occurrences = JSUtils.findExpressionOccurrences(PsiTreeUtil.findChildOfType(file, JSFunction.class), descriptor, true);
    assertEquals(2, occurrences.length);
    // These settings answer what a dialog would ask: a const named twice, replacing every
    // occurrence, with no declared type.
    Settings settings = new Settings() {
      @Override public IntroducedVarType getIntroducedVarType() { return IntroducedVarType.CONST; }
      @Override public boolean isReplaceAllOccurrences() { return true; }
      @Override public String getVariableName() { return "twice"; }
      @Override public String getVariableType() { return null; }
    };
    // No editor is passed; the context carries the expression, its occurrences and the settings.
    handler.introduce(new JSBaseIntroduceHandler.BaseIntroduceContext<>(descriptor, occurrences, settings), host.getProject(), null);
    // the stand-in has no formatter, so the lines are compared without their indent
    assertEquals(List.of("function f(a) {", "const twice = a * 2;", "g(twice);", "return twice;", "}"), strippedLines(file));
  }

  @Test
  void introduceParameterThroughTheRegisteredHandlerReplacesTheExpressionWithANewParameter() throws Exception {
    // The selected a * 2 becomes a new parameter named number, which is defaulted to the old
    // expression with || at the top of the body.
    assertEquals(List.of("function f(a,number) {", "number=number||a * 2;", "return number + 1;", "}"),
                 refactored("a.js", "function f(a) {\n  return a * 2 + 1;\n}\n", "a * 2", RefactoringSupportProvider::getIntroduceParameterHandler));
  }

  @Test
  void extractFunctionThroughTheRegisteredHandlerMovesTheStatementIntoAFunctionAndCallsIt() throws Exception {
    // The selected statement moves into a new function extracted, declared where it stood, and is
    // replaced by a call, while h(a) stays after it.
    assertEquals(List.of("let a = 2;", "function extracted(){", "g(a * 2);", "}", "extracted();", "h(a);"),
                 refactored("a.ts", "let a = 2;\ng(a * 2);\nh(a);\n", "g(a * 2);", RefactoringSupportProvider::getExtractMethodHandler));
  }

  @Test
  void implementMembersWritesTheInterfaceMethodsTheClassLacks() throws Exception {
    HostExample host = HostExample.loaded();
    String text = """
      interface Shape { area(): number; perimeter(): number; }
      class Square implements Shape {
        perimeter() { return 4; }
      }
      """;
    PsiFile file = host.parse("a.ts", text);
    // The caret on the existing perimeter method places it inside class Square.
    Editor editor = editorAt(text, text.indexOf("perimeter() {"), host.getProject());
    // Only area, the interface method that Square lacks, is added after perimeter, and perimeter
    // is kept unchanged.
    new TypeScriptImplementMembersHandler(true, ElementsToSelect.ALL, false).invoke(host.getProject(), editor, file);
    // the method body comes from the host's file template, which the stand-in leaves empty
    assertEquals(List.of("interface Shape { area(): number; perimeter(): number; }", "class Square implements Shape {",
                         "perimeter() { return 4; }", "area(): number{", "}", "}"), strippedLines(file));
  }

  @Test
  void theTypeHierarchyProviderTakesTheSelectedClassAndListsItsSupertypes() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.ts", """
      class Base {}
      class Derived extends Base {}
      """);
    HierarchyProvider provider = new LanguageExtension<HierarchyProvider>("com.intellij.typeHierarchyProvider").forLanguage(file.getLanguage());
    assertNotNull(provider);
    // In tree order Base is at index 0 and Derived at index 1.
    JSClass[] classes = PsiTreeUtil.findChildrenOfType(file, JSClass.class).toArray(new JSClass[0]);
    // With only the file in the context the target is the file's first class, Base; when a class
    // is the element, that class is the target.
    assertSame(classes[0], provider.getTarget(context(host.getProject(), null, null, file)));
    assertSame(classes[1], provider.getTarget(context(host.getProject(), null, null, classes[1])));

    // Built from Derived, the supertypes tree has one child under its root, the descriptor for
    // Base.
    JSSupertypesHierarchyTreeStructure supertypes = new JSSupertypesHierarchyTreeStructure(host.getProject(), classes[1]);
    Object[] children = supertypes.getChildElements(supertypes.getRootElement());
    assertEquals(1, children.length);
    assertSame(classes[0], ((JSTypeHierarchyNodeDescriptor)children[0]).getJsClass());
  }

  @Test
  void safeDeletingAVariableKeepsTheCallsOfItsInitializerAlsoThoseOfAComputedKey() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.ts", "let x = {[key()]: 1, b: value()};\n");
    // Preparing the deletion writes the calls of the initializer as statements ahead of the
    // declaration. This includes key() from the computed key as well as value(), and the
    // declaration itself is still in place afterwards.
    new JavaScriptVariableSafeDeleteProcessor().prepareForDeletion(PsiTreeUtil.findChildOfType(file, JSVariable.class));
    assertEquals(List.of("key();", "value();", "let x = {[key()]: 1, b: value()};"), strippedLines(file));
  }

  @Test
  void atTheStartOfAFunctionTheAnchorPassesTheLeadingVarStatementsUpToTheOneHoldingTheElement() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.js", """
      function f() {
        var a = 1;
        var b = g(a);
        var c = 3;
        h();
      }
      """);
    JSFunction function = PsiTreeUtil.findChildOfType(file, JSFunction.class);
    // The first call in tree order is g(a), inside the second var statement.
    JSCallExpression call = PsiTreeUtil.findChildOfType(file, JSCallExpression.class);
    // The anchor for g(a) is the statement that holds it, rather than the first var of the block
    // or var c after it.
    assertEquals("var b = g(a);", JSUtils.findFunctionAnchor(function.getBlock(), call, true).getText());
  }

  @Test
  void swappingTwoParametersMovesTheirDocTagsWithTheNestedTagsAfterThemPastATagOfAnotherKind() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.js", """
      /**
       * @deprecated
       * @param a first
       * @param a.x nested
       * @param b second
       */
      function f(a, b) {}
      """);
    // The parameter infos list b and then a, each with its old index of 1 and 0, which swaps the
    // two. The MultiMap and the empty import processor add no conflicts or imports.
    JSChangeSignatureUtil.setParameters(PsiTreeUtil.findChildOfType(file, JSFunction.class), new MultiMap<>(),
                                        JSChangeSignatureProcessor.RequiredImportProcessor.EMPTY, null,
                                        new JSParameterInfo("b", null, null, null, 1), new JSParameterInfo("a", null, null, null, 0));
    // Only doc tag lines are kept, with the leading "* " cut off. @deprecated stays first, and
    // @param a.x moves with @param a to after @param b.
    assertEquals(List.of("@deprecated", "@param b second", "@param a first", "@param a.x nested"),
                 strippedLines(file).stream().filter(line -> line.startsWith("* @")).map(line -> line.substring(2)).toList());
  }

  @Test
  void extractingASuperclassWithOneOfTwoFieldParametersLeavesTheOtherFieldInTheSourceClass() throws Exception {
    // The file is written to disk and opened as a project, so the processor can work on a file
    // that has a real path.
    Path dir = Files.createTempDirectory("refactoring");
    Files.writeString(dir.resolve("a.ts"), "class Point {\n  constructor(private x: number, private y: number) {}\n}\n");
    PsiFile file = PsiManager.getInstance(HostExample.loaded().open(dir))
      .findFile(LocalFileSystem.getInstance().findFileByIoFile(dir.resolve("a.ts").toFile()));
    JSClass point = PsiTreeUtil.findChildOfType(file, JSClass.class);
    JSParameter x = PsiTreeUtil.findChildOfType(point, JSParameter.class);
    // Only the constructor parameter x is selected to move into the new superclass Base, which is
    // created at the same file path.
    new ES6ExtractSuperProcessor(new ES6ExtractSuperParameters(point, "Base", file.getVirtualFile().getPath(), new JSMemberInfo[]{new JSMemberInfo(x)},
                                                               true, JSExtractSuperMode.ExtractSuper, DocCommentPanel.ASIS)).run();
    // the stand-in has no formatter, so only the parameters are compared
    assertTrue(file.getText().contains("x: number, private y: number)"), file.getText());
  }

  @Test
  void aPulledUpMethodRewritesTheSuperCallWhoseResultItDereferences() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.js", """
      class B {}
      class C extends B { n() { return super.q().x; } }
      """);
    JSClass[] classes = PsiTreeUtil.findChildrenOfType(file, JSClass.class).toArray(new JSClass[0]);
    List<JSMemberInfo> members = new ArrayList<>();
    // The filter keeps only C's functions, here its single method n.
    JSMemberInfo.extractClassMembers(classes[1], members, member -> member instanceof JSFunction);
    // Moves the selected n from C into its base class B.
    new JSPullUpHelper(classes[1], classes[0], members.toArray(JSMemberInfo.EMPTY_ARRAY), DocCommentPanel.ASIS).moveMembersToBase();
    // In B, super.q() becomes this.q(), and the dereference .x on its result is kept.
    assertTrue(classes[0].getText().contains("n() { return this.q().x; }"), file.getText());
  }

  @Test
  void anInterfacePropertyBuiltFromTheSecondVariableOfAStatementIsThatVariable() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.ts", "var a = 1, b: string = 'two';\n");
    // Index 1 in tree order is b, the second variable of the same var statement.
    JSVariable b = PsiTreeUtil.findChildrenOfType(file, JSVariable.class).toArray(new JSVariable[0])[1];
    // The built property keeps b's own name and type annotation, not those of the first variable
    // a.
    assertEquals("b: string", JSRefactoringUtil.buildInterfaceProperty(b).getText());
  }

  /** The lines of the file, opened in a folder, after the language's handler ran on the selected text in an editor. */
  private static List<String> refactored(String name, String text, String selected,
                                         Function<RefactoringSupportProvider, RefactoringActionHandler> handler) throws Exception {
    // Each call gets a fresh temporary folder, so files from different tests do not collide.
    Path dir = Files.createTempDirectory("refactoring");
    Files.writeString(dir.resolve(name), text);
    Project project = HostExample.loaded().open(dir);
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(dir.resolve(name).toFile()));
    // The editor wraps the project file's own document, so selection offsets taken from text map
    // onto the parsed file.
    Editor editor = EditorFactory.getInstance().createEditor(PsiDocumentManager.getInstance(project).getDocument(file), project);
    // The selection covers the first occurrence of selected in text.
    editor.getSelectionModel().setSelection(text.indexOf(selected), text.indexOf(selected) + selected.length());
    // The handler chosen by the caller is taken from the language's refactoring support and
    // invoked with no data context.
    handler.apply(new LanguageExtension<RefactoringSupportProvider>("com.intellij.lang.refactoringSupport").forLanguage(file.getLanguage()))
      .invoke(project, editor, file, null);
    return strippedLines(file);
  }

  /**
   * Each line is stripped, but blank lines stay as empty strings, so expected lists must include
   * them.
   */
  private static List<String> strippedLines(PsiFile file) {
    return file.getText().lines().map(String::strip).toList();
  }

  private static DataContext context(Project project, Editor editor, PsiFile file, PsiElement element) {
    Map<String, Object> data = new HashMap<>();
    data.put(CommonDataKeys.PROJECT.getName(), project);
    // Editor and file are optional here, and the hierarchy test passes neither.
    if (editor != null) data.put(CommonDataKeys.EDITOR.getName(), editor);
    if (file != null) data.put(CommonDataKeys.PSI_FILE.getName(), file);
    data.put(CommonDataKeys.PSI_ELEMENT.getName(), element);
    return data::get;
  }

  /**
   * The document is built from text, apart from the parsed file, so caret offsets only match
   * because both hold the same text.
   */
  private static Editor editorAt(String text, int caretOffset, Project project) {
    EditorFactory factory = EditorFactory.getInstance();
    Editor editor = factory.createEditor(factory.createDocument(text), project);
    editor.getCaretModel().moveToOffset(caretOffset);
    return editor;
  }
}
