/*
 * A leaf structure-view node for a CSS import, labelled with the import's URI text and a generic
 * file icon. It uses the given PSI element as both its element and its original element. When
 * navigation requests focus, it opens the file resolved by the first file reference on that
 * element that resolves. If none resolves, or focus is not requested, it falls back to the
 * inherited navigation.
 */
package com.intellij.psi.css.impl.structure;

import com.intellij.codeInsight.navigation.NavigationUtil;
import com.intellij.icons.AllIcons;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;

import org.jetbrains.annotations.NotNull;

public class CssImportStructureViewElement extends CssStructureViewElement {
    public static CssImportStructureViewElement create(@NotNull String uriString, @NotNull PsiElement uriElement) {
        return new CssImportStructureViewElement(uriElement, uriElement, uriString);
    }

    private CssImportStructureViewElement(@NotNull PsiElement element, @NotNull PsiElement originalElement,
                                         @NotNull String defaultPresentableText) {
        super(element, originalElement, AllIcons.FileTypes.AddAny, defaultPresentableText);
    }

    @Override
    public boolean isAlwaysLeaf() {
        return true;
    }

    @Override
    public int getMemberKindWeight() {
        return 60;
    }

    @Override
    public void navigate(boolean requestFocus) {
        if (requestFocus) {
            PsiReference[] references = myOriginalElement.getReferences();
            for (PsiReference reference : references) {
                if (reference instanceof FileReference) {
                    // The cast assumes a FileReference resolves to a file-system item. A null
                    // result moves on to the next reference.
                    PsiFileSystemItem file = (PsiFileSystemItem)reference.resolve();
                    if (file != null) {
                        // Returning here skips super.navigate, so the file is opened instead of
                        // moving to the import inside the stylesheet.
                        NavigationUtil.activateFileWithPsiElement(file.getOriginalElement());
                        return;
                    }
                }
            }
        }
        super.navigate(requestFocus);
    }
}
