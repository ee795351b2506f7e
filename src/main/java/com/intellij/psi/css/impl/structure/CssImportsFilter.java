/*
 * A structure-view filter whose isVisible rejects import nodes and keeps everything else. Because
 * it reports itself as reverted, the smart-tree framework treats the toggle's selected state the
 * other way round. Both the toolbar text and the filter name come from the same message key.
 */
package com.intellij.psi.css.impl.structure;

import com.intellij.icons.AllIcons;
import com.intellij.ide.util.treeView.smartTree.ActionPresentation;
import com.intellij.ide.util.treeView.smartTree.ActionPresentationData;
import com.intellij.ide.util.treeView.smartTree.Filter;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.psi.css.CssBundle;

import org.jetbrains.annotations.NotNull;

public class CssImportsFilter implements Filter {
    @Override
    public boolean isVisible(TreeElement treeNode) {
        return !(treeNode instanceof CssImportStructureViewElement);
    }

    @Override
    public boolean isReverted() {
        return true;
    }

    @NotNull
    @Override
    public ActionPresentation getPresentation() {
        return new ActionPresentationData(CssBundle.message("structure.imports.filter"), null, AllIcons.FileTypes.AddAny);
    }

    @NotNull
    @Override
    public String getName() {
        return CssBundle.message("structure.imports.filter");
    }
}
