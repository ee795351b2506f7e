/*
 * Gathers code-completion variants for a JavaScript reference, object-literal property, JSDoc tag
 * value or destructuring property, and hands them to a JSVariantsProcessorMerger that ranks them.
 * The constructor reads the context once and fixes the modes that later filtering reads: whether
 * partial matches are allowed, whether only types or only properties are wanted, and which
 * namespaces the inherited type info holds. Each candidate symbol then goes through doAdd, which
 * rejects it or sends it to addCompleteMatch or addPartialMatch with a computed priority. Callers
 * read the results from getCurrentResults or getFinalResults. For neighbour references to count,
 * collectReferencesUsedInCurrentScope has to run before those getters, since they call
 * addNeighbourReferences.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.javascript.completion.JSCompletionUtil;
import com.intellij.lang.javascript.completion.JSLookupPriority;
import com.intellij.lang.javascript.completion.JSLookupUtilImpl;
import com.intellij.lang.javascript.completion.JSVariantsProcessorMerger;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSWithStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTagValue;
import com.intellij.lang.javascript.psi.resolve.accessibility.JSPropertyAccessorChecker;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.JSTypeWithOuterGenerics;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.JSNamesValidation;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.javascript.settings.JSApplicationSettings;
import com.intellij.lang.javascript.validation.fixes.TypeScriptImplementMemberUtil;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.QualifiedName;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class that could fill completion list with variants or collect references
 */
public class VariantsProcessor extends BaseJSSymbolProcessor implements JSCompletionProcessor {

  /**
   * Qualified names of references found near the completion point by
   * collectReferencesUsedInCurrentScope; addNeighbourReferences forwards them to the merger.
   */
  private final Set<JSQualifiedName> myNeighbourReferences = new THashSet<>();
  /**
   * Lookup strings already delivered, from addPushedVariants or populateCompletionList; doAdd
   * skips any element whose name is in this set.
   */
  private final Set<String> myPopulatedResultsNames = new THashSet<>();

  /**
   * Set at the end of the constructor from whether the type info has an explicit namespace; it
   * only affects the priority of partial matches.
   */
  private final boolean hasSomeSmartnessAvailable;
  /**
   * When true, doAdd drops every candidate that isPropertyCandidate rejects.
   */
  private final boolean myProcessOnlyProperties;
  /**
   * True for type contexts and JSDoc tag values; it turns private members into partial matches and
   * changes how getPriority ranks the global context.
   */
  private final boolean myProcessOnlyTypes;

  private final JSCompletionPlaceFilter myPlaceFilter;
  /**
   * Name of the parameter that the completed argument binds to; getPriority favours a candidate
   * with exactly this name.
   */
  @Nullable private final String myReferencedParameterName;
  /**
   * The element from the original file that corresponds to the completion context; doAdd uses it
   * to skip the symbol being typed and to check property access.
   */
  @Nullable private final PsiElement myOriginalElement;
  /**
   * Fixed once by initContextIsPropertyOfConstructorParameter and read by the anonymous JSTypeInfo
   * in createTypeInfo.
   */
  private final boolean myContextIsPropertyOfConstructorParameter;
  private final PrefixMatcher myPrefixMatcher;
  @NotNull
  private final JSVariantsProcessorMerger myVariantsProcessorMerger;

  public VariantsProcessor(@NotNull final PsiFile targetFile,
                           @NotNull final PsiElement context,
                           final boolean forcedOnlyTypeBased,
                           @NotNull CompletionParameters parameters,
                           @NotNull CompletionResultSet resultSet) {
    super(targetFile.getOriginalFile(), context);
    myContextIsPropertyOfConstructorParameter = initContextIsPropertyOfConstructorParameter(context);
    myPrefixMatcher = resultSet.getPrefixMatcher();
    int limit = JSCompletionUtil.getCompletionLimit();
    boolean isExtendedCompletion = parameters.isExtendedCompletion();
    // The filter keeps an element only if a lookup element will be created for its priority and
    // the element fits myContext; the last argument is the negation of the extended-completion
    // flag.
    myVariantsProcessorMerger = new JSVariantsProcessorMerger(context,
                                                              (element, priority) -> {
                                                                if (!JSLookupUtilImpl.willCreateLookupElement(priority)) return false;
                                                                if (!JSLookupUtilImpl.matchElementWithContext(element, myContext)) return false;
                                                                return true;
                                                              },
                                                              limit,
                                                              !isExtendedCompletion);

    // The enclosing class, if any, decides below whether this/super completion may add partial
    // matches.
    final JSClass jsClass = PsiTreeUtil.getParentOfType(context, JSClass.class);

    boolean processOnlyTypes = false;

    // Stays null when the target file is its own original; otherwise it holds the original file's
    // virtual file.
    myCurrentFile = targetFile.getOriginalFile() == targetFile ?
                    null :
                    targetFile.getOriginalFile().getVirtualFile();

    // Forced type-based completion, or the type-based-only setting without extended completion,
    // keeps only complete matches.
    if (forcedOnlyTypeBased ||
        (JSApplicationSettings.getInstance().isOnlyTypeBasedCompletion() &&
         !isExtendedCompletion)) {
      forceSetAddOnlyCompleteMatches();
    }

    String referencedParameterName = null;

    if (context instanceof JSReferenceExpression) {
      JSReferenceExpression refExpr = ((JSReferenceExpression)context);
      PsiElement parent = refExpr.getParent();
      // When the reference is a call argument, the matched parameter's name is kept so that a
      // same-named variant ranks higher.
      if (parent instanceof JSArgumentList) {
        JSParameterItem parameter = JSResolveUtil.findParameterForUsedArgument(refExpr, (JSArgumentList)parent);
        if (parameter != null) {
          referencedParameterName = parameter.getName();
        }
      }

      JSExpression qualifier = refExpr.getQualifier();

      if (qualifier != null) {
        // A this or super qualifier keeps only complete matches inside a class or an MXML tag
        // type; only this also seeds the type info from its resolved context.
        if (qualifier instanceof JSThisExpression || qualifier instanceof JSSuperExpression) {
          if (qualifier instanceof JSThisExpression) {
            JSNamespace ns = JSContextResolver.resolveContext(qualifier);
            updateTypeInfoFromThis(ns);
          }

          if (jsClass != null) {
            forceSetAddOnlyCompleteMatches();
            // Forces complete-only just above, then lets a dynamic class reopen partial results.
            updateCanUseOnlyCompleteMatches(jsClass);
          } else if (JSResolveUtil.getTypeFromTagNameInMxml(myTargetFile.getContext()) != null) {
            forceSetAddOnlyCompleteMatches();
          }
        }

        // Qualifier types are evaluated against the original-file qualifier;
        // CompletionTypeProcessor adds their hierarchies to the type info and records whether
        // every namespace came from a strict source.
        JSExpression originalQualifier = getOriginalQualifier(qualifier);
        CompletionTypeProcessor processor = new CompletionTypeProcessor(originalQualifier);
        processor.evaluateQualifier(qualifier, originalQualifier);
        if (processor.isStrictlyTyped()) {
          forceSetAddOnlyCompleteMatches();
        }
      }
      else if (JSResolveUtil.isExprInTypeContext(refExpr) ||
               (ecmal4 && JSResolveUtil.isInPlaceWhereTypeCanBeDuringCompletion(refExpr))) {
        forceSetAddOnlyCompleteMatches();
        processOnlyTypes = true;

        addPackageScope(jsClass, refExpr);
      } else {
        // An unqualified name outside any with statement keeps only complete matches; inside one,
        // partial matches stay allowed.
        if (PsiTreeUtil.getParentOfType(context, JSWithStatement.class) == null){
          forceSetAddOnlyCompleteMatches();
        }
      }
    } else if (context instanceof JSProperty) {
      // The cast expects the property's parent to be an object literal.
      JSObjectLiteralExpression objLiteral = (JSObjectLiteralExpression)context.getParent();
      JSType expectedType = TypeScriptImplementMemberUtil.filterExpectedTypeForImplement(JSDialectSpecificHandlersFactory.findExpectedType(
        objLiteral));
      JSRecordType recordType = JSVariantRecordTypeConverter.getTypeAsRecord(expectedType, context);

      // An expected type that converts to a record contributes its members and keeps only complete
      // matches; otherwise a named expected type with a qualified name is added as a type.
      if (recordType != null) {
        myTypeInfo.addRecordType(recordType);
        forceSetAddOnlyCompleteMatches();
      } else if (expectedType instanceof JSNamedType) {
        String qName = JSTypeUtils.getQualifiedNameMatchingType(expectedType, true);
        if (qName != null) {
          myTypeInfo.addType((JSNamedType)expectedType, true);
        }
      }

      // The call around the literal can also name a namespace, whose hierarchy is added too.
      JSNamespace guessedNs = guessNamespaceFromProperty((JSProperty)context);
      if (guessedNs != null) {
        addTypeHierarchy(guessedNs);
      }
    } else if (context instanceof JSDocTagValue) {
      processOnlyTypes = true;
    } else if (context instanceof JSDestructuringProperty) {
      PsiElement parent = context.getParent();
      // For destructuring, the types of the parent pattern feed the type info.
      JSTypeEvaluator.evaluateExpressionOrElementTypes(myTargetFile, new CompletionTypeProcessor(parent), parent);
    }

    myProcessOnlyTypes = processOnlyTypes;
    myPlaceFilter = JSCompletionPlaceFilter.forPlace(context);
    // && binds tighter than ||, so every destructuring property counts, but a JSProperty counts
    // only when it is not a property of a constructor parameter.
    myProcessOnlyProperties = context instanceof JSProperty && !myContextIsPropertyOfConstructorParameter || context instanceof JSDestructuringProperty;

    // The base object type is added only when some type was processed, the context is neither
    // property-only nor a constructor-parameter property, and the context is not global.
    if (myTypeInfo.typeWasProcessed() &&
        !myContextIsPropertyOfConstructorParameter &&
        !myProcessOnlyProperties &&
        !myTypeInfo.isGlobalContext()
       ) {
      myTypeInfo.addBaseObjectType();
    }

    hasSomeSmartnessAvailable = myTypeInfo.hasExplicitNamespace();
    myOriginalElement = CompletionUtil.getOriginalElement(context);
    myReferencedParameterName = referencedParameterName;

    // Runs last, once the modes and the type info are fixed.
    initCheckFileLevelAccess();
  }

  /**
   * True only for a property in an object literal passed straight to a call whose callee is a
   * reference, as in foo({a: 1}).
   */
  private static boolean initContextIsPropertyOfConstructorParameter(PsiElement context) {
    if (!(context instanceof JSProperty)) return false;
    // Assumes the property has a parent; a JSProperty sits in an object literal, so the
    // grandparent is what holds the literal.
    PsiElement argList = context.getParent().getParent();
    if (!(argList instanceof JSArgumentList)) return false;
    PsiElement callExpr = argList.getParent();
    if (!(callExpr instanceof JSCallExpression)) return false;
    JSExpression methodExpression = ((JSCallExpression)callExpr).getMethodExpression();
    return methodExpression instanceof JSReferenceExpression;
  }

  @Override
  @NotNull
  protected JSTypeInfo createTypeInfo(@NotNull JSTypeInfo.GlobalStatusHint globalStatusHint) {
    // For a constructor-parameter property, each incoming namespace is replaced by one whose name
    // joins "options" with the namespace's name. When the argument matches a named parameter, a
    // second namespace that also joins that parameter's name is added before it.
    return new JSTypeInfo(globalStatusHint) {
      @Override
      public void addNamespace(@NotNull JSNamespace namespace, boolean isTopClassInHierarchy) {
        if (myContextIsPropertyOfConstructorParameter) {
          JSQualifiedName qualifiedName = namespace.getQualifiedName();
          qualifiedName = JSQualifiedNameImpl.create("options", qualifiedName);
          namespace = JSNamedTypeFactory
          .createNamespace(qualifiedName, namespace.getJSContext(), myContext, namespace.isSourceStrict());

          // myContext is the property, its parent is the object literal, and the literal's parent
          // is the argument list.
          PsiElement parent = myContext.getParent();
          if (parent instanceof JSExpression) {
            PsiElement grandParent = parent.getParent();
            if (grandParent instanceof JSArgumentList) {
              JSParameterItem matchedParameter = JSResolveUtil.findParameterForUsedArgument((JSExpression)parent, (JSArgumentList)grandParent);
              if (matchedParameter != null && matchedParameter.getName() != null) {
                qualifiedName = JSQualifiedNameImpl.create(matchedParameter.getName(), qualifiedName);
                JSNamespace paramNs = JSNamedTypeFactory
                  .createNamespace(qualifiedName, namespace.getJSContext(), matchedParameter instanceof PsiElement ? (PsiElement)matchedParameter : null, namespace.isSourceStrict());
                super.addNamespace(paramNs, isTopClassInHierarchy);
              }
            }
          }
        }
        super.addNamespace(namespace, isTopClassInHierarchy);
      }
    };
  }

  /**
   * A class with the dynamic modifier may hold members that are not declared, so partial results
   * are allowed again.
   */
  private void updateCanUseOnlyCompleteMatches(final JSClass jsClass) {
    JSAttributeList attributeList = jsClass != null ? jsClass.getAttributeList() : null;
    if (attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.DYNAMIC)) {
      allowPartialResults();
    }
  }

  public void addPushedVariants(@NotNull Set<String> pushedVariants) {
    myPopulatedResultsNames.addAll(pushedVariants);
  }

  /**
   * With keepOverloads false, the shared name set doubles as the visited set, so only the first
   * element for each lookup string is added. With keepOverloads true, a fresh set is used, so two
   * overloads named foo in one batch are both added and the names are merged only after the loop.
   */
  public void populateCompletionList(final Collection<? extends LookupElement> resultsAsObjects, boolean keepOverloads, @NotNull CompletionResultSet resultSet) {
    // A null batch is ignored.
    if (resultsAsObjects == null) return;
    Collection<String> visited = keepOverloads ? new HashSet<>() : myPopulatedResultsNames;
    for (LookupElement o : resultsAsObjects) {
      final String text = o.getLookupString();
      if (!myPopulatedResultsNames.contains(text)){
        visited.add(text);
        resultSet.addElement(o);
      }
    }
    if (keepOverloads) myPopulatedResultsNames.addAll(visited);
  }

  /**
   * Walks the nearest execution scope around the reference and records the names of the other
   * references whose qualifier status equals qualified.
   */
  public void collectReferencesUsedInCurrentScope(final PsiElement reference, final boolean qualified) {
    final JSExecutionScope scope = PsiTreeUtil.getParentOfType(reference, JSExecutionScope.class);

    // The reference must sit inside an execution scope; the assert message names the file.
    assert scope != null : reference.getContainingFile().getName();

    new JSRecursiveElementVisitor() {
      @Override
      public void visitJSReferenceExpression(JSReferenceExpression node) {
        if(node != reference && (node.getQualifier() != null) == qualified) {
          final JSQualifiedName name = JSSymbolUtil.getAccurateReferenceName(node);
          if (name != null) {
            myNeighbourReferences.add(name);
          }
        }
        // Calling super keeps the walk going into nested parts, such as qualifiers.
        super.visitJSReferenceExpression(node);
      }

      // The empty bodies stop the walk at nested function declarations and expressions, so
      // references inside them are not collected.
      @Override
      public void visitJSFunctionDeclaration(@NotNull JSFunction node) {
      }

      @Override
      public void visitJSFunctionExpression(@NotNull JSFunctionExpression node) {
      }
    }.visitElement(scope);
  }

  @Override
  protected boolean isStrictTypingPossible(PsiElement source, @NotNull JSType type) {
    // A type from a strict source is checked as if written explicitly, by swapping in the
    // explicit-type marker element.
    if (type.getSource().isStrict()) {
      source = JSTypeEvaluator.EXPLICIT_TYPE_MARKER_ELEMENT;
    }
    return super.isStrictTypingPossible(source, type);
  }

  @NotNull
  @Override
  protected List<JSNamespace> addGenericArgumentsForParentClasses(@NotNull final JSNamespace namespace,
                                                                  @NotNull List<JSNamespace> parentClasses) {
    // Parent classes are wrapped only when the namespace carries non-empty generic arguments;
    // otherwise the list is returned unchanged.
    JSTypeSubstitutor genericArguments = JSTypeWithOuterGenerics.getGenericArguments(namespace);

    if (genericArguments != null && !genericArguments.isEmpty()) {
      return ContainerUtil.map(parentClasses, parentClassObject -> {
        final JSNamespace parentClass = parentClassObject;
        final JSQualifiedName parentClassQName = parentClass.getQualifiedName();
        assert parentClassQName != null;

        final JSQualifiedName namespaceQName = namespace.getQualifiedName();
        assert namespaceQName != null;

        // Maps the namespace's generic arguments up the hierarchy to this parent class, so
        // inherited members show substituted types.
        final JSTypeSubstitutor parentClassTypeSubstitutor =
          JSGenericTypesEvaluatorBase.applyTypeSubstitutorUpToParentClass(namespaceQName.getQualifiedName(),
                                                                          parentClassQName.getQualifiedName(),
                                                                          myContext,
                                                                          genericArguments);

        return new JSTypeWithOuterGenerics(parentClass, parentClassTypeSubstitutor);
      });
    }
    return parentClasses;
  }

  public void addNeighbourReferences(final boolean onlyApplyPriority) {
    for(JSQualifiedName neighbourReference:myNeighbourReferences) {
      // A neighbour reference such as a.b is forwarded only if its parent a matches a static
      // namespace in the type info.
      if (!myTypeInfo.hasMatchedNamespace(neighbourReference.getParent(), JSContext.STATIC)) {
        continue;
      }
      myVariantsProcessorMerger.addNeighbourReference(neighbourReference, onlyApplyPriority);
    }
  }

  /**
   * Applies only neighbour priorities before returning the merger's values, so it can be called
   * while collection is still going on.
   */
  @NotNull
  public Collection<LookupElement> getCurrentResults() {
    postProcessElements(true);
    return myVariantsProcessorMerger.values();
  }

  public void postProcessElements(boolean onlyApplyPriority) {
    addNeighbourReferences(onlyApplyPriority);
  }

  /**
   * Adds record-type members, then passes false to the neighbour step, then returns the merger's
   * values.
   */
  @NotNull
  public Collection<LookupElement> getFinalResults() {
    addElementsFromRecordTypes();
    postProcessElements(false);
    return myVariantsProcessorMerger.values();
  }

  private void addElementsFromRecordTypes() {
    // Skips the loop when no record types were gathered, for example when no expected type
    // converted to a record.
    if (myTypeInfo.getRecordTypes().isEmpty()) return;
    for (JSRecordType recordType : myTypeInfo.getRecordTypes()) {
      myVariantsProcessorMerger.addRecordTypeElements(recordType, myTargetFile, myContext);
    }
  }

  @Override
  public String getRequiredName() {
    // No single name is required; doAdd filters by the prefix matcher instead.
    return null;
  }

  @Override
  public boolean doAdd(@NotNull JSPsiElementBase element) {
    return doAdd(element, null);
  }

  /**
   * Runs the cheap name, prefix and place filters first, then checks identity, duplicates,
   * acceptability and access, then works out a match type. Each rejection returns true, the same
   * value as the fall-through at the end; only the merger's addResult can return anything else.
   */
  public boolean doAdd(@NotNull JSPsiElementBase element, @Nullable JSTypeSubstitutor typeSubstitutor) {
    // Lets a cancelled completion stop between candidates.
    ProgressManager.checkCanceled();

    final String name = element.getName();
    if (name == null || !JSNamesValidation.isUnqualifiedType(name) || !myPrefixMatcher.prefixMatches(name) || !myPlaceFilter.isAcceptable(element)) {
      return true;
    }

    JSAttributeList.AccessType accessType = element.getAccessType();

    // The element being typed is never offered as its own completion.
    if (isOriginalElement(element)) return true;
    if (myPopulatedResultsNames.contains(name)) return true;
    if (isAcceptable(element) != null) return true;
    if (JSPropertyAccessorChecker.getPropertyAccessError(myOriginalElement, element, true) != null) return true;

    final boolean isClassMember = element.getContext() instanceof JSClass;
    // Constructors of classes are not offered as members.
    if (isClassMember && JSResolveUtil.isConstructorFunction(element)) return true;

    if (element instanceof JSProperty) {
      // Skip properties whose doc comment carries a constructs tag
      final JSDocComment comment = JSStubBasedPsiTreeUtil.findDocComment(element);

      // A property whose doc comment has a constructs tag is skipped.
      if (comment != null && comment.hasConstructsTag()) return true;
    }

    // Private class members are dropped here, before a match type is computed.
    if (isClassMember && accessType == JSAttributeList.AccessType.PRIVATE) return true;
    if (myProcessOnlyProperties && !isPropertyCandidate(element)) return true;

    // -1 means no hierarchy level yet; calcMatchType fills both refs.
    Ref<Integer> typeHierarchyLevel = new Ref<>(-1);
    Ref<Boolean> isAccessible = Ref.create(true);

    final BaseJSSymbolProcessor.MatchType matchType = calcMatchType(element, accessType, typeHierarchyLevel, isAccessible);
    // An inaccessible class is dropped outright, whatever its match type.
    if (element instanceof JSClass && !isAccessible.get()) {
      return true;
    }

    // A non-partial match that is accessible goes to addCompleteMatch when it is complete or
    // with-context, and any other non-partial type falls through to return true. Partial matches,
    // and complete ones that are not accessible, go to the partial path.
    if ((matchType != BaseJSSymbolProcessor.MatchType.PARTIAL) && (isAccessible.get() || !isCompleteOrWithContextMatchType(matchType)) ) {
      if (isCompleteOrWithContextMatchType(matchType)) {
        return addCompleteMatch(element, name, matchType, typeHierarchyLevel.get(), typeSubstitutor);
      }
    } else {
      // Private sharp items are offered as partial matches only when that access is allowed.
      if (!myPrivateSharpFieldAccess && JSUtils.isPrivateSharpItem(element)) return true;

      return addPartialMatch(element, name);
    }
    return true;
  }

  protected boolean isOriginalElement(@NotNull JSPsiElementBase element) {
    if (element.isEquivalentTo(myOriginalElement)) return true;
    // Completing x in an assignment such as x = 1 also skips the definition expression that wraps
    // the reference.
    if (myOriginalElement instanceof JSReferenceExpression) {
      final PsiElement parent = myOriginalElement.getParent();
      if (parent instanceof JSDefinitionExpression && element.isEquivalentTo(parent)) return true;
    }
    return false;
  }

  public boolean isPropertyCandidate(@NotNull JSPsiElementBase element) {
    // Implicit properties, definition expressions, object-literal properties and members of
    // TypeScript interfaces count as properties.
    if (element instanceof JSImplicitElement && ((JSImplicitElement)element).getType() == JSImplicitElement.Type.Property) {
      return true;
    }

    if (element instanceof JSDefinitionExpression) return true;
    if (element instanceof JSProperty) return true;

    return element instanceof TypeScriptTypeMember &&
           JSUtils.getMemberContainingClass(element) instanceof TypeScriptInterface;
  }

  @NotNull
  private BaseJSSymbolProcessor.MatchType calcMatchType(@NotNull JSPsiElementBase element,
                                                @NotNull JSAttributeList.AccessType accessType,
                                                @NotNull Ref<Integer> typeHierarchyLevel,
                                                @NotNull Ref<Boolean> isAccessible) {
    // Starts from the qualified-item check, which also sets the hierarchy level and accessibility,
    // then applies at most one downgrade to PARTIAL.
    BaseJSSymbolProcessor.MatchType matchType = isAcceptableQualifiedItem(element, typeHierarchyLevel, isAccessible);

    // Private members in a types-only context are downgraded first.
    if ((accessType == JSAttributeList.AccessType.PRIVATE) && myProcessOnlyTypes) {
      matchType = BaseJSSymbolProcessor.MatchType.PARTIAL;
    } else if (isCompleteOrWithContextMatchType(matchType) && myPlaceFilter.isPartialResult(element)) {
      matchType = BaseJSSymbolProcessor.MatchType.PARTIAL;
    } else if (matchType == BaseJSSymbolProcessor.MatchType.COMPLETE &&
               typeHierarchyLevel.get() > 0 && !isAccessible.get()) {
      matchType = BaseJSSymbolProcessor.MatchType.PARTIAL;
    }

    return matchType;
  }

  @NotNull
  @Override
  protected JSAttributeList.AccessType getElementAccessType(@NotNull JSPsiElementBase element) {
    final boolean seemsToBePrivateSymbol = JSVisibilityUtil.seemsToBePrivateSymbol(element.getName());
    // A package-local element whose name looks private is treated as private, which drops it in
    // doAdd when it is a class member.
    if (seemsToBePrivateSymbol && element.getAccessType() == JSAttributeList.AccessType.PACKAGE_LOCAL) {
      return JSAttributeList.AccessType.PRIVATE;
    }

    return super.getElementAccessType(element);
  }

  @Nullable
  private static JSNamespace guessNamespaceFromProperty(@NotNull JSProperty element) {
    PsiElement grandParent = element.getParent().getParent();
    if (grandParent instanceof JSArgumentList &&
        grandParent.getParent() instanceof JSCallExpression) {
      JSExpression methodExpr = ((JSCallExpression)grandParent.getParent()).getMethodExpression();

      if (methodExpr instanceof JSReferenceExpression) {
        List<String> names = new ArrayList<>(3);
        String method;
        // When the call has a literal or expression argument, its unquoted text names the
        // namespace; otherwise the callee text is used, so ns.create gives the components ns and
        // create.
        JSElement qualifyingExpression = JSSymbolUtil.getFirstLiteralOrExprArg((JSArgumentList)grandParent);

        if (qualifyingExpression != null) {
          method = StringUtil.unquoteString(qualifyingExpression.getText());
        } else {
          method = methodExpr.getText();
        }

        // Text that is still quoted becomes one component; anything else is split on dots.
        QualifiedName qName = StringUtil.isQuotedString(method) ? QualifiedName.fromComponents(method) : QualifiedName.fromDottedString(method);
        names.addAll(qName.getComponents());

        return JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromComponents(names), JSContext.UNKNOWN, element, false);
      }
    }
    return null;
  }

  private boolean addCompleteMatch(@NotNull PsiElement element, @Nullable final String name,
                                   @NotNull final BaseJSSymbolProcessor.MatchType matchType,
                                   int nestingLevel, @Nullable JSTypeSubstitutor typeSubstitutor) {
    if (name == null) return true;

    // Elements that the place filter ranks lower count as one level deeper.
    if (element instanceof JSPsiElementBase && myPlaceFilter.isLoweredPriority((JSPsiElementBase)element)) nestingLevel++;

    JSLookupPriority priority = getPriority(name, matchType, nestingLevel);
    return myVariantsProcessorMerger.addResult(element, name, priority, matchType, typeSubstitutor);
  }

  private JSLookupPriority getPriority(@NotNull String name, @NotNull MatchType matchType, int nestingLevel) {
    if (myTypeInfo.isGlobalContext()) {
      // The added 5 only takes effect when the context is global and only types are processed;
      // there, level 1 becomes 6.
      nestingLevel += 5;
    }
    // A global context that is not types-only gets the same fixed priority as a partial match.
    return myTypeInfo.isGlobalContext() && !myProcessOnlyTypes
           ? JSLookupPriority.getLookupPriority(MatchType.PARTIAL, false, false)
           : JSLookupPriority.getSameTypeValue(name.equals(myReferencedParameterName), matchType, nestingLevel);
  }

  private boolean addPartialMatch(@NotNull PsiElement element, @Nullable final String name) {
    // Partial matches are dropped while complete-only mode is on; that mode may be switched on
    // after the constructor, by CompletionTypeProcessor.
    if (name == null || addOnlyCompleteMatches()) return true;

    final boolean fromRelevantFileOrDirectory = isFromRelevantFileOrDirectory();
    // The rank depends on whether the element comes from a relevant file or directory and on
    // whether an explicit namespace was known.
    final JSLookupPriority priority = JSLookupPriority.getLookupPriority(
        null,
        fromRelevantFileOrDirectory,
        hasSomeSmartnessAvailable
    );

    return myVariantsProcessorMerger.addResult(element, name, priority, BaseJSSymbolProcessor.MatchType.PARTIAL, null);
  }

  @Override
  @NotNull
  public PsiFile getTargetFile() {
    return myTargetFile;
  }

  @Override
  @NotNull
  public PrefixMatcher getPrefixMatcher() {
    return myPrefixMatcher;
  }

  /**
   * Evaluates qualifier or pattern types for the constructor. It adds each resolved namespace's
   * hierarchy and tracks strictness as a ThreeState that starts UNSURE and, once NO, stays NO.
   */
  private class CompletionTypeProcessor extends JSTypeProcessorBase {
    private ThreeState strictlyTyped = ThreeState.UNSURE;
    @Nullable private final PsiElement myOriginalQualifier;

    CompletionTypeProcessor(@Nullable PsiElement qualifier) {
      myOriginalQualifier = qualifier;
    }

    private boolean isStrictlyTyped() {
      // Strict only when some namespace set the state and every one so far was strict.
      return strictlyTyped != ThreeState.UNSURE && strictlyTyped.toBoolean();
    }

    @Override
    public void processNamespace(@NotNull JSNamespace namespace, @NotNull JSEvaluateContext context, final PsiElement source) {
      // Namespaces already processed in this evaluation, and those whose expanded processing
      // stops, are skipped.
      if (context.ensureProcessed(namespace) || !JSTypeUtils.processExpandedType(this, namespace, context, source)) {
        return;
      }

      if (namespace.getQualifiedName() == null) return;

      boolean isExportNamespace = CommonJSUtil.isExportNamespace(namespace);
      // The namespace is recreated with strict flags before its hierarchy is added.
      JSNamespace ns = JSNamedTypeFactory.createNamespace(namespace.getQualifiedName(),
                                                          namespace.getJSContext(),
                                                          namespace.getSource().getSourceElement(),
                                                          true, true, namespace.isLocal());
      addTypeHierarchy(ns);

      // A first strict namespace sets YES, a later non-strict one sets NO, and a strict one after
      // that leaves NO.
      if (strictlyTyped != ThreeState.NO) {
        strictlyTyped = ThreeState.fromBoolean(namespace.isSourceStrict() || isExportNamespace);
      }
    }

    @Override
    public void process(@NotNull final JSType type, @NotNull final JSEvaluateContext evaluateContext, final PsiElement source) {
      // Each expanded candidate is processed first, then the type itself, and finally the full
      // qualifier is added as a namespace for the type.
      JSTypeUtils.processExpandedType(candidate -> {
        processCandidate(candidate, evaluateContext, source);
        return true;
      }, type, false, true, false);
      processCandidate(type, evaluateContext, source);
      addFullQualifierAsNamespace(myOriginalQualifier, type);
    }

    @Override
    public void processResolvedElement(@NotNull PsiElement element, @NotNull JSEvaluationResultContext evaluateContext) {
      // Resolving the qualifier to a class keeps only complete matches.
      if (element instanceof JSClass) {
        setAddOnlyCompleteMatches();
      }
      super.processResolvedElement(element, evaluateContext);
    }

    @Override
    protected void applyTypeToState(JSType type, PsiElement source) {
      super.applyTypeToState(type, source);

      // A record type from a strict source keeps only complete matches, and it never changes the
      // strictness state.
      if (type instanceof JSRecordType) {
        if (type.getSource().isStrict()) {
          setAddOnlyCompleteMatches();
        }
        return;
      }
      JSNamespace namespace = JSTypeUtils.getNamespaceMatchingType(type, true);

      // Only types that map to a named namespace update the strictness state.
      if (namespace == null || namespace.getQualifiedName() == null) return;
      if (strictlyTyped != ThreeState.NO) {
        strictlyTyped = ThreeState.fromBoolean(isStrictTypingPossible(source, type));
      }
    }

    @Override
    protected boolean isMakeAddedNamespaceStrict() {
      // Namespaces added by this processor are always made strict.
      return true;
    }
  }
}
