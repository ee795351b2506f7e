/*
 * Creates the editor highlighting pass that reports unused global symbols. The registrar builds a
 * factory, and the factory's constructor hands itself to the pass registrar, keeping the id it
 * returns for getPassId. A pass is created only for JavaScript files or for file types indexed as
 * JavaScript. For any other file the factory returns null and no pass runs.
 */
package com.intellij.lang.javascript.inspections.unusedsymbols;

import com.intellij.codeHighlighting.DirtyScopeTrackingHighlightingPassFactory;
import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.codeHighlighting.TextEditorHighlightingPassFactoryRegistrar;
import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

final class JSUnusedGlobalSymbolsPassFactory implements DirtyScopeTrackingHighlightingPassFactory {
  private final int myPassId;

  static final class MyRegistrar implements TextEditorHighlightingPassFactoryRegistrar {
    @Override
    public void registerHighlightingPassFactory(@NotNull TextEditorHighlightingPassRegistrar registrar,
                                                @NotNull Project project) {
      // The new instance is not kept here. Its constructor hands it to the registrar.
      new JSUnusedGlobalSymbolsPassFactory(registrar);
    }
  }

  JSUnusedGlobalSymbolsPassFactory(@NotNull TextEditorHighlightingPassRegistrar registrar) {
    // The id returned by the registrar identifies this pass from then on.
    myPassId = registrar.registerTextEditorHighlightingPass(this, new int[]{7}, null, true, -1);
  }

  @Override
  public TextEditorHighlightingPass createHighlightingPass(@NotNull final PsiFile file, @NotNull final Editor editor) {
    if (file instanceof JSFile || JavaScriptIndex.getFileTypesToIndexJS().contains(file.getFileType())) {
      return new JSUnusedGlobalSymbolsPass(file,editor.getDocument());
    }
    return null;
  }

  @Override
  public int getPassId() {
    return myPassId;
  }
}
