/*
 * Adds TypeScript-specific checks on top of the typed JavaScript annotating visitor. Each visit or
 * check method looks at one kind of node, such as a class, a line comment, a reference, a
 * signature, an import, a modifier list, a parameter list, a type predicate or a generic type
 * reference, and reports through myProblemReporter or myHolder, mostly before or after calling the
 * superclass version. The problem reporter comes from a TypeScriptAnnotatorCheckerProvider chosen
 * for the context element, and the constructor checker is replaced by a TypeScript one. Override
 * checking builds record types for the class and its parents and compares member types, caching
 * checked signatures so one member is not compared again within the same hierarchy. Several base
 * hooks are overridden to replace JavaScript rules: setter return types, accessor pairs,
 * extends/implements references and rest parameter types.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.highlighting.JSSemanticHighlightingUtil;
import com.intellij.lang.javascript.highlighting.TypeScriptHighlighter;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDestructuringArrayRestElement;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptArrayType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTupleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypePredicate;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSAttributeListImpl;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSPrimitiveLiteralType;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.TypeScriptConditionalTypeGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardUtil;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.validation.DuplicatesCheckUtil;
import com.intellij.lang.javascript.validation.JSAnnotatingVisitor;
import com.intellij.lang.javascript.validation.JSAnnotatorProblemReporter;
import com.intellij.lang.javascript.validation.JSConstructorChecker;
import com.intellij.lang.javascript.validation.TypedJSAnnotatingVisitor;
import com.intellij.lang.typescript.inspections.TypeScriptSmartCastInspection;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.SmartList;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Annotator for TypeScript elements; state comes from the superclass fields myHolder,
 * myProblemReporter and myHighlighter, which the methods here use directly.
 */
public class TypeScriptAnnotatingVisitor extends TypedJSAnnotatingVisitor {
  public TypeScriptAnnotatingVisitor(@NotNull PsiElement psiElement, @NotNull AnnotationHolder holder) {
    super(psiElement, holder);
  }

  @Override
  @NotNull
  protected JSConstructorChecker createConstructorChecker() {
    // The TypeScript constructor checker is handed myProblemReporter, so constructor problems go
    // through the same reporter as every other check in this class.
    @NotNull JSConstructorChecker checker = new TypescriptConstructorChecker(myProblemReporter);
    return checker;
  }

  @Override
  @NotNull
  protected JSAnnotatorProblemReporter createProblemReporter(PsiElement context) {
    // The provider is looked up from the context element, so the reporter used for all errors
    // depends on where the annotated element lives; skipTypeChecking consults the same provider.
    TypeScriptAnnotatorCheckerProvider provider = TypeScriptAnnotatorCheckerProvider.getCheckerProvider(context);
    @NotNull JSAnnotatorProblemReporter problemReporter = provider.getProblemReporter(myHolder);
    return problemReporter;
  }

  @Override
  public void visitJSClass(JSClass jsClass) {
    super.visitJSClass(jsClass);
    // Runs after the base class checks and scans every member for a private-name declaration that
    // also carries an accessibility keyword.
    for (PsiElement classMember : jsClass.getMembers()) {
      if (classMember instanceof JSAttributeListOwner attributeListOwner) {
        JSAttributeList attributeList = attributeListOwner.getAttributeList();

        // Only members whose attribute list reports hasPrivateSharp are scanned; each private,
        // protected or public keyword among their modifier nodes gets its own error on that
        // keyword, while other modifiers such as static are not flagged here.
        if (attributeList != null && attributeList.hasPrivateSharp()) {
          for (ASTNode modifierNode : attributeList.getNode().getChildren(JSAttributeListImpl.ourModifiersTypeSet)) {
            IElementType type = modifierNode.getElementType();

            if (type == JSTokenTypes.PRIVATE_KEYWORD || type == JSTokenTypes.PROTECTED_KEYWORD || type == JSTokenTypes.PUBLIC_KEYWORD) {
              myHolder.createErrorAnnotation(modifierNode, JSBundle.message("typescript.private.field.modifiers.mix"));
            }
          }
        }
      }
    }
  }

  @Override
  public void visitComment(final PsiComment comment) {
    super.visitComment(comment);
    // Only end-of-line comments are checked, which is where triple-slash reference directives are
    // written; block comments get only the base visit.
    if (comment.getNode().getElementType() == JSTokenTypes.END_OF_LINE_COMMENT) {
      checkReferences(comment, ProblemHighlightType.ERROR);
      // The last argument is true unless the context's checker provider says errors should be
      // skipped, so the path validator's strictness follows the same provider as problem
      // reporting.
      JSFixFactory.getInstance().typeScriptReferencePathValidator().checkReferences(comment, myHolder, !skipTypeChecking(comment));
    }
  }

  @Override
  protected boolean checkReferences(@NotNull final PsiElement element) {
    // String-literal module augmentation names and the argument of a dynamic import() call bypass
    // the base reference check; for those the method returns false without delegating.
    if (!TypeScriptPsiUtil.isLiteralModuleAugmentationName(element) && !(element.getParent() instanceof ES6ImportCall)) {
      return super.checkReferences(element);
    }
    return false;
  }

  @Override
  public void visitJSReferenceExpression(final JSReferenceExpression node) {
    // The inspection profile is consulted on every reference expression; the narrowing info
    // annotation is only produced when the smart cast inspection is enabled for this file.
    if (isSmartCastInspectionEnabled(node)) {
      JSType typeFromGuard = JSTypeGuardUtil.getTypeIfAffectedByTypeGuard(node);

      if (typeFromGuard != null) {
        // For example, a reference narrowed by a typeof guard to string gets the info text
        // "Narrowed to 'string'", styled with the TS_TYPE_GUARD attributes.
        myHolder.createInfoAnnotation(node, "Narrowed to '" + typeFromGuard.getTypeText(JSType.TypeTextFormat.PRESENTABLE) + "'")
          .setTextAttributes(TypeScriptHighlighter.TS_TYPE_GUARD);
      }
    }
    // The base reference checks run whether or not a narrowing annotation was added.
    super.visitJSReferenceExpression(node);
  }

  public static boolean isSmartCastInspectionEnabled(JSReferenceExpression node) {
    final Project project = node.getProject();
    InspectionProjectProfileManager manager = InspectionProjectProfileManager.getInstance(project);
    InspectionProfile inspectionProfile = manager.getCurrentProfile();
    // The inspection's short name is derived from its class, so the key id matches the id the
    // profile stores the tool under.
    final String id = JSInspection.calcShortNameFromClass(TypeScriptSmartCastInspection.class);
    HighlightDisplayKey key = HighlightDisplayKey.find(id);
    // If no display key is registered under that id yet, a new key using the id as both id and
    // display name is created so isToolEnabled can still be asked.
    if (key == null) {
      key = new HighlightDisplayKey(id, id);
    }
    return inspectionProfile.isToolEnabled(key, node.getContainingFile());
  }

  @Override
  protected void checkImplementedMethods(@NotNull JSClass jsClass, JSAnnotatingVisitor.ErrorReportingClient reportingClient) {
    // Maps each member the class still has to implement to the class or interface that declares
    // it; when nothing is missing, no error or fix is produced.
    final Map<TypeScriptMemberInfo, JSClass> membersToImplement = TypeScriptUtil.getUnimplementedMembers(jsClass, false);

    if (membersToImplement.isEmpty()) {
      return;
    }

    boolean isAbstractClass = TypeScriptPsiUtil.isAbstractElement(jsClass);
    // All three fixes are created once and shared by every error this method registers for the
    // class.
    final LocalQuickFix implementAllFix = JSFixFactory.getInstance().typeScriptImplementMembersFix(jsClass, false);
    final LocalQuickFix implementRequiredOnlyFix = JSFixFactory.getInstance().typeScriptImplementMembersFix(jsClass, true);
    final LocalQuickFix implementAbstractFix = JSFixFactory.getInstance().typeScriptImplementMembersAbstractFix(jsClass);
    // Errors are deduplicated by their message text, because every error uses the same anchor and
    // two entries producing the same message would otherwise stack identical problems.
    Set<String> addedErrors = new HashSet<>(membersToImplement.size());
    // The same lookup is repeated with the flag set to true; if the count differs, some members
    // differ between the two modes and the "implement required only" fix is offered as well.
    boolean hasOptional = TypeScriptUtil.getUnimplementedMembers(jsClass, true).size() != membersToImplement.size();

    for (Map.Entry<TypeScriptMemberInfo, JSClass> entry : membersToImplement.entrySet()) {
      JSClass containerClass = entry.getValue();
      String interfaceName = containerClass.getName();
      JSElement memberToImplement = entry.getKey().getElement();

      String error = getErrorMessageForNotImplementedError(containerClass, interfaceName, memberToImplement);
      // getErrorMessageForNotImplementedError returns null for member kinds other than methods,
      // properties, implicit elements, call signatures and index signatures; the assertion assumes
      // the map holds only those kinds.
      assert error != null;
      if (!addedErrors.add(error)) continue;

      // The error is anchored on the class name; an unnamed class falls back to its class keyword
      // and, failing that, to its first child, so an anchor is always found for a class with any
      // children.
      PsiElement anchor = jsClass.getNameIdentifier();
      if (anchor == null) {
        ASTNode classKeyword = jsClass.getNode().findChildByType(JSTokenTypes.CLASS_KEYWORD);

        if (classKeyword != null) {
          anchor = classKeyword.getPsi();
        }
      }
      if (anchor == null) {
        anchor = jsClass.getFirstChild();
      }

      // Implement-all is always the first fix; required-only is appended when optional members
      // were detected, and implement-as-abstract only when the class itself is abstract.
      LocalQuickFix[] fixes = { implementAllFix };
      if (hasOptional) fixes = ArrayUtil.append(fixes, implementRequiredOnlyFix);
      if (isAbstractClass) fixes = ArrayUtil.append(fixes, implementAbstractFix);

      myProblemReporter.registerProblem(anchor, error, ProblemHighlightType.GENERIC_ERROR, null, fixes);
    }
  }

  @Nullable
  private static String getErrorMessageForNotImplementedError(@NotNull JSClass containerClass,
                                                              @Nullable String interfaceName,
                                                              @NotNull JSElement memberToImplement) {
    boolean isFunction = TypeScriptUtil.isTypeScriptMethod(memberToImplement);
    boolean isProperty = TypeScriptUtil.isTypeScriptProperty(memberToImplement);

    // Methods, properties and implicit local elements share the name-based messages; call and
    // index signatures have no name, so their messages take only the container name.
    if (isFunction || isProperty || memberToImplement instanceof JSLocalImplicitElementImpl) {
      String messageId = getMessageIdForNotImplementedError(containerClass, isFunction);
      return JSBundle.message(messageId, memberToImplement.getName(), interfaceName);
    }
    if (memberToImplement instanceof TypeScriptCallSignature) {
      return JSBundle.message("javascript.validation.message.interface.call.signature.not.implemented", interfaceName);
    }
    if (memberToImplement instanceof TypeScriptIndexSignature) {
      return JSBundle.message("javascript.validation.message.interface.index.signature.not.implemented", interfaceName);
    }
    return null;
  }

  @NotNull
  private static String getMessageIdForNotImplementedError(@NotNull JSClass containerClass, boolean isFunction) {
    if (isFunction) {
      return containerClass instanceof TypeScriptClass
             ? "javascript.validation.message.class.method.not.implemented"
             : "javascript.validation.message.interface.method.not.implemented";
    }
    return containerClass instanceof TypeScriptClass
           ? "javascript.validation.message.class.property.not.implemented"
           : "javascript.validation.message.interface.property.not.implemented";
  }

  @Override
  protected void checkSetterReturnType(@NotNull final JSFunction function) {
    // Any explicit return type annotation on a setter is reported, whatever type it names,
    // including void.
    PsiElement typeElement = function.getReturnTypeElement();

    if (typeElement != null) {
      myProblemReporter
        .registerGenericError(typeElement, JSBundle.message("javascript.validation.message.class.setter.cannot.have.return.type"));
    }
  }

  @Override
  protected void validateSetter(@NotNull JSFunction setter,
                                @NotNull JSFunction getter,
                                JSParameterListElement param, JSType setterType, JSType retType) {
    // The parameter and the two types passed in are not used here; for a setter that has a getter,
    // only agreement of their access modifiers is checked.
    checkAccessorAccessTypeMatch(setter, getter, "typescript.validation.message.getter.and.setter.must.have.same.access.type");
  }

  @Override
  protected void validateGetter(@NotNull JSFunction getter, @Nullable JSFunction setter, JSType type) {
    // A getter with no setter has nothing to compare; the same access check is also made from
    // validateSetter with the two functions in the other order.
    if (setter != null) {
      checkAccessorAccessTypeMatch(getter, setter, "typescript.validation.message.getter.and.setter.must.have.same.access.type");
    }
  }

  @Override
  public void visitTypeScriptIndexSignature(TypeScriptIndexSignature indexSignature) {
    JSSemanticHighlightingUtil.highlight(indexSignature, myHighlighter, myHolder);
    // program holds the index parameter's name element; when there is no name, neither the
    // missing-type nor the wrong-type error is reported.
    PsiElement program = indexSignature.getParameterNameElement();
    JSTypeDeclaration type = indexSignature.getParameterType();

    if (program != null) {
      if (type == null) {
        myProblemReporter.registerGenericError(program, JSBundle.message("javascript.validation.message.index.no.type"));
      } else {
        JSSemanticHighlightingUtil.highlight(indexSignature, myHighlighter, myHolder);
        String text = type.getText();
        // The declared type is matched by its source text against POSSIBLE_TYPES, so an alias is
        // judged by its own name rather than what it resolves to; the error lists every allowed
        // type joined with ", ".
        boolean contains = TypeScriptIndexSignature.POSSIBLE_TYPES.contains(text);
        if (!contains) {
          myProblemReporter.registerGenericError(type, JSBundle.message("javascript.validation.message.index.wrong.type", StringUtil.join(TypeScriptIndexSignature.POSSIBLE_TYPES, ", ")));
        }
      }
    }
  }

  @Override
  public void visitTypeScriptPropertySignature(TypeScriptPropertySignature propertySignature) {
    // Duplicate detection runs before highlighting, so a duplicate property signature is still
    // highlighted.
    DuplicatesCheckUtil.checkDuplicates(propertySignature, myProblemReporter);
    JSSemanticHighlightingUtil.highlight(propertySignature, myHighlighter, myHolder);
  }

  @Override
  public void visitTypeScriptFunctionSignature(TypeScriptFunctionSignature functionSignature) {
    // Same order as for property signatures: duplicates reported first, then semantic
    // highlighting.
    DuplicatesCheckUtil.checkDuplicates(functionSignature, myProblemReporter);
    JSSemanticHighlightingUtil.highlight(functionSignature, myHighlighter, myHolder);
  }

  @Override
  public void visitTypeScriptTypeParameter(TypeScriptTypeParameter typeParameter) {
    JSSemanticHighlightingUtil.highlight(typeParameter, myHighlighter, myHolder);
  }

  @Override
  public void visitTypeScriptMappedTypeParameter(TypeScriptMappedTypeParameter typeParameter) {
    JSSemanticHighlightingUtil.highlight(typeParameter, myHighlighter, myHolder);
  }

  @Override
  protected void checkOverriddenMethods(@NotNull JSClass aClass) {
    // The instance side (false) and the constructor or static side (true) of the class are built
    // as separate record types and checked separately against every parent.
    JSRecordType aClassInstanceType = TypeScriptTypeParser.buildTypeFromClass(aClass, false, false);
    JSRecordType aClassConstructorType = TypeScriptTypeParser.buildTypeFromClass(aClass, true, false);

    // Set-backed caches, one per side, record which parent a signature was first checked against
    // so it is not compared again for a related parent.
    MultiMap<JSRecordType.PropertySignature, JSClass> checkedMembersInstance = MultiMap.createSet();
    MultiMap<JSRecordType.PropertySignature, JSClass> checkedMembersConstructor = MultiMap.createSet();
    // getNonStrictParents can include the class itself, which is skipped; the second argument is
    // true only when the class is an interface.
    for (JSClass parentClass : TypeScriptUtil.getNonStrictParents(aClass, aClass instanceof TypeScriptInterface)) {
      if (parentClass == aClass) continue;

      checkOverride(aClass, aClassInstanceType, parentClass, false, checkedMembersInstance);
      checkOverride(aClass, aClassConstructorType, parentClass, true, checkedMembersConstructor);
    }
  }

  /**
   * Compares every property of one parent's instance or static side with the same-named property
   * of aClassType and reports an incompatible override on the matching member of aClass.
   */
  private void checkOverride(@NotNull JSClass aClass,
                             @NotNull JSRecordType aClassType,
                             @NotNull JSClass parentClass,
                             boolean isStatic,
                             @NotNull MultiMap<JSRecordType.PropertySignature, JSClass> checkedMembers) {
    JSRecordType parentClassInstanceType = TypeScriptTypeParser.buildTypeFromClass(parentClass, isStatic, false);

    // One cached comparison context for aClass is shared across all properties of this parent.
    ProcessingContext contextWithCache = JSTypeComparingContextService.getProcessingContextWithCache(aClass);
    for (JSRecordType.PropertySignature parentClassPropertySignature : parentClassInstanceType.getProperties()) {
      String name = parentClassPropertySignature.getMemberName();
      JSRecordType.PropertySignature aClassPropertySignature = aClassType.findPropertySignature(name);

      if (aClassPropertySignature != null) {
        // If this signature was already checked against some class that isParentClass relates to
        // this parent, the comparison is skipped to avoid a repeated error through the same
        // hierarchy.
        Collection<JSClass> classes = checkedMembers.get(aClassPropertySignature);
        if (!classes.isEmpty()) {
          boolean wasCheckedForHierarchy = false;
          for (JSClass checkedClass : classes) {
            if (JSInheritanceUtil.isParentClass(checkedClass, parentClass)) {
              wasCheckedForHierarchy = true;
              break;
            }
          }
          if (wasCheckedForHierarchy) continue;
        } else {
          // Only the first parent is recorded for a signature; later unrelated parents are
          // compared but not added to the cache.
          checkedMembers.putValue(aClassPropertySignature, parentClass);
        }

        JSType type = parentClassPropertySignature.getJSType();

        if (type != null) {
          // Parent types that mention generic parameters are rewritten with the type arguments
          // aClass supplies; for Base<T> with x: T and a subclass extending Base<string>, x is
          // compared against string.
          if (JSTypeUtils.hasForeignGenericParameter(type)) {
            type = TypeScriptUtil.applyGenericsToType(type, aClass, parentClass);
          }

          // The parent's property type must accept the subclass property type; only when it does
          // not are the class members searched by name to find where to report.
          if (!type.isDirectlyAssignableType(aClassPropertySignature.getJSType(), contextWithCache)) {
            for (JSNamedElement classMember : TypeScriptUtil.getNamedMembers(aClass)) {
              if (name.equals(classMember.getName())) {
                boolean isStaticMember = false;
                if (classMember instanceof JSAttributeListOwner) {
                  JSAttributeList attributeList = ((JSAttributeListOwner)classMember).getAttributeList();
                  isStaticMember = attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.STATIC);
                }
                // A static and an instance member can share a name, so only the member on the side
                // being checked (isStatic) is reported.
                if (isStaticMember != isStatic) continue;

                PsiElement nameIdentifier = classMember.getNameIdentifier();
                // Members without a name identifier cannot carry the error and are skipped.
                if (nameIdentifier == null) continue;

                myProblemReporter.registerGenericError(nameIdentifier,
                                JSBundle.message("javascript.validation.message.incompatible.override", parentClass.getName()));
              }
            }
          }
        }
      }
    }
  }

  @Override
  protected ProblemHighlightType getHighlightTypeForTypeOrSignatureProblem(@NotNull PsiElement node) {
    // A call expression is judged by its callee reference.
    if (node instanceof JSCallExpression) node = ((JSCallExpression)node).getMethodExpression();
    // A reference that does not resolve strictly gets unknown-symbol highlighting; every other
    // node gets a generic error.
    return node instanceof JSReferenceExpression && !TypeScriptUtil.resolveIsStrict((JSReferenceExpression)node) ?
           ProblemHighlightType.LIKE_UNKNOWN_SYMBOL : ProblemHighlightType.GENERIC_ERROR;
  }

  @Override
  protected boolean checkExtendsRef(final JSClass jsClass, final JSClass referencedClass, final JSExpression expr) {
    // Always true: no extra check of extends references is made here.
    return true;
  }

  @Override
  protected boolean checkImplementsRef(final JSClass jsClass, final JSExpression expr) {
    // Always true: no extra check of implements references is made here.
    return true;
  }

  @Override
  public void visitTypeScriptImportStatement(TypeScriptImportStatement importStatement) {
    final TypeScriptExternalModuleReference externalModuleReference = importStatement.getExternalModuleReference();
    if (externalModuleReference != null) {
      final ASTNode referenceToken = externalModuleReference.findReferenceNode();
      // The reference text is unquoted before testing; for example the quoted "./util.ts" becomes
      // ./util.ts, which ends with .ts and is reported on the reference token.
      final String modulePath = referenceToken == null ? null : StringUtil.unquoteString(referenceToken.getText());
      if (modulePath != null && modulePath.endsWith(".ts")) {
        myProblemReporter.registerGenericError(referenceToken, JSBundle.message("typescript.validation.module.reference.with.extension"));
      }
    }
    PsiElement nameIdentifier = importStatement.getNameIdentifier();
    if (nameIdentifier != null) {
      // Highlighting of the imported name uses the statement's meaningful element as its anchor.
      PsiElement anchor = JSStubBasedPsiTreeUtil.calculateMeaningfulElement(importStatement);
      JSSemanticHighlightingUtil.highlight(nameIdentifier, anchor, myHighlighter, myHolder);
    }
    super.visitTypeScriptImportStatement(importStatement);
  }

  @Override
  protected void checkFunctionDeclaration(@NotNull JSFunction node) {
    // Class-member rules apply only to functions inside a class; signature rules run for every
    // function and receive a possibly null parent class.
    JSClass parentClass = TypeScriptPsiUtil.getParentClass(node);
    if (parentClass != null) {
      validateClassMember(node, parentClass);
    }

    validateSignatureFunction(node, parentClass);

    super.checkFunctionDeclaration(node);
  }

  @Nullable
  private static ASTNode getStarFromGenerator(@NotNull JSFunction function) {
    // Non-generators have no star; the star is looked for first among the attribute list's
    // children and then directly under the function node.
    if (!function.isGenerator()) return null;
    JSAttributeList attributeList = function.getAttributeList();
    if (attributeList != null) {
      final ASTNode multNode = attributeList.getNode().findChildByType(JSTokenTypes.MULT);
      if (multNode != null) return multNode;
    }
    return function.getNode().findChildByType(JSTokenTypes.MULT);
  }

  private void validateSignatureFunction(final JSFunction node, final JSClass parentClass) {
    // Only TypeScript function declarations and methods are checked; function expressions are left
    // out.
    if (!(node instanceof TypeScriptFunction) || node instanceof JSFunctionExpression) {
      return;
    }
    final TypeScriptFunction function = (TypeScriptFunction)node;
    final boolean emptyBody = function.getBlock() == null;
    final boolean overload = function.isOverloadDeclaration();
    final boolean abstractFunction = TypeScriptPsiUtil.isAbstractElement(function);
    final boolean optional = function.isOptional();
    final boolean ambientDeclaration = TypeScriptPsiUtil.isAmbientDeclaration(function);
    // A missing body is allowed for overload signatures, optional methods, abstract methods and
    // ambient declarations; any other bodyless function gets an error on its name, with a
    // make-abstract intention when one applies.
    if (emptyBody && !overload && !optional && !abstractFunction && !ambientDeclaration) {
      final Collection<IntentionAction> intentionActions = new SmartList<>();
      addMakeMethodAbstractIntention(parentClass, function, intentionActions);
      myProblemReporter.registerGenericError(
        function.getNameIdentifier(),
        JSBundle.message("typescript.validation.message.function.implementation.missing"),
        intentionActions.toArray(IntentionAction.EMPTY_ARRAY));
      return;
    }
    else if (function.isGenerator()) {
      // Generators may not be overloads or ambient; the error goes on the star, and the method
      // returns even when no star node is found.
      if (overload) {
        ASTNode mult = getStarFromGenerator(function);
        if (mult != null) {
          myProblemReporter
            .registerGenericError(mult, JSBundle.message("typescript.validation.generators.overload"));
        }
        return;
      }
      else if (ambientDeclaration) {
        ASTNode mult = getStarFromGenerator(function);
        if (mult != null) {
          myProblemReporter
            .registerGenericError(mult, JSBundle.message("typescript.validation.generators.ambient"));
        }
        return;
      }
    }
    // From here on the function is a bodied implementation that is neither an overload nor
    // ambient.
    if (overload || ambientDeclaration) return;

    // Abstractness must agree between an implementation and all its overloads; plain functions
    // without overloads and functions outside a class are not checked.
    final List<TypeScriptFunction> abstractPossible = function.getOverloadDeclarations();
    if (abstractPossible.size() <= 0) return;
    if (parentClass == null) return;

    final HashSet<TypeScriptFunction> abstractDefinitions = new HashSet<>();
    if (abstractFunction) {
      abstractDefinitions.add(function);
    }
    for (TypeScriptFunction overloadDeclaration : abstractPossible) {
      if (TypeScriptPsiUtil.isAbstractElement(overloadDeclaration)) {
        abstractDefinitions.add(overloadDeclaration);
      }
    }
    // All abstract passes: two abstract overloads plus an abstract implementation give 3 == 2 + 1.
    // If only one overload is abstract the set has 1 element, and its abstract keyword is
    // reported; if none are abstract the set is empty and nothing is reported.
    if (abstractDefinitions.size() == abstractPossible.size() + 1) {
      return;
    }
    for (TypeScriptFunction f : abstractDefinitions) {
      final JSAttributeList list = f.getAttributeList();
      final PsiElement possibleKeyword = list != null ? list.findModifierElement(JSAttributeList.ModifierType.ABSTRACT) : null;
      if (possibleKeyword != null) {
        myProblemReporter.registerGenericError(possibleKeyword, JSBundle.message("typescript.validation.message.abstract.overload"));
      }
    }
  }

  private static void addMakeMethodAbstractIntention(JSClass parentClass, TypeScriptFunction function, Collection<IntentionAction> intentionActions) {
    // The make-abstract intention is offered only for a non-static method that has an attribute
    // list and belongs to a TypeScript class already marked abstract.
    if (parentClass instanceof TypeScriptClass && parentClass.getAttributeList() != null) {
      final JSAttributeList psiElement = parentClass.getAttributeList();
      if (psiElement.hasModifier(JSAttributeList.ModifierType.ABSTRACT)) {
        final JSAttributeList methodAttributeList = function.getAttributeList();
        if (methodAttributeList != null && !methodAttributeList.hasModifier(JSAttributeList.ModifierType.STATIC)) {
          intentionActions.add(JSFixFactory.getInstance().insertModifier(function, JSAttributeList.ModifierType.ABSTRACT));
        }
      }
    }
  }

  private void validateClassMember(final JSFunction function, final JSClass parentClass) {
    final PsiElement abstractElement;
    // An ambient class member must not have a body; the error goes on its name when there is one.
    if (TypeScriptPsiUtil.isAmbientDeclaration(function) && function.getBlock() != null) {
      final PsiElement identifier = function.getNameIdentifier();
      if (identifier != null) {
        myProblemReporter
          .registerGenericError(identifier, JSBundle.message("javascript.ambient.declaration.should.have.no.body"));
      }
    }

    final JSAttributeList attributeList = function.getAttributeList();
    // abstractElement is assigned inside the condition, so the checks below run only when the
    // function carries an abstract keyword, and all errors point at that keyword.
    if (attributeList != null &&
        (abstractElement = attributeList.findModifierElement(JSAttributeList.ModifierType.ABSTRACT)) != null) {
      final JSAttributeList.AccessType accessType = attributeList.getExplicitAccessType();
      // abstract cannot be combined with private or static; because of the else-if, a private
      // static abstract member gets only the private message.
      if (accessType == JSAttributeList.AccessType.PRIVATE) {
        myProblemReporter.registerGenericError(abstractElement, JSBundle
          .message("typescript.validation.message.abstract.cannot.be.used", "private"));
      }
      else if (attributeList.hasModifier(JSAttributeList.ModifierType.STATIC)) {
        myProblemReporter.registerGenericError(abstractElement, JSBundle
          .message("typescript.validation.message.abstract.cannot.be.used", "static"));
      }
      // Independently of the access checks: an abstract constructor, or an abstract method with a
      // body, gets an error with a fix removing the abstract keyword.
      if (function.isConstructor()) {
        myProblemReporter.registerGenericError(abstractElement,
                                               JSBundle.message("typescript.validation.message.constructor.cannot.be.abstract"),
                                               createRemoveAbstractKeywordFix(abstractElement));
      }
      else if (function.getBlock() != null) {
        myProblemReporter.registerGenericError(function.getNameIdentifier(), JSBundle
                                                 .message("typescript.validation.message.abstract.cannot.have.body"),
                                               createRemoveAbstractKeywordFix(abstractElement));
      }
      else {
        // A bodyless abstract method inside a class without the abstract modifier is reported,
        // with a fix adding abstract to the class.
        final JSAttributeList parentAttributes = parentClass.getAttributeList();
        if (parentAttributes == null || !parentAttributes.hasModifier(JSAttributeList.ModifierType.ABSTRACT)) {
          myProblemReporter.registerGenericError(abstractElement, JSBundle
                                                   .message("typescript.validation.message.abstract.class.should.be"),
                                                 JSFixFactory.getInstance().insertModifier(parentClass, JSAttributeList.ModifierType
                                                   .ABSTRACT));
        }
      }
    }
  }

  private static IntentionAction createRemoveAbstractKeywordFix(PsiElement abstractElement) {
    // Removes the abstract keyword node; the message key names the fix.
    return JSFixFactory.getInstance().removeASTNodeFix("javascript.fix.remove.abstract.keyword", abstractElement);
  }

  @Override
  public void visitJSAttributeList(JSAttributeList attributeList) {
    // The owner of the modifier list decides which rules apply; place skips a default-assignable
    // wrapper so topLevel reflects the real declaration position.
    PsiElement container = attributeList.getParent();
    PsiElement place = TypeScriptPsiUtil.getParentOverDefaultAssignable(container);
    boolean topLevel = TypeScriptPsiUtil.isTopLevelContainer(place);
    final ASTNode[] modifiers = attributeList.getNode().getChildren(JSTokenTypes.MODIFIERS);
    // With no modifier tokens the method returns early, and the base visit is not run for this
    // list.
    if (modifiers.length == 0) return;

    // Duplicates are tracked only among allowed modifiers; a disallowed modifier gets its own
    // error and remove fix every time it appears.
    final HashSet<IElementType> duplicates = new HashSet<>();
    for (ASTNode modifier : modifiers) {
      boolean modifierRestricted;
      IElementType elementType = modifier.getElementType();

      // The first matching container kind chooses the rule; modifierRestricted is true when the
      // modifier is allowed here. Array and tuple types allow only readonly, and any other
      // container falls back to the common rule.
      if (container instanceof JSClass) {
        modifierRestricted = TypeScriptModifiersUtil.isAllowClassModifier((JSClass)container, elementType, topLevel);
      } else if (container instanceof JSVariable || container instanceof JSVarStatement) {
        modifierRestricted = TypeScriptModifiersUtil.isAllowVariableModifier(container, elementType, topLevel);
      } else if (container instanceof JSFunction) {
        modifierRestricted = TypeScriptModifiersUtil.isAllowFunctionModifier((JSFunction)container, elementType, topLevel);
      }
      else if (container instanceof TypeScriptImportStatement) {
        modifierRestricted = TypeScriptModifiersUtil.isAllowImportModifier(elementType, topLevel);
      }
      else if (container instanceof TypeScriptTypeMember) {
        modifierRestricted = TypeScriptModifiersUtil.isAllowTypeSignature((TypeScriptTypeMember)container, elementType, topLevel);
      }
      else if (container instanceof TypeScriptArrayType || container instanceof TypeScriptTupleType) {
        modifierRestricted = elementType == JSTokenTypes.READONLY_KEYWORD;
      }
      else {
        modifierRestricted = TypeScriptModifiersUtil.isAllowCommon(container, elementType, topLevel);
      }

      if (!modifierRestricted) {
        myProblemReporter.registerGenericError(
          modifier, TypeScriptModifiersUtil.getModifierErrorMessage(modifier, topLevel),
          JSFixFactory.getInstance().removeASTNodeFix("javascript.fix.remove.modifier", modifier.getPsi())
        );
      }
      else {
        // The second and later occurrences of the same token type are reported, for example the
        // second static in "static static", each with a remove-modifier fix.
        if (!duplicates.add(modifier.getElementType())) {
          myProblemReporter.registerGenericError(
            modifier, JSBundle.message("typescript.validation.message.duplicate.modifier", modifier.getText()),
            JSFixFactory.getInstance().removeASTNodeFix("javascript.fix.remove.modifier", modifier.getPsi())
          );
        }
      }
    }

    // Base checks run after every modifier has been examined.
    super.visitJSAttributeList(attributeList);
  }

  @Override
  protected void validateRestParameterType(JSParameterListElement parameter) {
    final PsiElement typeElement = parameter.getTypeElement();
    // Only real parameters with a type annotation are checked; the annotation is assumed to be a
    // TypeScriptType.
    if (typeElement != null && parameter instanceof JSParameter) {
      JSType elementType = ((TypeScriptType)typeElement).getJSType().substitute();
      // The type is accepted if it is indexable, or if it is a generic parameter that is either an
      // infer type or has a constraint with an indexable component. For example ...args: number
      // fails and the fix offers number[], while ...args: T with T extends any[] passes.
      if ((!JSTypeUtils.isIndexableType(elementType) &&
           (!(elementType instanceof JSGenericParameterImpl) ||
            !isInferType(elementType) && JSTypeUtils.getIndexableComponentType(((JSGenericParameterImpl)elementType).getConstraintType()) == null)
          )) {
        // The suggested replacement wraps the rejected type in an array type and prints it as
        // code.
        String typeText = new JSArrayTypeImpl(elementType, elementType.getSource()).getTypeText(JSType.TypeTextFormat.CODE);
        IntentionAction fix = JSFixFactory.getInstance()
          .changeTypeFix((JSParameter)parameter, typeText, "typescript.validation.message.unexpected.type.for.rest.parameter.fix");
        myProblemReporter.registerGenericError(
          typeElement, JSBundle.message("typescript.validation.message.unexpected.type.for.rest.parameter"), fix);
      }
    }
  }

  /**
   * A conditional-type generic parameter counts as an infer type, which rest parameters accept
   * without checking its constraint.
   */
  private static boolean isInferType(JSType elementType) {
    return elementType instanceof TypeScriptConditionalTypeGenericParameterImpl;
  }

  @Override
  public void visitJSVariable(JSVariable variable) {
    final PsiElement grandParent = JSUtils.getMemberContainingClass(variable);
    // Enum members are excluded; ambient variables are checked for initializers, and the message
    // helper returns null when there is no initializer.
    if (TypeScriptPsiUtil.isAmbientDeclaration(variable) && !(grandParent instanceof TypeScriptEnum)) {
      final String errorMessage = getMessageForAmbientDeclaration(variable);
      if (errorMessage != null) {
        // errorMessage is non-null only when an initializer exists, so the error always has an
        // element to sit on.
        myProblemReporter.registerGenericError(variable.getInitializer(), errorMessage);
      }
    }
    super.visitJSVariable(variable);
  }

  @Nullable
  private static String getMessageForAmbientDeclaration(@NotNull JSVariable variable) {
    JSExpression initializer = variable.getInitializer();
    // An ambient variable without an initializer is fine.
    if (initializer == null) return null;

    PsiElement variableType = variable.getTypeElement();
    // An untyped ambient const may keep a primitive literal or enum literal initializer, such as
    // declare const x = 1; an initializer like [1] gets the primitive-only message.
    if (variableType == null && variable.isConst()) {
      JSType jsType = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(variable.getJSType());

      if (jsType instanceof JSPrimitiveLiteralType) return null;
      if (jsType instanceof JSResolvableType && ((JSResolvableType)jsType).resolveType().isEnumLiteral()) return null;

      return JSBundle.message("javascript.ambient.declaration.const.should.be.primitive");
    }

    // Any other ambient initializer is reported, including on a const with a type annotation or on
    // let and var declarations.
    return JSBundle.message("javascript.ambient.declaration.should.have.no.initializer");
  }

  @Override
  public void visitTypeScriptExportAssignment(TypeScriptExportAssignment exportAssignment) {
    final PsiElement parent = exportAssignment.getParent();
    // export = inside an internal module is reported on the whole assignment node before the base
    // checks run.
    if (parent instanceof TypeScriptModule && ((TypeScriptModule)parent).isInternal()) {
      myProblemReporter
        .registerGenericError(exportAssignment.getNode(),
                              JSBundle.message("typescript.export.assignment.cannot.be.used.in.internal.modules"));
    }
    super.visitTypeScriptExportAssignment(exportAssignment);
  }

  @Override
  public void visitTypeScriptSingleType(TypeScriptSingleType singleType) {
    // Base checks run first; this method then reports type arguments applied to a type that takes
    // none.
    super.visitTypeScriptSingleType(singleType);
    final JSReferenceExpression referenceExpression = singleType.getReferenceExpression();
    TypeScriptTypeArgumentList typeArgumentList = singleType.getTypeArgumentList();
    if (typeArgumentList == null) return;
    final JSTypeDeclaration[] typeArguments = singleType.getTypeArguments();
    // Nothing is checked without a reference or when the argument list has no arguments.
    if (referenceExpression == null || typeArguments.length <= 0) return;
    final ResolveResult[] resolveResults = referenceExpression.multiResolve(false);
    final String typeName = StringUtil.notNullize(singleType.getQualifiedTypeName());
    for (ResolveResult resolveResult : resolveResults) {
      final PsiElement element = resolveResult.getElement();
      // Only class and type-parameter targets are checked. An owner with type parameters is
      // accepted and the next result examined; an owner without any produces one error and stops.
      // A non-owner target is reported and the loop goes on.
      if ((element instanceof JSClass || element instanceof TypeScriptTypeParameter)) {
        if (element instanceof TypeScriptTypeParameterListOwner) {
          TypeScriptTypeParameterList expectedTypeParameter = ((TypeScriptTypeParameterListOwner)element).getTypeParameterList();
          if (expectedTypeParameter == null || expectedTypeParameter.getTypeParameters().length == 0) {
            myProblemReporter.
              registerGenericError(
                typeArgumentList, JSBundle.message("typescript.generics.should.not.be", typeName));
            return;
          } else {
            continue;
          }
        } else {
          myProblemReporter.
            registerGenericError(typeArgumentList, JSBundle.message("typescript.generics.should.not.be", typeName));
        }
      }
    }
  }

  @Override
  public void visitTypeScriptTypePredicate(@NotNull TypeScriptTypePredicate predicate) {
    final PsiElement parent = predicate.getParent();
    // A predicate outside a valid position has already been reported by the helper; the base visit
    // still runs and the parameter checks are skipped.
    if (checkTypePredicateShouldBeReturnType(predicate, parent)) {
      super.visitTypeScriptTypePredicate(predicate);
      return;
    }
    // A `this is T` predicate names no parameter, so the parameter checks do not apply.
    if ("this".equals(predicate.getParameterName())) {
      return;
    }
    // The predicate name must match a parameter that is neither rest nor destructured, and that
    // parameter's type must accept the guard type.
    final JSParameter matchedParameter = predicate.getParameterMatchName();
    if (matchedParameter == null) {
      PsiElement name = predicate.getNameIdentifier();
      if (name == null) {
        // With no name identifier the error falls back to the whole predicate.
        name = predicate;
      }
      myProblemReporter.registerGenericError(name.getNode(), JSBundle.message("typescript.type.predicate.not.match.name", predicate.getParameterName()));
      return;
    } else if (matchedParameter.isRest()) {
      myProblemReporter.registerGenericError(predicate.getNameIdentifier(), JSBundle.message("typescript.type.predicate.rest"));
      return;
    } else {
      final PsiElement nameParent = matchedParameter.getParent();
      if (nameParent instanceof JSDestructuringContainer ||
        nameParent instanceof JSDestructuringProperty ||
        nameParent instanceof JSDestructuringArrayRestElement) {
        myProblemReporter.registerGenericError(predicate.getNameIdentifier(), JSBundle.message("typescript.type.predicate.destructuring"));
        return;
      } else {
        final JSType parameterType = matchedParameter.getJSType();
        if (parameterType != null) {
          final JSType guardType = predicate.getGuardType();
          // For function f(x: number): x is string, number does not accept string, so the
          // incompatible-types error names 'number'.
          if (guardType != null && !parameterType.isDirectlyAssignableType(guardType, JSTypeComparingContextService.getProcessingContextWithCache(predicate))) {
            myProblemReporter.registerGenericError(predicate, JSBundle.message("typescript.type.predicate.incompatible.types", parameterType.getTypeText(
              JSType.TypeTextFormat.PRESENTABLE)));
          }
        }
      }
    }
    super.visitTypeScriptTypePredicate(predicate);
  }

  private boolean checkTypePredicateShouldBeReturnType(@NotNull TypeScriptTypePredicate predicate, @NotNull PsiElement parent) {
    // The only valid position is the return type of a non-constructor TypeScript function; a
    // `this` predicate may also be a field's type annotation.
    final boolean returnType = parent instanceof TypeScriptFunction && !((TypeScriptFunction)parent).isConstructor() &&
      ((TypeScriptFunction)parent).getReturnTypeElement() == predicate;
    if (returnType) {
      return false;
    }
    if (predicate.isThisType()) {
      if (parent instanceof JSField && ((JSField)parent).getTypeElement() == predicate) {
        return false;
      }
      myProblemReporter.registerGenericError(predicate.getNode(),
                                             JSBundle.message("typescript.type.this.predicate.not.return"));
    }
    else {
      myProblemReporter.registerGenericError(predicate.getNode(),
                                             JSBundle.message("typescript.type.predicate.not.return"));
    }
    // True means the position was invalid and an error has been reported.
    return true;
  }

  @Override
  public void visitJSParameterList(JSParameterList node) {
    // Once an optional parameter has been seen, every later parameter that is neither optional nor
    // rest is an error; for (a?, b, ...c) only b is reported. A rest parameter marked optional is
    // reported separately.
    boolean hasOptional = false;
    for (JSParameterListElement e : node.getParameters()) {
      if (hasOptional && !e.isOptional() && !e.isRest()) {
        myProblemReporter.registerGenericError(e,
                                               JSBundle.message("javascript.validation.message.parameter.non.optional.after.optional"));
      }
      if (e.isRest() && e.isOptional()) {
        myProblemReporter.registerGenericError(e,
                                               JSBundle.message("javascript.validation.message.parameter.rest.optional"));
      }
      // The flag stays true once set.
      hasOptional = hasOptional || e.isOptional();
    }
    super.visitJSParameterList(node);
  }

  @Nullable
  @Override
  protected LocalQuickFix[] getQuickFixesForReferenceProblem(@NotNull PsiReference ref, @Nullable String message) {
    // Only import/export specifiers with a message are examined; a resolve result carrying the
    // config-inclusion problem key returns config fixes in place of the base fixes.
    if (ref instanceof ES6ImportExportSpecifier && message != null) {
      final ResolveResult[] results = ((ES6ImportExportSpecifier)ref).multiResolve(false);
      for (ResolveResult result : results) {
        if (result instanceof JSResolveResult && ((JSResolveResult)result).getResolveProblemKey() == "javascript.element.need.to.be.included.to.config") {
          return JSFixFactory.getInstance().typeScriptConfigFixes(((JSElement)ref), result.getElement()).toArray(LocalQuickFix.EMPTY_ARRAY);
        }
      }
    }
    return super.getQuickFixesForReferenceProblem(ref, message);
  }

  private static boolean skipTypeChecking(@NotNull PsiElement context) {
    // Delegates to the checker provider chosen for the context element, the same lookup
    // createProblemReporter uses.
    return TypeScriptAnnotatorCheckerProvider.getCheckerProvider(context).skipErrors();
  }

  @Override
  public void visitTypeScriptEntityName(TypeScriptEntityName entityName) {
    // Entity names are semantically highlighted before the base checks.
    JSSemanticHighlightingUtil.highlight(entityName, myHighlighter, myHolder);
    super.visitTypeScriptEntityName(entityName);
  }
}
