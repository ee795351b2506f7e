/*
 * Checks that a class and an interface parsed from a TypeScript file report the TypeScript class
 * and interface icons, and that a class parsed from a JavaScript file reports the JavaScript class
 * icon. Each icon is compared by identity.
 */
package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import icons.JavaScriptPsiIcons;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertSame;

class JSIconProviderTest {
  @Test
  void typeScriptClassesAndInterfacesGetTheTypeScriptIcons() throws Exception {
    HostExample host = HostExample.loaded();
    // The test relies on findChildrenOfType listing elements in tree order, so index 0 is class A
    // and index 1 is interface I.
    List<JSClass> classes = List.copyOf(PsiTreeUtil.findChildrenOfType(host.parse("a.ts", "class A {}\ninterface I {}\n"), JSClass.class));
    assertSame(JavaScriptPsiIcons.Classes.TypeScriptClass, classes.get(0).getIcon(0));
    assertSame(JavaScriptPsiIcons.Classes.Typescript_Interface, classes.get(1).getIcon(0));
    // JavaScript keeps the default ones
    JSClass jsClass = PsiTreeUtil.findChildOfType(host.parse("a.js", "class A {}"), JSClass.class);
    assertSame(JavaScriptPsiIcons.Classes.JavaScriptClass, jsClass.getIcon(0));
  }
}
