/*
 * Runs import-related inspections, their quick fixes, the move-members refactoring and the
 * generate-index action on modules written to a temporary folder, then checks the source text they
 * leave. Each inspection is picked from the host's local inspections for the file's language. Its
 * visitor is applied to a single element, and the first fix of the first problem is applied. The
 * first test works in the host's own project; the others open a project on the folder, and some
 * set the ES6 language level before writing files.
 */
package com.intellij.lang.ecmascript6;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.ecmascript6.actions.ES6GenerateIndexAction;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.refactoring.ES6MoveModuleMembersProcessor;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.inspections.ES6ConvertRequireIntoImportInspection;
import com.intellij.lang.javascript.modules.ES6CheckImportInspection;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import example.RegisteredActions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ES6ImportStatementsTest {
  @TempDir
  Path dir;

  @Test
  void aDefaultImportOfANamedExportBecomesANamedImport() throws Exception {
    HostExample host = HostExample.loaded();
    file("math.es6", "export function add(a, b) { return a + b; }\n");
    PsiFile main = file("main.es6", "import add from './math.es6';\nadd(1, 2);\n");
    // Problems are gathered for main alone and not in on-the-fly mode, which buildVisitor is also
    // told.
    ProblemsHolder holder = new ProblemsHolder(new InspectionManager(host.getProject()), main, false);
    PsiElementVisitor visitor = new LanguageExtension<LocalInspectionTool>("com.intellij.localInspection").allForLanguage(main.getLanguage())
      .stream().filter(ES6CheckImportInspection.class::isInstance).findFirst().orElseThrow().buildVisitor(holder, false);
    // Only the default binding add is visited, so getResults().get(0) is the problem about it, and
    // its first fix rewrites the import.
    PsiTreeUtil.findChildOfType(main, ES6ImportedBinding.class).accept(visitor);
    ProblemDescriptor problem = holder.getResults().get(0);
    ((LocalQuickFix)problem.getFixes()[0]).applyFix(host.getProject(), problem);
    // checked by its parts, as the spacing is left to the formatter, which the host here does not run
    ES6ImportDeclaration declaration = PsiTreeUtil.findChildOfType(main, ES6ImportDeclaration.class);
    // After the fix, the declaration has one named specifier, add, and no default binding left.
    assertEquals(List.of("add"), Arrays.stream(declaration.getImportSpecifiers()).map(ES6ImportSpecifier::getReferenceName).toList());
    assertEquals(0, declaration.getImportedBindings().length);
    assertEquals("import{add}from'./math.es6';", declaration.getText().replaceAll("\\s", ""));
  }

  @Test
  void aTopLevelRequireBecomesOneImportInPlaceOfTheDeclaration() throws Exception {
    // A project opened on the temporary folder, unlike the host's default project used by the
    // first test.
    Project project = HostExample.loaded().open(dir);
    PsiFile main = file(project, "main.es6", "const fs = require('fs');\nfs.readFileSync('x');\n");
    ProblemsHolder holder = new ProblemsHolder(new InspectionManager(project), main, false);
    PsiElementVisitor visitor = new LanguageExtension<LocalInspectionTool>("com.intellij.localInspection").allForLanguage(main.getLanguage())
      .stream().filter(ES6ConvertRequireIntoImportInspection.class::isInstance).findFirst().orElseThrow().buildVisitor(holder, false);
    PsiTreeUtil.findChildOfType(main, JSCallExpression.class).accept(visitor);
    ProblemDescriptor problem = holder.getResults().get(0);
    ((LocalQuickFix)problem.getFixes()[0]).applyFix(project, problem);
    // The whole declaration "const fs = require('fs');" becomes one import line, and the use of fs
    // below it is left as it was.
    assertEquals("import fs from 'fs';\nfs.readFileSync('x');\n", main.getText());
  }

  @Test
  void aTypeScriptMemberMovedToAnotherModuleIsImportedFromItByItsQuotedName() throws Exception {
    Project project = HostExample.loaded().open(dir);
    PsiFile util = file(project, "util.ts", "export function double(x: number) { return x * 2; }\n");
    PsiFile math = file(project, "math.ts", "export const pi = 3;\n");
    PsiFile main = file(project, "main.ts", "import {double} from './util';\ndouble(2);\n");
    JSFunction moved = PsiTreeUtil.findChildOfType(util, JSFunction.class);
    // Only double moves, from util.ts into math.ts, and main.ts, which imports it, must then
    // import it from math.
    new ES6MoveModuleMembersProcessor(List.of(moved), math, util, false, null).run();
    // The new line uses double quotes and no extension, although the old import used single
    // quotes.
    assertTrue(main.getText().lines().toList().contains("import {double} from \"./math\";"), main.getText());
  }

  @Test
  void aMovedMemberTakesItsSpecifierWithItsCommaAndAnImportLeftEmptyWithIt() throws Exception {
    Project project = HostExample.loaded().open(dir);
    // The .js files of this test are handled at the ES6 level, which is set here before they are
    // written.
    JSRootConfiguration.getInstance(project).storeLanguageLevelAndUpdateCaches(JSLanguageLevel.ES6);
    PsiFile util = file(project, "util.js", "export function double(x) { return x * 2; }\nexport function quadruple(x) { return double(double(x)); }\n");
    PsiFile math = file(project, "math.js", "export const ZERO = 0;\n");
    PsiFile both = file(project, "both.js", "import {double, quadruple} from './util';\nconsole.log(double(quadruple(3)));\n");
    PsiFile only = file(project, "only.js", "import {double} from './util';\nconsole.log(double(3));\n");
    // findChildOfType returns the first function of util.js, which is double. quadruple stays in
    // util and keeps calling it.
    new ES6MoveModuleMembersProcessor(List.of(PsiTreeUtil.findChildOfType(util, JSFunction.class)), math, util, false, null).run();
    // In both.js the specifier of double leaves together with its comma, so quadruple keeps its
    // own import from util and a new line imports double from math. In only.js the import left
    // empty is removed.
    assertEquals(List.of("import {double} from \"./math\";", "import {quadruple} from './util';"), imports(both));
    assertEquals(List.of("import {double} from \"./math\";"), imports(only));
  }

  @Test
  void aMovedMemberImportedUnderAnAliasIsImportedFromItsNewModuleUnderTheSameAlias() throws Exception {
    Project project = HostExample.loaded().open(dir);
    JSRootConfiguration.getInstance(project).storeLanguageLevelAndUpdateCaches(JSLanguageLevel.ES6);
    PsiFile util = file(project, "util.js", "export function double(x) { return x * 2; }\n");
    PsiFile math = file(project, "math.js", "export const ZERO = 0;\n");
    PsiFile aliased = file(project, "aliased.js", "import {double as twice} from './util';\nconsole.log(twice(3));\n");
    new ES6MoveModuleMembersProcessor(List.of(PsiTreeUtil.findChildOfType(util, JSFunction.class)), math, util, false, null).run();
    // The specifier keeps 'as twice' under the new path.
    assertEquals(List.of("import {double as twice} from \"./math\";"), imports(aliased));
  }

  private static List<String> imports(PsiFile file) {
    // Keeps only the lines that begin with import and sorts them, so the checks do not depend on
    // where the refactoring inserts a new import.
    return file.getText().lines().filter(line -> line.startsWith("import")).sorted().toList();
  }

  @Test
  void generateIndexExportsEveryModuleOfTheFolderByItsQuotedName() throws Exception {
    Project project = HostExample.loaded().open(dir);
    JSRootConfiguration.getInstance(project).storeLanguageLevelAndUpdateCaches(JSLanguageLevel.ES6);
    PsiFile a = file(project, "a.js", "export const a = 1;\n");
    file(project, "b.js", "export default function b() {}\n");
    file(project, "c.js", "module.exports = {c: 1};\n");
    // The action is taken from the project view popup group and run on an event whose data context
    // is a map lookup. The lookup gives the project and, as the selected files, the folder holding
    // a.js, which is the temporary folder itself.
    RegisteredActions.inGroup("ProjectViewPopupMenu").stream().filter(ES6GenerateIndexAction.class::isInstance).findFirst().orElseThrow()
      .actionPerformed(new AnActionEvent(null, Map.of(CommonDataKeys.PROJECT.getName(), project, CommonDataKeys.VIRTUAL_FILE_ARRAY.getName(),
                                                      new VirtualFile[]{a.getVirtualFile().getParent()})::get, "ProjectViewPopup", new Presentation()));
    PsiFile index = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(dir.resolve("index.js").toFile()));
    // Every module of the folder, c.js with its module.exports included, gets an export * line
    // with a quoted path that has no extension. Blank lines are dropped and the rest sorted.
    assertEquals(List.of("export * from \"./a\";", "export * from \"./b\";", "export * from \"./c\";"),
                 index.getText().lines().filter(l -> !l.isBlank()).sorted().toList());
  }

  private PsiFile file(String name, String text) throws Exception {
    // Writes into the host's own project rather than one opened on the folder.
    return file(HostExample.loaded().getProject(), name, text);
  }

  private PsiFile file(Project project, String name, String text) throws Exception {
    Path path = Files.writeString(dir.resolve(name), text);
    return PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
  }
}
