/*
 * Exercises two refactorings on a function nested inside another function: the registered in-place
 * rename handler and inlining. Both tests parse the same TEXT. They build editors over a fresh
 * document of that text with the caret at a chosen offset. Handlers receive either a hand-built
 * DataContext or the editor directly. registered picks an implementation out of an extension point
 * and fails the test if it is absent.
 */
package com.intellij.lang.javascript.refactoring;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.refactoring.inline.JSInlineHandler;
import com.intellij.lang.javascript.refactoring.rename.JSInplaceRenameHandler;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.rename.RenameHandler;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JSNestedFunctionRefactoringTest {
  /**
   * editorAt always builds its document from this same text, so offsets found with TEXT.indexOf
   * line up with the parsed file.
   */
  private static final String TEXT = """
    function outer() {
      function twice(x) { return x * 2; }
      return twice(3);
    }
    """;

  @Test
  void inPlaceRenameIsOfferedForAFunctionNestedInAFunctionButNotForATopLevelOne() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.js", TEXT);
    // In tree order outer comes before twice, so index 0 is the top-level function and index 1 is
    // the nested one.
    List<JSFunction> functions = new ArrayList<>(PsiTreeUtil.findChildrenOfType(file, JSFunction.class));
    RenameHandler handler = registered("com.intellij.renameHandler", JSInplaceRenameHandler.class);
    Project project = host.getProject();
    // indexOf finds the first twice, the name in its declaration, so the caret sits on the nested
    // function's name.
    assertTrue(handler.isAvailableOnDataContext(context(project, editorAt(TEXT.indexOf("twice"), project), file, functions.get(1))));
    assertFalse(handler.isAvailableOnDataContext(context(project, editorAt(TEXT.indexOf("outer"), project), file, functions.get(0))));
  }

  @Test
  void inliningAFunctionNestedInAFunctionReplacesItsCall() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.js", TEXT);
    // The outer lookup yields outer, and searching inside it returns the nested twice rather than
    // outer itself.
    JSFunction twice = PsiTreeUtil.findChildOfType(PsiTreeUtil.findChildOfType(file, JSFunction.class), JSFunction.class);
    // This call only asserts that the inline handler is registered; the instance it returns is not
    // used.
    registered("com.intellij.inlineActionHandler", JSInlineHandler.class);
    // the registered handler asks in a dialog, which the host here does not show; this one goes on without it
    new JSInlineHandler(true).inlineElement(host.getProject(), editorAt(TEXT.indexOf("twice"), host.getProject()), twice);
    // Lines are stripped and blank ones dropped, so neither indentation nor blank lines left by
    // the removal affect the check. The call twice(3) must have become 3 * 2, and the declaration
    // of twice must be gone.
    assertEquals(List.of("function outer() {", "return 3 * 2;", "}"), file.getText().lines().map(String::strip).filter(line -> !line.isEmpty()).toList());
  }

  /**
   * Scans every extension of the named point and returns the first that is an instance of the
   * given class. The unchecked cast assumes the caller's T fits that class.
   */
  private static <T> T registered(String epName, Class<? extends T> implementation) {
    for (Object extension : ExtensionPointName.create(epName).getExtensionList()) {
      if (implementation.isInstance(extension)) return (T)extension;
    }
    throw new AssertionError(implementation + " is not registered");
  }

  private static DataContext context(Project project, Editor editor, PsiFile file, PsiElement element) {
    Map<String, Object> data = new HashMap<>();
    data.put(CommonDataKeys.PROJECT.getName(), project);
    data.put(CommonDataKeys.EDITOR.getName(), editor);
    data.put(CommonDataKeys.PSI_FILE.getName(), file);
    data.put(CommonDataKeys.PSI_ELEMENT.getName(), element);
    // The DataContext is a lambda over the map, so any key not put here reads as null.
    return data::get;
  }

  private static Editor editorAt(int caretOffset, Project project) {
    EditorFactory factory = EditorFactory.getInstance();
    Editor editor = factory.createEditor(factory.createDocument(TEXT), project);
    editor.getCaretModel().moveToOffset(caretOffset);
    return editor;
  }
}
