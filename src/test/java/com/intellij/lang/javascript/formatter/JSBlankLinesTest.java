/*
 * Checks that the spacing the JavaScript formatting model gives between top-level blocks follows
 * the code style's blank-lines-around-function setting. spacings builds the block tree for a file
 * under the given settings and reads two spacings: between the first and second blocks, and
 * between the second and third.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.application.options.CodeStyle;
import com.intellij.formatting.Block;
import com.intellij.formatting.FormattingMode;
import com.intellij.formatting.FormattingModelBuilder;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.javascript.JSLanguageUtil;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JSBlankLinesTest {
  @Test
  void aTopLevelFunctionGetsTheBlankLinesAroundFunctionsOfTheCodeStyle() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.js", "var a = 1;\nfunction f() {}\nvar b = 2;\n");
    // A clone is used so that raising the setting below leaves the file's own settings untouched
    // for other tests.
    CodeStyleSettings settings = CodeStyle.getSettings(file).clone();
    // Two line feeds make one blank line, before and after f.
    assertEquals(List.of("minSpaces=0,maxSpaces=0,minLineFeeds=2", "minSpaces=0,maxSpaces=0,minLineFeeds=2"), spacings(file, settings));

    // Two blank lines need 2 + 1 = 3 line feeds on each side.
    settings.getCustomSettings(JSCodeStyleSettings.class).BLANK_LINES_AROUND_FUNCTION = 2;
    assertEquals(List.of("minSpaces=0,maxSpaces=0,minLineFeeds=3", "minSpaces=0,maxSpaces=0,minLineFeeds=3"), spacings(file, settings));
  }

  /** The spacings between the neighbouring top-level blocks, as the registered formatting model builder gives them. */
  private static List<String> spacings(PsiFile file, CodeStyleSettings settings) {
    // The cast assumes the builder registered for the file's language is the JavaScript one; with
    // any other builder it throws.
    JavascriptFormattingModelBuilder builder =
      (JavascriptFormattingModelBuilder)new LanguageExtension<FormattingModelBuilder>("com.intellij.lang.formatter").forLanguage(file.getLanguage());
    // The blocks are built in REFORMAT mode from the given settings, not from the project's stored
    // style.
    Block root = builder.createBlockFactory(settings, JSLanguageUtil.getLanguageDialect(file), FormattingMode.REFORMAT)
      .createBlock(file.getNode(), null, null, null, null, null);
    List<Block> children = root.getSubBlocks();
    // Needs at least three sub-blocks, here the three statements of the test text. The Spacing's
    // string form is stripped of its wrapper so that only the values are compared.
    return List.of(String.valueOf(root.getSpacing(children.get(0), children.get(1))).replace("<Spacing: ", "").replace(">", ""),
                   String.valueOf(root.getSpacing(children.get(1), children.get(2))).replace("<Spacing: ", "").replace(">", ""));
  }
}
