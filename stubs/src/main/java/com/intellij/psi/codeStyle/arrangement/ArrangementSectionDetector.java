// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle.arrangement;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.codeStyle.arrangement.match.ArrangementSectionRule;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementSettingsToken;
import com.intellij.psi.codeStyle.arrangement.std.StdArrangementTokens;
import com.intellij.util.Consumer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the comments that start or end the sections of the arrangement settings.
 */
public class ArrangementSectionDetector {
  @Nullable private final Document myDocument;
  @NotNull private final ArrangementSettings mySettings;
  @NotNull private final Consumer<ArrangementSectionEntryTemplate> mySectionEntryProducer;

  public ArrangementSectionDetector(@Nullable Document document, @NotNull ArrangementSettings settings,
                                    @NotNull Consumer<ArrangementSectionEntryTemplate> producer) {
    myDocument = document;
    mySettings = settings;
    mySectionEntryProducer = producer;
  }

  /**
   * Reports the comment when it starts or ends a section.
   */
  public boolean processComment(@NotNull PsiComment comment) {
    String text = comment.getText().trim();
    for (ArrangementSectionRule section : mySettings.getSections()) {
      ArrangementSettingsToken token = null;
      if (text.equals(section.getStartComment())) token = StdArrangementTokens.Section.START_SECTION;
      else if (text.equals(section.getEndComment())) token = StdArrangementTokens.Section.END_SECTION;
      if (token != null) {
        TextRange range = comment.getTextRange();
        if (myDocument != null) range = ArrangementUtil.expandToLineIfPossible(range, myDocument);
        mySectionEntryProducer.consume(new ArrangementSectionEntryTemplate(range, token, text));
        return true;
      }
    }
    return false;
  }

  public static class ArrangementSectionEntryTemplate {
    private final TextRange myTextRange;
    private final ArrangementSettingsToken myToken;
    private final String myText;

    public ArrangementSectionEntryTemplate(@NotNull TextRange range, @NotNull ArrangementSettingsToken token, @NotNull String text) {
      myTextRange = range;
      myToken = token;
      myText = text;
    }

    @NotNull
    public TextRange getTextRange() {
      return myTextRange;
    }

    @NotNull
    public ArrangementSettingsToken getToken() {
      return myToken;
    }

    @NotNull
    public String getText() {
      return myText;
    }
  }
}
