/*
 * Chooses where to break a long JavaScript line. Soft wraps go to the platform's default strategy.
 * Hard wraps are placed only inside a comment, string literal or JSDoc comment found at the
 * preferred offset, at the start of the last whitespace run before that offset. Otherwise the
 * result is -1.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.LanguageLineWrapPositionStrategy;
import com.intellij.openapi.editor.LineWrapPositionStrategy;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLineWrapPositionStrategy implements LineWrapPositionStrategy {

    @Override
    public int calculateWrapPosition(@NotNull Document document,
                                     @Nullable Project project,
                                     int startOffset,
                                     int endOffset,
                                     int maxPreferredOffset,
                                     boolean allowToBeyondMaxPreferredOffset,
                                     boolean isSoftWrap) {
        // Soft wraps ignore the language-aware rules below and use the default implementation with
        // the same arguments.
        if (isSoftWrap) {
            LineWrapPositionStrategy implementation = LanguageLineWrapPositionStrategy.INSTANCE.getDefaultImplementation();
            return implementation.calculateWrapPosition(document, project, startOffset, endOffset,
                    maxPreferredOffset, allowToBeyondMaxPreferredOffset, true);
        }
        // Hard wraps look only at maxPreferredOffset. The start and end offsets and the beyond-max
        // flag are not used on this path.
        return calcWrapPosition(document, project, maxPreferredOffset);
    }

    private static int calcWrapPosition(@NotNull final Document document, @Nullable final Project project, final int wrapOffset) {
        if (project != null) {
            final PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
            // Commits pending edits first so the PSI tree matches the document text being wrapped.
            if (manager.isUncommited(document)) {
                manager.commitDocument(document);
            }
            final PsiFile psiFile = manager.getPsiFile(document);
            if (psiFile != null) {
                final PsiElement currElement = psiFile.findElementAt(wrapOffset);
                PsiElement elementToWrap = getElementToWrapAsText(currElement);

                if (elementToWrap != null) {
                    return getCommentWrapPos(elementToWrap, wrapOffset);
                }
            }
        }
        // -1 means no wrap position was found, for example with no project, no PSI file or
        // ordinary code at the offset.
        return -1;
    }

    @Nullable
    private static PsiElement getElementToWrapAsText(final @Nullable PsiElement element) {
        if (element != null) {
            // Whole comments and string-literal tokens are wrapped as text. A token inside a JSDoc
            // comment falls through to its parent, so the whole doc comment is scanned.
            if (element instanceof PsiComment || element.getNode().getElementType() == JSTokenTypes.STRING_LITERAL) {
                return element;
            }
            final PsiElement parent = element.getParent();
            if (parent instanceof JSDocComment) {
                return parent;
            }
        }
        return null;
    }

    private static int getCommentWrapPos(@NotNull final PsiElement elementToWrap, final int wrapOffset) {
        final CharSequence chars = elementToWrap.getNode().getChars();
        int start = elementToWrap.getTextRange().getStartOffset();
        // Character.MIN_VALUE is neither space nor tab, so whitespace at index 0 still counts as
        // the start of a run.
        char prev = Character.MIN_VALUE;
        int latestSpacePos = -1;
        // Scans the element's own text only up to the wrap offset and remembers where the latest
        // space or tab run begins. Example: element at offset 10 with text "// foo bar baz" and
        // wrapOffset 20 scans indices 0 to 9, finds runs at 2 and 6, and returns 16.
        for (int i = 0; i < chars.length() && i < wrapOffset - start; i++) {
            final char curr = chars.charAt(i);
            if ((curr == ' ' || curr == '\t') && (prev != ' ' && prev != '\t')) {
                latestSpacePos = i;
            }
            prev = curr;
        }
        // A run starting at index 0 to 2 is rejected, so in "// text" the space right after the
        // slashes is never used.
        if (latestSpacePos > 2) {
            return start + latestSpacePos;
        }
        return -1;
    }


}
