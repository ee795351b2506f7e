/*
 * Collects the declarations that match one name during reference resolution, keeping for each
 * stored element a status entry at the same index that records its import element, whether it is a
 * complete match, any problem key and any generics substitutor. addResult decides, element by
 * element, whether to store it and whether the tree walk should go on; this covers getter/setter
 * pairs and computed property keys. getFilteredResults then turns the stored elements into
 * JSResolveResultForSymbolProcessor objects. It prefers clean complete entries, expands ES6
 * import/export specifiers, merges temporary computed-property members, removes duplicates and
 * narrows overloads by the call's arguments. ActionScript qualified names get an extra check,
 * using a nested sink, that an import exists.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptLiteralKeyUtil;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.ecmascript6.types.JSTypeSignatureChooser;
import com.intellij.lang.javascript.findUsages.JSReadWriteAccessDetector;
import com.intellij.lang.javascript.psi.JSCallLikeExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptImplicitMemberForComputedPropertyImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptImplicitOverloadedAliasElement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptImplicitMemberForComputedProperty;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.validation.UnusedImportsUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.SmartList;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ResolveResultSink extends ResultSink {
  private static final Logger LOG = Logger.getInstance(ResolveResultSink.class);

  /**
   * Name every accepted element must carry; it is also compared with literal computed keys and
   * with "default" for default exports.
   */
  private final String myName;
  /**
   * When true, getFilteredResults skips overload filtering against the surrounding call.
   */
  private final boolean myIncomplete;
  /**
   * When true, addResult stores every element without accessor or computed-name checks and always
   * asks the walk to continue; overload filtering is skipped as well.
   */
  private final boolean myAcceptAllResults;

  /**
   * Elements already passed to addCandidateResult, so the same candidate is not stored twice;
   * created on first use.
   */
  @Nullable
  private Set<PsiElement> myCandidateResults;

  /**
   * One entry per element in myResults, at the same index. It is created by the first doAddResult
   * or addCandidateResult, and every removal in addResult removes from both lists so the indexes
   * keep matching.
   */
  private List<JSSinkResolveStatus> myResolveStatus;

  public ResolveResultSink(@Nullable PsiElement place, @NotNull String name) {
    this(place, name, false);
  }

  public ResolveResultSink(@Nullable PsiElement place, @NotNull String name, final boolean acceptAllResults) {
    this(place, name, acceptAllResults, false);
  }

  /**
   * place may be null; accessor handling and overload filtering are then skipped, because both
   * need the reference being resolved.
   */
  public ResolveResultSink(@Nullable PsiElement place, @NotNull String name, final boolean acceptAllResults, boolean incomplete) {
    super(place);
    myName = name;
    myAcceptAllResults = acceptAllResults;
    myIncomplete = incomplete;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public PsiElement getResult() {
    PsiElement completeResult = getCompleteResult();
    if (completeResult != null) return completeResult;
    return ContainerUtil.getFirstItem(myResults);
  }

  @Nullable
  public PsiElement getCompleteResult() {
    // Null means nothing has been stored yet; myResolveStatus is then still null too, so the
    // assertion below is not reached.
    if (myResults == null) return null;

    LOG.assertTrue(myResults.size() == myResolveStatus.size(), myResults.size() + " != " + myResolveStatus.size());
    for(int i = 0; i < myResults.size();++i) {
      if (myResolveStatus.get(i).myIsComplete) {
        return myResults.get(i);
      }
    }
    return null;
  }

  @Nullable
  public JSResolveResult getCandidateResult() {
    if (myResults == null) return null;
    
    LOG.assertTrue(myResults.size() == myResolveStatus.size(), myResults.size() + " != " + myResolveStatus.size());
    for(int i = 0; i < myResults.size();++i) {
      if (!myResolveStatus.get(i).myIsComplete) {
        return new JSResolveResult(myResults.get(i), null, myResolveStatus.get(i).getResolveProblem());
      }
    }
    return null;
  }

  @Override
  public List<PsiElement> getResults() {
    if (myResults == null) return null;
    LOG.assertTrue(myResults.size() == myResolveStatus.size(), myResults.size() + " != " + myResolveStatus.size());
    boolean hasCandidateResult = false;
    boolean hasCompleteResult = false;

    for(int i = 0; i < myResults.size();++i) {
      if (myResolveStatus.get(i).myIsComplete) hasCompleteResult = true;
      else hasCandidateResult = true;
    }

    List<PsiElement> results = myResults;
    if (hasCompleteResult && hasCandidateResult) {
      results = new SmartList<>();
      for(int i = 0; i < myResults.size();++i) {
        if (myResolveStatus.get(i).myIsComplete) {
          results.add(myResults.get(i));
        }
      }
    }
    return results;
  }

  @Override
  public boolean accepts(final PsiElement element) {
    if (element instanceof PsiNamedElement) {
      String name = ResolveProcessor.getName(element);
      if (!myName.equals(name) && (name != null || !isAcceptableForComputedPropertyName(element))) return false;
    }

    // Specifiers are compared by the name they refer to, not by a local alias.
    if (element instanceof ES6ImportExportSpecifier && !myName.equals(((ES6ImportExportSpecifier)element).getReferenceName())) {
      return false;
    }
    // An export default assignment can only match the name "default".
    if (element instanceof ES6ExportDefaultAssignment && !myName.equals("default")) return false;

    return super.accepts(element);
  }

  @Contract("null -> false")
  public static boolean isAcceptableForComputedPropertyName(@Nullable PsiElement element) {
    if (!(element instanceof JSComputedPropertyNameOwner)) {
      return false;
    }

    ES6ComputedName computedPropertyName = ((JSComputedPropertyNameOwner)element).getComputedPropertyName();
    return computedPropertyName != null && computedPropertyName.getExpressionAsPropertyName() == null;
  }

  /**
   * Compares the literal type of a computed key with myName. A string literal gives YES or NO by
   * its text; a number literal gives YES or NO by its string form, so key [1] matches name "1". A
   * missing key or any other type gives UNSURE.
   */
  private ThreeState isAccurateComputedNameMatch(@Nullable PsiElement element) {
    if (!(element instanceof JSComputedPropertyNameOwner)) {
      return ThreeState.UNSURE;
    }

    ES6ComputedName computedPropertyName = ((JSComputedPropertyNameOwner)element).getComputedPropertyName();
    if (computedPropertyName == null) return ThreeState.UNSURE;

    JSType type = TypeScriptLiteralKeyUtil.getTypeForComputedPropExpression(computedPropertyName);

    if (type instanceof JSStringLiteralTypeImpl) {
      String literal = ((JSStringLiteralTypeImpl)type).getLiteral();
      if (myName.equals(literal)) {
        return ThreeState.YES;
      }
      else {
        return ThreeState.NO;
      }
    }
    else if (type instanceof JSNumberLiteralTypeImpl) {
      String string = ((JSNumberLiteralTypeImpl)type).getValueAsString();
      if (myName.equals(string)) {
        return ThreeState.YES;
      }
      else {
        return ThreeState.NO;
      }
    }

    return ThreeState.UNSURE;
  }

  @Override
  public boolean addResult(@Nullable final PsiElement element,
                           @Nullable final ResolveState state,
                           @Nullable final PsiElement placeTopParent) {
    if (myAcceptAllResults) {
      doAddResult(element, state, placeTopParent);
      return true;
    }
    // Calls the superclass's getResults, bypassing this class's override, so candidate entries are
    // counted as well.
    final List<PsiElement> results = super.getResults();
    int previousResultsSize = results != null ? results.size() : 0;
    boolean stopProcessing = true;
    PsiElement elementForPropertyProcessing = element;

    // A property initialized with a function is examined through that function, so the accessor
    // rules below apply to it too; if there is no such function, the instanceof check fails.
    if (element instanceof JSProperty) {
      elementForPropertyProcessing = ((JSProperty) element).tryGetFunctionInitializer();
    }

    if (place != null && elementForPropertyProcessing instanceof JSFunction) {
      JSFunction fun = (JSFunction)elementForPropertyProcessing;

      if (fun.isGetProperty() || fun.isSetProperty()) {
        ReadWriteAccessDetector.Access expressionAccess = JSReadWriteAccessDetector.ourInstance.getExpressionAccess(place);

        // For a read-write use such as x.prop += 1, both a getter and a setter are wanted. The
        // first accessor is stored and the walk continues. A second accessor of the same kind is
        // skipped. An accessor of the other kind is stored and ends the walk. Once two are stored,
        // later ones are skipped.
        if (expressionAccess == ReadWriteAccessDetector.Access.ReadWrite) {
          if (previousResultsSize == 0) stopProcessing = false;
          if (previousResultsSize == 1) {
            final PsiElement psiElement = results.get(0);
            if (psiElement instanceof JSFunction) {
              JSFunction prevFun = (JSFunction)psiElement;
              if (prevFun.isGetProperty() && fun.isGetProperty()) return true;
              if (prevFun.isSetProperty() && fun.isSetProperty()) return true;
            }
          }
          if (previousResultsSize == 2) return true;
        }
      }
    }

    // Keys that could not be resolved statically are checked against the literal type of their key
    // expression.
    if (isAcceptableForComputedPropertyName(element)) {
      final ThreeState match = isAccurateComputedNameMatch(element);

      // In TypeScript an undecidable key is stored as an implicit member under myName, and the
      // walk continues. In other dialects the element itself is stored and the walk continues.
      if (match == ThreeState.UNSURE) {
        if (DialectDetector.isTypeScript(element)) {
          doAddResult(new TypeScriptImplicitMemberForComputedPropertyImpl(myName, null, element, true), state, placeTopParent);
          return true;
        }
        else {
          stopProcessing = false;
        }
      } else if (match == ThreeState.NO) {
        return true;
      } else if (myResults != null) {
        List<PsiElement> toRemove = ContainerUtil.filter(myResults, given -> isAcceptableForComputedPropertyName(given));
        for(PsiElement item:toRemove) {
          // Removing by the index found in myResults removes the status at the same position,
          // which keeps the two lists aligned.
          int index = myResults.indexOf(item);
          myResults.remove(index);
          myResolveStatus.remove(index);
        }
      }
    }
    doAddResult(element, state, placeTopParent);
    return !stopProcessing;
  }

  /**
   * Stores the element and then its status; every stored element gets a status this way, so the
   * two lists never differ in length.
   */
  private void doAddResult(@Nullable final PsiElement element,
                           @Nullable final ResolveState state,
                           @Nullable final PsiElement placeTopParent) {
    super.addResult(element, state, placeTopParent);
    if (myResolveStatus == null) myResolveStatus = new SmartList<>();
    myResolveStatus.add(getResolveStatus(element, state, placeTopParent));
  }

  @NotNull
  private JSSinkResolveStatus getResolveStatus(@Nullable PsiElement element,
                                               @Nullable ResolveState state,
                                               PsiElement placeTopParent) {
    JSElement importElement = state != null ? state.get(JSResolveResult.IMPORT_KEY) : null;

    if (isActionScript()) {
      return checkActionScriptQualifiedNameHasNecessaryImport(element, importElement, placeTopParent);
    }

    return new JSSinkResolveStatus(importElement, true, null, state == null ? null : state.get(JSResolveResult.GENERICS));
  }

  @NotNull
  private JSSinkResolveStatus checkActionScriptQualifiedNameHasNecessaryImport(PsiElement element, @Nullable JSElement importElement,
                                                                               @Nullable final PsiElement placeTopParent) {
    String resolveProblem = null;
    if (importElement == null && isActionScript() &&
        (element instanceof JSClass ||
         element instanceof JSFunction ||
         element instanceof JSVariable ||
         element instanceof JSNamespaceDeclaration) &&
        placeTopParent instanceof JSReferenceExpression &&
        !(placeTopParent.getParent() instanceof JSImportStatement)
       ) {
      // In a new expression a constructor stands for its class, so the class's qualified name is
      // the one checked.
      if (placeTopParent.getParent() instanceof JSNewExpression && element instanceof JSFunction && ((JSFunction)element).isConstructor()) {
        element = element.getParent();
      }

      String qName = element instanceof JSQualifiedNamedElement ? ((JSQualifiedNamedElement)element).getQualifiedName():null;

      // Only dotted names from a package other than the place's need an import, and the
      // UnusedImportsUtil check excludes nodes that need no import when written qualified.
      if (qName != null && qName.indexOf('.') != -1 && !JSResolveUtil.getPackageName(element).equals(JSResolveUtil.getPackageNameFromPlace(place)) &&
          !UnusedImportsUtil.isSomeNodeThatShouldNotHaveImportsWhenQualified((JSReferenceExpression)placeTopParent, element)) {
        // The nested sink only accepts elements whose qualified name equals qName; everything else
        // is skipped while the walk continues.
        SinkResolveProcessor<?> processor = new SinkResolveProcessor<ResolveResultSink>(myName, new ResolveResultSink(null, myName)) {
          @Override
          public boolean execute(@NotNull final PsiElement element, @NotNull ResolveState state) {
            if (element instanceof JSQualifiedNamedElement) {
              if (!qName.equals(((JSQualifiedNamedElement)element).getQualifiedName())) return true;
              return super.execute(element, state);
            }
            return true;
          }
        };

        // Marks the nested walk as a search for the import of this qualified name.
        processor.putUserData(ResolveProcessor.ASKING_FOR_QUALIFIED_IMPORT, qName);
        PsiNamedElement importOwner = (PsiNamedElement)PsiTreeUtil.getParentOfType(
          placeTopParent,
          JSFunction.class, JSFile.class, JSPackageStatement.class, JSClass.class
        );

        if (importOwner != null){
          // The walk up starts at the first whitespace child of the enclosing function, file,
          // package or class, or at its first child when there is none.
          PsiElement elt = PsiTreeUtil.getChildOfAnyType(importOwner, PsiWhiteSpace.class);
          if (elt == null) elt = importOwner.getFirstChild();
          JSResolveUtil.treeWalkUp(processor, importOwner, elt, place);
        }
        boolean noImportNoResolve = processor.getResult() == null;

        // Without a resolved import, the problem key is set. Otherwise the import of the first
        // nested result replaces the null import element.
        if (noImportNoResolve) {
          resolveProblem = "javascript.qualified.name.is.not.imported.message";
        } else {
          final ResolveResult[] resultsAsResolveResults = ((ResolveResultSink)processor.getResultSink()).getResultsAsResolveResults();

          if (resultsAsResolveResults.length != 0) {
            importElement = ((JSResolveResult)resultsAsResolveResults[0]).getActionScriptImport();
          }
        }
      }
    }
    return new JSSinkResolveStatus(importElement, true, resolveProblem, null);
  }

  @NotNull
  public ResolveResult[] getResultsAsResolveResults() {
    if (myResults == null || myResults.isEmpty()) return ResolveResult.EMPTY_ARRAY;
    List<JSResolveResultForSymbolProcessor> results = getFilteredResults();

    final ResolveResult[] array = new ResolveResult[results.size()];
    for(int i = 0; i< results.size(); ++i){
      array[i] = results.get(i).getResolveResult();
    }
    return array;
  }

  @Nullable
  public static ResolveResult[] resolveImportExportSpecifiers(@Nullable PsiElement element) {
    if (element instanceof ES6ImportExportSpecifier) {
      ResolveResult[] results = ((ES6ImportExportSpecifier)element).multiResolve(false);
      return results.length == 0 ? null : results;
    }
    else if (element instanceof ES6ImportExportSpecifierAlias) {
      final ResolveResult[] newResults =
        getResultsForSpecifierAlias((ES6ImportExportSpecifierAlias)element);
      if (newResults != null) {
        return newResults;
      }
    }
    else if (element instanceof ES6ImportedBinding) {
      final ResolveResult[] newResults =
        getResultsForImportedBinding((ES6ImportedBinding)element);
      if (newResults != null) {
        return newResults;
      }
    }
    return null;
  }

  @Nullable
  private static ResolveResult[] getResultsForImportedBinding(@NotNull ES6ImportedBinding element) {
    final Collection<PsiElement> referencedElements = element.findReferencedElements();
    final int size = referencedElements.size();
    if (size == 0) return null;
    if (size == 1) {
      final PsiElement psiElement = referencedElements.iterator().next();
      if (psiElement instanceof JSExportAssignment) {
        final String initializerReference = ((JSExportAssignment)psiElement).getInitializerReference();
        if (initializerReference != null) {
          final List<PsiElement> elements =
            JSStubBasedPsiTreeUtil.resolveLocallyWithMergedResults(initializerReference, psiElement);
          if (elements.size() > 0) {
            return convertBindingElements(element, elements);
          }
        }
      }
      return null;
    }

    final List<PsiElement> mappedElements = StreamEx.of(referencedElements)
                                                    .map(el -> el instanceof ES6ExportDefaultAssignment
                                                               ? ((ES6ExportDefaultAssignment)el).getStubSafeElement()
                                                               : null)
                                                    .nonNull()
                                                    .collect(Collectors.toList());

    return mappedElements.size() == size ? convertBindingElements(element, mappedElements) : null;
  }

  @Nullable
  private static ResolveResult[] convertBindingElements(@NotNull ES6ImportedBinding element, Collection<PsiElement> elements) {
    if (elements.size() > 1 && elements.stream().allMatch(e -> e instanceof TypeScriptFunction)) {
      elements = ContainerUtil
        .filter(elements, (given) -> ((TypeScriptFunction)given).isOverloadImplementation() == false);
    }
    return createAliasElementsFromResult(element, elements.stream().map(e -> new JSResolveResult(e)).toArray(ResolveResult[]::new));
  }

  @Nullable
  private static ResolveResult[] getResultsForSpecifierAlias(@NotNull ES6ImportExportSpecifierAlias element) {
    final ES6ImportExportSpecifier specifier = element.findSpecifierElement();
    if (specifier != null) {
      final ResolveResult[] newResults = createAliasElementsFromResult(element, specifier.multiResolve(false));
      if (newResults != null) return newResults;
    }
    return null;
  }

  @Nullable
  private static ResolveResult[] createAliasElementsFromResult(@NotNull JSNamedElement element, @NotNull ResolveResult[] results) {
    String name = element.getName();
    if (name != null && results.length > 1) {
      return TypeScriptImplicitOverloadedAliasElement.wrapElements(results, name, element);
    }
    return null;
  }


  @Nullable
  @Contract("null -> null")
  private static List<PsiElement> mergeElementsIfNeeded(@Nullable List<PsiElement> elements) {
    if (elements == null) {
      return null;
    }
    if (elements.isEmpty()
        || elements.size() == 1
        && (!(elements.get(0) instanceof TypeScriptImplicitMemberForComputedProperty)
            || !((TypeScriptImplicitMemberForComputedProperty)elements.get(0)).isTemporary())) {
      return elements;
    }

    if (!ContainerUtil.exists(elements,
                              e -> !(e instanceof TypeScriptImplicitMemberForComputedProperty && ((TypeScriptImplicitMemberForComputedProperty)e).isTemporary()))) {
      final TypeScriptImplicitMemberForComputedProperty element = (TypeScriptImplicitMemberForComputedProperty)elements.get(0);
      final String name = element.getName();

      if (name == null) {
        return elements;
      }

      final PsiElement explicitElement = element.getExplicitElement();

      if (explicitElement == null) {
        return elements;
      }

      final PsiElement parent = explicitElement.getParent();

      if (!(parent instanceof JSObjectLiteralExpression)) {
        return elements;
      }

      final JSType type = JSResolveUtil.getExpressionJSType((JSExpression)parent);

      if (type instanceof JSRecordType) {
        final JSRecordType.IndexSignature indexer = ((JSRecordType)type).findIndexer(JSRecordType.IndexSignatureKind.STRING);

        if (indexer != null) {
          return ContainerUtil.createMaybeSingletonList(
            new TypeScriptImplicitMemberForComputedPropertyImpl(name, indexer.getMemberType(), parent, false)
          );
        }
      }

      return elements;
    }

    return elements;
  }

  @NotNull
  public List<JSResolveResultForSymbolProcessor> getFilteredResults() {
    // Stored entries are read by index together with myResolveStatus, so the merged list must not
    // be longer than the status list.
    List<PsiElement> processorResults = mergeElementsIfNeeded(super.getResults());

    if (processorResults == null || processorResults.isEmpty()) return Collections.emptyList();

    List<JSResolveResultForSymbolProcessor> results = new SmartList<>();

    // Each element-and-status pair is kept once. A later identical pair is skipped.
    Set<Pair<PsiElement,JSSinkResolveStatus>> completeResults = new THashSet<>(processorResults.size());

    for (int i = 0; i < processorResults.size(); i++) {
      final PsiElement processorResult = processorResults.get(i);
      final JSSinkResolveStatus resolveStatus = myResolveStatus.get(i);

      //noinspection ConstantConditions
      if (resolveStatus.myIsComplete && resolveStatus.getResolveProblem() == null && completeResults.add(Pair.create(processorResult, resolveStatus))) {
        fillResults(processorResult, resolveStatus, getNestingLevelForResultElement(processorResult, i), results);
      }
    }

    // Candidates and entries with problems are used only when no clean complete entry exists.
    if (results.isEmpty()) {
      for (int i = 0; i < processorResults.size(); i++) {
        final JSSinkResolveStatus resolveStatus = myResolveStatus.get(i);
        if (!resolveStatus.myIsComplete || resolveStatus.getResolveProblem() != null) {
          final PsiElement element = processorResults.get(i);
          fillResults(element, resolveStatus, getNestingLevelForResultElement(element, i), results);
        }
      }
    }

    // Places that only run at runtime drop compile-time declarations such as types.
    if (isRuntimeOnlyPlace()) {
      results = TypeScriptPsiUtil.removeCompileTimeTypes(results);
    }
    //noinspection unchecked
    if (TypeScriptPsiUtil.elementsPossiblyContainDuplicates(ContainerUtil.map(results, JSResolveResultForSymbolProcessor::getResolveResult))) {
      results = TypeScriptPsiUtil.removeDuplicates(results, el -> el.resolveResult.getElement(),
                                                   place);
    }
    // Overloads are narrowed only for a plain resolve of a non-ActionScript place that sits in a
    // call-like expression.
    if (!myAcceptAllResults && !myIncomplete && place != null && !DialectDetector.isActionScript(place)) {
      final JSCallLikeExpression callExpression = TypeScriptSignatureChooser.getCallLikeExpression(place);
      if (callExpression != null) {
        results = filterOverloads(results, callExpression);
      }
    }

    return results;
  }

  @NotNull
  private static List<JSResolveResultForSymbolProcessor> filterOverloads(@NotNull List<JSResolveResultForSymbolProcessor> results,
                                                                         @NotNull JSCallLikeExpression callExpression) {
    for (JSResolveResultForSymbolProcessor result : results) {
      if (!result.isCompleteMatch || !result.resolveResult.isValidResult()) return results;
    }

    // The AtomicReference carries the chosen overloads out of the guarded lambda.
    final AtomicReference<List<JSResolveResultForSymbolProcessor>> filteredOverloads = new AtomicReference<>(results);
    JSTypeEvaluator.processWithEvaluationGuard(callExpression, () -> {
      filteredOverloads.set(new JSTypeSignatureChooser(callExpression).chooseOverload(filteredOverloads.get(), false));
      return null;
    });
    return filteredOverloads.get();
  }

  private boolean isRuntimeOnlyPlace() {
    // A reference in a strict type context is never treated as runtime-only.
    final boolean isStrictTypeContext = place instanceof JSReferenceExpression &&
                                        JSResolveUtil.isExprInStrictTypeContext((JSReferenceExpression)place);
    return !isStrictTypeContext && TypeScriptPsiUtil.isPlaceRuntimeOnly(place, false);
  }

  private static void fillResults(@NotNull PsiElement element,
                                  @NotNull JSSinkResolveStatus sinkResolveStatus,
                                  int nestingLevel,
                                  @NotNull List<JSResolveResultForSymbolProcessor> outResults) {
    // When an import specifier or binding resolves, and its first result is valid, every target is
    // added as a complete result. The element itself, if it is a JSElement, is kept as the import,
    // together with the sink's problem key and substitutor. Otherwise the element is added with
    // its own status and completeness.
    final ResolveResult[] resolvedImports = resolveImportExportSpecifiers(element);
    if (resolvedImports != null && resolvedImports.length > 0 && resolvedImports[0].isValidResult()) {
      final JSElement importElement = element instanceof JSElement ? (JSElement)element : null;

      outResults.addAll(ContainerUtil.map(resolvedImports, r -> {
        final JSResolveResult first =
          new JSResolveResult(r.getElement(),
                              new JSResolveStatus(importElement, sinkResolveStatus.getResolveProblem(),
                                                  sinkResolveStatus.getTypeSubstitutor()));

        return new JSResolveResultForSymbolProcessor(first, true, nestingLevel);
      }));
    }
    else {
      final JSResolveResult first = new JSResolveResult(element, sinkResolveStatus.myResolveStatus);
      outResults.add(new JSResolveResultForSymbolProcessor(first, sinkResolveStatus.myIsComplete, nestingLevel));
    }
  }

  @Override
  public void addCandidateResult(final PsiElement element,
                                 final boolean isCompleteMatch,
                                 @Nullable final String problemKey) {
    if (myCandidateResults == null) {
      myCandidateResults = new THashSet<>();
    }
    if (!myCandidateResults.add(element)) return;
    super.addResult(element, null, null);
    if (myResolveStatus == null) myResolveStatus = new SmartList<>();
    myResolveStatus.add(new JSSinkResolveStatus(null, isCompleteMatch, problemKey, null));
  }

  /**
   * One filtered result, with its completeness and the nesting level used when choosing among
   * results.
   */
  public static class JSResolveResultForSymbolProcessor {

    private final ResolveResult resolveResult;
    final boolean isCompleteMatch;
    final int nestingLevel;

    /**
     * Treated as a complete match at nesting level 0.
     */
    public JSResolveResultForSymbolProcessor(@NotNull ResolveResult baseResult) {
      this(baseResult, true, 0);
    }

    public JSResolveResultForSymbolProcessor(ResolveResult resolveResult,
                                             boolean isCompleteMatch,
                                             int nestingLevel) {
      this.resolveResult = resolveResult;
      this.isCompleteMatch = isCompleteMatch;
      this.nestingLevel = nestingLevel;
    }

    @NotNull
    public ResolveResult getResolveResult() {
      return resolveResult;
    }
  }
}
