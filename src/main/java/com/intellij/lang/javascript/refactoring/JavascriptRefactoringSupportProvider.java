/*
 * Tells the platform which JavaScript refactorings exist and where they apply. Safe delete is
 * allowed for a set of named JS element kinds, while tag-type implicit elements are excluded. Each
 * getter returns a new handler instance per call. isAvailable first consults a language-specific
 * filter provider, which can switch off all of these refactorings before the base class check
 * runs.
 */
package com.intellij.lang.javascript.refactoring;

import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.refactoring.changeSignature.JSChangeSignatureHandler;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionHandler;
import com.intellij.lang.javascript.refactoring.extractSuper.ES6ExtractSuperDialog;
import com.intellij.lang.javascript.refactoring.extractSuper.JSExtractSuperClassHandler;
import com.intellij.lang.javascript.refactoring.introduceField.JSIntroduceFieldHandler;
import com.intellij.lang.javascript.refactoring.introduceParameter.JSIntroduceParameterHandler;
import com.intellij.lang.javascript.refactoring.introduceVariable.JSIntroduceVariableHandler;
import com.intellij.lang.javascript.refactoring.memberPullUp.JSPullUpHandler;
import com.intellij.lang.refactoring.RefactoringSupportProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.changeSignature.ChangeSignatureHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavascriptRefactoringSupportProvider extends RefactoringSupportProvider {
  @Override
  public boolean isSafeDeleteAvailable(@NotNull PsiElement element) {
    // Default-export assignments are accepted at once, before the name check at the end, so they
    // qualify even without a name.
    if (element instanceof ES6ExportDefaultAssignment) return true;
    boolean safeDeleteAvailable = element instanceof JSFunction || element instanceof JSVariable ||
           element instanceof JSNamespaceDeclaration || element instanceof JSDefinitionExpression || 
           element instanceof JSProperty || element instanceof JSClass;

    if (element instanceof JSImplicitElement) {
      // For implicit elements this overrides the kind check: a Tag-typed one is refused, and any
      // other implicit element is allowed.
      safeDeleteAvailable = ((JSImplicitElement)element).getType() != JSImplicitElement.Type.Tag;
    }
    // The cast is reached only when safeDeleteAvailable is true. A qualifying element whose
    // getName() is null is still refused, so unnamed elements cannot be safe-deleted.
    return safeDeleteAvailable && ((PsiNamedElement)element).getName() != null;
  }

  @Override
  public @Nullable RefactoringActionHandler getIntroduceVariableHandler() {
    return new JSIntroduceVariableHandler();
  }

  @Override
  public @Nullable RefactoringActionHandler getExtractMethodHandler() {
    return new JSExtractFunctionHandler();
  }

  @Override
  public RefactoringActionHandler getIntroduceParameterHandler() {
    return new JSIntroduceParameterHandler();
  }

  @Override
  public ChangeSignatureHandler getChangeSignatureHandler() {
    return new JSChangeSignatureHandler();
  }

  @Override
  public RefactoringActionHandler getIntroduceFieldHandler() {
    return new JSIntroduceFieldHandler();
  }

  @Override
  public @Nullable RefactoringActionHandler getPullUpHandler() {
    return new JSPullUpHandler();
  }

  @Override
  public @Nullable RefactoringActionHandler getExtractSuperClassHandler() {
    // The factory opens an ES6ExtractSuperDialog for the chosen class and element.
    return new JSExtractSuperClassHandler((aClass, element) -> new ES6ExtractSuperDialog(aClass, element, false));
  }

  @Override
  public boolean isAvailable(@NotNull PsiElement context) {
    // The nearest enclosing file or embedded JS block, counting context itself, supplies the
    // language. This lets JavaScript embedded in another file be filtered by the block's language.
    PsiElement elt = PsiTreeUtil.getNonStrictParentOfType(context, PsiFile.class, JSEmbeddedContent.class);
    // This falls back to the containing file when no such ancestor is found.
    if (elt == null) elt = context.getContainingFile();
    JSRefactoringFilterProvider provider = null;
    if (elt != null) provider = JSRefactoringFilterProvider.INSTANCE.forLanguage(elt.getLanguage());
    // The default provider is used when the language has no registered filter, so provider is
    // never null below.
    if (provider == null) provider = JSRefactoringFilterProvider.DEFAULT_INSTANCE;
    // A disabled filter refuses every refactoring from this provider, whatever the base class
    // would say.
    if (!provider.isRefactoringEnabled(JavascriptRefactoringSupportProvider.class)) {
      return false;
    }
    return super.isAvailable(context);
  }
}
