/*
 * Checks that the registrars of the highlightingPassFactory extension point hand in exactly one
 * TypeScript service pass factory. It also checks that this factory makes no pass for a file
 * parsed in the host's default project. registeredFactory, which TypeScriptServerServiceTest also
 * calls, runs each registrar against a registrar that records only
 * TypeScriptServiceHighlightingPassFactory instances.
 */
package com.intellij.lang.typescript.compiler.languageService;

import com.intellij.codeHighlighting.TextEditorHighlightingPassFactory;
import com.intellij.codeHighlighting.TextEditorHighlightingPassFactoryRegistrar;
import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class TypeScriptServiceHighlightingTest {
  @Test
  void theRegistrarHandsInTheServicePassFactoryWhichMakesNoPassWhileNoServiceServesTheFile() throws Exception {
    HostExample host = HostExample.loaded();
    TextEditorHighlightingPassFactory factory = registeredFactory(host.getProject());
    // The file is parsed from text in the host's default project, not opened from a folder.
    PsiFile file = host.parse("a.ts", "let x: number = 'a';");
    EditorFactory editors = EditorFactory.getInstance();
    // A null pass means the factory declined the file.
    assertNull(factory.createHighlightingPass(file, editors.createEditor(editors.createDocument(file.getText()), host.getProject())));
  }

  /** The service pass factory that the registered registrars hand in for the project. */
  static TextEditorHighlightingPassFactory registeredFactory(Project project) {
    // Filled by the registrar below while each extension registers its factories.
    List<TextEditorHighlightingPassFactory> factories = new ArrayList<>();
    TextEditorHighlightingPassRegistrar registrar = new TextEditorHighlightingPassRegistrar() {
      @Override
      public synchronized int registerTextEditorHighlightingPass(TextEditorHighlightingPassFactory factory, int[] runAfterCompletionOf,
                                                                 int[] runAfterOfStartingOf, boolean runIntentionsPassAfter, int forcedPassId) {
        // Every factory is still passed on to the base registrar, so registration behaves as
        // usual; only the TypeScript service factory is recorded.
        if (factory instanceof TypeScriptServiceHighlightingPassFactory) factories.add(factory);
        return super.registerTextEditorHighlightingPass(factory, runAfterCompletionOf, runAfterOfStartingOf, runIntentionsPassAfter, forcedPassId);
      }
    };
    // as the host does for a project: every registered registrar hands its factories in
    for (Object extension : ExtensionPointName.create("com.intellij.highlightingPassFactory").getExtensionList()) {
      ((TextEditorHighlightingPassFactoryRegistrar)extension).registerHighlightingPassFactory(registrar, project);
    }
    // Fails if none or more than one such factory was handed in, so the caller always gets the
    // single one.
    assertEquals(1, factories.size());
    return factories.get(0);
  }
}
