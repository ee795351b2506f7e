/*
 * Checks that the ES6 rearranger parses a class constructor as an entry of its own kind, separate
 * from methods, keeping source order. Entries come from the rearranger's default settings applied
 * over the whole file range.
 */
package com.intellij.lang.javascript.arrangement;

import com.intellij.lang.LanguageExtension;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.arrangement.ArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.Rearranger;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementStandardSettingsAware;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ES6RearrangerTest {
  @Test
  void theConstructorOfAJavaScriptClassIsAnEntryOfItsOwnKind() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.es6", "class A {\n  m() {}\n  constructor(x) {}\n}\n");
    Rearranger<?> rearranger = new LanguageExtension<Rearranger<?>>("com.intellij.lang.rearranger").forLanguage(file.getLanguage());
    // No document is given, the single range covers the whole file, and the default settings come
    // from the rearranger cast to ArrangementStandardSettingsAware.
    List<? extends ArrangementEntry> entries =
      rearranger.parse(file, null, List.of(file.getTextRange()), ((ArrangementStandardSettingsAware)rearranger).getDefaultSettings());
    List<String> members = new ArrayList<>();
    // The first top-level entry is class A, and its children are its members in source order.
    for (ArrangementEntry member : entries.get(0).getChildren()) {
      members.add(((JSElementArrangementEntry)member).getType() + " " + ((JSElementArrangementEntry)member).getName());
    }
    // The method keeps its own name, while the constructor is reported with kind constructor and
    // name constructor.
    assertEquals(List.of("method m", "constructor constructor"), members);
  }
}
