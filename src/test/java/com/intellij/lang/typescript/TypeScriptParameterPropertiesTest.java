/*
 * Checks that constructor parameters carrying an access or readonly modifier act as class fields.
 * References through this resolve to the parameter itself, and an access through an instance leads
 * back to it by its navigation element. A parameter without a modifier is not a field, and super
 * reaches the base class's method. The helpers locate a reference by where a text ends, a
 * parameter by name, and the unresolved-variable report lines.
 */
package com.intellij.lang.typescript;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class TypeScriptParameterPropertiesTest {
  private static PsiElement resolveAt(PsiFile file, String text) {
    // Ending on the last character of the text makes the enclosing reference the whole qualified
    // access, not its qualifier.
    PsiElement leaf = file.findElementAt(file.getText().indexOf(text) + text.length() - 1);
    return PsiTreeUtil.getParentOfType(leaf, JSReferenceExpression.class).resolve();
  }

  private static JSParameter parameter(PsiFile file, String name) {
    // Returns the first parameter with that name in tree order and throws when there is none.
    return PsiTreeUtil.findChildrenOfType(file, JSParameter.class).stream()
      .filter(p -> name.equals(p.getName())).findFirst().orElseThrow();
  }

  private static List<String> unresolved(HostExample host, PsiFile file) {
    return host.inspect(file).stream().filter(p -> p.contains("Unresolved variable")).toList();
  }

  @Test
  void aParameterPropertyIsAFieldSeenThroughThisAndThroughAnInstance() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.ts", """
      class Box<T> {
        constructor(public value: T) {}
        get() { return this.value; }
        bad() { return this.nope; }
      }
      let v = new Box(1).value;
      """);

    JSParameter value = parameter(file, "value");
    // Inside the class, this.value must resolve to the very parameter object, compared by
    // identity.
    assertSame(value, resolveAt(file, "this.value"));
    // through the instance type the member stands in for the parameter
    assertSame(value, resolveAt(file, "new Box(1).value").getNavigationElement());
    assertEquals(List.of("line 4: Unresolved variable: nope [TypeScriptUnresolvedVariableInspection]"), unresolved(host, file));
  }

  @Test
  void onlyParametersWithAModifierAreFieldsAndSuperSeesOnlyInheritedMembers() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.ts", """
      class Base {
        constructor(readonly size: number, protected name: string, plain: string) {}
        get() { return 0; }
      }
      class Sub extends Base {
        get() { return super.get() + this.size + this.name + this.plain; }
      }
      """);

    // readonly and protected both make their parameters fields that the subclass sees through
    // this.
    assertSame(parameter(file, "size"), resolveAt(file, "this.size"));
    assertSame(parameter(file, "name"), resolveAt(file, "this.name"));
    // findChildOfType gives the first class in the file, Base, so super.get must resolve to the
    // base method and not to Sub's own get.
    JSFunction baseGet = PsiTreeUtil.findChildOfType(file, JSClass.class).findFunctionByName("get");
    assertSame(baseGet, resolveAt(file, "super.get"));
    assertEquals(List.of("line 6: Unresolved variable: plain [TypeScriptUnresolvedVariableInspection]"), unresolved(host, file));
  }
}
