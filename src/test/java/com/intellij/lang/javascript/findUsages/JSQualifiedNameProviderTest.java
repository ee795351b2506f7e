/*
 * Follows Copy Reference and paste for JavaScript through the first registered
 * QualifiedNameProvider. The first test copies the name of a TypeScript class method and inserts
 * it at an editor's caret. The second shows how the @memberOf and @global JSDoc tags shape the
 * name of a top-level function.
 */
package com.intellij.lang.javascript.findUsages;

import com.intellij.ide.actions.QualifiedNameProvider;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JSQualifiedNameProviderTest {
  @Test
  void copyReferenceTakesTheMemberQualifiedByItsClassAndPasteInsertsItAtTheCaret() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.ts", "class Shape { area() { return 0; } }");
    // area is the only function in the class, so it is the first JSFunction found.
    JSFunction area = PsiTreeUtil.findChildOfType(file, JSFunction.class);
    // The first registered provider is used, and the assertions show that it handles JavaScript.
    QualifiedNameProvider provider = ExtensionPointName.<QualifiedNameProvider>create("com.intellij.qualifiedNameProvider").getExtensionList().get(0);
    // as the host copies a reference: the element, unless the provider adjusts it, then its name
    PsiElement adjusted = provider.adjustElementToCopy(area);
    String name = provider.getQualifiedName(adjusted != null ? adjusted : area);
    assertEquals("Shape.area", name);

    EditorFactory factory = EditorFactory.getInstance();
    // The caret sits at offset 8, between "= " and ";", where the name is expected to be inserted.
    Editor editor = factory.createEditor(factory.createDocument("let f = ;"), host.getProject());
    editor.getCaretModel().moveToOffset("let f = ".length());
    provider.insertQualifiedName(name, area, editor, host.getProject());
    assertEquals("let f = Shape.area;", editor.getDocument().getText());
  }

  @Test
  void copyReferenceOfAGlobalFunctionLeavesOutTheNamespaceOfItsMemberOfTag() throws Exception {
    HostExample host = HostExample.loaded();
    QualifiedNameProvider provider = ExtensionPointName.<QualifiedNameProvider>create("com.intellij.qualifiedNameProvider").getExtensionList().get(0);
    // A @memberOf tag alone qualifies helper with Tools.
    JSFunction member = PsiTreeUtil.findChildOfType(host.parse("a.js", "/**\n * @memberOf Tools\n */\nfunction helper() {}\n"), JSFunction.class);
    assertEquals("Tools.helper", provider.getQualifiedName(member));
    // Both orders of the two tags are tried, and each gives the bare name, so @global wins
    // wherever it appears.
    for (String tags : new String[]{" * @global\n * @memberOf Tools\n", " * @memberOf Tools\n * @global\n"}) {
      JSFunction global = PsiTreeUtil.findChildOfType(host.parse("b.js", "/**\n" + tags + " */\nfunction helper() {}\n"), JSFunction.class);
      assertEquals("helper", provider.getQualifiedName(global), tags);
    }
  }
}
