/*
 * Flags object-literal and destructuring properties in ES6 or TypeScript code that could use
 * shorthand or method syntax, and offers the reverse expansion for properties already written that
 * way. The visitor from createVisitor sorts each property into one case and registers a problem
 * that carries one of four quick fixes. Each fix re-casts its start element and builds a
 * replacement inside transformProperty, which carries the doc comment over and reformats the
 * result. Expansion offers are registered only during on-the-fly highlighting, so batch runs
 * report only properties that could be shortened.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.CleanupLocalInspectionTool;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ecmascript6.psi.ES6AssignmentProperty;
import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSDestructuringShorthandedProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionProperty;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.ES6ChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.refactoring.util.JSFunctionsRefactoringUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.NullableFunction;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see ES6ChangeUtil
 */
public class ES6ShorthandObjectPropertyInspection extends JSInspection implements CleanupLocalInspectionTool {

  /**
   * The anonymous visitor and its helpers capture holder, so every problem is reported into the
   * holder of the session that created this visitor.
   */
  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull final LocalInspectionToolSession session) {
    final JSElementVisitor visitor = new JSElementVisitor() {
      @Override
      public void visitJSDestructuringProperty(JSDestructuringProperty property) {
        if (!isES6(property)) {
          return;
        }

        // A destructuring property that is already shorthand only gets the expand offer; the
        // shorten check runs on the long form only.
        final boolean isShorthand = property instanceof JSDestructuringShorthandedProperty;
        if (isShorthand) {
          registerExpandFix(property, new ExpandShorthandQuickFix(property));
        }
        else {
          // Shortening needs the destructured target to be a plain variable whose name equals the
          // key, and the property must not be a rest element. For example, `{a: a}` qualifies,
          // while `{a: b}` and `...rest` do not.
          final JSInitializerOwner destructuringElement = property.getDestructuringElement();
          final boolean canBeShorthanded = destructuringElement instanceof JSVariable &&
                                           !property.isRest() &&
                                           StringUtil.equals(destructuringElement.getName(), property.getName());
          if (canBeShorthanded) {
            registerShorthandFix((PsiNameIdentifierOwner)property,
                                 JSBundle.message("js.property.can.be.replaced.with.shorthand"),
                                 new ReplaceWithShorthandQuickFix(property));
          }
        }
      }

      @Override
      public void visitJSProperty(JSProperty property) {
        if (!isES6(property)) {
          return;
        }

        // Getters and setters are left out before any other check, so they never receive either
        // kind of fix.
        if (property.isGetProperty() || property.isSetProperty()) {
          return;
        }

        // A property counts as already shorthand when the ES6Property reports it as shorthanded,
        // or whenever it is an ES6AssignmentProperty.
        final boolean isShorthand = property instanceof ES6Property && ((ES6Property)property).isShorthanded() ||
                                    property instanceof ES6AssignmentProperty;
        // Properties in method form get the function-specific expand fix, and every other
        // shorthand gets the generic one.
        if (isShorthand || property instanceof JSFunctionProperty) {
          final LocalQuickFix fix = property instanceof JSFunctionProperty
                                    ? new ExpandFunctionPropertyQuickFix(property)
                                    : new ExpandShorthandQuickFix(property);
          registerExpandFix(property, fix);
        }
        else {
          final String name = property.getName();
          // The key must be a non-empty Java identifier, so a name such as "a-b" is skipped for
          // both shortening offers.
          if (!StringUtil.isEmpty(name) && StringUtil.isJavaIdentifier(name)) {
            JSExpression value = property.getValue();
            JSAssignmentExpression assignment = value instanceof JSAssignmentExpression ? (JSAssignmentExpression)value : null;

            // Two value shapes qualify. One is a reference with the same name as the key, as in
            // `a: a`. The other is an assignment whose left side is such a reference, as in `a: a
            // = 1`.
            final boolean canBeShorthanded = referenceExpressionMatchesName(value, property.getName()) ||
                                             assignment != null &&
                                             assignment.getDefinitionExpression() != null &&
                                             referenceExpressionMatchesName(assignment.getDefinitionExpression().getExpression(),
                                                                            property.getName());
            if (canBeShorthanded) {
              registerShorthandFix(property,
                                   JSBundle.message("js.property.can.be.replaced.with.shorthand"),
                                   new ReplaceWithShorthandQuickFix(property));
            }
            else if (value instanceof JSFunctionExpression &&
                     !property.isGetProperty() &&
                     !property.isSetProperty() &&
                     !((JSFunctionExpression)value).isArrowFunction()) {
              registerShorthandFix(property,
                                   JSBundle.message("js.property.can.be.replaced.with.function.property"),
                                   new ReplaceWithFunctionPropertyQuickFix(property));
            }
          }
        }
      }

      // Nothing is reported when the element has no name identifier. The highlighted range runs
      // from the identifier to the colon when a colon follows it after skipping whitespace and
      // comments. For example, in `a : a` the `a :` part is greyed out in the unused-symbol style.
      private void registerShorthandFix(PsiNameIdentifierOwner element, String description, LocalQuickFix fix) {
        final PsiElement identifier = element.getNameIdentifier();
        if (identifier != null) {
          final InspectionManager manager = holder.getManager();
          final PsiElement nextSibling = PsiTreeUtil.skipWhitespacesAndCommentsForward(identifier);
          final PsiElement endElement = nextSibling != null && nextSibling.getNode().getElementType() == JSTokenTypes.COLON
                                        ? nextSibling
                                        : identifier;
          final ProblemDescriptor problemDescriptor = manager
            .createProblemDescriptor(identifier, endElement, description,
                                     ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                                     holder.isOnTheFly(),
                                     new LocalQuickFix[]{fix});
          holder.registerProblem(problemDescriptor);
        }
      }

      // Expand offers are reported at INFORMATION level only while highlighting on the fly, with
      // the fix's family name as the description. This makes them available as intentions without
      // marking the code.
      private void registerExpandFix(@NotNull final JSElement element, @NotNull final LocalQuickFix fix) {
        if (holder.isOnTheFly()) {
          holder.registerProblem(element, fix.getFamilyName(), ProblemHighlightType.INFORMATION, fix);
        }
      }
    };

    @SuppressWarnings("ConstantConditions")
    @NotNull
    JSElementVisitor result = visitor;
    return result;
  }

  /**
   * A null dialect counts as not ES6, so files of unknown dialect are never inspected.
   */
  private static boolean isES6(@NotNull PsiElement element) {
    DialectOptionHolder dialect = DialectDetector.dialectOfElement(element);
    return dialect != null && (dialect.isECMA6 || dialect.isTypeScript);
  }

  /**
   * Returns false for null or any non-reference value, and JSSymbolUtil decides whether the
   * reference's name matches.
   */
  private static boolean referenceExpressionMatchesName(@Nullable JSExpression value, @Nullable String name) {
    return value instanceof JSReferenceExpression && JSSymbolUtil.isAccurateReferenceExpressionName((JSReferenceExpression)value, name);
  }

  /**
   * Does nothing when the source element is null or the factory returns null. The doc comment is
   * looked up before the factory runs, because the factory may replace the source in the tree. The
   * comment is then moved onto the replacement, and only the replacement is reformatted.
   */
  private static <T extends JSElement> void transformProperty(@Nullable T sourceProperty, @NotNull NullableFunction<T, JSElement> createReplacement) {
    if (sourceProperty == null) {
      return;
    }

    final PsiComment docComment = JSDocumentationUtils.findDocComment(sourceProperty);
    final JSElement replacement = createReplacement.fun(sourceProperty);
    if (replacement == null) {
      return;
    }

    JSDocumentationUtils.moveJSDoc(docComment, replacement);
    FormatFixer.create(replacement, FormatFixer.Mode.Reformat).fixFormat();
  }

  /**
   * Parses `{` + text + `}` as an object literal in the property's context and swaps its first
   * property into the tree. For example, the text `f: function() {}` gives a literal whose first
   * property replaces the original. Returns null if the text parses to no property, leaving the
   * tree unchanged.
   */
  private static JSProperty replacePropertyWithText(@NotNull JSProperty property, @NotNull String propertyText) {
    final JSObjectLiteralExpression dummyObjectLiteral = JSPsiElementFactory.createJSExpression("{" + propertyText + "}", property, JSObjectLiteralExpression.class);
    if (dummyObjectLiteral.getFirstProperty() == null) {
      return null;
    }
    return (JSProperty)property.replace(dummyObjectLiteral.getFirstProperty());
  }

  /**
   * The same fix serves both object-literal properties and destructuring properties. invoke tries
   * the JSProperty cast first and falls back to JSDestructuringProperty.
   */
  private static class ReplaceWithShorthandQuickFix extends LocalQuickFixOnPsiElement {

    protected ReplaceWithShorthandQuickFix(@NotNull PsiElement element) {
      super(element);
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
      // Shared by the text and the family name, so the quick-fix menu shows the same message as
      // the family.
      return JSBundle.message("js.replace.with.shorthand.property.quick.fix");
    }

    @NotNull
    @Override
    public String getText() {
      return getFamilyName();
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      final JSProperty property = ObjectUtils.tryCast(startElement, JSProperty.class);
      if (property != null) {
        transformProperty(property,
                          candidate -> ES6ChangeUtil.replaceWithShorthand(candidate));
        return;
      }

      final JSDestructuringProperty destructuringProperty = ObjectUtils.tryCast(startElement, JSDestructuringProperty.class);
      if (destructuringProperty != null) {
        transformProperty(destructuringProperty,
                          candidate -> ES6ChangeUtil.replaceWithShorthand(candidate));
      }
    }
  }

  /**
   * Turns a shorthand back into the long `key: value` form. It handles three element kinds, each
   * tried in turn by cast.
   */
  private static class ExpandShorthandQuickFix extends LocalQuickFixOnPsiElement {

    protected ExpandShorthandQuickFix(@NotNull PsiElement element) {
      super(element);
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
      return JSBundle.message("js.expand.shorthand.property.quick.fix");
    }

    @NotNull
    @Override
    public String getText() {
      return getFamilyName();
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      // A plain shorthand is expanded only when it still has both a name and a value, and the name
      // is passed as the value text. When either is missing, the factory returns null and nothing
      // changes.
      final ES6Property es6Property = ObjectUtils.tryCast(startElement, ES6Property.class);
      if (es6Property != null) {
        transformProperty(es6Property, prop -> {
          return prop.getName() != null && prop.getValue() != null
                 ? ES6ChangeUtil.expandShorthandPropertyWithValue(prop, prop.getName())
                 : null;
        });
        return;
      }

      // For an assignment property, its full text, default included, is passed as the value text
      // instead of just the name.
      final ES6AssignmentProperty assignmentProperty = ObjectUtils.tryCast(startElement, ES6AssignmentProperty.class);
      if (assignmentProperty != null && assignmentProperty.getName() != null) {
        transformProperty(assignmentProperty,
                          candidate -> ES6ChangeUtil.expandShorthandPropertyWithValue(
                            assignmentProperty, assignmentProperty.getText()));
        return;
      }

      final JSDestructuringShorthandedProperty destructuringProperty =
        ObjectUtils.tryCast(startElement, JSDestructuringShorthandedProperty.class);
      if (destructuringProperty != null) {
        // Destructuring shorthands are expanded by ES6ChangeUtil with no extra argument.
        transformProperty(destructuringProperty, ES6ChangeUtil::expandDestructuringProperty);
      }
    }
  }

  /**
   * Rewrites `key: function(...) {...}` into method form, using JSFunctionsRefactoringUtil to
   * build the method from the function and the key.
   */
  private static class ReplaceWithFunctionPropertyQuickFix extends LocalQuickFixOnPsiElement {

    protected ReplaceWithFunctionPropertyQuickFix(@NotNull PsiElement element) {
      super(element);
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
      return JSBundle.message("js.replace.with.function.property.quick.fix");
    }

    @NotNull
    @Override
    public String getText() {
      return getFamilyName();
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      // The cast is unconditional because visitJSProperty only attaches this fix to JSProperty
      // elements.
      final JSProperty property = (JSProperty)startElement;
      transformProperty(property, prop -> {
        // The value is checked again at invoke time. If it is no longer a function expression or
        // the name is gone, the factory returns null and the property is left as it is.
        final JSFunctionExpression function = prop != null && prop.getValue() instanceof JSFunctionExpression
                                               ? (JSFunctionExpression)prop.getValue()
                                               : null;
        if (function != null && prop.getName() != null) {
          ES6FunctionProperty result = JSFunctionsRefactoringUtil.createFunctionProperty(function, prop.getName());
          return (JSProperty)prop.replace(result);
        }
        return null;
      });
    }
  }

  /**
   * Reverses the method form: it builds an anonymous function expression from the method and
   * reinserts it as `name: function...` through replacePropertyWithText.
   */
  private static class ExpandFunctionPropertyQuickFix extends LocalQuickFixOnPsiElement {

    protected ExpandFunctionPropertyQuickFix(@NotNull PsiElement element) {
      super(element);
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
      // This fix uses the same message key as ExpandShorthandQuickFix, so both expansions share
      // one family name.
      return JSBundle.message("js.expand.shorthand.property.quick.fix");
    }

    @NotNull
    @Override
    public String getText() {
      return getFamilyName();
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      final JSFunctionProperty property = (JSFunctionProperty)startElement;
      // Without a name there is no key to write before the colon, so the fix does nothing.
      if (property.getName() == null) {
        return;
      }
      transformProperty(property, prop -> {
        // Only the text of the generated function is used. It is concatenated after the key and
        // reparsed, instead of being inserted directly.
        final JSFunction result = JSFunctionsRefactoringUtil.createAnonymousFunctionExpression(prop);
        final JSProperty resultProp = replacePropertyWithText(prop, prop.getName() + ": " + result.getText());
        if (resultProp == null) {
          return null;
        }
        return resultProp;
      });
    }
  }
}
