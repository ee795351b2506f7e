/*
 * Gathers the outcomes of a type evaluation (plain types, namespaces and resolved elements) into
 * one lazily created JSTypeEvaluationResult, then folds them into a single JSType on demand. The
 * process, processNamespace, processResolvedElement and setUnknownElement callbacks only record
 * entries. getType turns each entry without a type into one by building a module or class type
 * from its source element and applying the recorded context elements. A static helper also builds
 * a record type for a file's exports, with a "default" property for its default export.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.index.JSLocalTypeEvaluator;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeInfoOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.JSTypedEntity;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextUtil;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContextualUnionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSModuleTypeImpl;
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSimpleRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSSimpleTypeProcessor extends ResolveProcessor implements JSTypeEvaluationProcessor {
  /**
   * Created when the first entry is recorded; while nothing has been reported it stays null, and
   * getType and getResult then return null.
   */
  @Nullable private JSTypeEvaluationResult myResult;
  /**
   * Optional element the evaluation is for; when it is a definition expression, process drops
   * types reported from any reference other than that definition's own expression.
   */
  @Nullable private final PsiElement myTarget;

  public JSSimpleTypeProcessor() {
    this(null);
  }

  public JSSimpleTypeProcessor(@Nullable PsiElement target) {
    super(null);
    myTarget = target;
  }

  @Override
  public void process(@NotNull final JSType type, @NotNull final JSEvaluateContext evaluateContext, final PsiElement _source) {
    if (myTarget instanceof JSDefinitionExpression && _source instanceof JSReferenceExpression && ((JSDefinitionExpression)myTarget).getExpression() != _source) return;
    addPossibleOption(type, _source, evaluateContext);
  }

  @Override
  public void processNamespace(@NotNull JSNamespace namespace, @NotNull JSEvaluateContext evaluateContext, PsiElement source) {
    processTypeEvaluationResultElement(namespace, source, evaluateContext);
  }

  @Override
  public void processResolvedElement(@NotNull PsiElement element, @NotNull JSEvaluationResultContext evaluateContext) {
    processTypeEvaluationResultElement(null, element, evaluateContext);
  }

  /**
   * Plain resolve results are ignored; returning true keeps the walk going, so only the evaluation
   * callbacks contribute entries.
   */
  @Override
  public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
    return true;
  }

  @Override
  public final void setUnknownElement(@NotNull PsiElement _element) {
    // An element that cannot be resolved still contributes an any type, recorded with no source
    // element and no context, so getType yields a type rather than null.
    addPossibleOption(JSAnyType.get(_element, false), null,null);
  }

  /**
   * Either a namespace or an element must be given; the type is left null so that getType later
   * derives it from the element.
   */
  @Contract("null, null, _ -> fail")
  private void processTypeEvaluationResultElement(@Nullable JSNamespace namespace, @Nullable PsiElement element, @NotNull JSEvaluationResultContext context) {
    if (myResult == null) {
      myResult = new JSTypeEvaluationResult();
    }
    myResult.addResultElement(null, namespace, element, false,JSEvaluationResultContext.JSEvaluationResultContextImpl.copyFrom(context) );
  }

  private void addPossibleOption(@NotNull JSType option, @Nullable PsiElement source, @Nullable JSEvaluationResultContext context) {
    if (myResult == null) {
      myResult = new JSTypeEvaluationResult();
    }
    myResult.addResultElement(option, null, source, false,JSEvaluationResultContext.JSEvaluationResultContextImpl.copyFrom(context));
  }

  @Nullable
  public final JSType getType() {
    if (myResult == null) return null;
    final List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = myResult.getResults();
    // The result is strict only if every collected type has a strict source, and a single
    // non-strict type is enough to clear the flag.
    boolean isStrict = true;
    final List<JSType> types = new ArrayList<JSType>(results.size());
    for (JSTypeEvaluationResult.JSTypeEvaluationResultElement result : results) {
      JSType type = result.getType();
      // Namespace entries carry no type and are skipped. Element entries without a type are
      // converted, and a conversion that gives null is dropped.
      if (type == null && result.getNamespace() == null && result.getSource() != null) {
        type = buildTypeFromElement(result.getSource(), result.getEvaluationContext());
      }
      if (type != null) {
        isStrict &= type.isSourceStrict();
        types.add(type);
      }
    }
    // The combined type takes the first type's source, with its strictness replaced by the
    // aggregated flag.
    JSTypeSource source = types.isEmpty() ? null : JSTypeSourceFactory.copyTypeSource(types.get(0).getSource(), isStrict);
    // Worked cases: no types gives null, one type is returned as is, two strict types give a
    // contextual union, and a strict plus a non-strict type give a composite type.
    return types.isEmpty() ? null : types.size() == 1 ? types.get(0) : isStrict ?
                                                                       JSContextualUnionTypeImpl.getContextualUnionType(types, source) :
                                                                       new JSCompositeTypeImpl(source, types);
  }

  @Nullable
  @Override
  public JSTypeEvaluationResult getResult() {
    return myResult;
  }

  @Nullable
  public static JSType getTypeFromResultElement(@Nullable JSTypeEvaluationResult.JSTypeEvaluationResultElement result) {
    if (result == null) return null;
    final JSType type = result.getType();
    if (type != null) return type;
    final PsiElement element = result.getSource();
    if (element != null) {
      return buildTypeFromElement(element, result.getEvaluationContext());
    }
    return null;
  }

  @Nullable
  private static JSType buildTypeFromElement(@NotNull PsiElement element, @NotNull JSEvaluationResultContext context) {
    JSType type = null;
    if (element instanceof JSFile) {
      type = JSModuleTypeImpl.createTypeForFile((JSFile)element);
    }
    else if (element instanceof JSClassExpression) {
      type = TypeScriptTypeParser.buildTypeFromClass((JSClass)element, true);
    }
    if (type == null) return null;

    // context elements are applied starting from the last one
    ArrayList<JSApplyContextElement> contexts = new ArrayList<JSApplyContextElement>(context.getJSElementsToApply());
    // Iterating backwards, contexts [A, B] apply B first and then A; once an application yields
    // null, the method returns null.
    for (int i = contexts.size() - 1; i >= 0; i--) {
      if (type == null) return null;
      type = JSApplyContextUtil.applyContextElementToType(type, contexts.get(i));
    }
    return type;
  }


  @Nullable
  public static JSSimpleRecordTypeImpl buildRecordTypeFromModuleExports(@NotNull JSFile file, @NotNull final PsiElement place) {
    final ArrayList<PsiElement> exportedMembers = new ArrayList<PsiElement>();
    final ES6PsiUtil.ES6ExportedElementsProcessor exportedMembersProcessor =
      new ES6PsiUtil.ES6ExportedElementsProcessor(new PsiScopeProcessor() {
        @Override
        public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
          exportedMembers.add(element);
          return true;
        }
      });
    QualifiedItemProcessor.processResolvedElement(file, JSEvaluationResultContext.EMPTY, exportedMembersProcessor, place);

    boolean isTypeScript = DialectDetector.isTypeScript(file);
    // Properties are optional outside TypeScript files and required inside them.
    boolean isOptional = !isTypeScript;
    final ArrayList<JSRecordType.TypeMember> typeMembers = new ArrayList<JSRecordType.TypeMember>();
    for (PsiElement member : exportedMembers) {
      JSNamedElement namedMember = member instanceof JSNamedElement ? (JSNamedElement)member : null;
      // Exports with a null or empty name are skipped, because a property needs a name.
      if (namedMember != null && !StringUtil.isEmpty(namedMember.getName())) {
        JSRecordTypeImpl.PropertySignatureImpl signature = new JSRecordTypeImpl.PropertySignatureImpl(
          namedMember.getName(),
          JSTypeUtils.getTypeOfElement(namedMember),
          isOptional,
          false,
          namedMember
        );
        typeMembers.add(signature);
      }
    }
    final JSElement defaultExport = ES6PsiUtil.findDefaultExport(file);
    if (defaultExport instanceof JSExportAssignment) {
      final JSElement stubSafeElement = ((JSExportAssignment)defaultExport).getStubSafeElement();
      if (stubSafeElement != null) {
        // A type evaluated locally from the exported element is preferred; when that gives null, a
        // type-of type based on the element is used.
        JSType type = ObjectUtils.<JSType>coalesce(JSLocalTypeEvaluator.evaluateTypeLocally(ObjectUtils.tryCast(stubSafeElement, JSExpression.class), true),
          new JSPsiBasedTypeOfType(stubSafeElement, false));
        typeMembers.add(getDefaultPropertyFromExportedElement(defaultExport, type, isOptional));
      }
    }
    else if (defaultExport instanceof ES6ExportSpecifierAlias) {
      // For an aliased default export, the aliased element supplies the type: its own JS type when
      // it is a type-info owner or typed entity, otherwise a type-of type on it.
      final PsiElement element = ((ES6ExportSpecifierAlias)defaultExport).findAliasedElement();
      if (element != null) {
        typeMembers.add(getDefaultPropertyFromExportedElement(
          (JSElement)element,
          element instanceof JSTypeInfoOwner ? ((JSTypeInfoOwner)element).getJSType() :
          element instanceof JSTypedEntity ? ((JSTypedEntity)element).getJSType() :
          new JSPsiBasedTypeOfType(element, false),
          isOptional));
      }
    }

    if (!typeMembers.isEmpty()) {
      // The record's type source is the file, marked by whether it is TypeScript.
      return new JSSimpleRecordTypeImpl(JSTypeSourceFactory.createTypeSource(file, isTypeScript), typeMembers);
    } else {
      return null;
    }
  }

  @NotNull
  private static JSRecordType.TypeMember getDefaultPropertyFromExportedElement(@NotNull final JSElement exported,
                                                                               @Nullable final JSType type,
                                                                               boolean isOptionalFields) {
    // The fourth argument is true only for this default property, unlike the named export
    // properties built in buildRecordTypeFromModuleExports.
    return new JSRecordTypeImpl.PropertySignatureImpl(
      "default",
      type,
      isOptionalFields,
      true,
      exported
    );
  }
}
