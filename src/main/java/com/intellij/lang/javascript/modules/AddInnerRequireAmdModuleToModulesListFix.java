/*
 * Inserts a `var <reference> = <require>(<path>);` statement into the callback body of an AMD
 * loader call. The intention path (invoke) and the inspection path (applyFix) both run invokeImpl.
 * It turns the stored pointers back into a live call, parses the statement text from a dummy file
 * and chooses where to put it inside the callback block. getText builds the same call text with
 * the same quote style as the statement being inserted.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInspection.HintAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.frameworks.amd.JSAmdUtil;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class AddInnerRequireAmdModuleToModulesListFix implements ImportJSModuleBaseFix, LocalQuickFix,
  HintAction, HighPriorityAction {

  @NotNull private final String myRequireName;
  @NotNull private final JSAmdUtil.AmdLoaderCallOnPointers myAmdLoaderCallOnPointers;
  private final String myPath;
  private final String myReferenceName;
  private final boolean myIsSingleQuotes;

  public AddInnerRequireAmdModuleToModulesListFix(@NotNull String requireName,
                                                  @NotNull JSAmdUtil.AmdLoaderCallOnPointers pointers,
                                                  String path,
                                                  String referenceName,
                                                  boolean isSingleQuotes) {
    myRequireName = requireName;
    myAmdLoaderCallOnPointers = pointers;
    myPath = path;
    myReferenceName = referenceName;
    myIsSingleQuotes = isSingleQuotes;
  }

  @Override
  public boolean showHint(@NotNull final Editor editor) {
    return false;
  }

  @Override
  @Nls
  @NotNull
  public String getText() {
    // The label mirrors the inserted call, e.g. requireName "require", path "a/b" and single
    // quotes give Insert require('a/b').
    return myIsSingleQuotes ? "Insert " + myRequireName + "('" + myPath + "')" :
           "Insert " + myRequireName + "(\"" + myPath + "\")";
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    return true;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, final PsiFile file) throws IncorrectOperationException {
    invokeImpl();
  }

  private void invokeImpl() {
    JSAmdUtil.AmdLoaderCall call = myAmdLoaderCallOnPointers.toCall();

    // The pointers may no longer resolve to a valid call if the file changed after the fix was
    // offered, so the fix stops without editing.
    if (!call.isValid()) return;

    final JSParameter parameter = call.getRequireSugaredParameter();

    final Project project = parameter.getProject();
    StringBuilder text = new StringBuilder();
    if (myIsSingleQuotes) {
      // Example: reference "dom", require name "require", path "my/dom" and single quotes build
      // var dom = require('my/dom');
      text.append("var ").append(myReferenceName).append(" = ").append(myRequireName).append("('").append(myPath).append("');");
    } else {
      text.append("var ").append(myReferenceName).append(" = ").append(myRequireName).append("(\"").append(myPath).append("\");");
    }
    // The first child of the parsed dummy file is the var statement that gets copied into the
    // block.
    final PsiElement requireElement = ImportCommonJSModuleFix.createDummyFile(
      project,
      text.toString()
    ).getFirstChild();

    JSFunctionExpression callBackExpression = call.getCallBackExpression();
    JSSourceElement block = callBackExpression.getBlock();
    // A callback without a body block has nowhere to receive the statement, so nothing is changed.
    if (block == null) return;
    PsiElement lastImportRequire = new LastImportRequireInScope(false)
      .withRequireName(myRequireName).findAndSelect(block);
    // With no anchor found, the statement goes before the first statement so it comes ahead of the
    // existing code, or is simply added when the block has no statements.
    if (lastImportRequire == null) {
      JSStatement firstStatement = PsiTreeUtil.getChildOfType(block, JSStatement.class);
      if (firstStatement == null) {
        block.add(requireElement);
      }
      else {
        block.addBefore(requireElement, firstStatement);
      }
    }
    else {
      // A found anchor means the new statement follows it directly.
      block.addAfter(requireElement, lastImportRequire);
    }

    // Highlighting for the file is restarted so it is recomputed with the inserted statement.
    DaemonCodeAnalyzer.getInstance(project).restart(callBackExpression.getContainingFile());
  }

  @Override
  public boolean startInWriteAction() {
    // True because invokeImpl edits the PSI directly and opens no write action of its own.
    return true;
  }

  @Override
  @Nls
  @NotNull
  public String getName() {
    // The name is the shown label, the same as the intention text.
    return getText();
  }

  @Override
  @Nls
  @NotNull
  public String getFamilyName() {
    return JSBundle.message("js.inspection.amd.modules.dependencies.family.name");
  }

  @Override
  public void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
    invokeImpl();
  }
}
