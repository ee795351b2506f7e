package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CamelHumpMatcher;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

class JSStringCompletionTest {
  @Test
  void anIndexInAStringOffersTheObjectsProperties() throws Exception {
    String text = "var o = {alpha: 1};\no[\"al\"];\n";
    int offset = text.indexOf("al\"") + 2;
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.js", text);
    PsiElement position = file.findElementAt(offset - 1);
    Editor editor = EditorFactory.getInstance().createEditor(EditorFactory.getInstance().createDocument(text), host.getProject());
    editor.getCaretModel().moveToOffset(offset);
    CompletionParameters parameters = new CompletionParameters(position, file, CompletionType.BASIC, offset, 1, editor);
    List<String> items = new ArrayList<>();
    CompletionResultSet result = new CompletionResultSet(new CamelHumpMatcher("al"), r -> items.add(r.getLookupElement().getLookupString()), null) {
    };
    for (CompletionContributor contributor : new LanguageExtension<CompletionContributor>("com.intellij.completion.contributor").allForLanguage(file.getLanguage())) {
      if (result.isStopped()) break;
      contributor.fillCompletionVariants(parameters, result);
    }
    assertTrue(items.contains("alpha"), items.toString());
  }
}
