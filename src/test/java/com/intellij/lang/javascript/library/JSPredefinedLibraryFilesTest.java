/*
 * Parses a small React JSX app and the bundled declaration files through HostExample, then checks
 * how JSCorePredefinedLibrariesProvider exposes them. One test runs the inspections and keeps only
 * reports that contain " failed: ". The others resolve references into react.d.ts, list the source
 * files of the HTML library and the files required for resolve and for indexing, and parse every
 * bundled file. The names helper sorts file names through a TreeSet, so the expected strings do
 * not depend on collection order.
 */
package com.intellij.lang.javascript.library;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The plug-in's own declaration files in jsLanguageServicesImpl/external: React's for JSX files, the browser's
 * for the HTML library, Flow's utility types for resolve.
 */
class JSPredefinedLibraryFilesTest {
  /**
   * The app imports a default member and two named members from react and uses JSX with props and
   * a hook, so inspection and resolution touch both a class and a function component.
   */
  private static final String APP = """
    import React, {Component, useState} from 'react';

    export class Counter extends Component {
      render() {
        return <button>{this.props.label}</button>;
      }
    }

    export default function App({name}) {
      const [count] = useState(0);
      return <div className={name}><Counter label="x"/>{count}</div>;
    }
    """;

  @Test
  void aJsxFileImportingReactIsInspectedWithoutFailures() throws Exception {
    HostExample host = HostExample.loaded();
    List<String> problems = host.inspect(host.parse("App.jsx", APP));
    // Other problems that the inspections report are allowed; only messages containing " failed: "
    // count.
    assertEquals(List.of(), problems.stream().filter(problem -> problem.contains(" failed: ")).collect(Collectors.toList()));
  }

  @Test
  void reactAndWhatIsImportedFromItResolveToTheBundledDeclarations() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("App.jsx", APP);
    // The element at the quoted module name is its string token; the parent carries the module
    // references, and at least one of them must resolve to react.d.ts.
    PsiElement module = file.findElementAt(APP.indexOf("'react'")).getParent();
    assertTrue(Arrays.stream(module.getReferences()).map(PsiReference::resolve).filter(Objects::nonNull)
                 .anyMatch(target -> target instanceof PsiFile && "react.d.ts".equals(((PsiFile)target).getName())));
    // indexOf takes the first occurrence: "Component {" is the superclass after extends and
    // "useState(0" is the call, not the names in the import.
    assertEquals("Component in react.d.ts", resolvedAt(file, "Component {"));
    assertEquals("useState in react.d.ts", resolvedAt(file, "useState(0"));
  }

  @Test
  void theHtmlLibraryHoldsTheBrowserDeclarationsThatAreBundled() throws Exception {
    HostExample host = HostExample.loaded();
    ScriptingLibraryModel html = Arrays.stream(JSPredefinedLibraryProvider.EP_NAME.findExtensionOrFail(JSCorePredefinedLibrariesProvider.class)
                                                 .getPredefinedLibraries(host.getProject()))
      .filter(library -> JSCorePredefinedLibrariesProvider.LIB_HTML.equals(library.getName())).findFirst().orElseThrow();
    // The four names arrive sorted from the TreeSet in names.
    assertEquals("[browser.d.ts, es2019decorators.d.ts, websql.d.ts, xpath.d.ts]", names(html.getSourceFiles()));
    VirtualFile browser = html.getSourceFiles().stream().filter(f -> f.getName().equals("browser.d.ts")).findFirst().orElseThrow();
    assertTrue(JSCorePredefinedLibrariesProvider.isCoreLibraryFile(browser));
    // react.d.ts is a bundled file but is not counted as a core library file.
    assertFalse(JSCorePredefinedLibrariesProvider.isCoreLibraryFile(JSCorePredefinedLibrariesProvider.getReactLibraryFile()));
  }

  @Test
  void flowUtilitiesAreForResolveAndReactIsIndexed() throws Exception {
    HostExample host = HostExample.loaded();
    JSCorePredefinedLibrariesProvider provider = new JSCorePredefinedLibrariesProvider();
    assertEquals("[flow.utilities.d.ts]", names(provider.getRequiredLibraryFilesForResolve(host.getProject())));
    assertEquals("[react.d.ts]", names(provider.getRequiredLibraryFilesToIndex()));
    assertTrue(JSCorePredefinedLibrariesProvider.isECMAScriptLibraryFileName("flow.utilities.d.ts"));
  }

  @Test
  void everyBundledDeclarationFileParsesWithoutErrors() throws Exception {
    HostExample host = HostExample.loaded();
    for (VirtualFile file : JSCorePredefinedLibrariesProvider.getAllJSPredefinedLibraryFiles()) {
      // Each file is parsed under its own name, so the language follows its .d.ts extension.
      PsiFile psiFile = host.parse(file.getName(), new String(file.contentsToByteArray(), StandardCharsets.UTF_8));
      assertNull(PsiTreeUtil.findChildOfType(psiFile, PsiErrorElement.class), file.getName());
    }
    // The loop above ran over exactly six files.
    assertEquals(6, JSCorePredefinedLibrariesProvider.getAllJSPredefinedLibraryFiles().size());
  }

  private static String resolvedAt(PsiFile file, String marker) {
    PsiElement target = file.findReferenceAt(file.getText().indexOf(marker)).resolve();
    // Returns null when the reference resolves to nothing; otherwise the target is cast to
    // PsiNamedElement and named with its containing file.
    return target == null ? null : ((PsiNamedElement)target).getName() + " in " + target.getContainingFile().getName();
  }

  private static String names(Collection<VirtualFile> files) {
    // A TreeSet both sorts and drops duplicate names, and its toString gives the bracketed,
    // comma-separated form used in the assertions.
    return new TreeSet<>(files.stream().map(VirtualFile::getName).collect(Collectors.toList())).toString();
  }
}
