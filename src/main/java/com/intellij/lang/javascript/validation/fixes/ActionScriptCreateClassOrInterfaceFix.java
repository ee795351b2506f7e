/*
 * Keeps the usage as a smart pointer, plus two strings worked out once in the constructor.
 * applyFix then writes the ActionScript source by hand and adds it as a new file to the directory
 * of the usage's file. applyFix does nothing when the reference is gone or unnamed, when the file
 * has no directory, or when a file of that name already exists.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.inspections.ES6CreateClassOrInterfaceFix;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.openapi.project.Project;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates a missing ActionScript class or interface in a file of its own, next to the file of the
 * usage: in the package the qualified reference names, or in the package of the usage. A class gets
 * a constructor for the arguments it is created with and implements the interface the usage
 * expects.
 */
public class ActionScriptCreateClassOrInterfaceFix implements LocalQuickFix {
  /**
   * The smart pointer lets the fix find the reference again after edits. It returns null once the
   * reference no longer exists.
   */
  @NotNull private final SmartPsiElementPointer<JSReferenceExpression> myReference;
  private final boolean myIsInterface;
  /**
   * Parameter text for the generated constructor. It is null for an interface or when there are no
   * arguments, and then no constructor is written.
   */
  @Nullable private final String myConstructorParameters;
  /**
   * Qualified name of the interface the usage expects. It is null when an interface is being
   * created or when the expected type does not resolve to an interface.
   */
  @Nullable private final String myImplementedInterface;

  public ActionScriptCreateClassOrInterfaceFix(@NotNull JSReferenceExpression reference,
                                               boolean isInterface,
                                               @Nullable JSArgumentList arguments,
                                               @Nullable JSType expectedType) {
    myReference = SmartPointerManager.getInstance(reference.getProject()).createSmartPsiElementPointer(reference);
    myIsInterface = isInterface;
    // The parameters are built here, while the arguments are known to be valid, rather than later
    // in applyFix.
    myConstructorParameters = arguments != null && !isInterface ? ES6CreateClassOrInterfaceFix.buildParameters(arguments.getArguments(), reference) : null;
    final JSClass expected = expectedType instanceof JSResolvableType
                             ? ((JSResolvableType)expectedType).resolveType().getDeclarationOfType(JSClass.class) : null;
    myImplementedInterface = !isInterface && expected != null && expected.isInterface() ? expected.getQualifiedName() : null;
  }

  @NotNull
  @Override
  public String getName() {
    final JSReferenceExpression reference = myReference.getElement();
    // If the reference is gone, the name shown is empty, as in Create class ''.
    return (myIsInterface ? "Create interface '" : "Create class '") + (reference != null ? reference.getReferenceName() : "") + "'";
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return myIsInterface ? "Create interface" : "Create class";
  }

  @Override
  public boolean startInWriteAction() {
    // Adding a file changes the project, so the platform must run the fix inside a write action.
    return true;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final JSReferenceExpression reference = myReference.getElement();
    if (reference == null) return;
    final String name = reference.getReferenceName();
    final PsiFile usageFile = reference.getContainingFile().getOriginalFile();
    final PsiDirectory directory = usageFile.getContainingDirectory();
    if (name == null || directory == null) return;
    final String fileName = name + ".as";
    // An existing file of that name is left untouched, and nothing is created.
    if (directory.findFile(fileName) != null) return;

    final JSExpression qualifier = reference.getQualifier();
    // A qualified usage a.b.Foo puts the class in package a.b. A plain Foo takes the package of
    // the usage.
    final String packageName = qualifier != null ? qualifier.getText() : JSResolveUtil.getPackageName(reference);
    // For an empty package name the extra space is left out, which gives "package {".
    final StringBuilder text = new StringBuilder("package ").append(packageName).append(packageName.isEmpty() ? "" : " ").append("{\n");
    text.append("public ").append(myIsInterface ? "interface " : "class ").append(name);
    if (myImplementedInterface != null) text.append(" implements ").append(myImplementedInterface);
    text.append(" {\n");
    if (myConstructorParameters != null) {
      // For example, name Foo, package a.b, an expected interface x.I and parameters p give:
      // package a.b { public class Foo implements x.I { public function Foo(p) { } } }.
      text.append("public function ").append(name).append("(").append(myConstructorParameters).append(") {\n}\n");
    }
    text.append("}\n}\n");

    // The text is parsed as ActionScript under the name Foo.as. It is then copied into the
    // directory, and add returns the copy that lives in the project.
    final PsiFile file = PsiFileFactory.getInstance(project).createFileFromText(fileName, JavaScriptSupportLoader.ECMA_SCRIPT_L4, text);
    final PsiElement added = directory.add(file);
    // Opens the new file and requests focus, but only when the added element can be navigated to.
    if (added instanceof Navigatable && ((Navigatable)added).canNavigate()) ((Navigatable)added).navigate(true);
  }
}
