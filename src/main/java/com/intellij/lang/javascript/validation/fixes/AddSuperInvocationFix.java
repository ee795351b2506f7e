/*
 * Inserts a "super(...)" call as the first statement of the constructor this fix was created for.
 * The arguments come from the leading required parameters of the superclass constructor: a
 * parameter is passed through when the constructor has a parameter of the same name, and otherwise
 * the default value JSTypeUtils gives for its type is used. When there is no superclass
 * constructor, or it can no longer be resolved, the call is written with no arguments.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calls the constructor of the superclass first thing in a constructor: "super(...)" with a
 * parameter of the constructor for each parameter of the superclass constructor that has its name,
 * and the default value of the parameter type otherwise.
 */
public class AddSuperInvocationFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  /**
   * A smart pointer keeps the superclass constructor reachable after the file is reparsed between
   * creating and running the fix; null means "super()" is written with no arguments.
   */
  @Nullable private final SmartPsiElementPointer<JSFunction> mySuperConstructor;

  public AddSuperInvocationFix(@NotNull JSFunction constructor, @Nullable JSFunction superConstructor) {
    super(constructor);
    mySuperConstructor = superConstructor != null
                         ? SmartPointerManager.getInstance(superConstructor.getProject()).createSmartPsiElementPointer(superConstructor)
                         : null;
  }

  @NotNull
  @Override
  public String getText() {
    return "Insert super constructor call";
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return getText();
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    // The start element is always the constructor handed to the super constructor call in the
    // constructor, so the cast holds.
    final JSFunction constructor = (JSFunction)startElement;
    final JSBlockStatement body = constructor.getBlock();
    // A constructor without a body has no place for the call, so nothing is changed.
    if (body == null) return;
    // A parameter with no name adds null to this set, which is why the lookup below checks for
    // null first.
    final Set<String> ownNames = ContainerUtil.map2Set(constructor.getParameters(), JSParameterListElement::getName);
    final List<String> arguments = new ArrayList<>();
    final JSFunction superConstructor = mySuperConstructor != null ? mySuperConstructor.getElement() : null;
    if (superConstructor != null) {
      for (JSParameterListElement parameter : superConstructor.getParameters()) {
        // Only the leading required parameters are passed: for super(a, b?, ...c) the loop stops
        // at b, giving one argument.
        if (parameter.isOptional() || parameter.isRest()) break;
        final String name = parameter.getName();
        // For super(x: number, y: string) in a constructor with parameters (x), the text becomes
        // "super(x, " followed by the default value for string and ")".
        arguments.add(name != null && ownNames.contains(name) ? name : JSTypeUtils.defaultValueOfType(parameter.getJSType()));
      }
    }
    // The semicolon follows the project's code style for this constructor, so it may be empty.
    final JSStatement call = JSPsiElementFactory.createJSStatement(
      "super(" + String.join(", ", arguments) + ")" + JSCodeStyleSettings.getSemicolon(constructor), constructor);
    final JSStatement[] statements = body.getStatements();
    if (statements.length > 0) {
      // Placing the call before the first existing statement keeps it ahead of any use of "this".
      statements[0].addStatementBefore(call);
    }
    else {
      // In an empty body the call goes before the block's last child, which keeps it inside the
      // closing brace of a well-formed block.
      body.addBefore(call, body.getLastChild());
    }
  }
}
