/*
 * Checks that a .js file read from disk takes its dialect from the project's language level. ES5
 * gives JavaScript 1.5, ES6 gives ECMAScript 6, and FLOW with a flow comment gives Flow JS. The
 * helper sets the level only around the file lookup and then restores it. The assertions therefore
 * run after the restore and check the dialect the file got when it was created.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class JSFileViewProviderFactoryTest {
  @TempDir
  Path dir;

  @Test
  void aJsFileOpenedFromDiskHasTheDialectOfTheLanguageLevel() throws Exception {
    assertEquals(DialectOptionHolder.JS_1_5, DialectDetector.dialectOfElement(open(JSLanguageLevel.ES5, "es5.js", "var a = 1;\n")));
    PsiFile es6 = open(JSLanguageLevel.ES6, "es6.js", "const f = (a) => a;\n");
    assertEquals(DialectOptionHolder.ECMA_6, DialectDetector.dialectOfElement(es6));
    // The const and arrow-function syntax must parse without error elements at ES6.
    assertFalse(PsiTreeUtil.hasErrorElements(es6));
  }

  @Test
  void aJsFileWithAFlowCommentIsFlowAtTheFlowLevel() throws Exception {
    // The flow comment on the first line is part of the input, alongside the FLOW level.
    PsiFile file = open(JSLanguageLevel.FLOW, "typed.js", "// @flow\nfunction f(x: number): string { return '' + x; }\n");
    assertEquals("Flow JS", file.getLanguage().getID());
    // The parameter and return type annotations must parse cleanly as Flow.
    assertFalse(PsiTreeUtil.hasErrorElements(file));
  }

  /** The file written into the folder and read by the PSI manager while the project is at the language level. */
  private PsiFile open(JSLanguageLevel level, String name, String text) throws Exception {
    Path path = dir.resolve(name);
    Files.writeString(path, text);
    JSRootConfiguration configuration = JSRootConfiguration.getInstance(HostExample.loaded().getProject());
    // The previous level is saved so the finally block puts it back after the lookup.
    JSLanguageLevel stored = configuration.getStoredLanguageLevel();
    configuration.storeLanguageLevelAndUpdateCaches(level);
    try {
      return PsiManager.getInstance(HostExample.loaded().getProject()).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
    }
    finally {
      configuration.storeLanguageLevelAndUpdateCaches(stored);
    }
  }
}
