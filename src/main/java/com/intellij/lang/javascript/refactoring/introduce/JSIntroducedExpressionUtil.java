/*
 * Finds which JavaScript expressions an introduce refactoring may extract for a caret or a
 * selection, and rewrites occurrences once the new name exists. findExpressionsInRange maps
 * offsets to (expression, range) pairs: a null range means the whole expression, and a non-null
 * range marks a slice of a literal or binary expression. A chain of exclusion checks drops
 * expressions that are not plain values, such as declared names, references in type positions,
 * imports, callees and spread elements. Replacer takes one such pair and records the expression
 * text and the selection relative to it. It later yields the text to extract and splices the
 * replacement into each occurrence, using string concatenation, template placeholders or JSX
 * braces when only part of an expression is replaced.
 */
package com.intellij.lang.javascript.refactoring.introduce;

import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.findUsages.JSReadWriteAccessDetector;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.ES6ReferenceList;
import com.intellij.lang.javascript.psi.ecma6.ES6TaggedTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCompileTimeType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSGenericSignature;
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSPackage;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSIntroducedExpressionUtil {
  private JSIntroducedExpressionUtil() {
  }

  /**
   * Returns an empty list when start is after end, null when a selection cannot be extracted, and
   * otherwise the candidates. A caret (start == end) can yield several nested candidates,
   * innermost first; a selection yields at most one.
   */
  @Nullable
  public static List<Pair<JSExpression, TextRange>> findExpressionsInRange(@NotNull final PsiFile file, int startOffset, int endOffset) {
    if (startOffset > endOffset) return ContainerUtil.emptyList();
    PsiElement startElement = file.findElementAt(startOffset);
    if (startOffset == endOffset) {
      List<Pair<JSExpression, TextRange>> result = new ArrayList<>();
      // At a caret the leaf before the offset is taken, so in "foo|;" the leaf is foo.
      // adjustElement then moves it onto the token the caret really points at.
      startElement = file.findElementAt(startOffset - 1);
      startElement = adjustElement(startOffset, startElement);
      // Walks outward up to the enclosing statement, so candidates grow from the innermost
      // expression to the outermost.
      while (startElement != null && !(startElement instanceof JSStatement)) {
        if (startElement instanceof JSExpression) {
          if (!isInvalidExpression(startElement) && !isMethodExpression(startElement)) {
            result.add(new Pair<>((JSExpression)startElement, null));
          }
        } else if (!(startElement instanceof JSArgumentList)) {
          if (!result.isEmpty()) return result;
        }
        startElement = startElement.getParent();
      }
      return result;
    }
    // Leading whitespace is dropped from the selection by moving the start to the next token.
    if (startElement instanceof PsiWhiteSpace) {
      startOffset = startElement.getTextRange().getEndOffset();
      startElement = PsiTreeUtil.nextLeaf(startElement);
    }

    PsiElement endElement = file.findElementAt(endOffset - 1);

    // Trailing whitespace and semicolons are trimmed one leaf at a time, so selecting "a + b; "
    // ends the range right after b.
    for (; endElement instanceof PsiWhiteSpace || endElement != null && endElement.getNode().getElementType() == JSTokenTypes.SEMICOLON;
         endElement = PsiTreeUtil.prevLeaf(endElement)) {
      endOffset = endElement.getTextRange().getStartOffset();
    }

    TextRange range = new TextRange(startOffset, endOffset);
    // An expression found at the trimmed range is taken whole. One that ends before the range end
    // does not cover the selection and is discarded.
    JSExpression expression = PsiTreeUtil.findElementOfClassAtRange(file, startOffset, endOffset, JSExpression.class);
    if (expression != null && expression.getTextRange().getEndOffset() < range.getEndOffset()) expression = null;

    if (expression != null && isInvalidExpression(expression)) return null;
    // Only expressions that are read can be extracted, so selecting an assignment target returns
    // null.
    if (expression != null && JSReadWriteAccessDetector.ourInstance.getExpressionAccess(expression) != ReadWriteAccessDetector.Access.Read) {
      return null;
    }

    if (expression != null) return Collections.<Pair<JSExpression, TextRange>>singletonList(new Pair<>(expression, null));

    if (startElement == null || endElement == null) return null;

    // With no matching expression the selection may be a slice, so the expressions enclosing both
    // ends and their common parent decide.
    JSExpression startExpressionParent = PsiTreeUtil.getParentOfType(startElement, JSExpression.class);
    final JSExpression endExpressionParent = PsiTreeUtil.getParentOfType(endElement, JSExpression.class);

    if (startExpressionParent == null || endExpressionParent == null) return null;
    PsiElement parent = PsiTreeUtil.findCommonParent(startExpressionParent, endExpressionParent);

    if (!(parent instanceof JSExpression)) return null;

    // Inside a literal any slice is accepted and kept as a range. For an XML literal the slice
    // must lie within its value's range.
    if (parent instanceof JSLiteralExpression) {
      if (parent instanceof JSXmlLiteralExpression && !((JSXmlLiteralExpression)parent).getValue().getTextRange().contains(range)) return null;

      return Collections.singletonList(Pair.create((JSExpression)parent, range));
    }

    // Both end expressions must be fully selected. For example, "b + c" in "a + b + c" parses as
    // (a + b) + c, so the slice only lines up with the outer binary expression.
    if (range.contains(startExpressionParent.getTextRange()) && range.contains(endExpressionParent.getTextRange())) {
      // Climbs until reaching a binary expression that covers the range. It stops at a
      // parenthesized expression that sticks out of the selection, because a slice may not cut
      // through a group.
      while (!(parent instanceof JSBinaryExpression && parent.getTextRange().contains(range)) &&
             !elementNotAllowedInBinaryExpression(range, parent)
      ) {
        PsiElement nextParent = parent.getParent();
        // Leaving the expression tree ends the climb; the result is used only if it is a binary
        // expression.
        if (!(nextParent instanceof JSExpression)) break;
        parent = nextParent;
      }

      if (parent instanceof JSBinaryExpression) {
        // Rejects the match when a partly selected parenthesized expression lies between either
        // end and the chosen binary expression.
        parent = ensureNoIntersection(range, parent, startExpressionParent);
        if (parent != null) parent = ensureNoIntersection(range, parent, endExpressionParent);
        if (parent != null) return Collections.singletonList(Pair.create((JSExpression)parent, range));
      }
    }
    return null;
  }

  /**
   * Walks from the given expression up to, but not including, parent, and returns null if any step
   * is a parenthesized expression not wholly inside range; otherwise parent comes back unchanged.
   * Parent must be an ancestor of the start, as it is for every caller here.
   */
  private static PsiElement ensureNoIntersection(TextRange range, PsiElement parent, JSExpression endExpressionParent) {
    PsiElement e = endExpressionParent;
    while (e != parent) {
      if (elementNotAllowedInBinaryExpression(range, e)) {
        parent = null;
        break;
      }
      e = e.getParent();
    }
    return parent;
  }

  /**
   * Moves forward over whitespace ending at the caret and over "(", "[" or ",", so "foo(|x)" picks
   * x. A ";" or ")" is then stepped back over, so "x;|" picks x and "foo(|)" lands on "(".
   */
  private static PsiElement adjustElement(int startOffset, PsiElement element) {
    if (element instanceof PsiWhiteSpace && startOffset == element.getTextRange().getEndOffset()) {
      element = PsiTreeUtil.nextLeaf(element);
    }
    else if (element != null && element.getNode() != null) {
      IElementType nodeType = element.getNode().getElementType();
      if (nodeType == JSTokenTypes.LPAR || nodeType == JSTokenTypes.LBRACKET || nodeType == JSTokenTypes.COMMA) {
        element = PsiTreeUtil.nextLeaf(element);
      }
    }

    if (element != null && element.getNode() != null &&
        (element.getNode().getElementType() == JSTokenTypes.SEMICOLON || element.getNode().getElementType() == JSTokenTypes.RPAR)) {
      element = PsiTreeUtil.prevLeaf(element);
    }

    // On a return keyword, the caret moves to the first child of the returned expression so the
    // outward walk starts inside it.
    if (element != null &&
        element.getNode() != null &&
        element.getNode().getElementType() == JSTokenTypes.RETURN_KEYWORD) {
      final JSReturnStatement ret = PsiTreeUtil.getParentOfType(element, JSReturnStatement.class);

      if (ret != null) {
        final JSExpression returnedExpression = ret.getExpression();
        if (returnedExpression != null) {
          element = returnedExpression.getFirstChild();
        }
      }
    }

    // A template's "{" moves forward and its "}" moves back, so the embedded expression is found
    // rather than the template around it.
    if (element != null &&
        element.getNode() != null &&
        element.getNode().getElementType() == JSTokenTypes.LBRACE &&
        element.getParent() instanceof JSStringTemplateExpression) {
      element = PsiTreeUtil.nextLeaf(element);
    }

    if (element != null &&
        element.getNode() != null &&
        element.getNode().getElementType() == JSTokenTypes.RBRACE &&
        element.getParent() instanceof JSStringTemplateExpression) {
      element = PsiTreeUtil.prevLeaf(element);
    }

    return element;
  }

  /**
   * True for a parenthesized expression not wholly inside range. A selection may contain such a
   * group but not cut through it.
   */
  private static boolean elementNotAllowedInBinaryExpression(TextRange range, PsiElement parent) {
    return parent instanceof JSParenthesizedExpression && !range.contains(parent.getTextRange());
  }

  /**
   * A reference directly under a call or tagged template is the callee or the tag. Arguments sit
   * under an argument list, so they do not match here.
   */
  private static boolean isMethodExpression(PsiElement element) {
    return element instanceof JSReferenceExpression &&
           (element.getParent() instanceof JSCallExpression || element.getParent() instanceof ES6TaggedTemplateExpression);
  }

  /**
   * Any single true check rejects the element as an extraction candidate, at a caret and for a
   * selection alike.
   */
  private static boolean isInvalidExpression(PsiElement element) {
    return element instanceof JSReferenceExpression && isInvalidRefExpr((JSReferenceExpression)element) ||
           element instanceof JSDefinitionExpression ||
           element instanceof JSLiteralExpression && element.getParent() instanceof TypeScriptModule ||
           isReferenceListMember(element) ||
           isInTypeContext(element) ||
           element instanceof JSSpreadExpression ||
           element instanceof JSArrayLiteralExpression && element.getParent() instanceof JSNewExpression ||
           element instanceof JSStringTemplateExpression && element.getParent() instanceof ES6TaggedTemplateExpression ||
           isOverloadInExportDefault(element);
  }

  /**
   * Counts only a function expression that is also a TypeScript function, sits directly under
   * export default, and is an overload declaration or implementation.
   */
  private static boolean isOverloadInExportDefault(PsiElement element) {
    if (element instanceof JSFunctionExpression && element instanceof TypeScriptFunction) {

      TypeScriptFunction typeScriptFunction = (TypeScriptFunction)element;
      if (element.getParent() instanceof ES6ExportDefaultAssignment &&
          (typeScriptFunction.isOverloadDeclaration() || typeScriptFunction.isOverloadImplementation())) {
        return true;
      }
    }
    return false;
  }

  /**
   * An expression used as a reference list member is excluded unless that list is an ES6 reference
   * list.
   */
  private static boolean isReferenceListMember(PsiElement element) {
    return element instanceof JSExpression &&
           element.getParent() instanceof JSReferenceListMember &&
           !(element.getParent().getParent() instanceof ES6ReferenceList);
  }

  /**
   * Judges by the top reference expression that JSResolveUtil returns for element, so a qualifier
   * is judged by the chain it belongs to.
   */
  private static boolean isInTypeContext(final PsiElement element) {
    return element instanceof JSReferenceExpression &&
           JSResolveUtil.isExprInStrictTypeContext((JSReferenceExpression)JSResolveUtil.getTopReferenceExpression(element));
  }


  /**
   * parent is assigned inside the condition; if the first operand is true the condition
   * short-circuits to true, so parent is never read unassigned.
   */
  private static boolean isInvalidRefExpr(JSReferenceExpression reference) {
    PsiElement parent;
    if (reference instanceof TypeScriptEntityName ||
        (parent = reference.getParent()) instanceof JSGenericSignature ||
        parent instanceof JSDefinitionExpression || parent instanceof JSImportStatement ||
        JSResolveUtil.isSelfReference(reference)) {
      return true;
    }

    // A null dialect skips every resolve-based check and the reference counts as valid. The first
    // two resolve checks apply only to unqualified references; the package check applies to any
    // reference.
    DialectOptionHolder dialect = DialectDetector.dialectOfElement(reference);
    if (reference.getQualifier() == null) {
      if (dialect != null && dialect.isTypeScript && reference.resolve() instanceof TypeScriptCompileTimeType) return true;
      if (dialect != null && dialect.isECMA4 && reference.resolve() instanceof JSClass) return true;
    }

    return dialect != null && dialect.isECMA4 && reference.resolve() instanceof JSPackage;
  }

  public static Replacer createReplacer(@NotNull final Pair<? extends JSExpression, TextRange> expressionDescriptor) {

    return new Replacer(expressionDescriptor);
  }

  /**
   * True when replacing rewrites text around the occurrence instead of swapping it whole.
   */
  public static boolean willReplacePartOfExpression(final Pair<JSExpression, TextRange> expressionDescriptor) {
    return willReplacePartOfExpression(isIntroducingPartOfExpression(expressionDescriptor), expressionDescriptor.first);
  }

  /**
   * XML is checked first because a nested XML literal is rewritten through its topmost XML
   * ancestor even when it is selected whole. Templates, quoted literals and binary expressions
   * need a partial selection.
   */
  private static boolean willReplacePartOfExpression(boolean partialRangeSelected, @NotNull JSExpression occurrence) {
    if (occurrence instanceof JSXmlLiteralExpression &&
        (occurrence.getParent() instanceof JSXmlLiteralExpression || partialRangeSelected)) {
      return true;
    }

    if (!partialRangeSelected) return false;
    return occurrence instanceof JSStringTemplateExpression ||
           (occurrence instanceof JSLiteralExpression && ((JSLiteralExpression)occurrence).isQuotedLiteral()) ||
           occurrence instanceof JSBinaryExpression;
  }

  /**
   * A non-null range marks a partial selection; findExpressionsInRange sets one only for literal
   * and binary slices.
   */
  private static boolean isIntroducingPartOfExpression(@NotNull Pair<? extends JSExpression, TextRange> descriptor) {
    return descriptor.second != null;
  }

  /**
   * Captures the text and relative range of an occurrence before any edit, so both stay usable
   * after the tree changes.
   */
  public static class Replacer {
    private final JSExpression myExpression;
    private final String myExpressionText;
    /**
     * Selection offsets measured from the start of myExpressionText; for nested XML that is the
     * topmost XML literal.
     */
    private final TextRange myRelativeRange;
    private final boolean myIsIntroducingPartOfExpression;

    public Replacer(@NotNull final Pair<? extends JSExpression, TextRange> expressionDescriptor) {
      myExpression = expressionDescriptor.first;
      myIsIntroducingPartOfExpression = JSIntroducedExpressionUtil.isIntroducingPartOfExpression(expressionDescriptor);

      JSExpression expression = expressionDescriptor.first;
      TextRange range = expressionDescriptor.second;
      if (range == null) {
        range = expression.getTextRange();
      }

      // A nested or partly selected XML literal stores the topmost XML literal's text, so the
      // relative range is measured from that literal's start.
      if (expression instanceof JSXmlLiteralExpression &&
          (expression.getParent() instanceof JSXmlLiteralExpression || isIntroducingPartOfExpression())) {
        expression = findTopXmlLiteralExpression(expression);
      }
      myExpressionText = expression.getText();
      // Example: the literal "hello world" at offset 100 with range 101..106 gives a relative
      // range of 1..6, which covers hello.
      myRelativeRange = range.shiftLeft(expression.getTextRange().getStartOffset());
    }

    public JSExpression replaceExpression(@NotNull final JSExpression replacementExpression) {
      return replaceOccurrence(myExpression, replacementExpression);
    }

    @Nullable
    public JSExpression replaceOccurrence(@NotNull final JSExpression toReplace, @NotNull final JSExpression replacementExpression) {
      // A partial rewrite returns the new enclosing expression, so the inserted replacement is
      // searched for inside it. When no partial rewrite applies, the whole occurrence is swapped.
      if (willReplacePartOfExpression(isIntroducingPartOfExpression(), toReplace)) {
        JSExpression replaced = tryReplacePartOfExpression(toReplace, replacementExpression);
        if (replaced != null) {
          int offset = myRelativeRange.getStartOffset();
          return findReferenceToIntroduced(replaced, replacementExpression, offset);
        }
      }

      return toReplace.replace(replacementExpression);
    }

    /**
     * XML slices are wrapped in a fragment. A partly selected quoted literal reuses its opening
     * quote on both sides, so "hello world" with 1..6 gives "hello". A literal selected whole
     * returns its full text.
     */
    public String getIntroducedExpressionText() {
      String text = myExpressionText;
      text = myRelativeRange.substring(text);

      PsiElement expression = myExpression;
      if (expression instanceof JSXmlLiteralExpression) {
        return "<>" + text + "</>";
      }

      if (expression instanceof JSLiteralExpression) {
        if (((JSLiteralExpression)expression).isQuotedLiteral() && isIntroducingPartOfExpression()) {
          String quote = myExpressionText.substring(0, 1);
          return quote + text + quote;
        }
        else {
          return myExpressionText;
        }
      }

      return text;
    }

    /**
     * Climbs while the parent is still an XML literal; returns the argument itself when it has no
     * XML parent.
     */
    private static JSExpression findTopXmlLiteralExpression(JSExpression expression) {
      while(true) {
        PsiElement myParent = expression.getParent();
        if (!(myParent instanceof JSXmlLiteralExpression)) return expression;
        expression = (JSExpression)myParent;
      }
    }

    private boolean isIntroducingPartOfExpression() {
      return myIsIntroducingPartOfExpression;
    }

    @Nullable
    private JSExpression tryReplacePartOfExpression(@NotNull final JSExpression toReplace,
                                                    @NotNull final JSExpression replacementExpression) {
      // Rebuilds the topmost XML literal with the replacement in place. A non-XML replacement goes
      // inside braces so that it becomes an embedded expression.
      if (toReplace instanceof JSXmlLiteralExpression &&
          (toReplace.getParent() instanceof JSXmlLiteralExpression || isIntroducingPartOfExpression())) {
        JSExpression topParent = findTopXmlLiteralExpression(toReplace);
        String prefix = replacementExpression instanceof JSXmlLiteralExpression ? "" : "{";
        String suffix = replacementExpression instanceof JSXmlLiteralExpression ? "" : "}";
        return topParent.replace(buildTextForReplacement(replacementExpression, prefix, suffix));
      }
      if (!isIntroducingPartOfExpression()) return null;
      // Example: a template over hello world with relative 1..6 and the replacement greeting
      // becomes a template of ${greeting} followed by " world".
      if (toReplace instanceof JSStringTemplateExpression) {
        String prefix = "${";
        String replacementText = myExpressionText.substring(0, myRelativeRange.getStartOffset()) +
                                 prefix +
                                 replacementExpression.getText() +
                                 "}" +
                                 myExpressionText.substring(myRelativeRange.getEndOffset());
        final JSExpression replacement = JSPsiElementFactory.createJSExpression(replacementText, replacementExpression);

        return toReplace.replace(replacement);
      }

      // The parts outside the slice stay strings joined by +, so "hello world" with 1..6 and
      // greeting becomes greeting + " world".
      if (toReplace instanceof JSLiteralExpression && ((JSLiteralExpression)toReplace).isQuotedLiteral()) {
        String quote = toReplace.getText().substring(0, 1);
        return toReplace.replace(buildTextForReplacement(replacementExpression, quote + " + ", " + " + quote));
      }

      // The replacement text takes the slice's place, so "a + b + c" with relative 4..9 and x
      // becomes a + x.
      if (toReplace instanceof JSBinaryExpression) {
        return toReplace.replace(buildTextForReplacement(replacementExpression, "", ""));
      }

      // Other kinds return null, so the caller swaps the whole occurrence.
      return null;
    }

    /**
     * Joins the text before the slice, prefix, the replacement, suffix and the text after it. A
     * start of 0 or 1, or an end at length - 1 or beyond, drops that side, so a side holding only
     * a quote is not emitted. For "hello world" (13 characters) with 1..6, only the suffix side is
     * kept.
     */
    @NotNull
    private JSExpression buildTextForReplacement(JSExpression refExpr, String prefix, String suffix) {
      String text = "";

      if (myRelativeRange.getStartOffset() > 1) {
        text += myExpressionText.substring(0, myRelativeRange.getStartOffset()) + prefix;
      }

      text += refExpr.getText();

      if (myRelativeRange.getEndOffset() < myExpressionText.length() - 1) {
        text += suffix + myExpressionText.substring(myRelativeRange.getEndOffset());
      }
      return JSPsiElementFactory.createJSExpression(text, refExpr);
    }

    @Nullable
    private static JSExpression findReferenceToIntroduced(@NotNull final JSExpression topExpression,
                                                          @NotNull final JSExpression toSearch,
                                                          int startOffset) {
      // Visits elements in tree order and stops at the first expression starting at or after
      // startOffset whose text equals the replacement's. Returns null when nothing matches.
      final Ref<JSExpression> result = new Ref<>();
      PsiTreeUtil.processElements(topExpression, element -> {
        if (element instanceof JSExpression && element.getTextRange().getStartOffset() >= startOffset &&
            StringUtil.equals(element.getText(), toSearch.getText())) {
          result.set((JSExpression)element);
          return false;
        }
        return true;
      });
      return result.get();
    }
  }
}
