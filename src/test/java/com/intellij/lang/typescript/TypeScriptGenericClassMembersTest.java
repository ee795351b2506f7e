/*
 * Checks that TypeScript members of a generic class are reached through its instances: member
 * references resolve to the field with the type argument applied, an instance is compared with
 * object types by its members, and references to members and to a constructor are found from
 * another file. Each test writes a.ts into a temporary folder, opens a project at that folder with
 * the TypeScript service switched off, and reads the file through that project.
 */
package com.intellij.lang.typescript;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class TypeScriptGenericClassMembersTest {
  /**
   * A fresh temporary folder for each test, holding a.ts and, in one test, b.ts.
   */
  @TempDir
  Path dir;

  /** The file in a project opened at its folder, where the instances' record types are built. */
  private PsiFile file(String text) throws Exception {
    // Any file written to the folder before this call, such as b.ts, is part of the project opened
    // here.
    Path path = Files.writeString(dir.resolve("a.ts"), text);
    Project project = HostExample.loaded().open(dir);
    // with the TypeScript service on, the service reports the type errors and the plug-in's own checks keep quiet
    TypeScriptCompilerSettings.getSettings(project).getState().setUseService(false);
    return PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
  }

  /**
   * Returns the first expression, in tree order, whose text matches exactly, and throws if none
   * does.
   */
  private static JSExpression expression(PsiFile file, String text) {
    return PsiTreeUtil.findChildrenOfType(file, JSExpression.class).stream()
      .filter(e -> e.getText().equals(text)).findFirst().orElseThrow();
  }

  @Test
  void aMemberOfAGenericClassInstanceIsTheFieldTypedByTheTypeArgument() throws Exception {
    PsiFile file = file("""
      class Box<T> { value: T; constructor(v: T) { this.value = v; } }
      let b = new Box<string>('s');
      b.value;
      new Box(1).value;
      """);

    JSVariable field = PsiTreeUtil.findChildOfType(file, JSVariable.class);
    for (String use : List.of("b.value", "new Box(1).value")) {
      // Both the explicitly typed instance and the one whose type argument comes from the
      // constructor argument 1 resolve to the declared field, compared after taking the navigation
      // element.
      assertSame(field, ((JSReferenceExpression)expression(file, use)).resolve().getNavigationElement(), use);
    }
    // T is string for b and number for new Box(1), where it follows from the argument.
    assertEquals("string", JSResolveUtil.getExpressionJSType(expression(file, "b.value")).getTypeText(JSType.TypeTextFormat.PRESENTABLE));
    assertEquals("number", JSResolveUtil.getExpressionJSType(expression(file, "new Box(1).value")).getTypeText(JSType.TypeTextFormat.PRESENTABLE));
  }

  @Test
  void aGenericClassInstanceIsComparedByItsMembers() throws Exception {
    PsiFile file = file("""
      class Box<T> { value: T; constructor(v: T) { this.value = v; } }
      let b = new Box<string>('s');
      let same: {value: string} = b;
      let other: {value: number} = b;
      """);

    // Box<string> has a value of type string, so only the assignment to other is reported; other
    // problems are dropped by the "not assignable" filter.
    assertEquals(List.of("line 4: Initializer type Box<string> is not assignable to variable type {value: number} [TypeScriptValidateTypesInspection]"),
                 HostExample.loaded().inspect(file).stream().filter(p -> p.contains("not assignable")).toList());
  }

  @Test
  void theMembersAndTheConstructorOfAClassAreFoundWhereItsInstancesUseThem() throws Exception {
    // b.ts is written before file() opens the project, so it is in the project when references are
    // searched.
    Files.writeString(dir.resolve("b.ts"), "import {Box, Circle} from './a';\nlet b = new Box<string>(); b.value; let c = new Circle(2, 'c'); c.label;\n");
    PsiFile file = file("""
      export class Box<T> { value: T; }
      export class Circle { constructor(private readonly radius: number, public label: string) {} }
      """);

    // Each pair is a declaration name in a.ts and the text expected at its single use in b.ts; the
    // constructor's use is the class name in "new Circle(2, 'c')".
    for (String[] usage : List.of(new String[]{"value", "b.value"}, new String[]{"label", "c.label"}, new String[]{"constructor", "Circle"})) {
      PsiElement declaration = PsiTreeUtil.findChildrenOfType(file, JSNamedElement.class).stream()
        .filter(e -> usage[0].equals(e.getName())).findFirst().orElseThrow();
      // In project scope the only reference found is the one in b.ts, and the declaration's name
      // is passed as the failure message.
      assertEquals(List.of("b.ts: " + usage[1]), ReferencesSearch.search(declaration, GlobalSearchScope.projectScope(file.getProject())).findAll()
        .stream().map(r -> r.getElement().getContainingFile().getName() + ": " + r.getElement().getText()).toList(), usage[0]);
    }
  }
}
