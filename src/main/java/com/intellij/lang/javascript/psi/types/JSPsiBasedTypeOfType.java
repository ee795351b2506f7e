/*
 * Stands for the type of a PSI element that is computed only when asked. Substitution, non-simple
 * text and assignability all call evaluate, which runs the type evaluator on the element and
 * reduces its result to one type, falling back to any. Equivalence and hashing use the element and
 * the contextual-overloads flag, not the evaluated type, so they need no evaluation. Copies go
 * through createInstance so subclasses keep their class.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.resolve.JSSimpleTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type of a PSI element (usually an expression) that is evaluated only when needed, e.g. the
 * type of a call argument. With contextual overloads on, an expression is evaluated with its
 * contextual type.
 */
public class JSPsiBasedTypeOfType extends JSSimpleTypeBaseImpl implements JSCodeBasedType, JSEvaluableType {
  @NotNull private final PsiElement myElement;
  private final boolean myWithContextualOverloads;

  public JSPsiBasedTypeOfType(@NotNull PsiElement element, boolean withContextualOverloads) {
    this(JSTypeSourceFactory.createTypeSource(element, false), element, withContextualOverloads);
  }

  public JSPsiBasedTypeOfType(@NotNull JSTypeSource source, @NotNull PsiElement element, boolean withContextualOverloads) {
    super(source);
    myElement = element;
    myWithContextualOverloads = withContextualOverloads;
  }

  /**
   * One type per argument; a spread argument (...xs) gives a spread type over the type of xs.
   */
  @NotNull
  public static List<JSType> mapAsArguments(@NotNull JSExpression[] arguments, boolean withContextualOverloads) {
    List<JSType> result = new ArrayList<>(arguments.length);
    for (JSExpression argument : arguments) {
      if (argument instanceof JSSpreadExpression) {
        JSExpression inner = ((JSSpreadExpression)argument).getExpression();
        JSTypeSource source = JSTypeSourceFactory.createTypeSource(argument, false);
        // A spread with no operand (inner is null) wraps any, sourced at the spread argument.
        JSType innerType = inner != null ? new JSPsiBasedTypeOfType(inner, withContextualOverloads) : JSAnyType.get(source);
        result.add(new JSSpreadTypeImpl(source, innerType));
      }
      else {
        result.add(new JSPsiBasedTypeOfType(argument, withContextualOverloads));
      }
    }
    return result;
  }

  @NotNull
  public PsiElement getElement() {
    return myElement;
  }

  public boolean isWithContextualOverloads() {
    return myWithContextualOverloads;
  }

  /**
   * The evaluated type of the element, any when nothing is known about it.
   */
  @NotNull
  public JSType evaluate() {
    // An element invalidated by an edit cannot be evaluated, so any is returned instead.
    if (!myElement.isValid()) return JSAnyType.get(getSource());
    JSTypeEvaluationResult result =
      JSTypeEvaluator.getElementType(myElement, myWithContextualOverloads && myElement instanceof JSExpression);
    JSType type = null;
    if (result != null) {
      JSSimpleTypeProcessor processor = new JSSimpleTypeProcessor();
      // The result is fed through a JSSimpleTypeProcessor and its type is read back; a null result
      // and a null processor type both end in any.
      result.applyToProcessor(processor);
      type = processor.getType();
    }
    return type != null ? type : JSAnyType.get(getSource());
  }

  /**
   * A copy with another source; subclasses keep their own class.
   */
  @NotNull
  protected JSPsiBasedTypeOfType createInstance(@NotNull JSTypeSource source) {
    return new JSPsiBasedTypeOfType(source, myElement, myWithContextualOverloads);
  }

  @Override
  @Nullable
  protected JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    // The context is ignored: every substitution evaluates the element again.
    return evaluate();
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // SIMPLE text shows the element's source without evaluating it, e.g. typeof(a + b), or
    // typeof(?) for an invalid element.
    if (format == TypeTextFormat.SIMPLE) {
      builder.append("typeof(" + (myElement.isValid() ? myElement.getText() : "?") + ")");
      return;
    }
    evaluate().buildTypeText(format, builder);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    return evaluate().isDirectlyAssignableType(elementType, processingContext);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    JSPsiBasedTypeOfType other = (JSPsiBasedTypeOfType)type;
    // The evaluated types are never compared, so two instances over the same element and flag are
    // equivalent even if evaluation would differ.
    return myElement.equals(other.myElement) && myWithContextualOverloads == other.myWithContextualOverloads;
  }

  @Override
  protected int resolvedHashCodeImpl() {
    return Objects.hash(getClass(), myElement, myWithContextualOverloads);
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return createInstance(source);
  }

  @Override
  @NotNull
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    // The element is not a child type, so there is nothing to transform and this instance is
    // returned.
    return this;
  }
}
