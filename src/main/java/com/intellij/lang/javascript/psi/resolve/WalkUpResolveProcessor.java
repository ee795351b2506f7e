/*
 * Resolves one name by collecting candidate declarations, tagging each one, and reducing them to
 * the best-ranked set. The constructor looks at the context element to seed the shared type info
 * that later qualified checks use. For a reference expression it uses the qualifier, imports, the
 * enclosing TypeScript module or ActionScript package, or an enclosing with statement; for a
 * destructuring property it uses the parent pattern. Candidates from doQualifiedCheck,
 * doUnqualifiedCheck, processObjectLiteral and addLocalResults go into one JSResolveMatchData list
 * with tags. getResults and getTaggedResolveResults then sort that list and keep only the entries
 * tied with the top one.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSWithStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.resolve.JSTaggedResolveResult.ResolveResultTag;
import com.intellij.lang.javascript.psi.resolve.accessibility.JSPropertyAccessorChecker;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WalkUpResolveProcessor extends BaseJSSymbolProcessor {
  /**
   * Collects every accepted candidate with its tags and match level; the add helpers below and
   * both result getters go through it.
   */
  private final JSResolveMatchData matchData = new JSResolveMatchData();
  /**
   * When true, JSResolveMatchData.addResult drops any JSDefinitionExpression candidate.
   */
  private boolean mySkipDefs;
  protected final String myName;
  /**
   * Once set, getResults returns the too-many-candidates result and ignores anything collected.
   */
  private boolean myTooManyCandidates;

  public WalkUpResolveProcessor(@NotNull String name, @NotNull PsiFile targetFile, @NotNull PsiElement context) {
    super(targetFile, context);
    myName = name;

    // Only reference expressions and destructuring properties seed the type info here; any other
    // context goes straight to the final base-object and file-access steps.
    if (context instanceof JSReferenceExpression) {
      final JSReferenceExpression refExpr = (JSReferenceExpression)context;
      final JSExpression originalQualifier = refExpr.getQualifier();
      final JSExpression qualifier = JSResolveUtil.getRealRefExprQualifier(refExpr);
      if (qualifier != null && originalQualifier != null) {
        // The whole condition holds only for a `this` qualifier. It resolves the enclosing context
        // namespace, and that namespace's qualified name then drives the index list.
        if ((qualifier instanceof JSThisExpression || qualifier instanceof JSSuperExpression) && qualifier instanceof JSThisExpression) {
          final JSNamespace ns = JSContextResolver.resolveContext(qualifier);
          updateTypeInfoFromThis(ns);
          final String contextQualifierText = JSNamespace.getQualifiedName(ns);
          // With no qualified name there is no class lookup. ActionScript looks the name up
          // through its class resolver, and other dialects use the TypeScript resolver within the
          // reference's resolve scope.
          final PsiElement clazz = contextQualifierText == null ? null :
                                   ecmal4 ? JSClassResolver.findClassFromNamespace(contextQualifierText, context) :
                                   TypeScriptClassResolver.getInstance().findAnyClassByQName(contextQualifierText, JSResolveUtil.getResolveScope(context));
          // A resolved JSClass builds the index list with the flag false; an unresolved but named
          // context uses true. Both use the namespace's JS context.
          if (clazz instanceof JSClass) {
            myTypeInfo.buildIndexListFromQNameAndCorrectQName(contextQualifierText, false, ns.getJSContext());
          } else if (contextQualifierText != null) {
            myTypeInfo.buildIndexListFromQNameAndCorrectQName(contextQualifierText, true, ns.getJSContext());
          }
        }

        // In ActionScript, this and super qualifiers are handled only by the block above. Every
        // other qualifier is evaluated by a type processor whose callbacks feed myTypeInfo.
        if (!((qualifier instanceof JSThisExpression || qualifier instanceof JSSuperExpression) && ecmal4)) {
          final JSTypeProcessorBase processor = createTypeProcessor(qualifier);
          processor.evaluateQualifier(qualifier, originalQualifier);
        }
      }
      else if (qualifier == null) {
        final JSImportedElementResolveResult expression = JSImportHandlingUtil.resolveTypeNameUsingImports(refExpr);
        if (expression != null) {
          final JSExpression realQualifier = JSResolveUtil.getRealRefExprQualifierFromResult(refExpr, expression);
          JSQualifiedName qName = JSResolveUtil.buildNamespaceForQualifier(realQualifier).getQualifiedName();
          // An import whose qualifier yields no qualified name contributes an empty-string name.
          myTypeInfo.buildIndexListFromQNameAndCorrectQName(qName != null ? qName.getQualifiedName() : "");
        }
        else if (typescript) {
          final TypeScriptModule module = PsiTreeUtil.getParentOfType(refExpr, TypeScriptModule.class);
          if (module != null) {
            final String qualifiedName = module.getQualifiedName();
            // A module is expected to always have a qualified name; the assertion guards the
            // addAllParentScopes call.
            assert qualifiedName != null;
            myTypeInfo.addAllParentScopes(qualifiedName);
          }
        } else if (ecmal4) {
          JSClass jsClass = PsiTreeUtil.getParentOfType(context, JSClass.class);
          addPackageScope(jsClass, refExpr);
        } else {
          // Only the nearest enclosing with statement is examined, and only if it has an
          // expression; its evaluated type supplies the scope for the name.
          JSWithStatement withStatement = PsiTreeUtil.getParentOfType(myContext, JSWithStatement.class);
          if (withStatement != null) {
            JSExpression withExpression = withStatement.getExpression();

            if (withExpression != null) {
              JSTypeEvaluator.evaluateTypes(withExpression, createTypeProcessor(withExpression));
            }
          }
        }
      }
    } else if (context instanceof JSDestructuringProperty) {
      // The parent pattern's type, evaluated in the target file, supplies the properties the
      // destructured name can bind to. TypeScript additionally forces complete-only matching,
      // which getTaggedResolveResults checks through addOnlyCompleteMatches.
      PsiElement parent = context.getParent();
      JSTypeEvaluator.evaluateExpressionOrElementTypes(myTargetFile, createTypeProcessor(parent), parent);
      if (typescript) {
        forceSetAddOnlyCompleteMatches();
      }
    }

    // The base object type is added only when some type was actually processed above, so a lookup
    // with no evaluated type gets none.
    if (myTypeInfo.typeWasProcessed()) myTypeInfo.addBaseObjectType();
    initCheckFileLevelAccess();
  }

  /**
   * Strict typing needs both a strict type source and the base class's own conditions; either
   * failing gives false.
   */
  protected boolean isStrictTypingPossible(final PsiElement source, @NotNull final JSType type) {
    final JSTypeSource typeSource = type.getSource();
    return typeSource.isStrict() && super.isStrictTypingPossible(source, type);
  }

  @NotNull
  private JSTypeProcessorBase createTypeProcessor(final PsiElement qualifier) {
    // ActionScript types are walked through their class hierarchy, while other dialects expand the
    // type and remember the qualifier for namespace recording.
    final JSTypeProcessorBase base = ecmal4 ? new ActionScriptResolveTypeProcessor() : new JSResolveTypeProcessor(qualifier);
    assert base != null;
    return base;
  }

  @NotNull
  protected JSTypeInfo.GlobalStatusHint initGlobalStatusHint(final @Nullable PsiElement context) {
    JSTypeInfo.GlobalStatusHint statusHint = super.initGlobalStatusHint(context);
    if (context instanceof JSReferenceExpression) {
      final JSElement container =
        (JSElement)PsiTreeUtil.getParentOfType(context, JSEmbeddedContent.class, JSFile.class);

      if (container != null) {
        final PsiFile containingFile = container.getContainingFile();
        if ((containingFile.getContext() != null || container.getContext() instanceof XmlAttributeValue) &&
            statusHint == JSTypeInfo.GlobalStatusHint.GLOBAL
           ) {
          statusHint = JSTypeInfo.GlobalStatusHint.UNKNOWN;
        }
      }
    }
    assert statusHint != null;
    return statusHint;
  }

  /**
   * Processes each evaluated type twice, once per expanded component and once as a whole, then
   * records the full qualifier as a namespace for that type.
   */
  private class JSResolveTypeProcessor extends JSTypeProcessorBase {
    @Nullable
    private final PsiElement myTarget;

    JSResolveTypeProcessor(@Nullable final PsiElement target) {
      myTarget = target;
    }

        public void process(@NotNull JSType type, @NotNull final JSEvaluateContext context, final PsiElement source) {
      processType(type, context, source);
      addFullQualifierAsNamespace(myTarget, type);
    }

    private void processType(@NotNull final JSType type, @NotNull final JSEvaluateContext context, final PsiElement source) {
      // The callback returns true so expansion visits every component; the unexpanded type is
      // processed afterwards, so both the parts and the whole become candidates.
      JSTypeUtils.processExpandedType(candidate -> {
        processCandidate(candidate, context, source);
        return true;
      }, type, typescript, true, false);

      processCandidate(type, context, source);
    }

        /**
         * A namespace takes the same path as a type but skips the full-qualifier step that process
         * adds.
         */
        public void processNamespace(@NotNull JSNamespace namespace, @NotNull final JSEvaluateContext context, final PsiElement source) {
      processType(namespace, context, source);
    }


    /**
     * Forwards to the outer processor so the permission applies to the whole resolve, not just
     * this type processor.
     */
    protected void allowPartialResults() {
      WalkUpResolveProcessor.this.allowPartialResults();
    }
  }

  /**
   * Adds a type's qualified name to the index list unless the type is the any type, was already
   * handled, or descends from Proxy.
   */
  private class ActionScriptResolveTypeProcessor extends JSTypeProcessorBase {
        public void processNamespace(@NotNull JSNamespace namespace, @NotNull final JSEvaluateContext evaluateContext, final PsiElement source) {
      process(namespace, evaluateContext, source);
    }

        public void process(@NotNull JSType type, @NotNull final JSEvaluateContext context, final PsiElement source) {
      // Skips a type the evaluate context reports as already handled, so a type reached twice is
      // not indexed twice.
      if (context.ensureProcessed(type)) return;

      // The any type adds nothing to the type info.
      if (type instanceof JSAnyType) {
        return;
      }
      String typeString = type.getTypeText();
      final Ref<Boolean> proxyDescendant = new Ref<Boolean>();

      // The hierarchy walk stops as soon as it meets a namespace named Proxy or the class
      // flash.utils.Proxy, recording the hit in proxyDescendant; object literals never stop it.
      JSTypeEvaluateManager.iterateTypeHierarchy(
          typeString,
          new JSHierarchyProcessor() {
            public boolean processNamespace(final String qName, final VirtualFile file) {
              if ("Proxy".equals(qName)) {
                proxyDescendant.set(Boolean.TRUE);
                return false;
              }
              return true;
            }

            public boolean processClass(final JSClass clazz) {
              if ("flash.utils.Proxy".equals(clazz.getQualifiedName())) {
                proxyDescendant.set(Boolean.TRUE);
                return false;
              }
              return true;
            }

            public boolean processObjectLiteral(final JSObjectLiteralExpression objectLiteral) {
              return true;
            }
          },
          myContext);

      // A Proxy descendant adds nothing to the type info for this type.
      if (proxyDescendant.get() != null) {
        return;
      }

      myTypeInfo.buildIndexListFromQNameAndCorrectQName(typeString);
    }
  }

  /**
   * Returns false in ActionScript, in TypeScript, for a non-reference context, or when the element
   * is the reference's own target, so the caller adds the result normally. Otherwise it adds a
   * complete result whose problem key reflects private or protected access (null for any other
   * access type) and returns true.
   */
  private boolean checkAndAddNotAccessibleJSElement(@NotNull final JSPsiElementBase element) {
    if (ecmal4 || typescript) {
      return false;
    }

    if (myContext instanceof JSReferenceExpression &&
        !JSResolveUtil.isSameReference((JSReferenceExpression)myContext, element)) {
      JSAttributeList.AccessType accessType = element.getAccessType();
      final String problemKey;

      if (accessType == JSAttributeList.AccessType.PRIVATE) {
        problemKey = "javascript.jsdoc.private.member.is.not.accessible.message";
      }
      else if (accessType == JSAttributeList.AccessType.PROTECTED) {
        problemKey = "javascript.jsdoc.protected.member.is.not.accessible.message";
      }
      else {
        problemKey = null;
      }
      addCompleteResultWithProblem(element, problemKey);
      return true;
    }
    return false;
  }

  /**
   * Starts with an empty tag set; addResult may add CURRENT_FILE and the shared tags.
   */
  private void addCompleteResult(final ResolveResult resolveResult) {
    matchData.addResult(resolveResult, EnumSet.noneOf(ResolveResultTag.class));
  }

  private void addCompleteResultWithProblem(final PsiElement element, final String problemKey) {
    addCompleteResult(new JSResolveResult(element, null, problemKey));
  }

  /**
   * The PARTIAL tag is what getResults later turns into a partial resolve status.
   */
  private void addPartialResult(final PsiElement element, @Nullable final String resolveProblem) {
    final JSResolveResult resolveResult = new JSResolveResult(element, null, resolveProblem);
    matchData.addResult(resolveResult, EnumSet.of(ResolveResultTag.PARTIAL));
  }

  public PsiFile getBaseFile() {
    return myTargetFile;
  }

  public String getRequiredName() {
    return myName;
  }

  /**
   * Each PARTIAL-tagged JSResolveResult is rebuilt with a JSSymbolResolveStatus marked partial;
   * untagged or non-JS results pass through unchanged. For example, a list of one complete and one
   * partial entry yields two results, and only the second is rewrapped.
   */
  public ResolveResult[] getResults() {
    if (myTooManyCandidates) return JSResolveResult.tooManyCandidatesResult();
    final List<JSTaggedResolveResult> taggedResolveResults = getTaggedResolveResults();
    if (taggedResolveResults.isEmpty()) return ResolveResult.EMPTY_ARRAY;

    final int resultCount = taggedResolveResults.size();
    final ResolveResult[] result = new ResolveResult[resultCount];
    for (int i = 0; i < resultCount; ++i) {
      final JSTaggedResolveResult taggedResolveResult = taggedResolveResults.get(i);
      ResolveResult resolveResult = taggedResolveResult.result;
      if (resolveResult instanceof JSResolveResult) {
        final JSResolveResult jsResolveResult = (JSResolveResult)resolveResult;
        final JSResolveStatus status = jsResolveResult.getStatus();
        if (taggedResolveResult.tags.contains(ResolveResultTag.PARTIAL)) {
          final JSResolveStatus resolveStatus = new JSSymbolResolveStatus(status, true);
          resolveResult = new JSResolveResult(jsResolveResult.getElement(), resolveStatus);
        }
      }
      result[i] = resolveResult;
    }
    return result;
  }

  @NotNull
  public List<JSTaggedResolveResult> getTaggedResolveResults() {
    // Sorting and trimming happen inside this call and replace the stored list, so a later call
    // sees only the survivors.
    final List<JSTaggedResolveResult> taggedResolveResults = matchData.getTaggedResolveResults();
    assert taggedResolveResults != null;
    return taggedResolveResults;
  }

  /**
   * Extracts resolve results from given processor and adds them to this processor's results.
   * @param processor local scope resolver got results from. The processor must have been run before calling this method.
   */
  public void addLocalResults(@NotNull final SinkResolveProcessor<ResolveResultSink> processor) {
    final ResolveResultSink sink = processor.getResultSink();
    final List<ResolveResultSink.JSResolveResultForSymbolProcessor> results = sink.getFilteredResults();
    for (ResolveResultSink.JSResolveResultForSymbolProcessor result : results) {
      final ResolveResult resolveResult = result.getResolveResult();
      // An invalid result that is still a complete match becomes a partial result with its problem
      // key, if it is a JSResolveResult; otherwise it is dropped. Invalid results that are not
      // complete matches fall through and are added below.
      if (!resolveResult.isValidResult() && result.isCompleteMatch) {
        if (resolveResult instanceof JSResolveResult) {
          final String problemKey = ((JSResolveResult) resolveResult).getResolveProblemKey();
          addPartialResult(resolveResult.getElement(), problemKey);
        }
        continue;
      }
      final EnumSet<ResolveResultTag> tags = EnumSet.noneOf(ResolveResultTag.class);
      final PsiElement element = resolveResult.getElement();

      // Local implicit elements are tagged as record-type properties; if they are of minor
      // importance and have no explicit JS type, they are also tagged partial.
      if (element instanceof JSLocalImplicitElementImpl) {
        tags.add(ResolveResultTag.RECORD_TYPE_PROPERTY);
        final JSLocalImplicitElementImpl localImplicitElement = (JSLocalImplicitElementImpl) element;
        if (localImplicitElement.hasMinorImportance() && !localImplicitElement.hasExplicitJSType()) {
          tags.add(ResolveResultTag.PARTIAL);
          allowPartialResults();
        }
      }
      // Results that are not complete matches rank as minor importance.
      if (!result.isCompleteMatch) {
        tags.add(ResolveResultTag.MINOR_IMPORTANCE);
      }
      // The sink's nesting level becomes the match level that sorting compares.
      matchData.addResult(resolveResult, tags, result.nestingLevel);
    }
  }

  /**
   * Affects only results added after the call; earlier definitions stay in the list.
   */
  public void setSkipDefinitions(final boolean skipDefs) {
    mySkipDefs = skipDefs;
  }

  protected boolean processObjectLiteral(@NotNull JSObjectLiteralExpression objectLiteral) {
    // Looks the property up by the required name. If the accessibility check already added it, it
    // is not added again; otherwise it is tagged CONTEXT_MATCHES. The method always returns true.
    final JSProperty property = objectLiteral.findProperty(myName);
    if (property != null && !checkAndAddNotAccessibleJSElement(property)) {
      matchData.addResult(new JSResolveResult(property), EnumSet.of(ResolveResultTag.CONTEXT_MATCHES));
    }
    return true;
  }


  /**
   * An unqualified candidate is always partial and carries no problem key.
   */
  protected void doUnqualifiedCheck(@NotNull PsiElement element) {
    addPartialResult(element, null);
  }

  protected void doQualifiedCheck(@NotNull JSPsiElementBase element) {
    // A non-null value is a problem key. A not-imported key gets NOT_IMPORTED, a not-exported key
    // gets NOT_EXPORTED and PARTIAL, and any other key gets no tags; in each case the element is
    // still recorded with that problem.
    final String isAcceptable = isAcceptable(element);

    if (isAcceptable != null) {
      final JSResolveResult resolveResult = new JSResolveResult(element, null, isAcceptable);
      EnumSet<ResolveResultTag> tags = isAcceptable == "javascript.element.need.to.be.imported" ?
                                       EnumSet.of(ResolveResultTag.NOT_IMPORTED) :
                                       isAcceptable == "javascript.element.need.to.be.exported" ?
                                       EnumSet.of(ResolveResultTag.NOT_EXPORTED, ResolveResultTag.PARTIAL) :
                                       EnumSet.noneOf(ResolveResultTag.class);
      matchData.addResult(resolveResult, tags);
      return;
    }

    final JSQualifiedName namespace = element.getNamespace();
    // Defaults are a match level of -1 and accessible; isAcceptableQualifiedItem may overwrite
    // both.
    final Ref<Integer> matchLevel = Ref.create(-1);
    final Ref<Boolean> isAccessible = Ref.create(true);
    final MatchType matchType = isAcceptableQualifiedItem(element, matchLevel, isAccessible);
    // For complete matches, a property-accessor error wins over the access check. The access check
    // runs only when the element has a namespace and was reported inaccessible, and returns here
    // only if it added a result itself.
    if (isCompleteOrWithContextMatchType(matchType)) {
      final String propertyAccessError = JSPropertyAccessorChecker.getPropertyAccessError(myContext, element, false);
      if (propertyAccessError != null) {
        addCompleteResultWithProblem(element, propertyAccessError);
        return;
      }
      else if (namespace != null && !isAccessible.get() && checkAndAddNotAccessibleJSElement(element)) {
        // checkAndAddNotAccessibleJSElement will add a result
        return;
      }
    }

    // Any match type other than partial or complete adds nothing. Complete-with-context results
    // carry CONTEXT_MATCHES and the match level from the qualified check.
    if (matchType == MatchType.PARTIAL) {
      addPartialResult(element, null);
    } else if (isCompleteOrWithContextMatchType(matchType)) {
      EnumSet<ResolveResultTag> tags = matchType == MatchType.COMPLETE_WITH_CONTEXT ? EnumSet.of(ResolveResultTag.CONTEXT_MATCHES) : EnumSet.noneOf(ResolveResultTag.class);
      matchData.addResult(new JSResolveResult(element), tags, matchLevel.get());
    }
  }

  public void setTooManyCandidates() {
    myTooManyCandidates = true;
  }

  /**
   * Holds the list, created lazily on first add, and reduces it to the top-priority group on
   * request.
   */
  private class JSResolveMatchData {
    @Nullable
    private List<JSTaggedResolveResult> matchData = null;

    void addResult(final ResolveResult resolveResult, @NotNull final EnumSet<ResolveResultTag> tags) {
      addResult(resolveResult, tags, 0);
    }

    void addResult(final ResolveResult resolveResult,
                   @NotNull final EnumSet<ResolveResultTag> tags,
                   final int completeMatchLevel) {
      final PsiElement element = resolveResult.getElement();
      // Definitions are dropped before the list is created, so skipping every candidate leaves it
      // null.
      if (element instanceof JSDefinitionExpression && mySkipDefs) {
        return;
      }
      if (matchData == null) {
        matchData = ContainerUtil.newSmartList();
      }
      // The caller's tag set is modified in place before it is stored.
      if (isFromRelevantFileOrDirectory()) {
        tags.add(ResolveResultTag.CURRENT_FILE);
      }
      BaseJSSymbolProcessor.addResolveResultTags(tags, element, myContext);
      matchData.add(new JSTaggedResolveResult(resolveResult, tags, completeMatchLevel));
    }

    List<JSTaggedResolveResult> getTaggedResolveResults() {
      if (matchData == null) return Collections.emptyList();
      // Sorting puts the highest priority first. If complete-only mode is on and the top entry is
      // partial, everything is discarded.
      Collections.sort(matchData);
      final JSTaggedResolveResult topResult = matchData.get(0);
      final boolean topResultIsPartial = topResult.tags.contains(ResolveResultTag.PARTIAL);
      if (addOnlyCompleteMatches() && topResultIsPartial) {
        matchData = null;
        return Collections.emptyList();
      }
      int resultCount = 0;
      for (JSTaggedResolveResult taggedResolveResult : matchData) {
        // When the top entry is partial, every entry is kept. Otherwise the loop keeps the leading
        // run that ties with the top: priorities A, A, B keep two. The assertion expects later
        // entries to rank strictly lower.
        if (!topResultIsPartial) {
          final int compare = taggedResolveResult.comparePriorityTo(topResult);
          if (compare != 0) {
            assert compare > 0;
            break;
          }
        }
        ++resultCount;
      }
      // The trimmed sublist view becomes the stored list.
      matchData = matchData.subList(0, resultCount);
      return matchData;
    }
  }
}
