/*
 * Wires type-alias extraction into the refactoring action framework. One handler, built in the
 * constructor, serves both the availability check and the actual invocation. The action itself
 * allows only editor use in TypeScript, TypeScript JSX and Flow files.
 */
package com.intellij.lang.typescript.refactoring;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.actions.BaseRefactoringAction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptExtractTypeAliasAction extends BaseRefactoringAction {

    /**
     * Created once per action and returned by getHandler, so the availability check and the
     * refactoring consult the same instance.
     */
    private final TypeScriptExtractNamedTypeHandler handler;

    public TypeScriptExtractTypeAliasAction() {
        handler = new TypeScriptExtractTypeAliasHandler();
        getTemplatePresentation().setText(JSBundle.message("typescript.extract.type.alias.name"));
    }

    @Override
    protected boolean isAvailableInEditorOnly() {
        return true;
    }

    @Override
    protected boolean isEnabledOnElements(@NotNull PsiElement[] elements) {
        // Accepts any element selection, leaving the real decision to the handler's
        // editor-and-file check below.
        return true;
    }

    @Override
    protected boolean isAvailableOnElementInEditorAndFile(@NotNull PsiElement element, @NotNull Editor editor, @NotNull PsiFile file, @NotNull DataContext context) {
        return handler.isAvailableOnEditorAndFile(editor, file);
    }

    @Override
    protected boolean isAvailableForLanguage(Language language) {
        return language == JavaScriptSupportLoader.TYPESCRIPT
                || language == JavaScriptSupportLoader.TYPESCRIPT_JSX
                || language == JavaScriptSupportLoader.FLOW_JS;
    }

    @Nullable
    @Override
    protected RefactoringActionHandler getHandler(@NotNull DataContext dataContext) {
        return handler;
    }
}
