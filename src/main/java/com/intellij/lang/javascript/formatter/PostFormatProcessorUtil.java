/*
 * Runs a caller's formatting handler over JavaScript code, whether that code is a file of its own
 * or lives inside XML. For a JavaScript file the handler gets the file directly. For XML,
 * InXmlProcessor walks the tree, gives embedded-content elements the range as it stands, and gives
 * injected files found under XmlText the range shifted into their own offsets. Its currentRange
 * field carries the requested range through the whole walk.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.xml.XMLLanguage;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.XmlRecursiveElementVisitor;
import com.intellij.psi.xml.XmlText;

import java.util.List;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;

public class PostFormatProcessorUtil {
  private PostFormatProcessorUtil() {
  }

  @NotNull
  public static PsiElement processElement(@NotNull PsiElement source, @NotNull BiFunction<? super PsiElement, ? super TextRange, ? extends TextRange> handler) {
    PsiElement file = source;
    if (file.getLanguage().isKindOf(JavascriptLanguage.INSTANCE)) {
      // The handler's returned range is discarded here, and the element is returned as it was
      // passed in.
      handler.apply(file, file.getTextRange());
    }
    else if (file.getLanguage().isKindOf(XMLLanguage.INSTANCE)) {
      new InXmlProcessor(handler).processElementRange(file, file.getTextRange());
    }
    return file;
  }

  @NotNull
  public static TextRange processText(@NotNull PsiFile source, @NotNull TextRange rangeToReformat, @NotNull BiFunction<? super PsiElement, ? super TextRange, ? extends TextRange> handler) {
    if (source.getLanguage().isKindOf(JavascriptLanguage.INSTANCE)) {
      return handler.apply(source, rangeToReformat);
    }
    else if (source.getLanguage().isKindOf(XMLLanguage.INSTANCE)) {
      InXmlProcessor processor = new InXmlProcessor(handler);
      // The visitor does not store handler results, so this returns the same range that was passed
      // in.
      return processor.processElementRange(source, rangeToReformat);
    }
    else {
      // For other languages, the first file in the view provider that is JavaScript-kind, or whose
      // language is an XMLLanguage instance, is processed and its result returned. If none
      // matches, the range is returned untouched.
      for (PsiFile file : source.getViewProvider().getAllFiles()) {
        Language language = file.getLanguage();
        if (language.isKindOf(JavascriptLanguage.INSTANCE)) {
          return handler.apply(file, rangeToReformat);
        }
        else if (language instanceof XMLLanguage) {
          InXmlProcessor processor = new InXmlProcessor(handler);
          return processor.processElementRange(file, rangeToReformat);
        }
      }
    }
    return rangeToReformat;
  }

  private static class InXmlProcessor extends XmlRecursiveElementVisitor {
    /**
     * Holds the range requested in host-file offsets; null means no limit, so an injected file is
     * processed in full.
     */
    private TextRange currentRange;
    private final BiFunction<? super PsiElement, ? super TextRange, ? extends TextRange> myHandler;

    InXmlProcessor(BiFunction<? super PsiElement, ? super TextRange, ? extends TextRange> handler) {
      myHandler = handler;
    }

    @Override
    public void visitXmlText(final XmlText text) {
      processInjected(text);
    }

    public void processInjected(final PsiElement element) {
      List<Pair<PsiElement, TextRange>> pairs =
        InjectedLanguageManager.getInstance(element.getProject()).getInjectedPsiFiles(element);
      // The injection manager may give null when the element has no injections.
      if (pairs == null) return;
      for (Pair<PsiElement, TextRange> pair : pairs) {
        if (pair.getFirst() instanceof PsiFile) {
          PsiFile jsFile = (PsiFile)pair.getFirst();
          // This host offset is subtracted from currentRange to get offsets inside the injected
          // file.
          final int jsFileOffset = element.getTextOffset();

          // translate the host range into the injected file's coordinates, clipped to its length
          final TextRange initialRange = currentRange;
          int relStart;
          int relEnd;
          if (initialRange != null) {
            relStart = initialRange.getStartOffset() - jsFileOffset;
            if (relStart < 0) relStart = 0;
            relEnd = initialRange.getEndOffset() - jsFileOffset;
            // This return ends the whole method, so pairs after the current one are skipped too.
            // For example, with range [10,50] and offset 120, relEnd is -70.
            if (relEnd < 0) return;
            if (relEnd > jsFile.getTextLength()) relEnd = jsFile.getTextLength();
            // For example, with range [150,200], offset 120 and injected length 20, relStart is 30
            // and relEnd is clipped to 20, so nothing is processed.
            if (relStart > relEnd) return;
          }
          else {
            relStart = 0;
            relEnd = jsFile.getTextLength();
          }
          myHandler.apply(jsFile, new TextRange(relStart, relEnd));
        }
      }
    }

    @Override
    public void visitElement(PsiElement element) {
      ASTNode node = element.getNode();
      if (node != null && JSExtendedLanguagesTokenSetProvider.EMBEDDED_CONTENTS.contains(node.getElementType())) {
        // Embedded-content elements get currentRange in host offsets with no translation, and the
        // range may be null.
        myHandler.apply(element, currentRange);
      }
      // Recursion continues into children, so nested XmlText and embedded content under this
      // element are still visited.
      super.visitElement(element);
    }

    public TextRange processElementRange(PsiElement source, TextRange rangeToReformat) {
      currentRange = rangeToReformat;
      source.accept(this);
      return currentRange;
    }
  }
}
