/*
 * Adds a module path to the dependency array of an AMD loader call and a matching parameter to its
 * callback, so that module and parameter line up by position. If the call has no array, one
 * holding only the path is created in front of the callback. If an array exists, the fix aborts
 * when the callback already has more parameters than modules. Modules that have no parameter first
 * get generated placeholder names, so the new parameter lands at the same index as the new module.
 * Literals, commas and parameters are all made by parsing small dummy files and copying their PSI
 * into the real tree.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInspection.HintAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.frameworks.amd.JSAmdUtil;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class AddRequiredAmdModuleToModulesListFix implements ImportJSModuleBaseFix, LocalQuickFix,
  HintAction, HighPriorityAction {

  @NotNull private final JSAmdUtil.AmdLoaderCallOnPointers myAmdLoaderCallOnPointers;
  private final String myPath;
  private final String myReferenceName;
  private final boolean myIsSingleQuotes;

  public AddRequiredAmdModuleToModulesListFix(@NotNull JSAmdUtil.AmdLoaderCallOnPointers pointers,
                                              String path,
                                              String referenceName,
                                              boolean isSingleQuotes) {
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
    return myIsSingleQuotes ? "Add '" + myPath + "' module dependency" :
           "Add \"" + myPath + "\" module dependency";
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

    if (!call.isValid()) return;

    final JSArrayLiteralExpression modulesArray = call.getModulesArray();
    final JSFunctionExpression callBackExpression = call.getCallBackExpression();

    final Project project = callBackExpression.getProject();
    final String quote = myIsSingleQuotes ? "'" : "\"";
    // Parsing a one-element array literal gives a string literal with the chosen quotes, ready to
    // be copied.
    final PsiFile
      dummy = ImportCommonJSModuleFix.createDummyFile(project, "[" + quote + myPath + quote + "]");
    final PsiElement comma = createComma(project);
    // Bailing out before any edit means a missing comma never leaves a half-changed call.
    if (comma == null) return;

    if (modulesArray == null) {
      // The comma is inserted first and the array then goes in front of it, producing ['path'],
      // before the callback.
      PsiElement array = callBackExpression.getParent().addBefore(comma, callBackExpression);
      callBackExpression.getParent().addBefore(dummy.getFirstChild(), array);
    } else {
      JSParameterList parameterList = callBackExpression.getParameterList();
      // More parameters than modules means the position mapping can't be kept, so nothing is
      // changed.
      if (parameterList != null && parameterList.getParameters().length > modulesArray.getExpressions().length) return;

      // modules without a matching callback parameter; placeholders keep the new module aligned with its parameter
      int modulesAdvance = modulesArray.getExpressions().length - (parameterList == null ? 0 : parameterList.getParameters().length);

      PsiElement array = dummy.getFirstChild();

      final JSArrayLiteralExpression arrayLiteralExpression =
        (JSArrayLiteralExpression)array.getFirstChild();
      final JSExpression literal = arrayLiteralExpression.getExpressions()[0];
      if (literal == null) return;

      if (modulesArray.getExpressions().length == 0) {
        // An empty array has only its brackets, so the literal goes right after the opening
        // bracket.
        modulesArray.addAfter(literal, modulesArray.getFirstChild());
      }
      else {
        JSExpression[] expressions = modulesArray.getExpressions();
        // The comma goes after the current last element, and the literal goes after that comma.
        PsiElement commaAdded = modulesArray.addAfter(comma, expressions[expressions.length - 1]);
        modulesArray.addAfter(literal, commaAdded);
      }

      // Example: modules ['a','b','c'] and callback (a) give an advance of 2. Adding 'd' then adds
      // mod1 and mod2 before the reference parameter, so the reference parameter is fourth, like
      // 'd'.
      if (modulesAdvance > 0) {
        ParameterNamesGenerator pg = new ParameterNamesGenerator(parameterList == null ? JSParameter.EMPTY_ARRAY : parameterList.getParameterVariables());
        for (int i = 0; i < modulesAdvance; i++) {
          addNewParameter(callBackExpression, pg.generate());
        }
      }
    }

    // This runs in both branches, always as the last parameter.
    addNewParameter(callBackExpression, myReferenceName);
    DaemonCodeAnalyzer.getInstance(callBackExpression.getProject()).restart(callBackExpression.getContainingFile());
  }

  /**
   * Parses function(name){} to get a parameter node. It is added after the opening paren of an
   * empty list, or after a new comma that follows the last parameter.
   */
  private void addNewParameter(JSFunctionExpression callBackExpression, @NotNull String referenceName) {
    final JSParameterList parameterList = callBackExpression.getParameterList();
    PsiFile dummyParamFile = ImportCommonJSModuleFix.createDummyFile(callBackExpression.getProject(),
                                                                     "function(" + referenceName + "){}");
    JSParameter param = PsiTreeUtil.findChildOfType(dummyParamFile, JSParameter.class);
    if (param == null) return;

    if (parameterList.getParameters().length == 0) {
      parameterList.addAfter(param, parameterList.getFirstChild());
    }
    else {
      PsiElement comma = createComma(callBackExpression.getProject());
      if (comma == null) return;

      JSParameterListElement[] parameters = parameterList.getParameters();
      comma = parameterList.addAfter(comma, parameters[parameters.length - 1]);
      parameterList.addAfter(param, comma);
    }
  }

  /**
   * Produces mod1, mod2, … and skips names already taken by the callback's parameters. The counter
   * keeps running across calls, so names generated earlier are never handed out again even though
   * they are not added to the set. Example: an existing parameter mod1 makes the first two calls
   * return mod2 and mod3.
   */
  private static class ParameterNamesGenerator {
    private final Set<String> myAlreadyUsed;
    private int myCnt = 1;

    ParameterNamesGenerator(JSParameter[] alreadyUsed) {
      myAlreadyUsed = new HashSet<>();
      for (JSParameter parameter : alreadyUsed) {
        myAlreadyUsed.add(parameter.getName());
      }
    }

    public String generate() {
      String current;
      do {
        current = "mod" + myCnt++;
      } while (myAlreadyUsed.contains(current));
      return current;
    }
  }

  /**
   * Parses "," and returns the first top-level leaf whose text is a comma, or null if the parse
   * gives none.
   */
  private static PsiElement createComma(Project project) {
    PsiElement comma;
    final PsiFile dummyCommaFile = ImportCommonJSModuleFix.createDummyFile(project, ",");
    comma = null;
    for (PsiElement element : dummyCommaFile.getChildren()) {
      if (element instanceof LeafPsiElement && ",".equals(element.getText())) {
        comma = element;
        break;
      }
    }

    return comma;
  }

  @Override
  public boolean startInWriteAction() {
    // True because invokeImpl changes the PSI without opening a write action itself.
    return true;
  }

  @Override
  @Nls
  @NotNull
  public String getName() {
    return getText();
  }

  @Override
  @Nls
  @NotNull
  public String getFamilyName() {
    return "Node.js";
  }

  @Override
  public void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
    invokeImpl();
  }
}
