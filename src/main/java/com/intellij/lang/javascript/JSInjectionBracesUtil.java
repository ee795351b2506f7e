/*
 * Finds and injects interpolation expressions between configurable start and end delimiters, and
 * completes those delimiters while the user types in HTML files. `delimitersFactory` builds a
 * per-language function that reads each delimiter through a project-level cache, falls back to
 * `{{`/`}}`, and returns null when those defaults would clash with another template language in
 * the same file. `injectInXmlTextByDelimiters` scans a host's text for delimiter pairs and
 * registers one injected range per pair. `InterpolationBracesCompleter` takes such a function and,
 * before a typed character is inserted, either adds the matching end or steps over end characters
 * already present.
 */
package com.intellij.lang.javascript;

import com.intellij.codeInsight.CodeInsightSettings;
import com.intellij.codeInsight.editorActions.TypedHandlerDelegate.Result;
import com.intellij.lang.Language;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootModificationTracker;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.InjectorMatchingEndFinder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.MultiplePsiFilesPerDocumentFileViewProvider;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.templateLanguages.OuterLanguageElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.util.NullableFunction;
import com.intellij.util.PairFunction;
import com.intellij.util.containers.ContainerUtil;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSInjectionBracesUtil {
  public static final String DEFAULT_START = "{{";
  public static final String DEFAULT_END = "}}";

  public static final String START_SYMBOL_KEY = "startSymbol";
  public static final String END_SYMBOL_KEY = "endSymbol";

  /**
   * Display names of languages whose presence in the file's view provider makes the default braces
   * conflict; the language asking for delimiters is removed from its own copy of this set.
   */
  private static final Set<String> DEFAULT_CONFLICTS = ContainerUtil.set(
    "DjangoTemplate", "Jinja2",
    "Web2Py", "Handlebars", "Twig", "Blade", "AngularJS", "Angular HTML Template", "VueJS", "GoTemplate"
  );

  /**
   * A delimiter supplied by the provider that equals one of these exact strings is rejected and
   * the default is used instead; longer strings containing them are still accepted.
   */
  private static final Set<String> FORBIDDEN_SYMBOLS = ContainerUtil.set(
    "//", "/*", "*/",
    "{", "}",
    "/", "\\",
    "[", "]",
    "(", ")",
    ";",
    "'", "\"", "`",
    ".", ",", ":", ";",
    "!",
    "+", "-", "*", "%", "^", "~", "&", "|", "=", "<=", ">=", "<", ">", "?", "==", "!="
  );

  // Default braces are shared with other template languages, so they are not used when one of those is present
  private static boolean hasConflicts(@NotNull String start, @NotNull String end, @NotNull PsiElement element, @NotNull Set<String> otherLanguages, @NotNull String selfLanguageName) {
    Language elementLanguage = element.getLanguage();
    // A JSP element conflicts whatever delimiters are configured.
    if ("JSP".equals(elementLanguage.getDisplayName())) {
      return true;
    }
    PsiFile file = element.getContainingFile();
    // The remaining checks run only when at least one side is still the default, so fully custom
    // delimiters never conflict here.
    if (DEFAULT_START.equals(start) || DEFAULT_END.equals(end)) {
      // An element in another JavaScript-kind language, not the one asking, already owns the
      // default braces.
      if (!selfLanguageName.equals(elementLanguage.getDisplayName()) && elementLanguage.isKindOf(JavascriptLanguage.INSTANCE)) {
        return true;
      }
      for (Language language : file.getViewProvider().getLanguages()) {
        if (otherLanguages.contains(language.getDisplayName())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns a function mapping an element to its (start, end) pair, or to null on conflict; each
   * call resolves both delimiters through the project cache, so the provider runs only when a
   * cached value is invalidated.
   */
  public static NullableFunction<PsiElement, Pair<String, String>> delimitersFactory(@NotNull String languageName, @NotNull PairFunction<? super Project, ? super String, ? extends Pair<String, PsiElement>> provider) {
    // Keys are named per language, for example "VueJS.startSymbol", so languages sharing a project
    // keep separate cached delimiters.
    Key<CachedValue<String>> startKey = Key.create(languageName + "." + START_SYMBOL_KEY);
    Key<CachedValue<String>> endKey = Key.create(languageName + "." + END_SYMBOL_KEY);

    // Copying before removing keeps the shared static set unchanged; a file containing only the
    // calling language is then not a conflict.
    Set<String> otherLanguages = new HashSet<>(JSInjectionBracesUtil.DEFAULT_CONFLICTS);
    otherLanguages.remove(languageName);
    return element -> {
      Project project = element.getProject();

      Pair<String, String> result = Pair.create(
        getInjectionDelimiter(project, startKey, provider, DEFAULT_START),
        getInjectionDelimiter(project, endKey, provider, DEFAULT_END)
      );

      if (hasConflicts(result.getFirst(), result.getSecond(), element, otherLanguages, languageName)) {
        return null;
      }

      return result;
    };
  }

  private static String getInjectionDelimiter(@NotNull Project project,
                                              Key<CachedValue<String>> key,
                                              @NotNull PairFunction<? super Project, ? super String, ? extends Pair<String, PsiElement>> provider,
                                              @NotNull String defaultDelimiter) {
    // The value is cached on the project under the given key. A provider result is invalidated
    // through the PSI element it returns, while a fallback default is invalidated by VFS structure
    // changes or project root changes.
    return CachedValuesManager.getManager(project).getCachedValue(project, key, () -> {
      // the symbol name is the part of the key after the last dot
      String id = key.toString();
      Pair<String, PsiElement> delimiter = provider.fun(project, id.substring(id.lastIndexOf(".") + 1));

      // A null pair, a blank delimiter or a forbidden symbol all yield the default.
      if (delimiter == null || StringUtil.isEmptyOrSpaces(delimiter.getFirst()) || FORBIDDEN_SYMBOLS.contains(delimiter.getFirst())) {
        return CachedValueProvider.Result.create(defaultDelimiter, VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS,
                                                 ProjectRootModificationTracker.getInstance(project));
      }

      return CachedValueProvider.Result.create(delimiter.getFirst(), delimiter.getSecond());
    }, false);
  }

  public static void injectInXmlTextByDelimiters(@NotNull MultiHostRegistrar registrar,
                                     @NotNull PsiElement context,
                                     @NotNull Language language,
                                     @NotNull String start,
                                     @NotNull String end) {
    injectInXmlTextByDelimiters(registrar, context, language, start, end, null);
  }

    /**
     * The context must be a PsiLanguageInjectionHost, since it is cast to one when a place is
     * registered; blank delimiters fail the assertions when assertions are enabled.
     */
    public static void injectInXmlTextByDelimiters(@NotNull MultiHostRegistrar registrar,
                                                 @NotNull PsiElement context,
                                                 @NotNull Language language,
                                                 @NotNull String start,
                                                 @NotNull String end, @Nullable String fileExtension) {
    assert !StringUtil.isEmptyOrSpaces(start);
    assert !StringUtil.isEmptyOrSpaces(end);

    // Cheap exit before reading the whole text when even the first delimiter character is absent.
    if (!context.textContains(start.charAt(0))) {
      return;
    }

    String text = context.getText();
    int pos = -1;
    int start2 = 0;
    // `pos` records where the previous pass began, so the loop stops as soon as the search
    // position fails to advance or reaches the end of the text.
    while (start2 > pos && start2 < text.length()) {
      pos = start2;
      int startIdx = text.indexOf(start, start2);
      if (startIdx < 0) {
        return;
      }
      // From here `startIdx` is the first offset inside the delimiters: for "a {{x}} b" it becomes
      // 4.
      startIdx += start.length();
      int end2 = InjectorMatchingEndFinder.findMatchingEnd(start, end, text, startIdx);
      // With no positive match the injected range runs to the end of the host's value range, so an
      // unclosed start still injects the rest of the value.
      end2 = end2 > 0 ? end2 : ElementManipulators.getValueTextRange(context).getEndOffset();
      // The next search starts after the end offset and never before the current content start; if
      // the end offset were 5 in the example, the search would resume at 6.
      start2 = Math.max(end2 + 1, startIdx);
      if (startIdx < end2) {
        // Leading whitespace is skipped so that a comment or outer-language element right after
        // the start delimiter is detected.
        PsiElement startpoint = context.findElementAt(startIdx);
        while (startpoint instanceof PsiWhiteSpace) {
          startpoint = startpoint.getNextSibling();
        }
        if (startpoint != null && startpoint.getStartOffsetInParent() <= end2) {
          if (XmlTokenType.COMMENTS.contains(startpoint.getNode().getElementType()) ||
              startpoint.getNode().getElementType() == XmlElementType.XML_COMMENT ||
              startpoint instanceof OuterLanguageElement) {
            // The search position has already advanced, so skipping this pair cannot loop forever.
            continue;
          }
          // Each pair becomes a separate injection over [startIdx, end2) in host coordinates, with
          // no prefix or suffix.
          registrar.startInjecting(language, fileExtension)
            .addPlace(null, null, (PsiLanguageInjectionHost)context, new TextRange(startIdx, end2))
            .doneInjecting();
        }
      }
    }
  }

  /**
   * Typed-character handling for interpolation delimiters, driven by the delimiter function given
   * at construction; a null pair from that function turns completion off for the file.
   */
  public static class InterpolationBracesCompleter {

    /**
     * Bounds both the forward scan for an existing end in `alreadyHasEnding` and the backward
     * search for a start in `handleEndDelimiter`.
     */
    private static final int MAX_FORWARD_LOOKUP = 100;

    private final NullableFunction<? super PsiElement, ? extends Pair<String, String>> myDelimitersFactory;

    public InterpolationBracesCompleter(NullableFunction<? super PsiElement, ? extends Pair<String, String>> factory) {
      myDelimitersFactory = factory;
    }

    public Result beforeCharTyped(char c, Project project, Editor editor, PsiFile file) {
      // Files with several PSI trees per document and indexing (dumb) mode are left to the default
      // handling.
      if ((file.getViewProvider() instanceof MultiplePsiFilesPerDocumentFileViewProvider) || DumbService.isDumb(project)) {
        return Result.CONTINUE;
      }

      if (file.getFileType() instanceof LanguageFileType &&
          ((LanguageFileType)file.getFileType()).getLanguage().isKindOf(HTMLLanguage.INSTANCE) &&
          CodeInsightSettings.getInstance().AUTOINSERT_PAIR_BRACKET) {

        if (!checkTypingContext(editor, file)) {
          return Result.CONTINUE;
        }

        Pair<String, String> braces = myDelimitersFactory.fun(file);
        if (braces == null) {
          return Result.CONTINUE;
        }

        String start = braces.getFirst();
        String end = braces.getSecond();

        // Completing the start takes precedence; end handling runs only when the typed char does
        // not finish a start delimiter.
        if (startMatches(start, c, editor)) {
          if (alreadyHasEnding(start, end, editor)) {
            return Result.CONTINUE;
          }
          insertWithEndCompletion(c, editor, file, start, end);
          // STOP means the editor will not insert the typed char itself, so the insertion below
          // includes it.
          return Result.STOP;
        }

        if (handleEndDelimiter(start, end, c, editor)) {
          return Result.STOP;
        }
      }

      return Result.CONTINUE;
    }

    protected boolean checkTypingContext(@NotNull Editor editor, @NotNull PsiFile file) {
      PsiElement atCaret = getContextElement(editor, file);
      // True when nothing is at the caret or the resolved element is XML, so completion is avoided
      // inside other embedded languages.
      return atCaret == null || atCaret instanceof XmlElement;
    }

    @Nullable
    protected static PsiElement getContextElement(@NotNull Editor editor, @NotNull PsiFile file) {
      PsiElement atCaret = file.findElementAt(editor.getCaretModel().getCurrentCaret().getOffset());
      // A non-XML leaf is replaced by itself or its nearest ancestor that is neither whitespace
      // nor a comment.
      atCaret = !(atCaret instanceof XmlElement) && atCaret != null
                                                    ? PsiTreeUtil.findFirstParent(atCaret, element -> !(element instanceof PsiWhiteSpace) && !(element instanceof PsiComment))
                                                    : atCaret;
      return atCaret;
    }

    private static void insertWithEndCompletion(char c, Editor editor, PsiFile file, String start, String end) {
      // The caret shift counts from the start of the inserted string: with end "}}" and spaces on,
      // "{  }}" has length 5, back-offset 3, so the caret lands at 2, between the spaces.
      int caretBackOffset = end.length();
      String interpolation;
      if (JSCodeStyleSettings.getSettings(file).SPACES_WITHIN_INTERPOLATION_EXPRESSIONS) {
        interpolation = c + "  " + end;
        caretBackOffset++;
      }
      else if (start.length() == 1) {
        // A one-character start is the typed char itself; it is inserted here together with the
        // end, because Result.STOP follows and the editor does not insert it.
        interpolation = c + end;
      }
      else {
        interpolation = c + end;
      }
      EditorModificationUtil.insertStringAtCaret(editor, interpolation, true, interpolation.length() - caretBackOffset);
    }

    private static boolean alreadyHasEnding(@NotNull String start, @NotNull String end, @NotNull Editor editor) {
      // Scanning stops at a newline or at any delimiter character, so only the text up to the next
      // delimiter-like character is checked.
      Set<Character> stopChars = new HashSet<>(start.length() + end.length() + 1);

      stopChars.add('\n');

      addChars(start, stopChars);
      addChars(end, stopChars);

      int offset = editor.getCaretModel().getOffset();
      int i = offset;
      CharSequence sequence = editor.getDocument().getCharsSequence();
      while (i < sequence.length() && i < offset + MAX_FORWARD_LOOKUP && !stopChars.contains(sequence.charAt(i))) {
        i++;
      }

      // Also covers a scan that ran to the end of the document.
      if (i + end.length() > sequence.length()) {
        return false;
      }

      // For the document "{ x }}" with the caret after "{", the scan skips " x ", stops at '}' and
      // finds "}}", so no end is inserted.
      return end.contentEquals(sequence.subSequence(i, i + end.length()));
    }

    private static void addChars(@NotNull String start, Set<? super Character> stopChars) {
      for (int i = 0; i < start.length(); i++) {
        stopChars.add(start.charAt(i));
      }
    }

    public static boolean handleEndDelimiter(String start, String end, char typedChar, @NotNull Editor editor) {
      // Only non-blank ends of at most three characters are handled.
      if (StringUtil.isEmptyOrSpaces(end) || end.length() > 3) {
        return false;
      }

      if (!end.contains(String.valueOf(typedChar))) {
        return false;
      }

      boolean sameDelimiters = start.equals(end);
      int offset = editor.getCaretModel().getOffset();
      CharSequence sequence = editor.getDocument().getCharsSequence();

      // Distinct delimiters need the start within the last 100 characters; identical ones skip
      // this check because a start cannot be told from an end.
      if (!sameDelimiters && !StringUtil.contains(sequence.subSequence(Math.max(0, offset - MAX_FORWARD_LOOKUP), offset), start)) {
        return false;
      }

      // length of the end delimiter prefix already typed before the caret
      int partLength = end.length();
      // Finds the longest prefix of `end` that ends at the caret, beginning with the whole end.
      // For end "}}" and text "x}" before the caret, 2 fails and 1 matches, so partLength is 1.
      while (partLength > 0 &&
             (offset < partLength || !end.substring(0, partLength).contentEquals(sequence.subSequence(offset - partLength, offset)))) {
        partLength--;
      }

      // When the whole end is already before the caret, only identical delimiters step over a
      // matching next char; otherwise normal typing proceeds.
      if (partLength == end.length()) {
        if (sameDelimiters && offset < sequence.length() && sequence.charAt(offset) == typedChar && end.charAt(0) == typedChar) {
          editor.getCaretModel().moveCaretRelatively(1, 0, false, false, true);
          return true;
        }
        return false;
      }

      // The typed char must be the next char of the end. For partLength 1 in the example, a
      // following '}' is stepped over; otherwise the remaining "}" is inserted in place of the
      // typed char.
      if (typedChar == end.charAt(partLength)) {
        if (offset < sequence.length() && sequence.charAt(offset) == typedChar) {
          editor.getCaretModel().moveCaretRelatively(1, 0, false, false, true);
        }
        else {
          String delimiterPart = end.substring(partLength);

          EditorModificationUtil.insertStringAtCaret(editor, delimiterPart, true, delimiterPart.length());
        }
        return true;
      }

      return false;
    }

    public static boolean startMatches(String start, char typedChar, @NotNull Editor editor) {
      if (StringUtil.isEmptyOrSpaces(start)) {
        return false;
      }

      int offset = editor.getCaretModel().getOffset();
      CharSequence sequence = editor.getDocument().getCharsSequence();

      // The typed char must complete the start, so it has to equal its last character.
      if (start.charAt(start.length() - 1) != typedChar) {
        return false;
      }

      if (start.length() == 1) {
        // For a one-character start, typing it right after the same character does not count as a
        // new start.
        return offset <= 0 || sequence.charAt(offset - 1) != start.charAt(0);
      }

      // Guards the subsequence below against a negative offset near the document start.
      if (offset < start.length() - 1) {
        return false;
      }

      // The characters before the caret must equal the rest of the start: for "{{", a single '{'
      // before the caret matches.
      return start.substring(0, start.length() - 1).contentEquals(sequence.subSequence(offset - start.length() + 1, offset));
    }
  }
}
