/*
 * Renders JavaScript names and types as HTML with editor syntax colors, for documentation. The
 * caller's name and type are embedded in a short piece of fake source text, such as "var name:
 * type" or "function name(...)", which is parsed as a throwaway file. Semantic coloring for the
 * name and keyword highlighting are collected as annotations in one holder, turned into a range
 * iterator, and rendered to HTML with the global color scheme. Type text is swapped for
 * placeholder keys before parsing and restored afterwards with linked markup through
 * TextPlaceholder. When highlighting yields null, the get...HtmlHighlighting methods fall back to
 * plain text with type links.
 */
package com.intellij.lang.javascript.documentation;

import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl;
import com.intellij.lang.Language;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationSession;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSAnalysisHandlersFactory;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.highlighting.JSHighlighter;
import com.intellij.lang.javascript.highlighting.JSSemanticHighlightingUtil;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSPresentableTypeTextStringBuilder;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.validation.JSAnnotatingVisitor;
import com.intellij.lang.javascript.validation.JSKeywordHighlighterVisitor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.editor.richcopy.HtmlSyntaxInfoUtil;
import com.intellij.openapi.editor.richcopy.SyntaxInfoBuilder;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Methods are used to create html highlighting for specified java script (JSExample) elements
 */
public class JSHtmlHighlightingUtil {

  /**
   * Prefix for the keys that stand in for types in fake text; a counter is appended, giving keys
   * like "$$Type$$1" and "$$Type$$2".
   */
  public static final String TYPE_PLACEHOLDER = "$$Type$$";
  /**
   * Stands in for a name in fake text, either a function's qualified name or the unused variable
   * name in getTypeHtmlHighlighting, and is replaced after rendering where needed.
   */
  public static final String NAME_PLACEHOLDER = "$$Name$$";
  public static final String TYPE_SEPARATOR = ": ";
  public static final String STYLE_ITALIC = "font-style:italic;";
  public static final String STYLE_BOLD = "font-weight:bold;";  // bold is removed from the resulting html

  /**
   * Renders fakeText of fakeFile between the two offsets with the global color scheme, passing the
   * iterator's annotation ranges to HtmlSyntaxInfoUtil. The result goes through readHtmlText, so
   * it is null only when the util returns null.
   */
  @Nullable
  public static String tryGetHtmlHighlighting(@NotNull final PsiFile fakeFile,
                                              @NotNull final String fakeText,
                                              @Nullable final SyntaxInfoBuilder.RangeIterator iterator,
                                              final int startOffset,
                                              final int endOffset) {
    final EditorColorsScheme globalScheme = EditorColorsManager.getInstance().getGlobalScheme();
    final CharSequence htmlText = HtmlSyntaxInfoUtil.getHtmlContent(fakeFile, fakeText, iterator, globalScheme, startOffset, endOffset);
    return readHtmlText(htmlText);
  }

  /**
   * Variant with no PSI file, used by tryGetHtmlHighlightingForName, where the text is just the
   * bare name and its colors come from the annotation iterator.
   */
  @Nullable
  private static String tryGetHtmlHighlighting(@NotNull final String fakeText,
                                               @NotNull final SyntaxInfoBuilder.RangeIterator iterator,
                                               final int endOffset) {
    final EditorColorsScheme globalScheme = EditorColorsManager.getInstance().getGlobalScheme();
    final CharSequence htmlText = HtmlSyntaxInfoUtil.getHtmlContent(fakeText, iterator, globalScheme, endOffset);
    return readHtmlText(htmlText);
  }

  @Nullable
  private static String readHtmlText(@Nullable final CharSequence htmlText) {
    // Every occurrence of the bold style declaration is deleted from the HTML string, so no
    // rendered span stays bold.
    return htmlText == null ? null : htmlText.toString().replace(STYLE_BOLD, "");
  }

  /**
   * The main method is used for highlighting:
   * 1) create a file of the specified language from the fake text
   * 2) highlight name if specified (not null)
   * 3) highlight semantic keywords
   * 4) create annotation range iterator using result annotations
   * 5) return html content for fake text using special util
   *
   * @return null in dumb mode, for empty fake text or if an exception has been thrown,
   * otherwise the html content of the fake text between the offsets
   */
  @Nullable
  private static CharSequence tryGetHtmlHighlighting(@NotNull final PsiElement elementOrContext,
                                                     @NotNull final String fakeText,
                                                     @NotNull final Language language,
                                                     @Nullable final TextRange identifierRange,
                                                     final int beginOffset,
                                                     final int endOffset) {
    // Both cases return null before any PSI is created; callers treat null as the cue to use their
    // plain-text fallback.
    if (DumbService.isDumb(elementOrContext.getProject()) || StringUtil.isEmpty(fakeText)) {
      return null;
    }
    try {
      // The text is parsed in the chosen language as an in-memory file named "dummy", so offsets
      // used below refer to positions in fakeText.
      final PsiFile fakeFile = PsiFileFactory.getInstance(elementOrContext.getProject()).createFileFromText(
        "dummy", language, fakeText, false, false);
      // One holder collects the name annotation and the keyword annotations, and both feed the
      // same range iterator.
      final AnnotationHolderImpl holder = new AnnotationHolderImpl(new AnnotationSession(fakeFile));
      if (identifierRange != null) {
        highlightName(elementOrContext, holder, identifierRange, language);
      }
      highlightSemanticKeywords(fakeFile, holder, language);
      // Only annotations lying fully inside beginOffset..endOffset reach the renderer; the
      // iterator is null when no annotation was created.
      final SyntaxInfoBuilder.RangeIterator rangeIterator = createAnnotationsRangeIterator(holder, beginOffset, endOffset);
      return tryGetHtmlHighlighting(fakeFile, fakeText, rangeIterator, beginOffset, endOffset);
    } catch (ProcessCanceledException e) {
      throw e;
    } catch (Exception e) {
      Logger.getInstance(JSExampleDocBuilderInfo.class).error("Cannot process html highlighting for: " + fakeText, e);
      return null;
    }
  }

  /**
   * Computes a semantic text attribute key from how elementOrContext resolves and, when one is
   * found, places an info annotation over identifierRange. The range is an offset into the fake
   * text, not into the element's own file. With no key, no annotation is added and the name keeps
   * its plain lexer color.
   */
  private static void highlightName(@NotNull final PsiElement elementOrContext,
                                    @NotNull final AnnotationHolderImpl holder,
                                    @NotNull final TextRange identifierRange,
                                    @NotNull final Language language) {
    JSHighlighter highlighter = JSAnnotatingVisitor.getHighlighter(language);
    final JSSemanticHighlightingUtil.TextAttributeKeyInfo keyInfo = JSSemanticHighlightingUtil.buildHighlightForResolveResult(
      elementOrContext, elementOrContext, highlighter);
    if (keyInfo != null) {
      final Annotation annotation = holder.createInfoAnnotation(identifierRange, null);
      annotation.setTextAttributes(keyInfo.getType());
    }
  }

  @Nullable
  public static CharSequence tryGetHtmlHighlighting(@NotNull final PsiElement element,
                                                    @NotNull final String fakeText,
                                                    @Nullable final TextRange identifierRange,
                                                    final int beginOffset,
                                                    final int endOffset) {

    // The language comes from getLanguageForHighlighting, so plain JavaScript contexts are parsed
    // as Flow.
    return tryGetHtmlHighlighting(element, fakeText, getLanguageForHighlighting(element), identifierRange, beginOffset, endOffset);
  }

  @Nullable
  private static SyntaxInfoBuilder.RangeIterator createAnnotationsRangeIterator(@NotNull final AnnotationHolderImpl holder,
                                                                                final int beginOffset,
                                                                                final int endOffset) {
    // An empty holder gives a null iterator, which callers pass on or treat as "nothing to
    // highlight".
    if (holder.isEmpty()) {
      return null;
    }
    // Sorted by start offset and filtered to the window. For "var foo: $$Type$$1" with window
    // 4..18, a name annotation at 4..7 is kept and a keyword annotation on "var" at 0..3 is
    // dropped.
    final List<Annotation> holderList =
      StreamEx.of(holder).sorted(Comparator.comparing(Annotation::getStartOffset)).filter(
        a -> (beginOffset <= a.getStartOffset() && a.getEndOffset() <= endOffset)).toList();

    return new SyntaxInfoBuilder.RangeIterator() {
      // Starts before the first element, so a consumer must call advance before reading a range.
      // atEnd compares against size-1: with two annotations it is false at index -1 and 0 and true
      // at 1, which allows exactly two advances. With an empty list, atEnd is already true at -1.
      int index = -1;

      @Override
      public boolean atEnd() {
        return index >= holderList.size() - 1;
      }

      @Override
      public void advance() {
        index++;
      }

      @Override
      public int getRangeStart() {
        final Annotation annotation = get();
        return annotation == null ? 0 : annotation.getStartOffset();
      }

      @Override
      public int getRangeEnd() {
        final Annotation annotation = get();
        return annotation == null ? 0 : annotation.getEndOffset();
      }

      @Override
      public TextAttributes getTextAttributes() {
        final Annotation annotation = get();
        // The annotation's attribute key is turned into that key's default attributes.
        return annotation == null ? null : annotation.getTextAttributes().getDefaultAttributes();
      }

      // Returns null once index has passed the last element; the range getters then report 0 and
      // the attributes null.
      private Annotation get() {
        return holderList.size() > index ? holderList.get(index) : null;
      }

      @Override
      public void dispose() {
        // Clears the shared list, so the iterator yields nothing after disposal.
        holderList.clear();
      }
    };
  }

  private static void highlightSemanticKeywords(@NotNull final PsiFile fakeFile,
                                                @NotNull final AnnotationHolderImpl holder,
                                                @NotNull final Language language) {
    // Keyword annotations are added only for JSLanguageDialect languages. The visitor comes from
    // that language's analysis factory, is configured with the dialect's options, and writes into
    // the shared holder.
    if (language instanceof JSLanguageDialect) {
      final DialectOptionHolder options = ((JSLanguageDialect)language).getOptionHolder();
      final JSKeywordHighlighterVisitor keywordHighlighterVisitor =
        JSAnalysisHandlersFactory.forLanguage(language).createKeywordHighlighterVisitor(holder, options);
      fakeFile.accept(keywordHighlighterVisitor);
    }
  }

  @NotNull
  public static TextPlaceholder getTypeTextPlaceholder(@Nullable JSType type,
                                                       final boolean hasFiredEvents,
                                                       @NotNull String placeHolderPrefix) {
    // A missing type is shown as "any", and restoring leaves the text unchanged.
    if (type == null) {
      return new TextPlaceholder() {
        @Override
        @NotNull
        public String getHolderText() {
          return "any";
        }

        @Override
        public CharSequence restoreText(@NotNull CharSequence text) {
          return text;
        }
      };
    }
    // Maps each placeholder key to the type it hides; the counter makes keys unique within one
    // call, so two JSTypeImpl parts become prefix+1 and prefix+2.
    Map<String, JSTypeImpl> replacements = new HashMap<String, JSTypeImpl>();
    final AtomicInteger counter = new AtomicInteger();
    final JSPresentableTypeTextStringBuilder builder = new JSPresentableTypeTextStringBuilder() {
      @Override
      public boolean startProcessType(@NotNull JSType type) {
        // Once the builder's limit check fails, this type is not processed further.
        if (!checkLimit()) {
          return false;
        }
        if (type instanceof JSTypeImpl) {
          final String key = placeHolderPrefix + counter.incrementAndGet();
          replacements.put(key, (JSTypeImpl)type);
          append(key);
          // Returning false keeps the builder from descending into the type, so the key replaces
          // its entire text.
          return false;
        }
        // Any other type is built normally, and its nested JSTypeImpl parts still go through this
        // override.
        return super.startProcessType(type);
      }
    };
    type.buildTypeText(JSType.TypeTextFormat.PRESENTABLE, builder);

    return new TextPlaceholder() {
      @Override
      @NotNull
      public String getHolderText() {
        return builder.getResult();
      }

      @Override
      public CharSequence restoreText(@NotNull CharSequence text) {
        // Each key is swapped for the linked text of its type; replaceSubSequence changes only the
        // first occurrence of each key.
        for (Map.Entry<String, JSTypeImpl> entry : replacements.entrySet()) {
          final String key = entry.getKey();
          final JSTypeImpl value = entry.getValue();
          text = replaceSubSequence(text, key, getSimpleTypeStringWithLinks(value, hasFiredEvents));
        }
        return text;
      }
    };
  }

  @Nullable
  public static String tryGetHtmlHighlightingForName(@NotNull final PsiElement context,
                                                     @NotNull final String name) {
    // The annotation session is bound to the context's real file, while the range 0..name.length()
    // covers the bare name.
    final AnnotationHolderImpl holder = new AnnotationHolderImpl(new AnnotationSession(context.getContainingFile()));
    final TextRange identifierRange = new TextRange(0, name.length());
    highlightName(context, holder, identifierRange, getLanguageForHighlighting(context));
    final SyntaxInfoBuilder.RangeIterator rangeIterator = createAnnotationsRangeIterator(holder, 0, name.length());
    // When no semantic key was found for the context, the iterator is null and the method returns
    // null.
    if (rangeIterator != null) {
      try {
        return tryGetHtmlHighlighting(name, rangeIterator, name.length());
      } catch (ProcessCanceledException e) {
        throw e;
      } catch (Exception e) {
        Logger.getInstance(JSExampleDocBuilderInfo.class).error("Cannot process html highlighting for: " + name, e);
        return null;
      }
    }
    return null;
  }

  /**
   * Create place holder that restores specified original simple text
   */
  @NotNull
  public static TextPlaceholder createSimpleHolder(@NotNull final String originalText, @NotNull final String holder) {
    // The holder string goes into the fake text, and restoreText puts originalText back at the
    // first place the holder appears in the rendered HTML.
    return new TextPlaceholder() {
      @Override
      @NotNull
      public CharSequence getHolderText() {
        return holder;
      }

      @Override
      public CharSequence restoreText(@NotNull CharSequence text) {
        return replaceSubSequence(text, holder, originalText);
      }
    };
  }

  @NotNull
  private static CharSequence replaceSubSequence(@NotNull CharSequence text, @NotNull String oldText, @NotNull String newText) {
    // Only the first occurrence is replaced; if oldText is absent the text is returned unchanged.
    // Replacing "$$Name$$" in "function $$Name$$()" with "a.b" gives "function a.b()".
    final int indexOf = StringUtil.indexOf(text, oldText);
    if (indexOf >= 0) {
      text = StringUtil.replaceSubSequence(text, indexOf, indexOf + oldText.length(), newText);
    }
    return text;
  }

  @NotNull
  public static CharSequence getElementHtmlHighlighting(@NotNull final PsiElement element,
                                                        @NotNull final String name,
                                                        @Nullable final JSType type) {
    // The name must be a Java identifier so that it parses after "var"; otherwise, or in dumb
    // mode, the plain fallback at the end is used.
    if (!DumbService.isDumb(element.getProject()) && StringUtil.isJavaIdentifier(name)) {
      final TextPlaceholder placeholder = getTypeTextPlaceholder(type, false, TYPE_PLACEHOLDER);
      final String keyword = "var ";
      // For name "count", this gives "var count" when the type is null, or "var count: <type
      // holder text>" otherwise. The identifier range is 4..9, and rendering starts at 4, so "var
      // " is left out of the HTML.
      final String fakeText = keyword + name + (type == null ? "" : TYPE_SEPARATOR + placeholder.getHolderText());

      final CharSequence result = tryGetHtmlHighlighting(
        element, fakeText,
        TextRange.create(keyword.length(), keyword.length() + name.length()), keyword.length(), fakeText.length());
      // The rendered HTML still holds the placeholder keys; restoring turns them into linked type
      // text.
      if (result != null) {
        return placeholder.restoreText(result);
      }
    }
    // Plain fallback, for example "count: any" when the type is null.
    return name + TYPE_SEPARATOR + getSimpleTypeStringWithLinks(type, false);
  }

  @NotNull
  public static CharSequence getFunctionHtmlHighlighting(@NotNull final JSFunctionItem functionItem,
                                                         @NotNull final String qName,
                                                         @NotNull final CharSequence argumentsAndReturn,
                                                         @NotNull final List<TextPlaceholder> holders) {
    // NAME_PLACEHOLDER is parsed in place of qName. "function " is 9 characters, so the name range
    // is 9..17, and rendering starts at 9, leaving the keyword out of the HTML.
    final String keyword = "function ";
    final String fakeText = keyword + NAME_PLACEHOLDER + argumentsAndReturn;

    CharSequence result = tryGetHtmlHighlighting(
      functionItem, fakeText,
      TextRange.create(keyword.length(), keyword.length() + NAME_PLACEHOLDER.length()), keyword.length(), fakeText.length());
    if (result != null) {
      // The rendered placeholder becomes the real qualified name; without HTML, the name and the
      // argument text are joined as plain text.
      result = replaceSubSequence(result, NAME_PLACEHOLDER, qName);
    } else {
      result = qName + argumentsAndReturn;
    }
    // The caller's holders are restored on both paths, so any placeholders embedded in
    // argumentsAndReturn are replaced either way.
    for (TextPlaceholder holder : holders) {
      result = holder.restoreText(result);
    }
    return result;
  }

  @NotNull
  public static CharSequence getTypeHtmlHighlighting(@Nullable final JSType type,
                                                     @Nullable final PsiElement context,
                                                     final boolean hasFiredEvents) {
    // With no context there is nothing to resolve or parse against, so only the linked type text
    // is returned.
    if (context == null) {
      return getSimpleTypeStringWithLinks(type, hasFiredEvents);
    }
    final TextPlaceholder rightType = getTypeTextPlaceholder(type, false, TYPE_PLACEHOLDER);

    // "var $$Name$$: " is 14 characters, and rendering starts after it, so only the type part
    // appears. No identifier range is given, so only keyword annotations are added.
    final String prefix = "var " + NAME_PLACEHOLDER + TYPE_SEPARATOR;
    final String line = prefix + rightType.getHolderText();
    final CharSequence result = tryGetHtmlHighlighting(context, line, null, prefix.length(), line.length());
    if (result != null) {
      return rightType.restoreText(result);
    }
    // The fallback builds links with the caller's hasFiredEvents, while the placeholder above was
    // built with false.
    return getSimpleTypeStringWithLinks(type, hasFiredEvents);
  }

  @NotNull
  private static String getSimpleTypeStringWithLinks(@Nullable final JSType type, final boolean hasFiredEvents) {
    if (type == null) {
      return "any";
    }
    // The link builder writes the presentable type text with link markup, configured by
    // hasFiredEvents.
    final JSLinkTypeTextStringBuilder typeTextBuilder = new JSLinkTypeTextStringBuilder(hasFiredEvents);
    type.buildTypeText(JSType.TypeTextFormat.PRESENTABLE, typeTextBuilder);
    return typeTextBuilder.getResult();
  }

  @NotNull
  private static Language getLanguageForHighlighting(@NotNull final PsiElement context) {
    // Plain JavaScript contexts are parsed with the Flow dialect, whose syntax accepts the ":
    // type" annotations that the fake text adds. Other languages keep their own.
    return DialectDetector.isJavaScript(context) ? JavaScriptSupportLoader.FLOW_JS : context.getLanguage();
  }

  /**
   * Interface for text placeholders used for html highlighting
   */
  public interface TextPlaceholder {

    /**
     * @return the string that will be real content parsed by the lexer
     */
    @NotNull
    CharSequence getHolderText();

    /**
     * Transform html text and replace place holder in it with real text
     *
     * @param text html text that contains place holder
     * @return html text with real data
     */
    CharSequence restoreText(@NotNull final CharSequence text);
  }
}
