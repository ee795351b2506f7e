/*
 * Covers four editor features of the JavaScript plug-in through their registered extensions:
 * documentation providers, the rendering of code blocks in doc comments, the parameter info
 * handler, and the type declaration provider. The parameter info test drives the handler with the
 * Context class, which keeps the candidate items, the current parameter index and the last
 * presentation in place of a real hint, so the handler's calls can be checked. The order is
 * findElementForParameterInfo, then updateParameterInfo, then updateUI.
 */
package com.intellij.lang.javascript.documentation;

import com.intellij.codeInsight.navigation.actions.TypeDeclarationProvider;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.parameterInfo.CreateParameterInfoContext;
import com.intellij.lang.parameterInfo.ParameterInfoHandler;
import com.intellij.lang.parameterInfo.ParameterInfoUIContext;
import com.intellij.lang.parameterInfo.UpdateParameterInfoContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JSDocumentationAndNavigationTest {
  @Test
  void theDocumentationProvidersRenderTheDocCommentOfAFunctionAndOfItsParameter() throws Exception {
    PsiFile file = parse("a.js", """
      /**
       * Adds two numbers.
       * @param {number} a the first
       * @param {number} b the second
       * @returns {number} the sum
       */
      function add(a, b) { return a + b; }
      """);
    JSFunction function = PsiTreeUtil.findChildOfType(file, JSFunction.class);
    JSParameter first = function.getParameterVariables()[0];

    // The parameter and return types come from the @param and @returns tags, so the plain function
    // is shown with them.
    assertEquals("function add(a: number, b: number): number", documentation(file, p -> p.getQuickNavigateInfo(function, function)));
    String doc = documentation(file, p -> p.generateDoc(function, function));
    // The generated signature breaks after the first parameter and indents the next one by four
    // spaces.
    assertTrue(doc.contains("add(a: number,\n    b: number): number"), doc);
    assertTrue(doc.contains("<div class='content'>Adds two numbers.</div>"), doc);
    assertTrue(doc.contains("<code>a</code> &ndash; the first<p><code>b</code> &ndash; the second"), doc);
    assertTrue(doc.contains("Returns:</td><td valign='top'>the sum"), doc);

    // The parameter's own documentation holds its description only, not that of the other
    // parameter.
    String parameterDoc = documentation(file, p -> p.generateDoc(first, first));
    assertTrue(parameterDoc.contains("the first"), parameterDoc);
    assertFalse(parameterDoc.contains("the second"), parameterDoc);
  }

  @Test
  void aCodeBlockInADocCommentEndsWhereItIsClosed() throws Exception {
    PsiFile fenced = parse("a.js", """
      /**
       * Adds.
       * ```
       * add(1, 2);
       * ```
       * After the code.
       */
      function add(a, b) { return a + b; }
      """);
    JSFunction add = PsiTreeUtil.findChildOfType(fenced, JSFunction.class);
    String doc = documentation(fenced, p -> p.generateDoc(add, add));
    // The fenced block becomes a pre element, and the text after it starts a new paragraph within
    // the same content div.
    assertTrue(doc.contains("<div class='content'>Adds.<pre>add(1, 2);</pre><p>After the code.</div>"), doc);

    PsiFile inline = parse("a.js", """
      /**
       * Use <pre>add(1, 2)</pre>
       * After the code.
       */
      function add(a, b) { return a + b; }
      """);
    JSFunction inlineAdd = PsiTreeUtil.findChildOfType(inline, JSFunction.class);
    doc = documentation(inline, p -> p.generateDoc(inlineAdd, inlineAdd));
    // A pre element written inline is kept as a block, and the text after it again starts a new
    // paragraph.
    assertTrue(doc.contains("<div class='content'>Use<pre>add(1, 2)</pre><p>After the code.</div>"), doc);
  }

  @Test
  void aVariableHoldingAFunctionGetsItsDocumentationWithInheritDoc() throws Exception {
    PsiFile file = parse("a.js", """
      /**
       * Something.
       * @inheritDoc
       */
      var f = function(a) { return a; };
      """);
    JSVariable variable = PsiTreeUtil.findChildOfType(file, JSVariable.class);
    // Asked about the variable that holds the function, with @inheritDoc in the comment, the
    // provider still shows the comment's own text.
    String doc = documentation(file, p -> p.generateDoc(variable, variable));
    assertTrue(doc.contains("<div class='content'>Something.</div>"), doc);
  }

  @Test
  void theParameterInfoHandlerShowsTheSignatureWithTheParameterAtTheCaret() throws Exception {
    // The text has a call with more arguments than named parameters, a plain variable, and a
    // one-parameter function called with two arguments.
    String text = "function move(x, y, ...rest) {}\nmove(1, 2, 3, 4);\nvar n = 1;\nfunction one(a) {}\none(1, 2);\n";
    PsiFile file = parse("a.js", text);
    ParameterInfoHandler<PsiElement, Object> handler =
      new LanguageExtension<ParameterInfoHandler<PsiElement, Object>>("com.intellij.codeInsight.parameterInfo").forLanguage(file.getLanguage());
    assertNotNull(handler);

    // The first "2," is inside the call move(1, 2, 3, 4), on its second argument.
    Context context = new Context(file, text.indexOf("2,"));
    PsiElement arguments = handler.findElementForParameterInfo(context);
    assertInstanceOf(JSArgumentList.class, arguments);
    assertEquals("(1, 2, 3, 4)", arguments.getText());
    // Finding the element also fills the context's items, through setItemsToShow, with the one
    // candidate, move.
    assertEquals(1, context.items.size());
    handler.updateParameterInfo(arguments, context);
    // The caret on the second argument makes the current index 1.
    assertEquals(1, context.currentParameter);
    handler.updateUI(context.items.get(0), context);
    // In "x, y, ...rest" the highlight for index 1 covers y: it starts after "x, " at 3 and ends
    // at 4.
    assertEquals("x, y, ...rest [3, 4]", context.presentation);

    // Index 3 is past the named parameters, so the rest parameter is highlighted, from 6 to 6 + 7
    // = 13.
    context.currentParameter = 3;
    handler.updateUI(context.items.get(0), context);
    assertEquals("x, y, ...rest [6, 13]", context.presentation);

    // The last "2)" is the second argument of one(1, 2). one has a single parameter, so nothing is
    // highlighted, shown as -1 and -1, and the hint is disabled.
    Context tooMany = new Context(file, text.lastIndexOf("2)"));
    handler.updateParameterInfo(handler.findElementForParameterInfo(tooMany), tooMany);
    handler.updateUI(tooMany.items.get(0), tooMany);
    assertEquals("a [-1, -1] disabled", tooMany.presentation);

    // At the variable declaration there is no call, so the handler finds no element.
    assertNull(handler.findElementForParameterInfo(new Context(file, text.indexOf("n ="))));
    PsiFile typeScript = parse("a.ts", text);
    // With the same text in a .ts file, this handler finds no element at the call either.
    assertNull(handler.findElementForParameterInfo(new Context(typeScript, text.indexOf("2,"))));
  }

  @Test
  void theTypeDeclarationProviderGoesToTheClassOfTheType() throws Exception {
    PsiFile file = parse("a.ts", "class Point { x = 1; }\nlet p: Point;\nlet n = 1;\nfunction make(): Point { return null; }\n");
    JSClass point = PsiTreeUtil.findChildOfType(file, JSClass.class);
    TypeDeclarationProvider provider = null;
    // Keeps the last TypeDeclarationProvider among all registered extensions of that point.
    for (Object extension : ExtensionPointName.create("com.intellij.typeDeclarationProvider").getExtensionList()) {
      if (extension instanceof TypeDeclarationProvider) provider = (TypeDeclarationProvider)extension;
    }
    assertNotNull(provider);
    List<JSVariable> variables = new ArrayList<>(PsiTreeUtil.findChildrenOfType(file, JSVariable.class));
    // p is declared with type Point, so it leads to the class; make leads there through its return
    // type.
    assertEquals(List.of(point), List.of(provider.getSymbolTypeDeclarations(variables.get(1))));
    assertEquals(List.of(point), List.of(provider.getSymbolTypeDeclarations(PsiTreeUtil.findChildOfType(file, JSFunction.class))));
    // For n, whose type is a number, the provider returns the variable itself.
    assertEquals(List.of(variables.get(2)), List.of(provider.getSymbolTypeDeclarations(variables.get(2))));
    // For the file itself the provider returns null.
    assertNull(provider.getSymbolTypeDeclarations(file));
  }

  private static PsiFile parse(String name, String text) throws Exception {
    return HostExample.loaded().parse(name, text);
  }

  /** The first documentation the registered providers of the file's language give, asked in their order as the host does. */
  private static String documentation(PsiFile file, Function<DocumentationProvider, String> ask) {
    // Returns null only when every provider answers null.
    for (DocumentationProvider provider : new LanguageExtension<DocumentationProvider>("com.intellij.lang.documentationProvider")
      .allForLanguage(file.getLanguage())) {
      String result = ask.apply(provider);
      if (result != null) return result;
    }
    return null;
  }

  /** What the host's parameter info contexts keep for a caret offset in a file; the presentation is "text [start, end]". */
  private static final class Context implements CreateParameterInfoContext, UpdateParameterInfoContext, ParameterInfoUIContext {
    private final PsiFile file;
    private final int offset;
    /**
     * Filled by setItemsToShow; holds the candidates the handler offers.
     */
    private final List<Object> items = new ArrayList<>();
    private PsiElement owner;
    /**
     * Stays -1 until the handler sets the index of the argument at the caret.
     */
    private int currentParameter = -1;
    /**
     * The last text from setupUIComponentPresentation, kept so the tests can compare it.
     */
    private String presentation;

    private Context(PsiFile file, int offset) {
      this.file = file;
      this.offset = offset;
    }

    @Override public Project getProject() { return file.getProject(); }
    @Override public PsiFile getFile() { return file; }
    @Override public int getOffset() { return offset; }
    /**
     * No editor exists in these tests.
     */
    @Override public Editor getEditor() { return null; }
    @Override public Object[] getItemsToShow() { return items.toArray(); }
    /**
     * Replaces the earlier items instead of adding to them.
     */
    @Override public void setItemsToShow(Object[] shown) { items.clear(); items.addAll(List.of(shown)); }
    @Override public void showHint(PsiElement element, int hintOffset, ParameterInfoHandler handler) { }
    /**
     * No start offset of the argument list is known here.
     */
    @Override public int getParameterListStart() { return -1; }
    /**
     * Removing the hint only forgets the owner element.
     */
    @Override public void removeHint() { owner = null; }
    @Override public void setParameterOwner(PsiElement element) { owner = element; }
    @Override public PsiElement getParameterOwner() { return owner; }
    @Override public void setHighlightedParameter(Object parameter) { }
    @Override public void setCurrentParameter(int index) { currentParameter = index; }
    @Override public boolean isUIComponentEnabled(int index) { return true; }
    @Override public void setUIComponentEnabled(int index, boolean enabled) { }
    @Override public Object[] getObjectsToView() { return getItemsToShow(); }
    @Override public boolean isUIComponentEnabled() { return true; }
    @Override public void setUIComponentEnabled(boolean enabled) { }
    @Override public int getCurrentParameterIndex() { return currentParameter; }
    @Override public Color getDefaultParameterColor() { return null; }

    @Override
    public String setupUIComponentPresentation(String text, int start, int end, boolean disabled, boolean strikeout,
                                               boolean disabledBeforeHighlight, Color background) {
      // Formats the text and the highlight range, e.g. "x, y, ...rest [3, 4]", with " disabled"
      // appended when the hint is disabled.
      presentation = text + " [" + start + ", " + end + "]" + (disabled ? " disabled" : "");
      return text;
    }
  }
}
