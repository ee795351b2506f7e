/*
 * Parses small JavaScript sources with the loaded host and asks the commenter registered for the
 * file's language about the comments it finds. Each test looks the commenter up by extension point
 * name and casts it to the documentation-aware interface, so a commenter without that interface
 * ends the test with a ClassCastException. The first test checks which comments count as
 * documentation and which markers are given; the second checks which token types are reported.
 */
package com.intellij.lang.javascript.editing;

import com.intellij.lang.CodeDocumentationAwareCommenter;
import com.intellij.lang.Commenter;
import com.intellij.lang.LanguageExtension;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Enter in JavaScript: what the host's Enter asks the registered commenter to continue a documentation comment. */
class JSEnterTest {
  @Test
  void theCommenterTellsAJSDocCommentFromABlockCommentAndGivesItsMarkers() throws Exception {
    // A documentation comment followed by a block comment; findChildrenOfType returns them in tree
    // order, which the expected list [true, false] relies on.
    PsiFile file = HostExample.loaded().parse("a.js", "/** a */\n/* b */\nf();");
    CodeDocumentationAwareCommenter commenter =
      (CodeDocumentationAwareCommenter)new LanguageExtension<Commenter>("com.intellij.lang.commenter").forLanguage(file.getLanguage());
    assertEquals(List.of(true, false), PsiTreeUtil.findChildrenOfType(file, PsiComment.class).stream().map(commenter::isDocumentationComment).toList());
    // The three markers are compared as one list, so a mismatch shows all of them together.
    assertEquals(List.of("/**", "*", "*/"), List.of(commenter.getDocumentationCommentPrefix(), commenter.getDocumentationCommentLinePrefix(),
                                                    commenter.getDocumentationCommentSuffix()));
  }

  @Test
  void theCommenterGivesTheTokenTypesOfTheLexersCommentsThatTellEnterAJSDocCommentIsClosed() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.js", "/***/\n/* b */\n// c\nf();");
    CodeDocumentationAwareCommenter commenter =
      (CodeDocumentationAwareCommenter)new LanguageExtension<Commenter>("com.intellij.lang.commenter").forLanguage(file.getLanguage());
    // Arrays.asList accepts a null token type and lets it show up as a mismatch, where List.of
    // would throw on it.
    assertEquals(PsiTreeUtil.findChildrenOfType(file, PsiComment.class).stream().map(PsiComment::getTokenType).toList(),
                 Arrays.asList(commenter.getDocumentationCommentTokenType(), commenter.getBlockCommentTokenType(), commenter.getLineCommentTokenType()));
  }
}
