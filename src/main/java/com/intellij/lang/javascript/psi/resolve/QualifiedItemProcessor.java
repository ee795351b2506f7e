/*
 * Resolves a member name, or lists all members when no name is set, against a JavaScript,
 * TypeScript or ActionScript type. It walks the type's structure and feeds each candidate
 * declaration to the inherited execute, which passes matches on to the result sink. Entry is
 * process, which dispatches through processImpl to generic constraints, record types, extending
 * types, expanded types and ActionScript classes. Already-resolved elements such as JSON, module
 * files, stylesheets and class expressions go through processResolvedElement instead. The mutable
 * resolved field records how final the lookup is, and noMoreResultsPossible combines it with the
 * dialect flags for callers.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.json.psi.JsonElement;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.ecmascript6.resolve.JSModuleElementsProcessor;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.ecmascript6.TypeScriptQualifiedItemProcessor;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptImplicitMemberForComputedPropertyImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptMergedTypeImplicitElementImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClass;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSPackageWrapper;
import com.intellij.lang.javascript.psi.impl.JSOffsetBasedImplicitElement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.AccessibilityProcessingHandler;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.resolve.processors.JSModuleElementsResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.processors.JSQualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.processors.JSResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeFunctionPropertySignatureImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSExtendingTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSSimpleRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveState;
import com.intellij.psi.css.CssClass;
import com.intellij.psi.css.CssRuleset;
import com.intellij.psi.css.CssSelector;
import com.intellij.psi.css.CssSelectorSuffix;
import com.intellij.psi.css.CssSimpleSelector;
import com.intellij.psi.css.CssStylesheet;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlToken;
import com.intellij.util.AstLoadingFilter;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QualifiedItemProcessor<T extends ResultSink> extends SinkResolveProcessor<T> implements JSQualifiedItemProcessor, JSModuleElementsProcessor {
  /**
   * True when the dialect detected for the place, or for the containing file, is ECMAScript 4;
   * this turns on class lookup by qualified name and the stricter resolved-state rules below.
   */
  protected final boolean myEcma; // calculated once in the constructor rather than on every access
  /**
   * True for TypeScript dialects; strict record sources, accessibility failures and resolved
   * prefixes then end the lookup.
   */
  protected final boolean myTypeScript;

  public QualifiedItemProcessor(T sink, PsiFile containingFile) {
    super(sink);
    // ObjectUtils.coalesce picks the inherited place when it is non-null and falls back to the
    // containing file otherwise; with no dialect detected both flags stay false.
    DialectOptionHolder dialect = DialectDetector.dialectOfElement(ObjectUtils.coalesce(place, containingFile));
    myEcma = dialect != null && dialect.isECMA4;
    myTypeScript = dialect != null && dialect.isTypeScript;
    // Hierarchy processing is switched on in the inherited processor state before any type is
    // processed.
    setToProcessHierarchy(true);
  }

  /**
   * Certainty of the lookup so far: Unknown is the start state, Resolved is what
   * forceResolvedState sets, and PrefixUnknown marks a qualifier that itself did not really
   * resolve (or an XML type). The other states are only read in this class.
   */
  public enum TypeResolveState {
    Unknown,
    Resolved,
    ResolvedAllowsExtras,
    Undefined,
    PrefixUnknown;

    public boolean isResolved() {
      return this == Resolved || this == ResolvedAllowsExtras;
    }

    /**
     * Undefined counts as good enough for reference resolution, but Unknown and PrefixUnknown do
     * not.
     */
    public boolean isSuitableForReferenceResolve() {
      return isResolved() || this == Undefined;
    }
  }

  /**
   * Public and mutable. It is changed by forceResolvedState, setUnknownElement,
   * processActionScriptClass and addTypeFromClass, and read by execute and noMoreResultsPossible.
   */
  public TypeResolveState resolved = TypeResolveState.Unknown;

  /**
   * Once set, noMoreResultsPossible returns true whatever the dialect. Later code may still reset
   * the state, for example to Unknown for Object types.
   */
  protected void forceResolvedState() {
    resolved = TypeResolveState.Resolved;
  }

  @Override
  public final void process(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext, @Nullable PsiElement source) {
    // Every recursive call below re-enters through this check. When ensureProcessed reports the
    // type as already handled, nothing is processed again in the same evaluation context.
    if (evaluateContext.ensureProcessed(type)) return;
    processImpl(type, evaluateContext, source);
  }

  protected void processImpl(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext, @Nullable PsiElement source) {
    // A generic parameter with a constraint is resolved through its constraint, so for T extends
    // Foo the members of Foo are offered. Without a constraint it falls through to the
    // expanded-type path.
    if (type instanceof JSGenericParameterImpl) {
      JSType constraintType = ((JSGenericParameterImpl)type).getConstraintType();
      if (constraintType != null) {
        process(constraintType, evaluateContext, source);
        return;
      }
    }

    if (type instanceof JSRecordType) {
      processRecordTypeImpl((JSRecordType)type);
      // In TypeScript a record from a strict source is taken as complete, so the lookup is marked
      // resolved even if no member matched.
      if (myTypeScript && type.getSource().isStrict()) forceResolvedState();
      return;
    }
    else if (type instanceof JSExtendingTypeImpl) {
      // The type's own members are processed first at the current nesting level.
      process(((JSExtendingTypeImpl)type).getType(), evaluateContext, source);

      // Parent-type members are recorded one nesting level deeper than the type's own, and the
      // level is put back afterwards so later processing is unaffected.
      final int level = getResultSink().getNestingLevel();
      getResultSink().setNestingLevel(level + 1);
      process(((JSExtendingTypeImpl)type).getParentType(), evaluateContext, source);
      getResultSink().setNestingLevel(level);

      return;
    }

    // When expanding the type reports that processing should stop, the ActionScript class step is
    // skipped.
    if (!JSTypeUtils.processExpandedType(this, type, evaluateContext, source)) return;

    processActionScriptClass(type, evaluateContext, source);
  }

  private void processActionScriptClass(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext, @Nullable PsiElement source) {
    // Class-based lookup applies only to ActionScript, or to a source that is an XML-backed class.
    if (!myEcma && !(source instanceof XmlBackedJSClass)) return;

    String typeString = JSTypeUtils.getQualifiedNameMatchingType(type, true);
    // The any type, or a type with no matching qualified name, has no class to look up.
    if (type instanceof JSAnyType || typeString == null) return;

    final PsiElement placeParent = place.getParent();
    // When the reference sits directly inside a reference list member, the class is processed in
    // type context with member processing off (see addTypeFromClass).
    final boolean setTypeContext = placeParent instanceof JSReferenceListMember;

    // A source that is already a class or an XML file is used directly; otherwise the class is
    // looked up by its qualified name from the namespace of the place.
    PsiElement clazz =
      source instanceof JSClass || source instanceof XmlFile ?
      source :
      JSClassResolver.findClassFromNamespace(typeString, place);

    // The default needProcessTypeMembers only accepts JSClass, so an XmlFile source is processed
    // here only if a subclass overrides that hook.
    if (clazz instanceof JSQualifiedNamedElement && needProcessTypeMembers(source, clazz)) {
      final PsiElement typeSource = evaluateContext.getSource();
      // Instance members are the default while the class is processed; addTypeFromClass may still
      // switch to statics itself.
      AccessibilityProcessingHandler.processWithStatic(this, false, () -> {
        addTypeFromClass(type, evaluateContext, typeString, typeSource, setTypeContext, (JSQualifiedNamedElement)clazz);
        return true;
      });
    }

    // Even if class processing forced Resolved, an Object type goes back to Unknown, so
    // noMoreResultsPossible stays false and other sources can still add results.
    if (type instanceof JSObjectType) {
      // all the props on Object successfully resolved to Object
      resolved = TypeResolveState.Unknown;
    }
    else {
      // A strict type with no class found is still treated as complete.
      if (!(clazz instanceof JSQualifiedNamedElement) &&
          type.getSource().isStrict()
      ) {
         forceResolvedState();
      }
    }
  }

  @Override
  public void processNamespace(@NotNull final JSNamespace namespace, @NotNull final JSEvaluateContext evaluateContext, PsiElement source) {
    // The namespace goes through process, so the already-processed check and the dialect dispatch
    // apply to it as to any type.
    process(namespace, evaluateContext, source);
  }

  @Override
  public void processResolvedElement(@NotNull final PsiElement element, @NotNull JSEvaluationResultContext evaluateContext) {
    // A false result means the static helper handled the element completely, so the lookup is
    // final.
    if (!processResolvedElement(element, evaluateContext, this, place)) {
      forceResolvedState();
    }
  }

  /**
   * @return true if function wants to process result deeper
   */
  public static boolean processResolvedElement(@NotNull final PsiElement element,
                                               @NotNull JSEvaluationResultContext evaluateContext,
                                               @NotNull JSResolveProcessor processor,
                                               @NotNull PsiElement place) {
    // JSON files, properties and values are reduced to one JSON value. With a name, only the
    // matching property of an object is executed, and finding it returns false. Without a name,
    // every property is executed and the method still returns true. A named lookup with no match
    // also returns true.
    if (element instanceof JsonElement) {
      JsonValue value = null;
      if (element instanceof JsonFile) {
        JsonFile file = (JsonFile)element;
        // Reading the top-level value needs the file's syntax tree, so tree loading is explicitly
        // allowed for this call.
        value = AstLoadingFilter.forceAllowTreeLoading(file, file::getTopLevelValue);
      }
      else if (element instanceof JsonProperty) {
        value = ((JsonProperty)element).getValue();
      }
      else if (element instanceof JsonValue) {
        value = (JsonValue)element;
      }

      if (value instanceof JsonObject) {
        final String name = processor.getName();
        if (name != null) {
          final JsonProperty property = ((JsonObject)value).findProperty(name);
          if (property != null) {
            processor.execute(property, ResolveState.initial());
            return false;
          }
        }
        else {
          final List<JsonProperty> list = ((JsonObject)value).getPropertyList();
          for (JsonProperty property : list) {
            processor.execute(property, ResolveState.initial());
          }
        }
      }
    }
    else if (element instanceof JSFile) {
      // Export processing needs a module-elements processor, so a plain processor is wrapped in a
      // JSModuleElementsResolveProcessor.
      JSModuleElementsProcessor moduleElementsProcessor =
        processor instanceof JSModuleElementsProcessor
        ? ((JSModuleElementsProcessor)processor) : new JSModuleElementsResolveProcessor(processor);

      // The result of processing the file's exports becomes this method's result.
      return ES6PsiUtil.processExportDeclarationInScope((JSFile)element, moduleElementsProcessor, evaluateContext, null);
    }
    else if (element instanceof StylesheetFile) {
      // Stylesheets always count as fully handled, even when they have no stylesheet, so false is
      // returned in both cases.
      final CssStylesheet stylesheet = ((StylesheetFile)element).getStylesheet();
      if (stylesheet != null) {
        processCssClasses(stylesheet, processor);
      }
      return false;
    } else if (element instanceof JSClassExpression) {
      // Members are read as statics unless the innermost element to apply is an instance context,
      // so a bare class expression exposes its static members.
      final boolean isStatic = !(evaluateContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement);
      return AccessibilityProcessingHandler.processWithStatic(processor,  isStatic, () -> element.processDeclarations(processor, ResolveState.initial(), element, place));
    } else if (element instanceof JSPackageWrapper) {
      // A package wrapper is processed only when there is a processed expression to use as place
      // and last parent; without one it falls through to true.
      JSReferenceExpression expression = evaluateContext.getProcessedExpression();
      if (expression != null) {
        element.processDeclarations(processor, ResolveState.initial(), expression,
                                    expression);
        return false;
      }
    }

    return true;
  }

  /**
   * Every top-level ruleset is visited, and each class selector found is handed to the processor.
   */
  private static void processCssClasses(@NotNull CssStylesheet stylesheet, @NotNull JSResolveProcessor processor) {
    for (CssRuleset cssRuleset : stylesheet.getRulesets()) {
      processCssClasses(cssRuleset, processor);
    }
  }

  private static void processCssClasses(@NotNull CssRuleset cssRuleset, @NotNull JSResolveProcessor processor) {
    for (CssSelector selector : cssRuleset.getSelectors()) {
      for (CssSimpleSelector simpleSelector : selector.getSimpleSelectors()) {
        for (CssSelectorSuffix selectorSuffix : simpleSelector.getSelectorSuffixes()) {
          if (selectorSuffix instanceof CssClass) {
            final String name = selectorSuffix.getName();
            // Only named class suffixes are passed on, as the selector element itself; matching
            // the name against the lookup is left to the processor.
            if (name != null) {
              processor.execute(selectorSuffix, ResolveState.initial());
            }
          }
        }
      }
    }
    // Nested rulesets are walked recursively, so classes at any depth of nesting are reported.
    for (CssRuleset ruleset : cssRuleset.getNestedRulesets()) {
      processCssClasses(ruleset, processor);
    }
  }

  /**
   * Class expressions and TypeScript object types are handled through their own declarations.
   * Object literals have their properties executed and then continue with the general path. That
   * path processes the record's properties, inherits from Function or Object for TypeScript
   * sources, and finally falls back to a string index signature.
   */
  private void processRecordTypeImpl(@NotNull final JSRecordType type) {
    // The shared empty-record sentinel has no members.
    if (type == JSTypeCastUtil.NO_RECORD_TYPE) return;

    final PsiElement sourceElement = type.getSource().getSourceElement();

    // A missing source is reported only in unit test mode; otherwise processing continues with a
    // null source.
    if (sourceElement == null && ApplicationManager.getApplication().isUnitTestMode()) {
      Logger.getInstance(getClass()).error(new AssertionError("Record type source must be not empty"));
    }

    // Only a simple record whose source element exists and is still valid can be processed from
    // that source's declarations.
    final boolean isSimpleRecordWithDefinedSource = (type instanceof JSSimpleRecordTypeImpl) && sourceElement != null && sourceElement.isValid();
    boolean isTypeScriptObjectType = sourceElement instanceof TypeScriptObjectType;

    if (isSimpleRecordWithDefinedSource && (sourceElement instanceof JSClassExpression || isTypeScriptObjectType)) {
      // Statics are processed when the record has any constructor function type, so a class-like
      // value exposes its static members.
      final Stream<JSType> constructors = JSTypeUtils.getFunctionType(type, true, place);
      getAccessibilityProcessingHandler().setProcessStatics(constructors.findAny().isPresent());
      // False here means a declaration stopped the processing, and in that case the inherited
      // Function or Object members are skipped.
      boolean processBaseDeclarations = sourceElement.processDeclarations(this, ResolveState.initial(), sourceElement, place);

      // Call signatures without new make the type callable, and those with new make it
      // constructible; this choice decides which built-in parent's members are offered.
      if (processBaseDeclarations && isTypeScriptObjectType) {
          boolean hasCallSignature = false;
          boolean hasConstructSignature = false;
          for (final JSRecordType.TypeMember typeMember : ((TypeScriptObjectType)sourceElement).getTypeMembers()) {
            hasCallSignature |= typeMember instanceof JSRecordType.CallSignature && !((JSRecordType.CallSignature)typeMember).hasNew();
            hasConstructSignature |= typeMember instanceof JSRecordType.CallSignature && ((JSRecordType.CallSignature)typeMember).hasNew();
          }

          processSuperClassMembers(sourceElement, hasCallSignature, hasConstructSignature);
      }

      // Declaration-driven records skip the property loop below.
      return;
    }
    else if (isSimpleRecordWithDefinedSource && sourceElement instanceof JSObjectLiteralExpression) {
      final JSProperty[] props = ((JSObjectLiteralExpression)sourceElement).getProperties();

      for (JSProperty prop : props) {
        // Processing stops as soon as a property reports a final match. Otherwise the record's
        // properties are still processed below.
        if (!execute(prop, ResolveState.initial())) return;
      }
    }

    // Dynamic resolve applies to records without a usable source when the sink is a
    // ResolveResultSink and the source is missing or not TypeScript. Its members are then only
    // possible candidates, not definite results.
    boolean isDynamicResolve = !isSimpleRecordWithDefinedSource &&
                               getResultSink() instanceof ResolveResultSink &&
                               (sourceElement == null ||
                                !DialectDetector.isTypeScript(sourceElement));

    for (final JSRecordType.PropertySignature typeMember : type.getProperties()) {
      // With no name every property is processed; with a name, only properties whose member name
      // matches exactly.
      final String name = getName();
      if (name != null && !name.equals(typeMember.getMemberName())) {
        continue;
      }

      // A false result means some element of this member stopped processing, so the remaining
      // properties are not visited.
      if (!processRecordTypeMember(sourceElement, isSimpleRecordWithDefinedSource, isDynamicResolve, typeMember)) {
        return;
      }
    }

    // TypeScript records inherit Function members when they have any call or construct signature,
    // and Object members otherwise. For example, a record whose only signature uses new resolves
    // against the constructor function type.
    if (sourceElement != null && sourceElement.isValid() && DialectDetector.isTypeScript(sourceElement)) {
      boolean hasCallSignature = false;
      boolean hasConstructSignature = false;
      final List<JSRecordType.CallSignature> signatures = type.getCallSignatures();
      for (JSRecordType.CallSignature signature : signatures) {
        hasCallSignature |= !signature.hasNew();
        hasConstructSignature |= signature.hasNew();
      }

      processSuperClassMembers(sourceElement, hasCallSignature, hasConstructSignature);
    }

    final String name = getName();
    // For a record like {[key: string]: number}, a lookup of foo that found nothing yields an
    // implicit foo of type number. Computed-property indexers are excluded, and the element is
    // anchored at the indexer's own source or, failing that, the record's source.
    if (name != null && type.hasIndexers()) {
      final List<PsiElement> results = getResults();
      if (results == null || results.isEmpty()) {
        JSRecordType.IndexSignature indexer = type.findIndexer(JSRecordType.IndexSignatureKind.STRING);
        if (indexer != null && !indexer.isForComputedProperty()) {
          PsiElement element = indexer.getMemberSource().getSingleElement();
          if (element == null) element = sourceElement;
          execute(new TypeScriptImplicitMemberForComputedPropertyImpl(name, indexer.getMemberType(), element, false), ResolveState.initial());
        }
      }
    }
  }

  /**
   * Returns false when execute stopped on any element of the member, but only after all of that
   * member's elements have been handled. Non-proxy implicit elements are added as results
   * directly, without going through execute.
   */
  private boolean processRecordTypeMember(@Nullable PsiElement sourceElement,
                                          boolean isSimpleRecordWithDefinedSource,
                                          boolean isDynamicResolve,
                                          @NotNull JSRecordType.TypeMember typeMember) {
    boolean processingResultFound = false;

    final Collection<PsiElement> elements = getElementsForTypeMember(typeMember, sourceElement, !isSimpleRecordWithDefinedSource);
    for (PsiElement element : elements) {
      if (element == null) continue;

      if (isDynamicResolve) {
        addPossibleCandidateResult(element, null);
      } else if (element instanceof JSImplicitElement && !(element instanceof TypeScriptProxyImplicitElement)) {
        addResult(element);
      } else if (!execute(element, ResolveState.initial())) {
        processingResultFound = true;
      }
    }

    return !processingResultFound;
  }

  /**
   * The inherited Function or Object members are processed at nesting level 10, with statics off,
   * so they rank behind the record's own members. Both settings are restored in finally even if
   * processing throws.
   */
  private void processSuperClassMembers(@NotNull PsiElement sourceElement, boolean hasCallSignature, boolean hasConstructSignature) {
    final int level = getResultSink().getNestingLevel();
    final boolean processStatics = getAccessibilityProcessingHandler().isProcessStatics();
    getResultSink().setNestingLevel(10);
    getAccessibilityProcessingHandler().setProcessStatics(false);

    try {
      final String classParentName =
        (hasCallSignature || hasConstructSignature)
                              ? JSTypeUtils.getFunctionTypeName(sourceElement.getContainingFile(), hasConstructSignature)
                              : "Object";
      // Each declaration found for the parent name under the file's configuration is processed, so
      // merged or repeated declarations all contribute.
      for (JSQualifiedNamedElement object : TypeScriptClassResolver.getInstance().findElementsByQNameFilteredByConfig(classParentName, sourceElement)) {
        TypeScriptQualifiedItemProcessor.processNamespaceChildren(this,
                                                                  ResolveState.initial(),
                                                                  sourceElement,
                                                                  place,
                                                                  object);
      }
    } finally {
      getResultSink().setNestingLevel(level);
      getAccessibilityProcessingHandler().setProcessStatics(processStatics);
    }
  }

  /**
   * A member that is already a PSI element is returned as is, and composite function signatures
   * are flattened recursively. When createImplicitElement is set, property signatures become
   * implicit elements; otherwise the member source's single element is returned, or an empty list
   * when it has none.
   */
  @NotNull
  public static Collection<PsiElement> getElementsForTypeMember(@NotNull JSRecordType.TypeMember typeMember,
                                                                @Nullable PsiElement sourceElement,
                                                                boolean createImplicitElement) {
    if (typeMember instanceof PsiElement) return Collections.singletonList((PsiElement)typeMember);
    if (typeMember instanceof JSCompositeFunctionPropertySignatureImpl) {
      ArrayList<PsiElement> results = new ArrayList<>();
      for (JSRecordType.PropertySignature signature : ((JSCompositeFunctionPropertySignatureImpl)typeMember).getMembers()) {
        results.addAll(getElementsForTypeMember(signature, sourceElement, createImplicitElement));
      }

      return results;
    }

    final JSRecordType.MemberSource ownSource = typeMember.getMemberSource();
    if (createImplicitElement && typeMember instanceof JSRecordType.PropertySignature) {
      JSRecordType.PropertySignature propertySignature = (JSRecordType.PropertySignature)typeMember;
      JSType propertySignatureType = propertySignature.getJSType();

      return createImplicitElements(sourceElement, propertySignature, propertySignatureType);
    }
    else {
      return ContainerUtil.createMaybeSingletonList(ownSource.getSingleElement());
    }
  }

  /**
   * For an unmerged source, one local implicit element is made, anchored at the property's own
   * source or else at the record source; when neither exists the list is empty. It has minor
   * importance when the signature has no type. A merged source yields one element per non-null
   * source element.
   */
  @NotNull
  private static Collection<PsiElement> createImplicitElements(@Nullable final PsiElement sourceElement,
                                                               @NotNull final JSRecordType.PropertySignature propertySignature,
                                                               @Nullable final JSType propertySignatureType) {
    final JSRecordType.MemberSource source = propertySignature.getMemberSource();

    if (!source.isMerged()) {
      final PsiElement propertySource = source.getSingleElement();
      boolean hasType = propertySignatureType != null;
      // The flags are captured into locals so the anonymous subclass reports them as they were at
      // creation time.
      boolean isConst = propertySignature.isConst();
      PsiElement provider = ObjectUtils.coalesce(propertySource, sourceElement);

      final String name = propertySignature.getMemberName();
      final JSLocalImplicitElementImpl element =
        provider != null ? new JSLocalImplicitElementImpl(name, propertySignatureType, provider, null) {
          @Override
          public boolean hasMinorImportance() {
            return !hasType;
          }

          @Override
          public boolean isConst() {
            return isConst;
          }
        } : null;

      return ContainerUtil.createMaybeSingletonList(element);
    }
    else {
      final List<PsiElement> elements = source.getAllSourceElements();
      // Merged members are readonly if the signature is const or the source is readonly or forced
      // readonly. They are optional only if both the signature and the source are optional, unless
      // optional is forced.
      boolean readonly = propertySignature.isConst() || source.isReadonly() || source.isForceReadonly();
      boolean optional = (propertySignature.isOptional() && source.isOptional()) || source.isForceOptional();
      final boolean hasSingleDoc = source.hasSingleDocumentation();

      return elements.stream().filter(e -> e != null).map(
        e -> new TypeScriptMergedTypeImplicitElementImpl(propertySignature.getMemberName(), propertySignatureType, e, readonly, optional,
                                                         hasSingleDoc,
                                                         source.getSourceKind())
      ).collect(Collectors.toList());
    }
  }

  /**
   * Processes the members of an ActionScript or XML-backed class. A RemoteObject declared by a tag
   * contributes that tag's method sub-tags as its members. Static members are chosen for a direct
   * class reference or a static named type, and the type context and member flags are restored in
   * finally.
   */
  public void addTypeFromClass(final JSType type,
                               final JSEvaluateContext evaluateContext,
                               final String typeString,
                               final PsiElement typeSource, final boolean setTypeContext, final JSQualifiedNamedElement jsClass) {

    if ("RemoteObject".equals(jsClass.getName()) &&
        typeSource instanceof JSOffsetBasedImplicitElement &&
        ((JSOffsetBasedImplicitElement)typeSource).getType() == JSImplicitElement.Type.Tag) {
      XmlTag tag = PsiTreeUtil.getParentOfType(((JSOffsetBasedImplicitElement)typeSource).getElementAtOffset(), XmlTag.class);

      // Method tags are executed in order until one reports a final match, and the lookup is then
      // marked resolved whether or not one matched.
      for (XmlTag method : tag.findSubTags("method", tag.getNamespace())) {
        if (!execute(method, ResolveState.initial())) break;
      }

      forceResolvedState();
      return;
    }

    boolean statics = false;

    // A reference made through the class itself reads statics, unless the processed expression
    // involves a call or parentheses. For example, Foo.bar reads statics when Foo is the class,
    // but Foo().bar and (Foo).bar read instance members.
    if (JSPsiImplUtils.isTheSameClass(typeSource, jsClass)) {
      JSReferenceExpression evaluateQualifier = evaluateContext.getProcessedExpression();
      if (evaluateQualifier != null) {
        JSExpression placeQualifier = evaluateQualifier.getQualifier();

        if (! (placeQualifier instanceof JSCallExpression) &&
            ! (evaluateQualifier.getParent() instanceof JSCallExpression) &&
            ! (evaluateQualifier.getParent() instanceof JSParenthesizedExpression) &&
            ! (placeQualifier instanceof JSParenthesizedExpression)
           ) {
          statics = true;
        }
      }
    }

    if (type instanceof JSNamedType && ((JSNamedType)type).isStaticOrInstance() == JSContext.STATIC) {
      statics = true;
    }

    getAccessibilityProcessingHandler().setProcessStatics(statics);
    // For static access the qualified class name is recorded as the type name.
    if (statics) setTypeName(jsClass.getQualifiedName());
    // The current flags are saved before the type-context switch so the finally block can put them
    // back.
    final boolean saveSetTypeContext = isTypeContext();
    final boolean saveToProcessMembers = isToProcessMembers();

    if (setTypeContext) {
      setTypeContext(setTypeContext);
      setToProcessMembers(false);
    }
    try {
      // XML & XMLList fix
      if (!resolved.isResolved() && ("XML".equals(typeString) || "XMLList".equals(typeString))) {
        resolved = TypeResolveState.PrefixUnknown;
      }

      // A false result means a declaration ended processing, which makes the lookup final.
      if (!jsClass.processDeclarations(this, ResolveState.initial(), jsClass, place)) {
        forceResolvedState();
      }

      // A non-dynamic ActionScript class is closed, so a member not found in it cannot exist
      // elsewhere. The class is assumed to carry an attribute list.
      if (myEcma) {
        final JSAttributeList attrList = ((JSAttributeListOwner)jsClass).getAttributeList();
        if (attrList == null || !attrList.hasModifier(JSAttributeList.ModifierType.DYNAMIC)) {
          forceResolvedState();
        }
      }
    }
    finally {
      if (setTypeContext) {
        setTypeContext(saveSetTypeContext);
        setToProcessMembers(saveToProcessMembers);
      }
    }
  }

  /**
   * Subclasses can override this to accept class-like elements other than JSClass.
   */
  protected boolean needProcessTypeMembers(final PsiElement element, final PsiElement clazz) {
    return clazz instanceof JSClass;
  }

  @Override
  public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
    // In package-only mode, everything except package wrappers is skipped, and processing
    // continues.
    if (needPackages() && !(element instanceof JSPackageWrapper)) return true;

    // In PrefixUnknown state a named lookup skips functions unless the place's parent is a call.
    if (resolved == TypeResolveState.PrefixUnknown &&
        myName != null &&
        element instanceof JSFunction &&
        !(place.getParent() instanceof JSCallExpression)) {
      return true;
    }

    boolean continueProcessing = super.execute(element, state);

    // In ActionScript any result found makes the lookup final.
    if (myEcma) {
      if (getResult() != null) {
        forceResolvedState();
      }
    }

    return continueProcessing;
  }

  @Override
  public void prefixResolved() {
    // Resolving the qualifier settles the lookup in ECMAScript 4 and TypeScript.
    if (myEcma || myTypeScript) forceResolvedState();
  }

  @Override
  protected void elementIsNotAccessible(PsiElement element) {
    super.elementIsNotAccessible(element);
    // In ECMAScript 4 and TypeScript, an inaccessible element still counts as the resolution, so
    // no other source is searched.
    if (myEcma || myTypeScript) forceResolvedState();
  }

  @Override
  public void setUnknownElement(@NotNull PsiElement element) {
    // XML tokens leave the state unchanged. Any other element sets PrefixUnknown when it is the
    // place's own qualifier, and Unknown otherwise.
    if (!(element instanceof XmlToken)) {
      boolean currentIsNotResolved = isDummyResolve(element, place);
      resolved =  currentIsNotResolved ? TypeResolveState.PrefixUnknown : TypeResolveState.Unknown;
    }
  }

  /**
   * The qualifier of the place is compared with the element, using the call's method expression
   * when the qualifier is a call; only a JSReferenceExpressionImpl place can match.
   */
  private static boolean isDummyResolve(PsiElement element, PsiElement place) {
    if (place instanceof JSReferenceExpressionImpl) {
      JSExpression originalQualifier = BaseJSSymbolProcessor.getOriginalQualifier(((JSReferenceExpressionImpl)place).getResolveQualifier());
      if (originalQualifier instanceof JSCallExpression) originalQualifier = ((JSCallExpression)originalQualifier).getMethodExpression();
      return originalQualifier == element;
    }
    return false;
  }

  /**
   * True for Resolved; for Undefined only in TypeScript or ECMAScript 4; for PrefixUnknown only in
   * ECMAScript 4. Unknown and ResolvedAllowsExtras always return false.
   */
  public boolean noMoreResultsPossible() {
    return resolved == TypeResolveState.Resolved ||
           (resolved == TypeResolveState.Undefined && (myTypeScript || myEcma)) || /* as long as no unknown properties are allowed */
           (resolved == TypeResolveState.PrefixUnknown && myEcma);
  }
}
