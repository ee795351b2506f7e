/*
 * Annotates one JavaScript PSI element per visit. References, variables, function signatures,
 * functions and classes get semantic colours from a highlighter chosen for the element's language.
 * Declarations are checked for duplicates, accessor shape, rest parameters, extends and implements
 * lists, missing interface methods and static mismatches with superclass methods. Every problem
 * goes through the single JSAnnotatorProblemReporter built in the constructor, while colouring
 * writes to the annotation holder directly. Each visit override runs its own checks and then calls
 * the superclass visit. Subclasses refine the checks by overriding the factory methods, the
 * validate and check hooks and the quick-fix hook.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixProvider;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.highlighting.JSHighlighter;
import com.intellij.lang.javascript.highlighting.JSSemanticHighlightingUtil;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSFunctionSignature;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.util.ArrayUtil;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The annotator of the JavaScript dialects, visiting one element at a time: it colours names by what
 * they stand for and reports the errors a file must not have, like duplicate declarations, wrong
 * accessors or constructors, or references in literals that cannot be resolved. Each dialect
 * refines the checks through the protected hooks.
 */
public abstract class JSAnnotatingVisitor extends JSElementVisitor {
  /**
   * Where the class checks report problems that are not bound to one place of the class.
   */
  public interface ErrorReportingClient {
    /**
     * The fixes array may be empty; checkImplementedMethods passes none.
     */
    void reportError(@NotNull PsiElement place, @NotNull String message, LocalQuickFix... fixes);
  }

  /**
   * Used directly for colouring; problems go through myProblemReporter instead, which by default
   * wraps this same holder.
   */
  @NotNull protected final AnnotationHolder myHolder;
  /**
   * Set once in the constructor from createProblemReporter, so a subclass swaps the reporter by
   * overriding that method.
   */
  @NotNull protected final JSAnnotatorProblemReporter myProblemReporter;
  @NotNull protected final JSHighlighter myHighlighter;
  /**
   * Null until getConstructorChecker is first called; it is then reused for the rest of this
   * visitor's life.
   */
  private JSConstructorChecker myConstructorChecker;

  /**
   * myHolder must be assigned before createProblemReporter runs, because the default reporter
   * reads it. An override of createProblemReporter is called from this superclass constructor, so
   * it runs before the subclass's own fields are initialised.
   */
  protected JSAnnotatingVisitor(@NotNull PsiElement psiElement, @NotNull AnnotationHolder holder) {
    myHolder = holder;
    myProblemReporter = createProblemReporter(psiElement);
    myHighlighter = getHighlighter(DialectDetector.languageOfElement(psiElement));
  }

  /**
   * The default ignores context and wraps myHolder; an override may build a reporter that depends
   * on the element being annotated.
   */
  @NotNull
  protected JSAnnotatorProblemReporter createProblemReporter(PsiElement context) {
    return new JSAnnotatorProblemReporter(myHolder);
  }

  /**
   * Called at most once per visitor, through getConstructorChecker; the checker reports through
   * the same problem reporter as every other check.
   */
  @NotNull
  protected JSConstructorChecker createConstructorChecker() {
    return new JSConstructorChecker(myProblemReporter);
  }

  @NotNull
  protected final JSConstructorChecker getConstructorChecker() {
    // Lazy creation means visitors that never meet a class with its own constructor never build a
    // checker.
    if (myConstructorChecker == null) myConstructorChecker = createConstructorChecker();
    return myConstructorChecker;
  }

  /**
   * The highlighter of the language, which gives the colours of names; a language without a
   * JavaScript highlighter gets the plain one of its dialect options.
   */
  @NotNull
  public static JSHighlighter getHighlighter(@NotNull Language language) {
    // The factory is asked with no project and no file, so only the language decides; a
    // highlighter that is already a JSHighlighter is returned as it is.
    final SyntaxHighlighter highlighter = SyntaxHighlighterFactory.getSyntaxHighlighter(language, null, null);
    if (highlighter instanceof JSHighlighter) return (JSHighlighter)highlighter;
    // Any other language gets a new JSHighlighter: a JSLanguageDialect supplies its option holder,
    // and a non-dialect language or a null holder falls back to DialectOptionHolder.OTHER.
    final DialectOptionHolder options = language instanceof JSLanguageDialect ? ((JSLanguageDialect)language).getOptionHolder() : null;
    return new JSHighlighter(options != null ? options : DialectOptionHolder.OTHER, false);
  }

  /**
   * True for an ActionScript class marked [Bindable], whose properties may be bound in MXML.
   */
  public static boolean isBindable(@NotNull JSClass jsClass) {
    final JSAttributeList attributeList = jsClass.getAttributeList();
    // A class with no attribute list, or with no attribute named Bindable, is not bindable.
    return attributeList != null && attributeList.getAttributesByName("Bindable").length > 0;
  }

  /**
   * Where a problem of a named element is shown: its name, or for a function without one (like a
   * constructor written "constructor" in some dialects) its keyword.
   */
  @NotNull
  public static PsiElement getPlaceForNamedElementProblem(@NotNull JSNamedElement element) {
    final PsiElement nameIdentifier = element.getNameIdentifier();
    if (nameIdentifier != null) return nameIdentifier;
    // Fallback order: name identifier, then the function keyword token, then the first child, then
    // the element itself. A non-null place is therefore always returned, even for an anonymous
    // function.
    final ASTNode keyword = element.getNode().findChildByType(JSTokenTypes.FUNCTION_KEYWORD);
    if (keyword != null) return keyword.getPsi();
    final PsiElement firstChild = element.getFirstChild();
    return firstChild != null ? firstChild : element;
  }

  // -- visits --

  @Override
  public void visitElement(PsiElement element) {
    // Signatures are handled here and return at once, so super.visitElement is not reached for
    // them.
    if (element instanceof JSFunctionSignature) {
      visitFunctionSignature((JSFunctionSignature)element);
      return;
    }
    super.visitElement(element);
  }

  /**
   * A function signature of a type or interface: its name is coloured and duplicates reported.
   */
  public void visitFunctionSignature(JSFunctionSignature functionSignature) {
    // Duplicates are checked before colouring; the two steps do not depend on each other's result.
    DuplicatesCheckUtil.checkDuplicates(functionSignature, myProblemReporter);
    JSSemanticHighlightingUtil.highlight(functionSignature, myHighlighter, myHolder);
  }

  @Override
  public void visitJSReferenceExpression(JSReferenceExpression node) {
    JSSemanticHighlightingUtil.highlight(node, myHighlighter, myHolder);
    super.visitJSReferenceExpression(node);
  }

  @Override
  public void visitJSLiteralExpression(JSLiteralExpression node) {
    // Unresolved references inside a literal, such as a module path in a string, are reported with
    // the default LIKE_UNKNOWN_SYMBOL type.
    checkReferences(node);
    super.visitJSLiteralExpression(node);
  }

  @Override
  public void visitJSVariable(JSVariable variable) {
    // Variables use the variable-specific duplicate check, unlike properties and functions, which
    // use the general one.
    DuplicatesCheckUtil.checkDuplicatesForVariable(variable, myProblemReporter);
    JSSemanticHighlightingUtil.highlight(variable, myHighlighter, myHolder);
    super.visitJSVariable(variable);
  }

  @Override
  public void visitJSProperty(JSProperty property) {
    DuplicatesCheckUtil.checkDuplicates(property, myProblemReporter);
    super.visitJSProperty(property);
  }

  @Override
  public void visitJSParameterList(JSParameterList node) {
    // Every rest parameter is checked, not just the first one. For (a, ...b, c), b is at index 1
    // of 3, and 1 != 2 gives the error. For (...a, ...b), only a is reported as not last, and both
    // have their types validated.
    final JSParameterListElement[] parameters = node.getParameters();
    for (int i = 0; i < parameters.length; i++) {
      final JSParameterListElement parameter = parameters[i];
      if (!parameter.isRest()) continue;
      // Nothing may follow a rest parameter, since it takes all the remaining arguments.
      if (i != parameters.length - 1) {
        myProblemReporter.registerGenericError(parameter, "A rest parameter must be the last one");
      }
      // The type is validated whether or not the position error was reported.
      validateRestParameterType(parameter);
    }
    super.visitJSParameterList(node);
  }

  @Override
  public void visitJSFunctionDeclaration(JSFunction node) {
    checkFunctionDeclaration(node);
    super.visitJSFunctionDeclaration(node);
  }

  @Override
  public void visitJSClass(JSClass jsClass) {
    // Duplicates and colouring run first, then the reference lists; interfaces skip the
    // implemented-methods and constructor checks, and overridden methods are checked for both
    // classes and interfaces.
    DuplicatesCheckUtil.checkDuplicates(jsClass, myProblemReporter);
    JSSemanticHighlightingUtil.highlight(jsClass, myHighlighter, myHolder);
    checkClassReferenceLists(jsClass);
    if (!jsClass.isInterface()) {
      // The lambda sends each missing-method error to the reporter as GENERIC_ERROR, with a null
      // fourth argument and the given fixes.
      checkImplementedMethods(jsClass, (place, message, fixes) ->
        myProblemReporter.registerProblem(place, message, ProblemHighlightType.GENERIC_ERROR, null, fixes));
      final JSFunction constructor = jsClass.getConstructor();
      // Only a constructor whose parent is this class element is checked, so a constructor found
      // elsewhere (for example one that is not a direct child) is left to its own class's visit.
      if (constructor != null && constructor.getParent() == jsClass) {
        getConstructorChecker().checkConstructor(constructor, jsClass);
      }
    }
    checkOverriddenMethods(jsClass);
    super.visitJSClass(jsClass);
  }

  // -- references --

  /**
   * Reports the references of the element that resolve to nothing; true when one was reported.
   */
  protected boolean checkReferences(@NotNull PsiElement element) {
    // The default type LIKE_UNKNOWN_SYMBOL still gives way to a reference that is a
    // HighlightSeverityHolder.
    return checkReferences(element, ProblemHighlightType.LIKE_UNKNOWN_SYMBOL);
  }

  /**
   * Reports the references of the element that resolve to nothing, with the highlight type unless
   * the reference asks for a weaker one; true when one was reported.
   */
  protected boolean checkReferences(@NotNull PsiElement element, @NotNull ProblemHighlightType highlightType) {
    boolean reported = false;
    for (PsiReference reference : element.getReferences()) {
      // Soft references are skipped even when unresolved, and so are references that resolve;
      // every remaining reference is reported, not just the first.
      if (reference.isSoft() || isResolved(reference)) continue;
      // The reference range is relative to the element, while the reporter needs a range in the
      // file. For a literal starting at offset 100 with a reference range of (1, 6), the result is
      // (101, 106).
      final TextRange range = reference.getRangeInElement().shiftRight(element.getTextRange().getStartOffset());
      // An empty range has no text to underline, so it is skipped.
      if (range.isEmpty()) continue;
      final String message = getUnresolvedMessage(reference);
      // A reference that is a HighlightSeverityHolder picks its own severity, mapped through
      // toHighlightType; every other reference gets the caller's type.
      final ProblemHighlightType type = reference instanceof HighlightSeverityHolder
                                        ? toHighlightType(((HighlightSeverityHolder)reference).getUnresolvedReferenceSeverity())
                                        : highlightType;
      LocalQuickFix[] fixes = getQuickFixesForReferenceProblem(reference, message);
      if (reference instanceof LocalQuickFixProvider) {
        final LocalQuickFix[] provided = ((LocalQuickFixProvider)reference).getQuickFixes();
        // The visitor's own fixes come first and the reference's provided fixes are appended;
        // either side being null leaves the other as it is.
        if (provided != null) fixes = fixes == null ? provided : ArrayUtil.mergeArrays(fixes, provided);
      }
      myProblemReporter.registerProblem(element, range, message, type, null, fixes, IntentionAction.EMPTY_ARRAY);
      reported = true;
    }
    return reported;
  }

  private static boolean isResolved(@NotNull PsiReference reference) {
    // A poly-variant reference counts as resolved when multiResolve returns at least one result;
    // other references need a non-null resolve().
    if (reference instanceof PsiPolyVariantReference) {
      return ((PsiPolyVariantReference)reference).multiResolve(false).length > 0;
    }
    return reference.resolve() != null;
  }

  @NotNull
  private static String getUnresolvedMessage(@NotNull PsiReference reference) {
    if (reference instanceof EmptyResolveMessageProvider) {
      final String pattern = ((EmptyResolveMessageProvider)reference).getUnresolvedMessagePattern();
      try {
        // The reference's canonical text fills placeholder {0}: a pattern "Cannot resolve {0}"
        // with text "lodash" gives "Cannot resolve lodash".
        return MessageFormat.format(pattern, reference.getCanonicalText());
      }
      catch (IllegalArgumentException e) {
        // A pattern that MessageFormat cannot parse throws IllegalArgumentException, and the raw
        // pattern is then shown unformatted.
        return pattern;
      }
    }
    // References without their own message pattern get the platform's standard
    // unresolved-reference text.
    return ProblemsHolder.unresolvedReferenceMessage(reference);
  }

  @NotNull
  private static ProblemHighlightType toHighlightType(@NotNull HighlightSeverity severity) {
    // Thresholds are checked from the highest down: ERROR and above map to ERROR, WARNING up to
    // ERROR to GENERIC_ERROR_OR_WARNING, WEAK_WARNING up to WARNING to WEAK_WARNING, and anything
    // lower to INFORMATION.
    if (severity.compareTo(HighlightSeverity.ERROR) >= 0) return ProblemHighlightType.ERROR;
    if (severity.compareTo(HighlightSeverity.WARNING) >= 0) return ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
    if (severity.compareTo(HighlightSeverity.WEAK_WARNING) >= 0) return ProblemHighlightType.WEAK_WARNING;
    return ProblemHighlightType.INFORMATION;
  }

  /**
   * The fixes for a reference that resolves to nothing; null when there are none.
   */
  @Nullable
  protected LocalQuickFix[] getQuickFixesForReferenceProblem(@NotNull PsiReference ref, @Nullable String message) {
    // The base visitor offers no fixes of its own; whatever a subclass returns is merged with the
    // fixes the reference itself provides.
    return null;
  }

  // -- functions --

  /**
   * Checks a declared function: duplicates, and the rules of getters and setters.
   */
  protected void checkFunctionDeclaration(@NotNull JSFunction node) {
    DuplicatesCheckUtil.checkDuplicates(node, myProblemReporter);
    JSSemanticHighlightingUtil.highlight(node, myHighlighter, myHolder);

    final PsiElement parent = node.getParent();
    // The paired accessor is searched only when the function is a direct child of a class and has
    // a name. A top-level function or an object-literal accessor gets a null partner.
    final JSClass jsClass = parent instanceof JSClass ? (JSClass)parent : null;
    final String name = node.getName();
    if (node.isGetProperty()) {
      final JSFunction setter = jsClass != null && name != null ? jsClass.findFunctionByNameAndKind(name, JSFunction.FunctionKind.SETTER) : null;
      // The setter and the declared return type are passed for subclasses; the base validateGetter
      // uses only the parameter list.
      validateGetter(node, setter, node.getReturnType());
    }
    else if (node.isSetProperty()) {
      // The return type is checked first, so a setter can get both a return-type error and a
      // parameter-count error.
      checkSetterReturnType(node);
      final JSFunction getter = jsClass != null && name != null ? jsClass.findFunctionByNameAndKind(name, JSFunction.FunctionKind.GETTER) : null;
      final JSParameterList parameterList = node.getParameterList();
      final JSParameterListElement[] parameters = parameterList != null ? parameterList.getParameters() : JSParameterListElement.EMPTY_ARRAY;
      // Zero or more than one parameter is an error reported at the setter's name. For example,
      // set x(a, b) fails here, and the type comparison is then skipped.
      if (parameters.length != 1) {
        myProblemReporter.registerGenericError(getPlaceForNamedElementProblem(node), "A setter must have exactly one parameter");
      }
      else if (getter != null) {
        // Types are compared only for a single-parameter setter with a paired getter. A getter
        // returning String paired with a setter parameter of type Number is reported by
        // validateSetter.
        validateSetter(node, getter, parameters[0], parameters[0].getJSType(), getter.getReturnType());
      }
    }
  }

  /**
   * A getter takes no parameters.
   */
  protected void validateGetter(@NotNull JSFunction getter, @Nullable JSFunction setter, JSType type) {
    final JSParameterList parameterList = getter.getParameterList();
    // A getter with no parameter list at all passes; only a list with at least one parameter is an
    // error.
    if (parameterList != null && parameterList.getParameters().length > 0) {
      myProblemReporter.registerGenericError(parameterList, "A getter cannot have parameters");
    }
  }

  /**
   * The value a setter takes should be of the type its getter gives.
   */
  protected void validateSetter(@NotNull JSFunction setter,
                                @NotNull JSFunction getter,
                                JSParameterListElement param,
                                JSType setterType,
                                JSType retType) {
    // When either type is unknown, nothing is reported; equivalence is asked with a null context.
    // A mismatch is shown as GENERIC_ERROR_OR_WARNING, at the parameter.
    if (setterType != null && retType != null && !setterType.isEquivalentTo(retType, null)) {
      myProblemReporter.registerProblem(param, "The type of the setter parameter differs from the return type of the getter",
                                        ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
    }
  }

  /**
   * A setter returns nothing, so a declared return type other than void is an error.
   */
  protected void checkSetterReturnType(@NotNull JSFunction function) {
    final PsiElement typeElement = function.getReturnTypeElement();
    // A setter with no declared return type passes, and so does one whose type element's text is
    // exactly "void".
    if (typeElement != null && !"void".equals(typeElement.getText())) {
      myProblemReporter.registerGenericError(typeElement, "A setter cannot have a return type");
    }
  }

  /**
   * The getter and the setter of a property must have the same access.
   */
  protected void checkAccessorAccessTypeMatch(@NotNull JSFunction accessor, @NotNull JSFunction pairedAccessor, @NotNull String messageKey) {
    final JSAttributeList attributes = accessor.getAttributeList();
    final JSAttributeList pairedAttributes = pairedAccessor.getAttributeList();
    // A missing attribute list counts as PUBLIC on either side; the error goes on the accessor
    // given first, with its text looked up in JSBundle by messageKey.
    final JSAttributeList.AccessType accessType = attributes != null ? attributes.getAccessType() : JSAttributeList.AccessType.PUBLIC;
    final JSAttributeList.AccessType pairedType = pairedAttributes != null ? pairedAttributes.getAccessType() : JSAttributeList.AccessType.PUBLIC;
    if (accessType != pairedType) {
      myProblemReporter.registerGenericError(getPlaceForNamedElementProblem(accessor),
                                             JSBundle.message(messageKey));
    }
  }

  /**
   * An explicitly typed rest parameter has an array type.
   */
  protected void validateRestParameterType(JSParameterListElement parameter) {
    final PsiElement typeElement = parameter.getTypeElement();
    // A rest parameter with no written type is not checked; only a typed one must be indexable
    // according to JSTypeUtils.
    final JSType type = typeElement != null ? parameter.getJSType() : null;
    if (type != null && !JSTypeUtils.isIndexableType(type)) {
      myProblemReporter.registerGenericError(typeElement, "A rest parameter must be of an array type");
    }
  }

  // -- classes --

  private void checkClassReferenceLists(@NotNull JSClass jsClass) {
    final JSReferenceList extendsList = jsClass.getExtendsList();
    if (extendsList != null) {
      for (JSExpression expression : extendsList.getExpressions()) {
        // Only extends entries that are references resolving to a JSClass are checked; unresolved
        // or non-reference entries pass silently.
        final PsiElement resolved = expression instanceof JSReferenceExpression ? ((JSReferenceExpression)expression).resolve() : null;
        // The first failed entry returns from the whole method, which also skips the implements
        // list, so these lists yield at most one problem per class.
        if (resolved instanceof JSClass && !checkExtendsRef(jsClass, (JSClass)resolved, expression)) return;
      }
    }
    final JSReferenceList implementsList = jsClass.getImplementsList();
    if (implementsList != null) {
      for (JSExpression expression : implementsList.getExpressions()) {
        // Implements entries are checked for interfaces too, and the first failure stops the loop.
        if (!checkImplementsRef(jsClass, expression)) return;
      }
    }
  }

  /**
   * A class extends a class, an interface an interface, and neither itself; false when a problem was
   * reported.
   */
  protected boolean checkExtendsRef(final JSClass jsClass, final JSClass referencedClass, final JSExpression expr) {
    // Self-extension is tested first, so a class naming itself gets only that message and not the
    // kind-mismatch one.
    if (referencedClass == jsClass) {
      myProblemReporter.registerProblem(expr, "A class cannot extend itself", getHighlightTypeForTypeOrSignatureProblem(expr));
      return false;
    }
    // Kinds must match: a class extending an interface, or an interface extending a class, is
    // reported with the message chosen by the extending side.
    if (referencedClass.isInterface() != jsClass.isInterface()) {
      myProblemReporter.registerProblem(expr, jsClass.isInterface() ? "An interface can only extend an interface"
                                                                    : "A class can only extend a class",
                                        getHighlightTypeForTypeOrSignatureProblem(expr));
      return false;
    }
    return true;
  }

  /**
   * A class implements interfaces only; false when a problem was reported.
   */
  protected boolean checkImplementsRef(final JSClass jsClass, final JSExpression expr) {
    // An entry that does not resolve, or does not resolve to a JSClass, passes here.
    final PsiElement resolved = expr instanceof JSReferenceExpression ? ((JSReferenceExpression)expr).resolve() : null;
    if (resolved instanceof JSClass && !((JSClass)resolved).isInterface()) {
      myProblemReporter.registerProblem(expr, "A class can only implement an interface", getHighlightTypeForTypeOrSignatureProblem(expr));
      return false;
    }
    return true;
  }

  /**
   * Every method of the implemented interfaces must be present in the class or its superclasses.
   */
  protected void checkImplementedMethods(@NotNull JSClass jsClass, ErrorReportingClient reportingClient) {
    // The place is computed once, so every missing-method error is shown on the class name, one
    // per missing method per interface.
    final PsiElement place = getPlaceForNamedElementProblem(jsClass);
    for (JSClass anInterface : jsClass.getImplementedInterfaces()) {
      for (JSFunction method : anInterface.getFunctions()) {
        final String name = method.getName();
        // Methods match by name and kind, so an interface getter needs a getter; nameless
        // interface methods are skipped.
        if (name == null || findMethodInHierarchy(jsClass, name, method.getKind()) != null) continue;
        reportingClient.reportError(place, "Method '" + name + "' from interface '" + anInterface.getName() + "' is not implemented");
      }
    }
  }

  @Nullable
  private static JSFunction findMethodInHierarchy(@NotNull JSClass jsClass, @NotNull String name, @NotNull JSFunction.FunctionKind kind) {
    // A new visited set for each lookup keeps separate searches from affecting one another.
    return findMethodInHierarchy(jsClass, name, kind, new HashSet<>());
  }

  @Nullable
  private static JSFunction findMethodInHierarchy(@NotNull JSClass jsClass, @NotNull String name, @NotNull JSFunction.FunctionKind kind,
                                                  @NotNull Set<JSClass> visited) {
    // The visited set stops cycles in the superclass graph, such as A extends B with B extends A;
    // a class seen before yields null. The class's own methods are searched before its
    // superclasses, depth-first in getSuperClasses order.
    if (!visited.add(jsClass)) return null;
    final JSFunction own = jsClass.findFunctionByNameAndKind(name, kind);
    if (own != null) return own;
    for (JSClass superClass : jsClass.getSuperClasses()) {
      // A class listed as its own superclass is skipped before recursing.
      if (superClass == jsClass) continue;
      final JSFunction inherited = findMethodInHierarchy(superClass, name, kind, visited);
      if (inherited != null) return inherited;
    }
    return null;
  }

  /**
   * A method must not turn static, or an accessor into a plain method, where its superclass has it
   * otherwise.
   */
  protected void checkOverriddenMethods(@NotNull JSClass aClass) {
    for (JSFunction function : aClass.getFunctions()) {
      final String name = function.getName();
      // Constructors and nameless functions are skipped.
      if (name == null || function.isConstructor()) continue;
      // Only the classes returned by getSuperClasses are looked at; functions are matched by name
      // alone, whatever their kind.
      for (JSClass superClass : aClass.getSuperClasses()) {
        final JSFunction overridden = superClass.findFunctionByName(name);
        if (overridden == null) continue;
        if (isStatic(function) != isStatic(overridden)) {
          // The error goes on the subclass function's name, once for each superclass whose
          // function of that name differs in being static.
          myProblemReporter.registerGenericError(getPlaceForNamedElementProblem(function),
                                                 "'" + name + "' is static in one class and not in the other of '" + superClass.getName() + "'");
        }
      }
    }
  }

  private static boolean isStatic(@NotNull JSAttributeListOwner owner) {
    final JSAttributeList attributeList = owner.getAttributeList();
    // A member counts as static only when its attribute list has the STATIC modifier; no list
    // means not static.
    return attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.STATIC);
  }

  /**
   * How a type or signature problem at the element is shown.
   */
  protected ProblemHighlightType getHighlightTypeForTypeOrSignatureProblem(@NotNull PsiElement node) {
    // By default this defers to ValidateTypesUtil; the extends and implements checks get their
    // highlight type through this method, so subclasses can override it.
    return ValidateTypesUtil.getHighlightTypeForTypeOrSignatureProblem(node);
  }
}
