/*
 * Merges completion items from the TypeScript language service with the items produced by the
 * other completion contributors, within a shared 700 ms budget. fillCompletionVariants picks a
 * merge strategy, starts the service request, then runs the remaining contributors and buffers
 * their ordinary items by lookup string until the service result arrives or the budget runs out.
 * Once service entries are known, buffered items whose names the service also reports get a raised
 * priority, and other items are kept or dropped by strategy. Service entries left unmatched become
 * new lookup elements, whose signature and type text is parsed from the service's display parts.
 */
package com.intellij.lang.typescript.compiler.languageService.ide;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResult;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementDecorator;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupElementRenderer;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.completion.JSCompletionContributor;
import com.intellij.lang.javascript.completion.JSCompletionUtil;
import com.intellij.lang.javascript.completion.JSInsertHandler;
import com.intellij.lang.javascript.completion.JSLookupPriority;
import com.intellij.lang.javascript.completion.JSLookupUtilImpl;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.e4x.impl.JSXmlAttributeImpl;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService;
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceResponseParser;
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptCompletionResponse.CompletionEntryDetail;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptSymbolDisplayPart;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.PlatformIcons;
import com.intellij.util.containers.ContainerUtil;

import icons.JavaScriptPsiIcons;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.Icon;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptLanguageServiceCompletionContributor extends CompletionContributor {
  private static final Logger LOGGER = Logger.getInstance(TypeScriptLanguageServiceCompletionContributor.class);

  /**
   * Total time budget in milliseconds, measured from the start of fillCompletionVariants; it
   * covers both the initial service request and the later fetch of entry details.
   */
  public static final long TIMEOUT_MILLS = 700L;
  /**
   * Serves both as the zero timeout for polling the future without blocking and as the threshold
   * that tells whether any budget is left.
   */
  public static final long NO_WAITING = 0L;

  /**
   * Entry kinds that count as callable: only these get signature parsing and a brace-inserting
   * insert handler.
   */
  private static final Set<String> FUNCTION_TYPES = ContainerUtil.newHashSet("call", "method", "function", "local function");
  /**
   * A service answer with this many entries or more is treated like an empty one (see
   * getStateByDetails), so large lists leave platform items untouched.
   */
  private static final int SERVICE_ITEMS_LIMIT = 300;

  /**
   * Returned as this exact instance whenever no signature can be parsed; createLookupElementImpl
   * compares against it by reference, so a fresh Couple with equal content would not count as the
   * default.
   */
  public static final Couple<String> DEFAULT_SIGNATURE = Couple.of("(...)", null);
  /**
   * Set on service-backed elements only in unit test mode, by setServiceCompletion.
   */
  public static final Key<Object> SERVICE_COMPLETION_KEY = Key.create("service.item");

  @Override
  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet resultSet) {
    PsiFile file = parameters.getOriginalFile();
    PsiElement context = parameters.getPosition();

    // NON means the service is not consulted at all and the other contributors run as usual.
    MergeStrategy strategy = getMergeStrategy(parameters, file, context);
    if (strategy == MergeStrategy.NON) return;

    TypeScriptCompilerService tsService = getServiceIfEnabled(parameters, file);
    if (tsService == null) {
      return;
    }

    // The request starts before the other contributors run, so the service works while they
    // produce their items.
    Future<List<CompletionEntryDetail>> serviceFuture = getServiceEntriesFuture(tsService, file, parameters);

    if (serviceFuture == null) {
      return;
    }

    // Ordinary platform items held back until the service result is known, keyed by lookup string;
    // insertion order is kept so they are later passed in the order they arrived.
    Map<String, CompletionResult> remainingCollectedItems = new LinkedHashMap<>();
    // Service entries keyed by name; entries are removed as platform items claim them, so whatever
    // is left at the end must be added as new service items.
    Map<String, CompletionEntryDetail> namesWithServiceCompletionEntries = new LinkedHashMap<>();

    Ref<State> serviceFutureWasDone = Ref.create(State.NOT_COMPLETED);
    // Names of smart-priority or deferred platform items; these are passed as they come, and the
    // service must not add a second item with the same name.
    Set<String> explicitItems = new HashSet<>();
    List<CompletionResult> deferredItems = ContainerUtil.newSmartList();
    long startProcessTime = System.currentTimeMillis();

    // The callback runs once per item from the other contributors; the state in
    // serviceFutureWasDone decides whether an ordinary item is buffered, passed unchanged or
    // merged with the service entries.
    resultSet.runRemainingContributors(parameters, el -> {
      LookupElement element = el.getLookupElement();
      String lookupString = element.getLookupString();
      double priority = JSCompletionUtil.getLookupElementPriority(element);

      //items whose lookup string is not a Java identifier are passed at the end of the list
      boolean isDeferred = !StringUtil.isJavaIdentifier(lookupString);
      // Only ordinary items below smart priority are merged; smart items are passed at once so the
      // service never delays or drops them.
      if (priority < JSLookupPriority.SMART_PRIORITY.getPriorityValue() && !isDeferred) {
        State state = serviceFutureWasDone.get();
        if (state == State.NOT_COMPLETED) {
          addElementToRemainingMap(remainingCollectedItems, el);

          // Buffering continues while the future is still running and budget is left; once the
          // budget is spent (for example 800 ms elapsed gives -100), the future is polled without
          // waiting instead.
          if (!serviceFuture.isDone() && timeToWait(startProcessTime) >= NO_WAITING) {
            return;
          }
          // A zero wait only collects an already finished result; whatever comes back, the state
          // leaves NOT_COMPLETED here, so this poll happens at most once per completion.
          List<CompletionEntryDetail> details = JSLanguageServiceUtil.awaitFuture(serviceFuture, NO_WAITING, 5L, null);
          State newState = getStateByDetails(details);
          serviceFutureWasDone.set(newState);

          if (newState == State.COMPLETED && details != null) {
            namesWithServiceCompletionEntries.putAll(ContainerUtil.map2Map(details, detail -> Pair.create(detail.name, detail)));

            // Names already passed as smart or deferred items are dropped from the service map so
            // they are not offered twice.
            explicitItems.forEach((Consumer<String>)smartItem -> namesWithServiceCompletionEntries.remove(smartItem));

            // The buffered items are now merged in arrival order, including the current item,
            // which was added to the buffer above.
            remainingCollectedItems.values().forEach(el1 -> processRemainingItem(resultSet, el1, namesWithServiceCompletionEntries, strategy));
          }
          else {
            // No usable service data: buffered items go out unchanged, as if the service were not
            // involved.
            remainingCollectedItems.forEach((BiConsumer<String, CompletionResult>)(key, val) -> {
              resultSet.passResult(val);
            });
          }

          // Clearing is needed because the map is flushed again after the callback returns;
          // without it the same items would be passed twice.
          remainingCollectedItems.clear();
        }
        else if (state == State.COMPLETED_EMPTY) {
          // The service gave nothing usable, so later ordinary items bypass merging.
          resultSet.passResult(el);
        }
        else {
          // State is COMPLETED here, so each later item is matched against the service entries
          // directly.
          processRemainingItem(resultSet, el, namesWithServiceCompletionEntries, strategy);
        }

        return;
      }

      if (isDeferred) {
        deferredItems.add(el);
      }
      else {
        resultSet.passResult(el);
      }

      // Recorded for every smart or deferred item, including ones that arrive before the service
      // map is filled, which is why the removal is repeated later.
      explicitItems.add(lookupString);
      namesWithServiceCompletionEntries.remove(lookupString);
    });

    State state = serviceFutureWasDone.get();
    // No ordinary item ended the wait during the callback, so the rest of the budget is spent
    // here; toWait may already be negative if the contributors took longer than 700 ms.
    if (state == State.NOT_COMPLETED) {
      long toWait = timeToWait(startProcessTime);

      List<CompletionEntryDetail> details = JSLanguageServiceUtil.awaitFuture(serviceFuture, toWait, 5L, null);
      state = getStateByDetails(details);
      if (state == State.COMPLETED && details != null) {
        namesWithServiceCompletionEntries.putAll(ContainerUtil.map2Map(details, detail -> Pair.create(detail.name, detail)));
      }
    }

    // Fallback path: everything collected goes out unchanged and no service items are added.
    if (state == State.COMPLETED_EMPTY) {
      remainingCollectedItems.forEach((key, val) -> resultSet.passResult(val));
      deferredItems.forEach(resultSet::passResult);
      resultSet.stopHere();
      return;
    }

    // Repeats the removal because smart items seen before the service map was filled could not be
    // removed from it at that time.
    explicitItems.forEach(el -> namesWithServiceCompletionEntries.remove(el));

    processAllServiceCompletionEntries(parameters, resultSet, remainingCollectedItems, namesWithServiceCompletionEntries, tsService, startProcessTime, strategy);
    // Deferred items go last, after the merged and service items, matching the rule stated for
    // them above.
    deferredItems.forEach(resultSet::passResult);

    // Stops contributors that come after this one.
    resultSet.stopHere();
  }

  @Nullable
  public TypeScriptCompilerService getServiceIfEnabled(@NotNull CompletionParameters parameters, @NotNull PsiFile file) {
    Project project = parameters.getOriginalFile().getProject();
    VirtualFile virtualFile = getVirtualFile(file);
    TypeScriptCompilerService service = TypeScriptCompilerService.getServiceForFile(project, virtualFile);
    if (service == null || !service.checkCanUseService()) return null;

    if (!service.isServiceCreated()) {
      if (DumbService.isDumb(project) || !TypeScriptConfigService.Provider.hasConfigs(project)) {
        return null;
      }
    }

    return service;
  }

  @NotNull
  private MergeStrategy getMergeStrategy(@NotNull CompletionParameters parameters, @Nullable PsiFile file, @NotNull PsiElement context) {
    if (!parameters.isExtendedCompletion() && file != null) {
      boolean isJavaScript = DialectDetector.isJavaScript(context);
      if (!(isJavaScript || DialectDetector.isTypeScript(context)) ||
          isJavaScript && !TypeScriptConfigUtil.allowJS(file)) {
        return MergeStrategy.NON;
      }

      VirtualFile virtualFile = file.getVirtualFile();
      if (virtualFile.isInLocalFileSystem() && TypeScriptLanguageServiceUtil.useServiceCompletion(file.getProject())) {
        if (!isApplicablePlaceForCompletion(context)) {
          return MergeStrategy.NON;
        }
        return isJavaScript ? MergeStrategy.MERGE : MergeStrategy.REPLACE;
      }
      else {
        return MergeStrategy.NON;
      }
    }
    else {
      return MergeStrategy.NON;
    }
  }

  /**
   * Budget left in milliseconds: with 250 ms elapsed this gives 700 - 250 = 450; the value goes
   * negative once the budget is spent.
   */
  private static long timeToWait(long startProcess) {
    long diffAwaited = System.currentTimeMillis() - startProcess;
    return TIMEOUT_MILLS - diffAwaited;
  }

  /**
   * Keeps one entry per lookup string. When a second, different element with the same name
   * arrives, the first one is kept wrapped in the overload decorator and the new one is dropped;
   * an already decorated entry is left as is, so a third overload changes nothing.
   */
  private static void addElementToRemainingMap(@NotNull final Map<String, CompletionResult> remainingCollectedItems,
                                               @NotNull final CompletionResult completionResult) {
    LookupElement element = completionResult.getLookupElement();
    String lookupString = element.getLookupString();

    CompletionResult oldCompletionResult = remainingCollectedItems.get(lookupString);
    if (oldCompletionResult != null) {
      LookupElement oldLookupElement = oldCompletionResult.getLookupElement();
      if (!(oldLookupElement instanceof TypeScriptOverloadLookupElementDecorator) && !oldLookupElement.equals(element)) {
        final CompletionResult decoratedItem = oldCompletionResult.withLookupElement(overloadDecorator(oldLookupElement));
        remainingCollectedItems.replace(lookupString, decoratedItem);
      }
    }
    else {
      remainingCollectedItems.put(lookupString, completionResult);
    }
  }

  @NotNull
  private static State getStateByDetails(@Nullable List<CompletionEntryDetail> details) {
    return details == null || details.isEmpty() || details.size() >= SERVICE_ITEMS_LIMIT ? State.COMPLETED_EMPTY : State.COMPLETED;
  }

  /**
   * Removing the entry from the map marks the service name as covered, so
   * processAllServiceCompletionEntries does not create a duplicate element for it. Under REPLACE
   * an item the service does not report is dropped, and when the map is empty every item is
   * dropped; under MERGE such items pass unchanged.
   */
  private static void processRemainingItem(@NotNull final CompletionResultSet resultSet,
                                           @NotNull CompletionResult el,
                                           @NotNull Map<String, CompletionEntryDetail> namesWithCompletionEntries,
                                           @NotNull MergeStrategy strategy) {
    final LookupElement element = el.getLookupElement();
    if (namesWithCompletionEntries.isEmpty()) {
      if (strategy == MergeStrategy.MERGE) {
        resultSet.passResult(el);
      }
      return;
    }

    CompletionEntryDetail item = namesWithCompletionEntries.remove(element.getLookupString());
    if (item != null) {
      // Confirmed items get at least RELEVANT_NO_SMARTNESS priority, so platform items that the
      // service also reports rank with the service's own items.
      LookupElement newElement = overridePriority(element);
      setServiceCompletion(newElement);
      el = (newElement == element ? el : el.withLookupElement(newElement));

      resultSet.passResult(el);
    }
    else if (strategy == MergeStrategy.MERGE) {
      resultSet.passResult(el);
    }
  }


  @NotNull
  private static LookupElement overridePriority(@NotNull final LookupElement element) {
    final LookupElement jsElement = JSLookupUtilImpl.withPartial(element, false);
    double priority = JSCompletionUtil.getLookupElementPriority(jsElement);
    if (priority >= JSLookupPriority.RELEVANT_NO_SMARTNESS_PRIORITY.getPriorityValue()) {
      return jsElement;
    }

    return JSCompletionUtil.withJSLookupPriority(jsElement, JSLookupPriority.RELEVANT_NO_SMARTNESS_PRIORITY);
  }

  private void processAllServiceCompletionEntries(@NotNull final CompletionParameters parameters,
                                                  @NotNull final CompletionResultSet resultSet,
                                                  Map<String, CompletionResult> remainingCollectedItems,
                                                  Map<String, CompletionEntryDetail> namesWithCompletionEntries,
                                                  @NotNull TypeScriptCompilerService tsService,
                                                  long startProcessTime,
                                                  @NotNull MergeStrategy strategy) {
    // Buffered items are merged first, so that every name they claim is removed before the
    // leftover service entries are turned into new elements.
    remainingCollectedItems.values().forEach(current -> processRemainingItem(resultSet,
                                                                             current,
                                                                             namesWithCompletionEntries,
                                                                             strategy));

    // These are the names the service reported that no platform item covered; their details are
    // fetched only now, to limit the request to entries that need them.
    List<CompletionEntryDetail> entriesWithoutDetails = new ArrayList<>(namesWithCompletionEntries.values());

    if (!entriesWithoutDetails.isEmpty()) {
      List<CompletionEntryDetail> result = getDetailedEntries(parameters, tsService, entriesWithoutDetails, startProcessTime);
      // When the budget ran out or no details arrived, the entries from the first response are
      // used as they are, so the names still appear with less detail.
      if (result == null) result = entriesWithoutDetails;

      // New service items are sorted with the JavaScript contributor's own relevance sorter, so
      // the priorities set in createLookupElementImpl are used to rank them.
      CompletionResultSet finalResultSet = resultSet.withRelevanceSorter(JSCompletionContributor.createOwnSorter(parameters));
      result.forEach(item -> {
        // No platform element stands behind these entries, so null is passed and the renderer
        // branch of createLookupElementImpl is always taken for them.
        LookupElement el = createLookupElement(item, null);
        if (el != null) {
          finalResultSet.consume(el);
        }
      });
    }
  }

  @Nullable
  protected List<CompletionEntryDetail> getDetailedEntries(@NotNull final CompletionParameters parameters,
                                                           @NotNull TypeScriptCompilerService tsService,
                                                           @NotNull final List<CompletionEntryDetail> entriesWithoutDetails,
                                                           final long startProcessTime) {
    PsiFile file = parameters.getOriginalFile();
    VirtualFile virtualFile = getVirtualFile(file);

    Future<List<CompletionEntryDetail>> detailedItems =
      tsService.getDetailedCompletionItems(
        virtualFile, entriesWithoutDetails, parameters.getEditor().getDocument(), parameters.getOffset());

    long toWait = timeToWait(startProcessTime);
    if (toWait > NO_WAITING) {
      return JSLanguageServiceUtil.awaitFuture(detailedItems, toWait, 5L, null);
    }

    return null;
  }

  @Nullable
  protected Future<List<CompletionEntryDetail>> getServiceEntriesFuture(@NotNull TypeScriptCompilerService service,
                                                                        @NotNull PsiFile file,
                                                                        @NotNull CompletionParameters parameters) {
    Application app = ApplicationManager.getApplication();
    // The service reads the document and PSI, so this must run under read access.
    app.assertReadAccessAllowed();

    VirtualFile virtualFile = getVirtualFile(file);
    return service.updateAndGetCompletionItems(virtualFile, file, parameters.getEditor().getDocument(), parameters.getOffset());
  }

  protected VirtualFile getVirtualFile(@NotNull PsiFile file) {
    return file.getVirtualFile();
  }

  /**
   * Service completion is used only in JSX/XML attributes, in qualified references such as a.b, in
   * shorthand object properties such as { foo }, and in variables that sit inside a destructuring
   * property; any other position, or a position with no parent, gives false and so
   * MergeStrategy.NON.
   */
  protected boolean isApplicablePlaceForCompletion(final PsiElement position) {
    PsiElement parent = position.getParent();
    if (parent == null) {
      return false;
    }

    if (parent instanceof JSXmlAttributeImpl) {
      return true;
    }

    if (parent instanceof JSReferenceExpression && ((JSReferenceExpression)parent).getQualifier() != null) {
      return true;
    }

    if (parent instanceof JSReferenceExpression && isShorthandedProperty(parent)) {
      return true;
    }

    if (parent instanceof JSVariable) {
      if (parent.getParent() instanceof JSDestructuringProperty) {
        return true;
      }
    }

    return false;
  }

  private static boolean isShorthandedProperty(@NotNull final PsiElement parent) {
    final PsiElement candidate = parent.getParent();
    return candidate instanceof ES6Property && ((ES6Property)candidate).isShorthanded();
  }

  @Nullable
  private LookupElement createLookupElement(@NotNull CompletionEntryDetail entry, @Nullable LookupElement realSource) {
    final LookupElement serviceLookupItem = createLookupElementImpl(entry, realSource);
    setServiceCompletion(serviceLookupItem);
    return serviceLookupItem;
  }

  private static void setServiceCompletion(@Nullable LookupElement serviceLookupItem) {
    final Application application = ApplicationManager.getApplication();
    if (serviceLookupItem != null && application.isUnitTestMode()) {
      serviceLookupItem.putUserData(SERVICE_COMPLETION_KEY, Boolean.TRUE);
    }
  }

  @Nullable
  protected LookupElement createLookupElementImpl(@NotNull CompletionEntryDetail entry, @Nullable LookupElement realSource) {
    ProgressManager.checkCanceled();

    String kind = entry.kind;
    String kindModifiers = entry.kindModifiers;
    boolean isFunction = FUNCTION_TYPES.contains(kind);
    String lookupString = entry.name;
    if (lookupString == null) return null;

    LookupElement lookupSource = realSource;
    PsiElement psiSource = lookupSource == null ? null : lookupSource.getPsiElement();

    // Without a PSI element the lookup string itself becomes the lookup object.
    Object source = psiSource == null ? lookupString : psiSource;

    int defaultPriority = JSLookupPriority.RELEVANT_NO_SMARTNESS_PRIORITY.getPriorityValue();
    double sourcePriority = defaultPriority;

    int defaultProximity = JSLookupPriority.RELEVANT_NO_SMARTNESS_PRIORITY.getProximityValue();
    int sourceProximity = defaultProximity;

    int sourceGrouping = 0;
    InsertHandler sourceInsertHandler = null;
    boolean hasPriority = false;

    if (lookupSource instanceof TypeScriptOverloadLookupElementDecorator) {
      lookupSource = ((TypeScriptOverloadLookupElementDecorator)lookupSource).getDelegate();
    }

    // Priority data is copied from the wrapper, then the wrapper is stripped so the builder
    // underneath can be reused.
    if (lookupSource instanceof PrioritizedLookupElement) {
      PrioritizedLookupElement prioritizedLookupElement = (PrioritizedLookupElement)lookupSource;
      sourcePriority = prioritizedLookupElement.getPriority();
      sourceProximity = prioritizedLookupElement.getExplicitProximity();
      sourceGrouping = prioritizedLookupElement.getGrouping();
      lookupSource = prioritizedLookupElement.getDelegate();
      hasPriority = true;
    }

    LookupElementBuilder item;
    if (lookupSource instanceof LookupElementBuilder) {
      item = (LookupElementBuilder)lookupSource;
      sourceInsertHandler = ((LookupElementBuilder)lookupSource).getInsertHandler();
    }
    else {
      // A new builder is needed when the source is not a builder, which includes the case with no
      // source at all; hasPriority is then forced so the item gets the default priority and
      // proximity.
      LookupElementBuilder builder = LookupElementBuilder.create(source, lookupString);
      item = builder.withBoldness(JSLookupUtilImpl.isBold(lookupSource));
      hasPriority = true;
    }

    boolean isLowPriority = isLowPriority(psiSource);

    Couple<String> signatureAndReturn = isFunction ? getSignatureAndResultType(entry) : null;
    // Caret shift passed to the brace insertion: 2 only when a parsed signature is exactly "()"
    // and a return type was found, otherwise 1.
    int toMoveCaret = 1;
    if (signatureAndReturn != null) {
      String signature = signatureAndReturn.first;

      if (signature != null && signatureAndReturn.second != null && signature.length() == 2) {
        toMoveCaret = 2;
      }
    }

    // Operator precedence makes this (parsed signature and callable) or no source: a source-less
    // item always takes this branch, while a platform source is rendered by the service only when
    // a real signature was parsed for a callable. Comparing by reference means only the shared
    // DEFAULT_SIGNATURE counts as unparsed.
    if (signatureAndReturn != DEFAULT_SIGNATURE && (isFunction || psiSource instanceof JSFunction) || realSource == null) {
      item = item.withRenderer(new TypeScriptServiceLookupElementRenderer(lookupString, kind, kindModifiers, signatureAndReturn, entry));

      // A platform insert handler, when present, wins over the generic brace-inserting one.
      if (isFunction && sourceInsertHandler == null) {
        item = item.withInsertHandler(createFunctionInsertHandler(toMoveCaret));
      }

      if (isLowPriority) {
        // Members of the Object and Function classes get priority -1, so they sort below all other
        // items.
        return withPriority(item, -1.0d);
      }

      return hasPriority ? newPrioritizedElement(item, sourcePriority, sourceProximity, sourceGrouping) : item;
    }
    else {
      // The platform element is kept as it is here; a TypeScript function with overloads only gets
      // the overload marker.
      if (source instanceof TypeScriptFunction) {
        TypeScriptFunction function = (TypeScriptFunction)source;
        if (TypeScriptPsiUtil.getAllOverloadsWithImplementation(function).size() > 0) {
          return overloadDecorator(realSource);
        }
      }

      // Sources with a priority of 1.0 or less are raised to the default priority and proximity;
      // sources already ranked higher are returned unchanged.
      return sourcePriority <= 1.0d
             ? PrioritizedLookupElement.withExplicitProximity(withPriority(realSource, defaultPriority), defaultProximity)
             : realSource;
    }
  }

  @NotNull
  private static LookupElement newPrioritizedElement(@NotNull LookupElement item,
                                                     double sourcePriority,
                                                     int sourceProximity,
                                                     int sourceGrouping) {
    // Wraps from the inside out: priority first, then grouping, then explicit proximity, so all
    // three source values are kept on one element.
    return PrioritizedLookupElement.withExplicitProximity(
      PrioritizedLookupElement.withGrouping(
        withPriority(item, sourcePriority),
        sourceGrouping
      ),
      sourceProximity
    );
  }

  @Contract("!null -> !null")
  private static LookupElement overloadDecorator(LookupElement lookupSource) {
    if (lookupSource instanceof TypeScriptOverloadLookupElementDecorator || lookupSource == null) {
      return lookupSource;
    }

    if (lookupSource instanceof PrioritizedLookupElement &&
        ((PrioritizedLookupElement)lookupSource).getDelegate() instanceof TypeScriptOverloadLookupElementDecorator) {
      return lookupSource;
    }
    else if (lookupSource instanceof PrioritizedLookupElement) {
      PrioritizedLookupElement lookupElement = (PrioritizedLookupElement)lookupSource;
      lookupSource = ((PrioritizedLookupElement)lookupSource).getDelegate();
      TypeScriptOverloadLookupElementDecorator newElement = new TypeScriptOverloadLookupElementDecorator(lookupSource);
      return newPrioritizedElement(newElement, lookupElement.getPriority(), lookupElement.getExplicitProximity(), lookupElement.getGrouping());
    }
    else {
      return new TypeScriptOverloadLookupElementDecorator(lookupSource);
    }
  }

  private static LookupElement withPriority(@NotNull LookupElement element, double newPriority) {
    return PrioritizedLookupElement.withPriority(element, newPriority);
  }

  private static boolean isLowPriority(final PsiElement psiSource) {
    // Only JavaScript elements that are members of a class are checked; the class name is compared
    // with the shared Object and Function class names.
    if (psiSource instanceof JSElement) {
      final JSClass memberContainingClass = JSUtils.getMemberContainingClass(psiSource);
      if (memberContainingClass != null) {
        String name = memberContainingClass.getName();
        if (JSCommonTypeNames.OBJECT_FUNCTION_CLASS_NAMES.contains(name)) {
          return true;
        }
      }
    }
    return false;
  }

  @NotNull
  private static InsertHandler<LookupElement> createFunctionInsertHandler(final int toMoveCaret) {
    return new InsertHandler<LookupElement>() {
      @Override
      public void handleInsert(@NotNull final InsertionContext context, @NotNull final LookupElement item) {
        JSInsertHandler.insertBracesIfNeeded(context, toMoveCaret);
      }
    };
  }

  @NotNull
  private static Couple<String> getSignatureAndResultType(CompletionEntryDetail entry) {
    try {
      TypeScriptSymbolDisplayPart[] parts = entry.displayParts;
      if (parts == null || parts.length == 0) {
        return DEFAULT_SIGNATURE;
      }

      // Skips a leading description in parentheses, so the name search starts after it.
      int indexToStart = skipDescriptionBraces(parts);
      if (TypeScriptLanguageServiceResponseParser.isInvalidPlace(parts, indexToStart)) {
        return DEFAULT_SIGNATURE;
      }

      //skip functionName and find '('
      int indexToStartReadParameter = TypeScriptLanguageServiceResponseParser.waitSymbolWithoutBrace(parts, indexToStart, '(');
      if (TypeScriptLanguageServiceResponseParser.isInvalidPlace(parts, indexToStartReadParameter)) {
        return DEFAULT_SIGNATURE;
      }

      int cursor = skipWhitespaces(parts, indexToStartReadParameter);
      if (TypeScriptLanguageServiceResponseParser.isInvalidPlace(parts, cursor)) {
        return DEFAULT_SIGNATURE;
      }

      //read signature
      StringBuilder signature = new StringBuilder();
      cursor = readFunctionSignature(parts, cursor, signature);

      if (TypeScriptLanguageServiceResponseParser.isInvalidPlace(parts, cursor)) {
        return Couple.of(signature.toString(), null);
      }

      //the ':' is searched from the start of the description
      cursor = TypeScriptLanguageServiceResponseParser.waitSymbolWithoutBrace(parts, indexToStart, ':');

      if (TypeScriptLanguageServiceResponseParser.isInvalidPlace(parts, cursor)) {
        return Couple.of(signature.toString(), null);
      }

      //read type
      String typeText = TypeScriptLanguageServiceResponseParser.readRestText(parts, cursor);

      return Couple.<String>of(signature.toString(), typeText);
    }
    catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      return DEFAULT_SIGNATURE;
    }
  }

  /**
   * Returns the index of the first part whose kind is not "space", or -1 if there is none from
   * startIndex on.
   */
  private static int skipWhitespaces(TypeScriptSymbolDisplayPart[] parts, int startIndex) {
    for (int i = startIndex; i < parts.length; i++) {
      TypeScriptSymbolDisplayPart part = parts[i];
      if (!isWhitespace(part.kind)) {
        return i;
      }
    }
    return -1;
  }

  @Nullable
  private static String readPropertyType(CompletionEntryDetail entry) {
    try {
      TypeScriptSymbolDisplayPart[] parts = entry.displayParts;
      if (parts == null || parts.length == 0) {
        return null;
      }

      int indexToStart = skipDescriptionBraces(parts);
      if (TypeScriptLanguageServiceResponseParser.isInvalidPlace(parts, indexToStart)) {
        return null;
      }

      int cursor = skipWhitespaces(parts, indexToStart);
      if (TypeScriptLanguageServiceResponseParser.isInvalidPlace(parts, cursor)) {
        return null;
      }

      cursor = TypeScriptLanguageServiceResponseParser.waitSymbolWithoutBrace(parts, indexToStart, ':');
      if (TypeScriptLanguageServiceResponseParser.isInvalidPlace(parts, cursor)) {
        return null;
      }

      String typeText = TypeScriptLanguageServiceResponseParser.readRestText(parts, cursor);

      if (StringUtil.isEmpty(typeText)) {
        return null;
      }
      return typeText;
    }
    catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      return null;
    }
  }

  /**
   * The caller has already passed the opening '(' of the parameter list, so depth starts at 1 and
   * "(" is pre-written. Parts are appended until depth returns to 0; the closing part itself is
   * not appended, ")" is written instead and the index after it is returned. Inner parentheses,
   * such as a function-typed parameter, are appended as they come. Without a matching ')' the
   * signature is still closed and -1 is returned.
   */
  private static int readFunctionSignature(TypeScriptSymbolDisplayPart[] parts, int startIndex, StringBuilder signature) {
    // All entries are TRUE, so the deque only works as a depth counter and the end it pops from
    // does not matter.
    Deque<Boolean> openedBraces = new ArrayDeque<>();
    openedBraces.add(Boolean.TRUE);

    signature.append("(");

    for (int i = startIndex; i < parts.length; i++) {
      TypeScriptSymbolDisplayPart part = parts[i];
      String kind = part.kind;
      String text = part.text;

      if (isOpenBrace(kind, text)) {
        openedBraces.add(Boolean.TRUE);
      }

      if (isCloseBrace(kind, text)) {
        openedBraces.pop();

        if (openedBraces.isEmpty()) {
          signature.append(")");
          return i + 1;
        }
      }

      TypeScriptLanguageServiceResponseParser.appendText(signature, part);
    }
    signature.append(")");

    return -1;
  }

  /**
   * Finds where the text after a leading parenthesised description begins. For parts "(",
   * "method", ")", " ", "foo", the first '(' is followed by a non-parameter part, so depth goes 1
   * then 0 at index 2 and 3 is returned. If the first '(' is directly followed by a parameterName,
   * it opens a parameter list rather than a description, and its own index is returned. -1 means
   * no description was closed.
   */
  private static int skipDescriptionBraces(TypeScriptSymbolDisplayPart[] parts) {
    Deque<Boolean> braces = new ArrayDeque<>();
    boolean firstBraceAdded = false;

    for (int i = 0; i < parts.length; i++) {
      TypeScriptSymbolDisplayPart part = parts[i];
      String kind = part.kind;
      String text = part.text;

      if (!firstBraceAdded) {
        if (isOpenBrace(kind, text)) {
          int nextToken = i + 1;
          if (nextToken < parts.length && "parameterName".equals(parts[nextToken].kind)) {
            return i;
          }

          braces.add(true);
          firstBraceAdded = true;
        }
      }
      else {
        fillBraces(braces, kind, text);
        if (braces.isEmpty()) {
          return i + 1;
        }
      }
    }
    return -1;
  }

  private static boolean isWhitespace(String kind) {
    return "space".equals(kind);
  }

  private static boolean isOpenBrace(String kind, String text) {
    return "punctuation".equals(kind) && text.equals("(");
  }

  private static boolean isCloseBrace(String kind, String text) {
    return "punctuation".equals(kind) && text.equals(")");
  }

  /**
   * Adjusts the depth counter for punctuation parentheses and ignores every other part.
   */
  private static void fillBraces(Deque<Boolean> braces, String kind, String text) {
    if ("punctuation".equals(kind)) {
      if (text.equals(")")) {
        braces.pop();
      }
      else if (text.equals("(")) {
        braces.add(true);
      }
    }
  }

  @Nullable
  protected Icon getIcon(String kind, @Nullable String kindModifiers) {
    Icon resultIcon = getKindIcon(kind);

    if (resultIcon != null) {
      String [] modifiers = kindModifiers == null ? ArrayUtilRt.EMPTY_STRING_ARRAY : kindModifiers.split(",");
      boolean isStatic = false;
      boolean isReadonly = false;

      for (String modifier : modifiers) {
        modifier = StringUtil.trim(modifier);

        if ("static".equals(modifier)) {
          isStatic = true;
        }

        if ("readonly".equals(modifier)) {
          isReadonly = true;
        }
      }

      resultIcon = JSStubElementImpl.blendFlags(resultIcon, isStatic, isReadonly);
    }

    return resultIcon;
  }

  @Nullable
  protected static Icon getKindIcon(@Nullable String type) {
    if (type == null) {
      return null;
    }
    switch (type) {
      case "function":
      case "local function":
        return PlatformIcons.FUNCTION_ICON;
      case "method":
      case "call":
      case "index":
        return PlatformIcons.METHOD_ICON;
      case "construct":
      case "constructor":
        return JSFunctionImpl.CONSTRUCTOR_ICON;
      case "getter":
      case "setter":
      case "property":
        return PlatformIcons.FIELD_ICON;
      case "class":
        return JavaScriptPsiIcons.Classes.TypeScriptClass;
      case "interface":
        return JavaScriptPsiIcons.Classes.Typescript_Interface;
      case "enum":
        return JavaScriptPsiIcons.Classes.Typescript_Enum;
      case "module":
        return JavaScriptPsiIcons.Classes.Typescript_Module;
      default:
        return PlatformIcons.VARIABLE_ICON;
    }
  }

  /**
   * Renders service-created items from data fixed at creation time. It is an inner class because
   * it calls the overridable getIcon of the enclosing contributor.
   */
  private class TypeScriptServiceLookupElementRenderer extends LookupElementRenderer<LookupElement> {
    private final String myLookupString;
    private final String myKind;
    private final String myKindModifiers;
    private final Couple<String> mySignatureAndReturn;
    private final CompletionEntryDetail myEntry;

    TypeScriptServiceLookupElementRenderer(String lookupString,
                                           String kind,
                                           String kindModifiers,
                                           Couple<String> signatureAndReturn,
                                           CompletionEntryDetail entry) {
      myLookupString = lookupString;
      myKind = kind;
      myKindModifiers = kindModifiers;
      mySignatureAndReturn = signatureAndReturn;
      myEntry = entry;
    }

    @Override
    public void renderElement(final LookupElement element, final LookupElementPresentation presentation) {
      final Application application = ApplicationManager.getApplication();
      // Tests make every service-rendered item bold, so output can be told apart from platform
      // items.
      if (application.isUnitTestMode()) {
        presentation.setItemTextBold(true);
      }

      presentation.setItemText(myLookupString);

      Icon icon = getIcon(myKind, myKindModifiers);
      if (icon != null) {
        presentation.setIcon(icon);
      }

      // Callables show the parsed signature as tail text and the return type as type text.
      if (mySignatureAndReturn != null) {
        String signature = mySignatureAndReturn.first;
        String returnType = mySignatureAndReturn.second;

        if (signature != null) {
          presentation.setTailText(signature);
        }

        if (returnType != null) {
          presentation.setTypeText(returnType);
        }
      }
      else {
        // For other entries the type is parsed from the display parts only when the item is
        // rendered.
        final String type = readPropertyType(myEntry);
        if (type != null) {
          presentation.setTypeText(type);
        }
      }
    }
  }

  /**
   * Marks a name that has several declarations by adding " (+ overloads)" to the delegate's type
   * text; an item with no type text is shown unchanged.
   */
  private static class TypeScriptOverloadLookupElementDecorator extends LookupElementDecorator<LookupElement> {
    TypeScriptOverloadLookupElementDecorator(final LookupElement delegate) {
      super(delegate);
    }

    @Override
    public void renderElement(LookupElementPresentation presentation) {
      super.renderElement(presentation);

      String text = presentation.getTypeText();

      if (text != null) {
        presentation.setTypeText(text + " (+ overloads)");
      }
    }
  }

  /**
   * Progress of the service result during fillCompletionVariants. COMPLETED means a usable
   * non-empty list below the limit was received; COMPLETED_EMPTY means the result was null, empty
   * or too large, so platform items pass unchanged.
   */
  enum State {
    NOT_COMPLETED,
    COMPLETED,
    COMPLETED_EMPTY;
  }

  /**
   * How platform items are combined with service entries: MERGE keeps items the service does not
   * report, REPLACE keeps only items the service confirms, and NON skips the service altogether.
   */
  enum MergeStrategy {
    MERGE,
    REPLACE,
    NON;
  }
}
