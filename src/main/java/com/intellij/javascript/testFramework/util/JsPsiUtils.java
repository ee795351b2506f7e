package com.intellij.javascript.testFramework.util;

import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSTryStatement;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers reading the code of scripts (test files, build files) without running it.
 */
public final class JsPsiUtils {
  private JsPsiUtils() {
  }

  /**
   * The statements of the file or of the body of the function in the order they run: the statements of nested
   * blocks (plain blocks, both branches of an "if", the blocks of a "try") stand in place of their block.
   */
  @NotNull
  public static List<JSStatement> listStatementsInExecutionOrder(@NotNull PsiElement fileOrFunction) {
    List<JSStatement> result = new ArrayList<>();
    // Anything other than a file or a function gives an empty list.
    if (fileOrFunction instanceof JSFile) {
      for (JSSourceElement element : ((JSFile)fileOrFunction).getStatements()) {
        // Source elements that are not statements are left out.
        if (element instanceof JSStatement) {
          addStatement(result, (JSStatement)element);
        }
      }
    }
    else if (fileOrFunction instanceof JSFunction) {
      // A function without a body gives an empty list, because null is ignored below.
      addStatement(result, ((JSFunction)fileOrFunction).getBlock());
    }
    return result;
  }

  private static void addStatement(@NotNull List<JSStatement> result, @Nullable JSStatement statement) {
    if (statement == null) {
      return;
    }
    if (statement instanceof JSBlockStatement) {
      for (JSStatement inner : ((JSBlockStatement)statement).getStatements()) {
        addStatement(result, inner);
      }
    }
    else if (statement instanceof JSIfStatement) {
      // Both branches are listed, the then-branch first, although only one of them runs.
      addStatement(result, ((JSIfStatement)statement).getThen());
      addStatement(result, ((JSIfStatement)statement).getElse());
    }
    else if (statement instanceof JSTryStatement) {
      // Only the try block and the finally block are gone into; catch clauses add nothing.
      addStatement(result, ((JSTryStatement)statement).getStatement());
      addStatement(result, ((JSTryStatement)statement).getFinallyStatement());
    }
    else {
      // Loops, switches and every other statement are kept whole, without going into their bodies.
      result.add(statement);
    }
  }
}
