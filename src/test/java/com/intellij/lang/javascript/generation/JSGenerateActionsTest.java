/*
 * Checks generate actions as the host registers them in its Generate group. One test runs the
 * constructor action on a JavaScript subclass; the other checks where the TypeScript override
 * action is offered. event builds an action event over a new editor with the caret at a given
 * offset, supplying the project, editor and PSI file by data key name. update is called before
 * actionPerformed, as the host does, so the presentation shows whether the action is enabled.
 */
package com.intellij.lang.javascript.generation;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.psi.PsiFile;
import example.HostExample;
import example.RegisteredActions;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JSGenerateActionsTest {
  @Test
  void theGenerateConstructorActionWritesAConstructorThatPassesTheSuperclassParametersOn() throws Exception {
    String text = "class A { constructor(a) {} }\nclass B extends A {\n}\n";
    PsiFile file = HostExample.loaded().parse("a.js", text);
    AnAction action = generateAction(JavaScriptGenerateConstructorAction.class);
    // The caret sits on extends, inside class B, which is the class that gets the constructor.
    AnActionEvent event = event(file, text.indexOf("extends"));
    action.update(event);
    assertTrue(event.getPresentation().isEnabled());
    action.actionPerformed(event);
    // Lines are stripped so that the check ignores the indentation the action writes. The new
    // constructor takes A's parameter a and passes it on to super.
    assertEquals(List.of("class A { constructor(a) {} }", "class B extends A {", "constructor(a) {", "super(a);", "}", "}"),
                 file.getText().lines().map(String::strip).toList());
  }

  @Test
  void theOverrideMembersActionIsOfferedInATypeScriptClassOnly() throws Exception {
    String text = "class A { m() {} }\nclass B extends A {\n}\n";
    AnAction action = generateAction(TypeScriptOverrideMembersAction.class);
    // The same text goes into a .ts file and a .js file, and only the TypeScript one enables the
    // action.
    for (String name : List.of("a.ts", "a.js")) {
      AnActionEvent event = event(HostExample.loaded().parse(name, text), text.indexOf("extends"));
      action.update(event);
      assertEquals(name.endsWith(".ts"), event.getPresentation().isEnabled(), name);
    }
    // Offset 1 falls inside a variable statement with no class around it.
    AnActionEvent outside = event(HostExample.loaded().parse("a.ts", "var x = 1;\n"), 1);
    action.update(outside);
    assertFalse(outside.getPresentation().isEnabled());
  }

  /** The action of the class among those that plugin.xml adds to the host's Generate group. */
  private static AnAction generateAction(Class<? extends AnAction> actionClass) throws Exception {
    // orElseThrow throws NoSuchElementException when the group holds no action of that class.
    return RegisteredActions.inGroup("GenerateGroup").stream().filter(actionClass::isInstance).findFirst().orElseThrow();
  }

  private static AnActionEvent event(PsiFile file, int caretOffset) throws Exception {
    EditorFactory factory = EditorFactory.getInstance();
    // The editor gets a new document holding a copy of the file's text.
    Editor editor = factory.createEditor(factory.createDocument(file.getText()), HostExample.loaded().getProject());
    editor.getCaretModel().moveToOffset(caretOffset);
    // Values are keyed by the data keys' names, because the data::get lambda is what serves the
    // event's data; any other key yields null.
    Map<String, Object> data = new HashMap<>();
    data.put(CommonDataKeys.PROJECT.getName(), HostExample.loaded().getProject());
    data.put(CommonDataKeys.EDITOR.getName(), editor);
    data.put(CommonDataKeys.PSI_FILE.getName(), file);
    // The event has no input event, and its place is the editor popup. Each event gets its own new
    // presentation for update to set.
    return new AnActionEvent(null, data::get, "EditorPopup", new Presentation());
  }
}
