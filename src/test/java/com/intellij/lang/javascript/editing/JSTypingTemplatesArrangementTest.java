/*
 * Drives several JavaScript editor extensions the way the host calls them: the quote handler, the
 * Enter and Backspace delegates, live template contexts and the index-name macro, the rearranger,
 * and the multi-host injectors. Per-language extensions come from LanguageExtension, and the
 * others are taken from the full registered list of an ExtensionPointName. Shared helpers build
 * the inputs these calls read. parse and editor make a PSI file and a separate editor over the
 * same text, so edits made in the editor never reach the parsed file. tokenAt replays the
 * highlighting lexer as a HighlighterIterator, and anonymous DataContext, ExpressionContext and
 * MultiHostRegistrar implementations supply only what the calls read.
 */
package com.intellij.lang.javascript.editing;

import com.intellij.codeInsight.editorActions.BackspaceHandlerDelegate;
import com.intellij.codeInsight.editorActions.QuoteHandler;
import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Macro;
import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.injection.MultiHostInjector;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.lang.javascript.JSStatementContextType;
import com.intellij.lang.javascript.JavaScriptCodeContextType;
import com.intellij.lang.javascript.arrangement.JSElementArrangementEntry;
import com.intellij.lang.javascript.macro.JSSuggestIndexNameMacro;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.codeStyle.arrangement.ArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.Rearranger;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementStandardSettingsAware;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JSTypingTemplatesArrangementTest {
  @Test
  void theQuoteHandlerTellsOpeningFromClosingQuotes() throws Exception {
    // One single-quoted string and one template literal, so the same handler is checked on both
    // kinds of quote.
    String text = "var s = 'ab'; var t = `x`;";
    PsiFile file = parse("a.js", text);
    QuoteHandler handler = new LanguageExtension<QuoteHandler>("com.intellij.lang.quoteHandler").forLanguage(file.getLanguage());
    assertNotNull(handler);
    // In "var s = 'ab';" the quotes sit at offsets 8 and 11.
    int open = text.indexOf('\'');
    int close = text.lastIndexOf('\'');
    // Each quote is asked both questions, so a handler answering true to both would not pass.
    assertTrue(handler.isOpeningQuote(tokenAt(file, open), open));
    assertFalse(handler.isClosingQuote(tokenAt(file, open), open));
    assertTrue(handler.isClosingQuote(tokenAt(file, close), close));
    assertFalse(handler.isOpeningQuote(tokenAt(file, close), close));
    int openBackquote = text.indexOf('`');
    int closeBackquote = text.lastIndexOf('`');
    assertTrue(handler.isOpeningQuote(tokenAt(file, openBackquote), openBackquote));
    assertFalse(handler.isClosingQuote(tokenAt(file, openBackquote), openBackquote));
    assertTrue(handler.isClosingQuote(tokenAt(file, closeBackquote), closeBackquote));
    assertFalse(handler.isOpeningQuote(tokenAt(file, closeBackquote), closeBackquote));
  }

  @Test
  void theQuoteHandlerFindsALiteralLeftOpenOnItsLine() throws Exception {
    QuoteHandler handler = new LanguageExtension<QuoteHandler>("com.intellij.lang.quoteHandler").forLanguage(parse("a.js", "").getLanguage());
    // Three literals left open: one broken by a newline, one whose last quote is escaped by a
    // backslash just before the newline, and one that ends at the end of the text.
    for (String text : List.of("var s = 'ab\nf();", "var s = 'ab\\'\nf();", "var s = '")) {
      PsiFile file = parse("a.js", text);
      assertTrue(handler.hasNonClosedLiteral(editor(text), tokenAt(file, text.indexOf('\'')), text.indexOf('\'')), text);
    }
    String closed = "var s = 'ab';\nf();";
    // Offset 8 is the opening quote of 'ab', whose literal closes on the same line.
    assertFalse(handler.hasNonClosedLiteral(editor(closed), tokenAt(parse("a.js", closed), 8), 8));
  }

  @Test
  void enterInAStringSplitsItIntoAConcatenation() throws Exception {
    // The caret goes between "ab" and "cd", at offset 11.
    String text = "let s = 'abcd';";
    PsiFile file = parse("a.ts", text);
    Editor editor = editor(text);
    Ref<Integer> caret = Ref.create(text.indexOf("cd"));
    Ref<Integer> advance = Ref.create(0);
    List<EnterHandlerDelegate.Result> results = new ArrayList<>();
    // Every registered Enter delegate is run in registration order; the assertion below expects
    // exactly one of them.
    for (Object extension : ExtensionPointName.create("com.intellij.enterHandlerDelegate").getExtensionList()) {
      results.add(((EnterHandlerDelegate)extension).preprocessEnter(file, editor, caret, advance, dataContext(file), null));
    }
    assertEquals(List.of(EnterHandlerDelegate.Result.Default), results);
    // The delegate edits the editor's document and not the parsed file: it closes the string
    // before the caret, adds " + " and opens a new string.
    assertEquals("let s = 'ab' + 'cd';", editor.getDocument().getText());
    // The caret moves past the inserted "' +": 11 + 3 = 14, which is the space before the
    // reopening quote in "let s = 'ab' + 'cd';".
    assertEquals(text.indexOf("cd") + "' +".length(), caret.get());

    // A string already continued across a line with a backslash; the caret goes before "d" on the
    // second line, at offset 14.
    String continued = "let s = 'ab\\\ncd';";
    PsiFile continuedFile = parse("a.ts", continued);
    Editor continuedEditor = editor(continued);
    Ref<Integer> continuedCaret = Ref.create(continued.indexOf("d'"));
    // Index 0 is the single delegate confirmed above.
    EnterHandlerDelegate delegate = (EnterHandlerDelegate)ExtensionPointName.create("com.intellij.enterHandlerDelegate").getExtensionList().get(0);
    // Inside a backslash-continued string the delegate returns DefaultForceIndent and inserts
    // another backslash at the caret, leaving the caret one past it, at offset 15.
    assertEquals(EnterHandlerDelegate.Result.DefaultForceIndent,
                 delegate.preprocessEnter(continuedFile, continuedEditor, continuedCaret, Ref.create(0), dataContext(continuedFile), null));
    assertEquals("let s = 'ab\\\nc\\d';", continuedEditor.getDocument().getText());
    assertEquals(continued.indexOf("d'") + 1, continuedCaret.get());
  }

  private static DataContext dataContext(PsiFile file) {
    // Only the PSI_FILE key is answered; every other data key gets null.
    return dataId -> CommonDataKeys.PSI_FILE.is(dataId) ? file : null;
  }

  @Test
  void backspaceOverAnOpeningBraceTakesTheEmptyPairOnly() throws Exception {
    // With only spaces inside, the closing parenthesis goes with the opening one, and with "a"
    // inside it stays. In the nested brackets, one "]" goes together with the deleted "[".
    assertEquals("f  ;", backspaceAfter("f(  );", '('));
    assertEquals("f[];", backspaceAfter("f[[]];", '['));
    assertEquals("fa);", backspaceAfter("f(a);", '('));
  }

  /** Deletes the first such brace of the text as the host does: the delegates before and after the deletion. */
  private static String backspaceAfter(String text, char brace) throws Exception {
    PsiFile file = parse("a.js", text);
    Editor editor = editor(text);
    // The first occurrence of the brace is the one deleted.
    int offset = text.indexOf(brace);
    // Backspace deletes the character before the caret, so the caret starts just after the brace.
    editor.getCaretModel().moveToOffset(offset + 1);
    List<BackspaceHandlerDelegate> delegates = new ArrayList<>();
    for (Object extension : ExtensionPointName.create("com.intellij.backspaceHandlerDelegate").getExtensionList()) {
      delegates.add((BackspaceHandlerDelegate)extension);
    }
    // Every beforeCharDeleted call sees the text with the brace still in it, and every charDeleted
    // call sees it gone with the caret where the brace was. The parsed file is never reparsed, so
    // the delegates get the PSI of the original text.
    for (BackspaceHandlerDelegate delegate : delegates) delegate.beforeCharDeleted(brace, file, editor);
    editor.getDocument().deleteString(offset, offset + 1);
    editor.getCaretModel().moveToOffset(offset);
    for (BackspaceHandlerDelegate delegate : delegates) delegate.charDeleted(brace, file, editor);
    return editor.getDocument().getText();
  }

  @Test
  void templateContextsTellCodeAndStatementStartsFromCommentsStringsAndQualifiedNames() throws Exception {
    String text = """
      foo;
      // bar
      a.baz(qux, 'str');
      """;
    PsiFile file = parse("a.js", text);
    TemplateContextType code = context(JavaScriptCodeContextType.class);
    TemplateContextType statement = context(JSStatementContextType.class);
    // "foo" starts a statement, so both contexts apply; inside the comment neither does.
    assertEquals(List.of(true, true), inContexts(file, text.indexOf("foo"), code, statement));
    assertEquals(List.of(false, false), inContexts(file, text.indexOf("bar"), code, statement));
    // "baz" after "a." and the argument "qux" are code but do not start a statement, and inside
    // the string neither context applies.
    assertEquals(List.of(true, false), inContexts(file, text.indexOf("baz"), code, statement));
    assertEquals(List.of(true, false), inContexts(file, text.indexOf("qux"), code, statement));
    assertEquals(List.of(false, false), inContexts(file, text.indexOf("str"), code, statement));
    // A TypeScript file gets the same answers as JavaScript, and a CSS file is in neither context.
    assertEquals(List.of(true, true), inContexts(parse("a.ts", "foo;"), 0, code, statement));
    assertEquals(List.of(false, false), inContexts(parse("a.css", "a { color: red; }"), 0, code, statement));
  }

  private static List<Boolean> inContexts(PsiFile file, int offset, TemplateContextType... contexts) {
    List<Boolean> result = new ArrayList<>();
    // The contexts are asked in argument order, so each boolean lines up with the context passed
    // at the same position.
    for (TemplateContextType context : contexts) result.add(context.isInContext(file, offset));
    return result;
  }

  private static TemplateContextType context(Class<? extends TemplateContextType> contextClass) {
    // The registered instance is returned rather than a new one, so the test checks the object the
    // host uses; the first match wins.
    for (Object extension : ExtensionPointName.create("com.intellij.liveTemplateContext").getExtensionList()) {
      if (contextClass.isInstance(extension)) return (TemplateContextType)extension;
    }
    throw new AssertionError(contextClass + " is not registered");
  }

  @Test
  void theIndexNameMacroTakesTheFirstLetterNotInScope() throws Exception {
    // At "inner", the loop variables i and j and the parameter k are all in scope; at "outer",
    // both loops have ended.
    String text = """
      function f(k) {
        for (var i = 0; i < 1; i++) {
          for (var j = 0; j < 1; j++) {
            inner;
          }
        }
        outer;
      }
      """;
    PsiFile file = parse("a.js", text);
    Macro macro = null;
    // The loop does not stop at a match, so if several instances were registered, the last one
    // would be kept.
    for (Object extension : ExtensionPointName.create("com.intellij.liveTemplateMacro").getExtensionList()) {
      if (extension instanceof JSSuggestIndexNameMacro) macro = (Macro)extension;
    }
    assertNotNull(macro);
    assertTrue(macro.isAcceptableInContext(context(JavaScriptCodeContextType.class)));
    // With i, j and k taken, the first free letter is "l". String.valueOf turns the Result into
    // its text, and turns a null result into "null" instead of throwing.
    assertEquals("l", String.valueOf(macro.calculateResult(new Expression[0], expressionContext(file, text.indexOf("inner")))));
    // After both loops end, i is offered again.
    assertEquals("i", String.valueOf(macro.calculateResult(new Expression[0], expressionContext(file, text.indexOf("outer")))));
  }

  private static ExpressionContext expressionContext(PsiFile file, int offset) {
    // All three offsets are the same position and there is no editor, so the macro has to work
    // from the PSI alone.
    return new ExpressionContext() {
      @Override
      public Project getProject() {
        return file.getProject();
      }

      @Override
      public Editor getEditor() {
        return null;
      }

      @Override
      public int getStartOffset() {
        return offset;
      }

      @Override
      public int getTemplateStartOffset() {
        return offset;
      }

      @Override
      public int getTemplateEndOffset() {
        return offset;
      }

      @Override
      public PsiElement getPsiElementAtStartOffset() {
        // findElementAt gives the leaf element at the offset, for example the identifier "inner".
        return file.findElementAt(offset);
      }
    };
  }

  @Test
  void theRearrangerParsesClassMembersIntoEntries() throws Exception {
    // One field, a constructor, a getter and a method, each with different modifiers or none.
    String text = """
      class A {
        private static x = 1;
        constructor() {}
        get y() { return 1; }
        protected m() {}
      }
      """;
    PsiFile file = parse("a.ts", text);
    Rearranger<?> rearranger = new LanguageExtension<Rearranger<?>>("com.intellij.lang.rearranger").forLanguage(file.getLanguage());
    assertNotNull(rearranger);
    // The whole text range is passed so that every member falls inside the ranges to arrange; no
    // document is passed, and the rearranger's own default settings are used.
    List<? extends ArrangementEntry> entries =
      rearranger.parse(file, null, List.of(file.getTextRange()), ((ArrangementStandardSettingsAware)rearranger).getDefaultSettings());
    // A single class entry with a null name and no modifiers holds the members in source order.
    // Here the constructor reports public, and the getter y is typed as a property.
    assertEquals(List.of("class null [] [field x [private, static], constructor constructor [public], property y [public], method m [protected]]"),
                 describe(entries));
  }

  private static List<String> describe(Collection<? extends ArrangementEntry> entries) {
    List<String> result = new ArrayList<>();
    for (ArrangementEntry entry : entries) {
      JSElementArrangementEntry jsEntry = (JSElementArrangementEntry)entry;
      // Modifiers go through a TreeSet so they print in sorted order, such as "[private, static]".
      // Children are described recursively and appended only when there are any. Each entry is
      // cast to JSElementArrangementEntry, so any other kind of entry throws a ClassCastException.
      result.add(jsEntry.getType() + " " + jsEntry.getName() + " " + new TreeSet<>(jsEntry.getModifiers()) +
                 (entry.getChildren().isEmpty() ? "" : " " + describe(entry.getChildren())));
    }
    return result;
  }

  @Test
  void aLanguageCommentInjectsIntoTheStringAfterIt() throws Exception {
    // The first string follows a CSS language comment. The second has no such comment. The third
    // is a concatenation whose two string parts follow a CSS comment.
    String text = """
      // language=CSS
      var s = 'a { color: red; }';
      var t = 'b { }';
      // language=CSS
      var u = 'c {' + x + '}';
      """;
    PsiFile file = parse("a.js", text);
    List<String> injected = new ArrayList<>();
    Set<PsiElement> hosts = new HashSet<>();
    // Literals come in tree order, so 'c {' is visited before '}', and its injection has already
    // claimed '}' by the time the loop reaches it.
    for (JSLiteralExpression literal : PsiTreeUtil.findChildrenOfType(file, JSLiteralExpression.class)) {
      // as the host does, a string already taken into an injection is not asked again
      if (hosts.contains(literal)) continue;
      for (Object extension : ExtensionPointName.create("com.intellij.multiHostInjector").getExtensionList()) {
        MultiHostInjector injector = (MultiHostInjector)extension;
        // Only injectors whose element classes accept the literal are asked.
        if (injector.elementsToInjectIn().stream().anyMatch(c -> c.isInstance(literal))) {
          injector.getLanguagesToInject(recorder(injected, hosts), literal);
        }
      }
    }
    // The unmarked string gets nothing. The concatenation becomes one injection whose two places
    // are joined by "|", with the variable x left out.
    assertEquals(List.of("CSS a { color: red; }", "CSS c {|}"), injected);
  }

  /** Records each injection as its language and the text of its places (with their prefixes and suffixes), and the hosts taken. */
  private static MultiHostRegistrar recorder(List<String> injected, Set<PsiElement> hosts) {
    return new MultiHostRegistrar() {
      // Places and language belong to the injection being recorded, and startInjecting resets
      // them.
      private final List<String> myPlaces = new ArrayList<>();
      private String myLanguage;

      @Override
      public MultiHostRegistrar startInjecting(Language language) {
        myLanguage = language.getID();
        myPlaces.clear();
        return this;
      }

      @Override
      public MultiHostRegistrar addPlace(String prefix, String suffix, PsiLanguageInjectionHost host, TextRange rangeInsideHost) {
        // rangeInsideHost selects the literal's content inside the host text, without the quotes,
        // for example "c {" from 'c {'. A null prefix or suffix adds nothing.
        myPlaces.add((prefix == null ? "" : prefix) + rangeInsideHost.substring(host.getText()) + (suffix == null ? "" : suffix));
        hosts.add(host);
        return this;
      }

      @Override
      public void doneInjecting() {
        // One entry per injection: the language ID, a space, then the places joined by "|".
        injected.add(myLanguage + " " + String.join("|", myPlaces));
      }
    };
  }

  /** The highlighting lexer's token at the offset, as the editor's highlighter gives it to the handlers. */
  static HighlighterIterator tokenAt(PsiFile file, int offset) {
    // The whole text is lexed from the start, and every token range and type is stored, so the
    // iterator can move both ways.
    Lexer lexer = SyntaxHighlighterFactory.getSyntaxHighlighter(file.getLanguage(), file.getProject(), null).getHighlightingLexer();
    lexer.start(file.getText());
    List<int[]> ranges = new ArrayList<>();
    List<IElementType> types = new ArrayList<>();
    for (; lexer.getTokenType() != null; lexer.advance()) {
      ranges.add(new int[]{lexer.getTokenStart(), lexer.getTokenEnd()});
      types.add(lexer.getTokenType());
    }
    // The document is a new one made from the file's text and is not tied to any editor.
    Document document = EditorFactory.getInstance().createDocument(file.getText());
    int start = 0;
    while (ranges.get(start)[1] <= offset) start++;
    // start changes in the loop, so a copy is made for the anonymous class to capture.
    int first = start;
    return new HighlighterIterator() {
      private int myIndex = first;

      @Override
      public TextAttributesKey[] getTextAttributesKeys() {
        return new TextAttributesKey[0];
      }

      @Override
      public int getStart() {
        return ranges.get(myIndex)[0];
      }

      @Override
      public int getEnd() {
        return ranges.get(myIndex)[1];
      }

      @Override
      public IElementType getTokenType() {
        return types.get(myIndex);
      }

      @Override
      public void advance() {
        myIndex++;
      }

      @Override
      public void retreat() {
        myIndex--;
      }

      @Override
      public boolean atEnd() {
        // The iterator is at its end when it has moved before the first token or past the last;
        // the getters throw there.
        return myIndex < 0 || myIndex >= types.size();
      }

      @Override
      public Document getDocument() {
        return document;
      }
    };
  }

  private static Editor editor(String text) throws Exception {
    EditorFactory factory = EditorFactory.getInstance();
    // Each call makes a new document and editor in the loaded host's project, sharing nothing with
    // any parsed file.
    return factory.createEditor(factory.createDocument(text), HostExample.loaded().getProject());
  }

  private static PsiFile parse(String name, String text) throws Exception {
    return HostExample.loaded().parse(name, text);
  }
}
