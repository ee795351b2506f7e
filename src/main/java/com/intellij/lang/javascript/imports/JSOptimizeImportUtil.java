/*
 * Helpers for optimizing JavaScript and TypeScript imports on the PSI tree. They find the comments
 * that belong to an import: the comment block directly above it and a trailing comment on its last
 * line. They also turn elements into text, join rebuilt import texts using the whitespace that
 * separated the old imports, and delete whitespace between imports. addNewImportTexts parses new
 * import text in a scratch file of the same dialect and splices the nodes in above the import's
 * attached comments. Every line test rests on isSameLineElement, and isAvailable decides whether
 * the optimization runs at all.
 */
package com.intellij.lang.javascript.imports;

import com.intellij.codeInspection.SuppressionUtil;
import com.intellij.lang.Language;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.impl.DirectoryIndex;
import com.intellij.openapi.roots.impl.DirectoryInfo;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.tree.SharedImplUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.model.java.JavaResourceRootType;
import org.jetbrains.jps.model.module.JpsModuleSourceRootType;

public class JSOptimizeImportUtil {
  /**
   * Moves suppression comments after the other comments. Stream sorting is stable, so the other
   * comments keep their order and a suppression comment ends up nearest the import.
   */
  private static final Comparator<String> SUPPRESS_COMMENTS_COMPARATOR = (o1, o2) -> {
    if (hasSuppressInComment(o1)) return 1;
    if (hasSuppressInComment(o2)) return -1;
    return 0;
  };

  private static boolean hasSuppressInComment(@Nullable final String text) {
    if (text == null) return false;
    // matches() requires the whole comment text to fit the pattern, not just part of it.
    final Matcher matcherLeft = SuppressionUtil.SUPPRESS_IN_LINE_COMMENT_PATTERN.matcher(text);
    return matcherLeft.matches();
  }

  /**
   * Appends the trailing same-line comment of context, if there is one. With a null document or no
   * such comment the list is empty and importBody is left unchanged.
   */
  public static void addSameLineComments(@Nullable final Document document,
                                          @NotNull final PsiElement context,
                                          @NotNull final StringBuilder importBody) {
    addSameLineComments(importBody, getPsiElementsAsStrings(ContainerUtil.createMaybeSingletonList(getLineComment(document, context))));
  }

  /**
   * For example, "import a from 'a';" with ["// x"] becomes "import a from 'a'; // x".
   */
  public static void addSameLineComments(@NotNull final StringBuilder importBody,
                                          @NotNull final Collection<String> sameLineComments) {
    if (!sameLineComments.isEmpty()) {
      importBody.append(" ");
      importBody.append(StringUtil.join(sameLineComments, " "));
    }
  }

  /**
   * Add line breaks between import statements in same block
   */
  public static void fillImportsWithNewLines(@NotNull final List<? super String> importsResult,
                                              @NotNull final PsiElement context,
                                              @NotNull final List<String> elements) {
    if (elements.isEmpty()) return;
    // When the result already holds earlier text, a separator comes first. It reuses the
    // whitespace that stood between context and the import before it, and falls back to a single
    // newline.
    if (importsResult.size() > 0) {
      final List<PsiElement> whitespaces = JSOptimizeImportUtil.getWhitespacesBeforePrevImport(context);
      if (whitespaces.size() > 0) {
        importsResult.addAll(JSOptimizeImportUtil.getPsiElementsAsStrings(whitespaces));
      }
      else {
        importsResult.add("\n");
      }
    }
    // Elements within the block are separated by newlines only, so ["A","B"] added to an empty
    // result gives ["A","\n","B"].
    for (int i = 0; i < elements.size(); i++) {
      final String current = elements.get(i);
      if (i > 0)
        importsResult.add("\n");
      importsResult.add(current);
    }
  }

  /**
   * Not offered while indexes are being built (dumb mode), or for files under a test resource
   * root.
   */
  public static boolean isAvailable(@NotNull PsiFile file) {
    if (!file.isValid() || DumbService.getInstance(file.getProject()).isDumb()) {
      return false;
    }

    final DirectoryIndex directoryIndex = DirectoryIndex.getInstance(file.getProject());
    final DirectoryInfo directoryInfo = directoryIndex.getInfoForFile(file.getVirtualFile());
    final JpsModuleSourceRootType<?> sourceRootType = directoryIndex.getSourceRootType(directoryInfo);

    return !JavaResourceRootType.TEST_RESOURCE.equals(sourceRootType);
  }

  /**
   * Deletes whitespace before beforeElement (only when deleteBefore is set) and after the after
   * element. A whitespace node is deleted only when its outer neighbour is an import, whitespace,
   * a comment (before side only) or nothing, so spacing that separates imports from other code
   * stays.
   */
  public static void deleteSiblingWhitespaceBetweenImports(final PsiElement beforeElement, final PsiElement after, final boolean deleteBefore) {
    if (deleteBefore) {
      PsiElement sibling = beforeElement;
      while ((sibling = sibling.getPrevSibling()) instanceof PsiWhiteSpace) {
        final PsiElement prev = sibling.getPrevSibling();
        if (prevIsAcceptable(prev)) {
          sibling.delete();
        }
      }
    }
    PsiElement sibling = after;
    while ((sibling = sibling.getNextSibling()) instanceof PsiWhiteSpace) {
      final PsiElement nextSibling = sibling.getNextSibling();
      if (nextIsAcceptable(nextSibling)) {
        sibling.delete();
      }
    }
  }

  /**
   * Comments count as acceptable on the preceding side but not in nextIsAcceptable, so whitespace
   * between the last import and a following comment is kept.
   */
  public static boolean prevIsAcceptable(final PsiElement prev) {
    return prev == null || isImport(prev) || prev instanceof PsiWhiteSpace || prev instanceof PsiComment;
  }

  public static boolean isImport(final PsiElement prev) {
    return prev instanceof ES6ImportDeclaration
           || prev instanceof TypeScriptImportStatement
           || prev instanceof JSImportStatement;
  }

  @NotNull
  public static List<String> getPrevCommentsAsStrings(@NotNull final List<? extends PsiElement> toProcess) {
    // Each comment is prefixed with its own indentation, so the text can be re-emitted at its
    // original column.
    if (toProcess.isEmpty()) return ContainerUtil.emptyList();
    return toProcess.stream().map(process -> {
      String indent = getCommentIndent(process);
      return indent + process.getText();
    }).sorted(SUPPRESS_COMMENTS_COMPARATOR).collect(Collectors.toList());
  }

  @NotNull
  private static String getCommentIndent(@NotNull final PsiElement process) {
    // The indent is the whitespace after its last newline: "\n\n  " gives "  ", and "   " with no
    // newline is returned whole. Whitespace ending in a newline, or no whitespace sibling at all,
    // gives "".
    final PsiElement sibling = process.getPrevSibling();
    if (sibling instanceof PsiWhiteSpace) {
      final String prevWhitespace = sibling.getText();
      final int newLine = prevWhitespace.lastIndexOf("\n");
      if (newLine < 0) return prevWhitespace;
      if (newLine + 1 < prevWhitespace.length()) return prevWhitespace.substring(newLine + 1);
    }
    return "";
  }

  public static List<String> getPsiElementsAsStrings(@NotNull final Collection<? extends PsiElement> toProcess) {
    return ContainerUtil.map(toProcess, el -> el.getText());
  }

  /**
   * Gathers the run of whitespace siblings directly before the import, in document order, by
   * inserting each at the front. The run is returned only if it reaches a previous import;
   * otherwise the result is empty.
   */
  public static List<PsiElement> getWhitespacesBeforePrevImport(@NotNull final PsiElement importDeclaration) {
    PsiElement sibling = importDeclaration;
    final List<PsiElement> siblings = new ArrayList<>();
    while ((sibling = sibling.getPrevSibling()) instanceof PsiWhiteSpace) {
      siblings.add(0, sibling);
      final PsiElement prev = sibling.getPrevSibling();
      if (isImport(prev)) {
        return siblings;
      }
    }
    return ContainerUtil.emptyList();
  }

  public static boolean nextIsAcceptable(final PsiElement next) {
    return next == null || isImport(next) || next instanceof PsiWhiteSpace;
  }

  public static boolean isSameLineElement(@NotNull final Document document,
                                          @NotNull final PsiElement startElement,
                                          @NotNull final PsiElement endElement,
                                          final int offsetLine) {
    final int startElementEndOffset = document.getLineNumber(startElement.getTextRange().getEndOffset());
    final int endElementStartOffset = document.getLineNumber(endElement.getTextRange().getStartOffset());
    return endElementStartOffset == offsetLine + startElementEndOffset;
  }

  /**
   * A trailing comment is one that is the first non-whitespace element after the declaration and
   * starts on the line where the declaration ends.
   */
  public static PsiElement getLineComment(@Nullable final Document document, @NotNull final PsiElement declaration) {
    if (document == null) return null;
    final PsiElement next = PsiTreeUtil.skipWhitespacesForward(declaration);
    if (next instanceof PsiComment) {
      final boolean isSameLineElements = isSameLineElement(document, declaration, next, 0);
      return isSameLineElements ? next : null;
    }
    return null;
  }

  @NotNull
  public static List<PsiElement> getPrevComments(@Nullable final Document document, @NotNull final PsiElement declaration) {
    PsiElement prev = PsiTreeUtil.skipWhitespacesBackward(declaration);
    if (document == null || prev == null) return ContainerUtil.emptyList();
    // The nearest preceding element must end on the declaration's line or the line just above it.
    // Any blank line detaches it, and no comments are returned.
    if (!isSameLineElement(document, prev, declaration, 1) && !isSameLineElement(document, prev, declaration, 0)) {
      return ContainerUtil.emptyList();
    }

    final List<PsiElement> comments = new ArrayList<>();
    // Walks backward through adjacent comments. It stops at a file header comment (the file's
    // first child that is not a suppression comment), which stays in place.
    while (prev instanceof PsiComment && !isHeaderComment(prev)) {
      final PsiElement nextPrev = PsiTreeUtil.skipWhitespacesBackward(prev);
      // A comment that trails an earlier non-comment statement on the same line belongs to that
      // statement, so the walk stops before taking it.
      if (isLineCommentForNextStatement(document, prev, nextPrev)) break;
      comments.add(0, prev);
      // A blank line between two comments ends the block. The current comment is kept and the
      // older ones are not.
      if (hasMoreThanOneNewLineBetweenComments(document, prev, nextPrev)) break;
      prev = nextPrev;
    }
    return comments;
  }

  private static boolean isHeaderComment(@NotNull final PsiElement comment) {
    // First element of the file, unless it is a suppression comment
    final PsiElement beforePrev = comment.getPrevSibling();
    return beforePrev == null && comment.getParent() instanceof PsiFile && !hasSuppressInComment(comment.getText());
  }

  public static boolean isLineCommentForNextStatement(@NotNull final Document document, final PsiElement prev, final PsiElement nextPrev) {
    return nextPrev != null && !(nextPrev instanceof PsiComment) && isSameLineElement(document, nextPrev, prev, 0);
  }

  public static boolean hasMoreThanOneNewLineBetweenComments(@NotNull final Document document,
                                                              final PsiElement prev,
                                                              final PsiElement nextPrev) {
    return nextPrev instanceof PsiComment &&
           !isSameLineElement(document, nextPrev, prev, 1) &&
           !isSameLineElement(document, nextPrev, prev, 0);
  }

  @Nullable
  public static FormatFixer addNewImportTexts(@NotNull final List<String> importTexts,
                                               @NotNull final Project project,
                                               @Nullable final Document document,
                                               @NotNull final PsiElement context) {
    // Texts are joined with no separator, so each text must carry its own newlines.
    String text = StringUtil.join(importTexts, "");
    if (importTexts.isEmpty()) return null;
    // The scratch file is parsed in the context's dialect, or in plain JavaScript when none is
    // detected.
    Language dialect = DialectDetector.languageDialectOfElement(context);
    if (dialect == null) {
      dialect = JavascriptLanguage.INSTANCE;
    }

    final List<PsiElement> comments = getPrevComments(document, context);
    // Inserting before the oldest attached comment puts the new imports above the comments that
    // belong to context.
    final PsiElement anchor = comments.size() > 0 ? comments.get(0) : context;
    PsiElement elementBeforeAnchor = anchor.getPrevSibling();
    // A non-whitespace element right before the anchor gets a leading newline so the first new
    // import starts its own line. Leading whitespace before the anchor is instead moved into the
    // new text and deleted, so the old spacing now precedes the inserted block.
    if (elementRequiresNewLine(elementBeforeAnchor) && !text.startsWith("\n")) {
      text = "\n" + text;
    }
    else if (elementBeforeAnchor instanceof PsiWhiteSpace) {
      text = elementBeforeAnchor.getText() + text;
      elementBeforeAnchor.delete();
    }

    final PsiElement dummyFile = PsiFileFactory.getInstance(project).createFileFromText("dummy", dialect, text, true, true);
    // All top-level children of the scratch file are copied into the anchor's parent just before
    // the anchor node.
    final PsiElement firstAdded = (PsiElement)SharedImplUtil.addRange(anchor.getParent(),
                                                                      dummyFile.getFirstChild(),
                                                                      dummyFile.getLastChild(),
                                                                      anchor.getNode(), true);

    // The reformat range runs from the first inserted element up to the anchor, covering only the
    // new text.
    if (firstAdded != null && firstAdded.isValid()) {
      final int startOffset = firstAdded.getTextRange().getStartOffset();
      final int endOffset = anchor.getTextRange().getStartOffset();
      final TextRange range = new TextRange(startOffset, endOffset);
      return FormatFixer.create(firstAdded.getContainingFile(), range, FormatFixer.Mode.Reformat);
    }

    return null;
  }

  /**
   * A null sibling means the anchor is first in its parent, so no newline is added.
   */
  private static boolean elementRequiresNewLine(@Nullable final PsiElement siblingBeforeAnchor) {
    return !(siblingBeforeAnchor instanceof PsiWhiteSpace) && siblingBeforeAnchor != null;
  }

  /**
   * Pairs the comment block above an import with its optional trailing same-line comment, so both
   * can move together with the import.
   */
  public static class CommentHolder {
    public final List<PsiElement> prevComments;
    @Nullable public final PsiElement lineComment;

    public CommentHolder(final List<PsiElement> prevComments,
                          @Nullable final PsiElement lineComment) {
      this.prevComments = prevComments;
      this.lineComment = lineComment;
    }
  }
}
