/*
 * Maps declarations from the TypeScript typings package named "node" to JavaScript sources: for a
 * declaration whose parent is an external module, it finds the matching .js file in the Node.js
 * core synthetic library. isAvailable limits the mapping to that package name, and
 * getMappedModules turns the module's quoted name into a relative .js path, returning the first
 * match among the library's source roots or null.
 */
package com.intellij.javascript.nodejs.library.core;

import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.typescript.psi.TypeScriptDeclarationModulePathMapping;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NodeCoreModulePathMapping implements TypeScriptDeclarationModulePathMapping {

    public static final String NODE_TYPES_PACKAGE = "node";

    @Nullable
    @Override
    public VirtualFile getMappedModules(
            @NotNull String moduleName,
            @NotNull NodeModuleUtil.NodeModuleStructure structure,
            @NotNull JSQualifiedNamedElement element,
            @Nullable PsiElement context) {

        PsiElement parent = element.getParent();

        // Only declarations directly inside an external module declaration are mapped; anything
        // else yields null.
        if (parent instanceof TypeScriptModule && ((TypeScriptModule) parent).isExternal()) {
            SyntheticLibrary library = NodeCoreSyntheticLibraryProvider.getSyntheticLibrary(element.getProject());
            // Without a synthetic library for the project there are no roots to search.
            if (library == null) {
                return null;
            }
            @Nullable
            String name = ((TypeScriptModule) parent).getExternalModuleText();
            if (name == null) {
                return null;
            }
            // The module text is quoted in source, so "fs" becomes fs.js and "fs/promises" becomes
            // the nested path fs/promises.js.
            String namePath = StringUtil.unquoteString(name) + ".js";

            // Look up the module's JavaScript source in the core library roots.
            for (VirtualFile root : library.getSourceRoots()) {
                // Roots are tried in order, and the first root that contains the path wins.
                VirtualFile virtualFile = root.findFileByRelativePath(namePath);
                if (virtualFile != null) {
                    return virtualFile;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isAvailable(@NotNull String moduleName, @NotNull NodeModuleUtil.NodeModuleStructure nodeModuleStructure) {
        // Exact, case-sensitive match on the package name.
        return moduleName.equals(NODE_TYPES_PACKAGE);
    }
}
