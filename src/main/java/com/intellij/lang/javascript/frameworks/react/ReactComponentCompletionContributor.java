/*
 * Supplies tag-name completion for JSX start tags, offering component names that are visible
 * locally, exported from other files, or nested under a tag's namespace qualifier.
 * fillCompletionVariants picks the path for each tag name reference and hands a per-reference name
 * set to the helpers. The local walk fills that set, so exported entries with the same name are
 * skipped afterwards; the local pass must therefore run first. Exported candidates come from the
 * ES6 exported-members stub index, filtered by file dialect. Each accepted candidate becomes a
 * lookup item, and exported ones carry an insert handler that adds the import and then completes
 * the tag.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.LegacyCompletionContributor;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.completion.XmlTagInsertHandler;
import com.intellij.codeInsight.editorActions.XmlTagNameSynchronizer;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.completion.JSImportCompletionUtil;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.frameworks.react.references.JSXNamespaceReference;
import com.intellij.lang.javascript.frameworks.react.references.JSXResolveUtil;
import com.intellij.lang.javascript.frameworks.react.tsx.TypeScriptReactComponentUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCallLikeExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.CompletionResultSink;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.processors.JSModuleElementsResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.processors.JSResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.ES6ExportedMembersByKindIndex;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyCallType;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.xml.TagNameReference;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Processor;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;

import icons.JavaScriptLanguageIcons;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReactComponentCompletionContributor extends CompletionContributor {
  @Override
  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    // The prefix typed so far in the tag name. An empty prefix still qualifies, so invoking
    // completion on a bare '<' offers components.
    final String prefix = result.getPrefixMatcher().getPrefix();
    // Any other prefix must already pass the component-name test, otherwise no variant is
    // collected at all.
    final boolean needComponents = StringUtil.isEmpty(prefix) || ReactXmlExtension.isComponentName(prefix);
    if (!needComponents){
      return;
    }

    LegacyCompletionContributor.processReferences(parameters, result, (reference, set) -> {
      if (!(reference instanceof TagNameReference)) return;

      TagNameReference tagNameReference = (TagNameReference)reference;
      PsiElement element = tagNameReference.getElement();
      // Only start-tag name references on tags that count as JSX are handled; closing tags and
      // non-JSX tags fall through with nothing added.
      if (element instanceof XmlTag && tagNameReference.isStartTagFlag() && !ReactXmlExtension.nonJsxTag((XmlTag)element)) {
        // Shared by the local and exported passes of this one reference: names found locally stop
        // exported entries of the same name from being offered again.
        final Set<String> collectedNames = new HashSet<>();

        XmlTag tag = (XmlTag)element;
        // The TypeScript flag becomes the strict mode of the processors below, which then require
        // a definite component rather than a possible one.
        final boolean isTypeScript = DialectDetector.isTypeScript(element);
        // A qualified tag such as '<Foo.Bar' completes only members of the qualifier, so the local
        // and exported passes are skipped.
        if (ReactXmlExtension.hasQualifiedName(tag)) {
          addExportedComponentForNamespace(result, tag, collectedNames, isTypeScript);
        } else {
          addLocalVariants(result, tag, collectedNames, isTypeScript);
          addExportedComponents(result, tag, collectedNames, isTypeScript);
        }
      }
    });
  }

  private static void addExportedComponentForNamespace(@NotNull CompletionResultSet result,
                                                       @NotNull final XmlTag tag,
                                                       Set<String> collectedNames, boolean isStrict) {
    JSXNamespaceReference reference = ReactXmlExtension.getQualifierReference(tag);
    // Without a qualifier reference, or when it expands to no elements, nothing is offered.
    if (reference == null) return;

    Collection<PsiElement> elements = JSXResolveUtil.expandReferenceElements(tag, reference);
    if (elements.isEmpty()) {
      return;
    }
    JSResolveProcessor processor = createCompletionProcessor(result, collectedNames, isStrict);
    processNestedComponentInScopes(tag, reference, processor, elements);
    // The namespace index lookup runs only in non-strict (non-TypeScript) mode.
    if (!isStrict) {
      processNestedComponentsFromIndex(tag, processor);
    }
  }

  private static void processNestedComponentsFromIndex(@NotNull XmlTag tag, @NotNull JSResolveProcessor processor) {
    GlobalSearchScope scope = ReactXmlExtension.getResolveScopeForIndexProcessing(tag, true);
    if (scope == null) return;

    // Members are looked up under the tag's namespace prefix; an empty prefix skips the lookup.
    String parentQualifier = tag.getNamespacePrefix();
    if (!StringUtil.isEmpty(parentQualifier)) {
      JSClassResolver.getInstance().processNamespaceMembers(
        parentQualifier, scope, element -> processor.execute(element, ResolveState.initial()));
    }
  }

  private static void processNestedComponentInScopes(@NotNull XmlTag tag,
                                                     @NotNull JSXNamespaceReference prevRef,
                                                     @NotNull PsiScopeProcessor processor,
                                                     @NotNull Collection<PsiElement> elements) {
    // Wraps the completion processor so that declarations exported from module scopes reach it.
    JSModuleElementsResolveProcessor moduleProcessor = new JSModuleElementsResolveProcessor(processor);

    QualifiedItemProcessor<?> localProcessor = createQualifiedLocalProcessor(tag, prevRef);

    for (PsiElement element : elements) {
      // Plain scopes are walked by the local processor and its results are buffered; export scopes
      // feed the completion processor directly through the module wrapper.
      if (!ES6PsiUtil.isExportScope(element)) {
        element.processDeclarations(localProcessor, ResolveState.initial(), element, tag);
      }
      else {
        if (!ES6PsiUtil.processExportDeclarationInScope((JSElement)element, moduleProcessor)) {
          // A false result from the export walk stops the loop, so later elements are not visited,
          // although buffered local results are still delivered below.
          break;
        }
      }
    }

    final List<PsiElement> results = localProcessor.getResults();
    // A null result list means the local walk collected nothing to forward.
    if (results == null) return;
    for (PsiElement el : results) {
      // Buffered local results are replayed through the completion processor, which applies the
      // component and prefix filters; a false return ends the replay.
      if (!processor.execute(el, ResolveState.initial())) return;
    }
  }

  @NotNull
  private static QualifiedItemProcessor<?> createQualifiedLocalProcessor(@NotNull XmlTag tag,
                                                                         @NotNull JSXNamespaceReference prevRef) {
    final QualifiedItemProcessor<?> localProcessor = JSDialectSpecificHandlersFactory.forElement(tag)
      .createCompletionItemProcessor(new CompletionResultSink(tag, null), tag.getContainingFile());
    // Local resolve limited to the tag's file context, with implicit declarations left out.
    localProcessor.setLocalResolve(true);
    localProcessor.setSkipImplicitDeclarations(true);
    // Static members are processed unless the qualifier is 'this', as in '<this.Foo>'.
    localProcessor.getAccessibilityProcessingHandler().setProcessStatics(!prevRef.isThisQualifier());
    return localProcessor;
  }

  private static void addExportedComponents(@NotNull CompletionResultSet result, @NotNull XmlTag tag, @NotNull Set<String> names, boolean isTypeScript) {
    final Project project = tag.getProject();
    // The scope keeps only files the current file can import from that are JSX files or TypeScript
    // definition files.
    GlobalSearchScope scope = createScope(tag, project);

    // Classes whose component status cannot be decided from the class alone; they are checked
    // after the index walk.
    final Collection<JSClass> classesToHierarchyCheck = new HashSet<>();
    final PrefixMatcher prefixMatcher = result.getPrefixMatcher();

    // Called for each stub-index entry. It returns true to go on with the index walk, including
    // for a JSX element that processJSXFileElement does not recognise.
    final Processor<JSElement> processor = element -> {
      // Lets a long index walk stop when completion is cancelled.
      ProgressManager.checkCanceled();
      final String name = getComponentName(element);

      // Entries need a component-style name matching the prefix that was not already found
      // locally.
      if (ReactXmlExtension.isComponentName(name) && prefixMatcher.prefixMatches(name) && !names.contains(name)) {
        if (element instanceof JSClass) {
          JSClass jsClass = (JSClass)element;
          final ThreeState res = ReactXmlExtension.isAcceptableClassComponent(jsClass);
          // YES adds the class at once, NO drops it, and any other state defers it to the
          // hierarchy check.
          switch (res) {
            case YES:
              addComponentWithImportInsertHandler(result, tag, jsClass, name);
              return true;
            case NO:
              return true;
            default:
              classesToHierarchyCheck.add(jsClass);
              return true;
          }
        }
        else if (!DialectDetector.isJSX(element)) {
          // Non-JSX elements are accepted only from definition files, through the variable type
          // check; elements from other non-JSX files are ignored.
          if (TypeScriptUtil.isDefinitionFile(element.getContainingFile())) {
            return processDtsFileElement(result, tag, element, name);
          }
          return true;
        }
        else {
          return processJSXFileElement(result, tag, element, name);
        }
      }
      return true;
    };
    // The same processor walks the entries under both index keys, so the prefix filter and the
    // deferred class set are shared between the two walks.
    processExportedElementsForKey(project, "exp", scope, processor);
    processExportedElementsForKey(project, "def", scope, processor);
    addClassesWithCheckHierarchy(result, tag, classesToHierarchyCheck);

    // Fragment is offered last, after every indexed export has been considered.
    addFragmentComponent(result, tag, names, isTypeScript);
  }

  private static boolean processJSXFileElement(@NotNull CompletionResultSet result,
                                               @NotNull XmlTag tag,
                                               @NotNull JSElement element,
                                               @NotNull String name) {
    // getComponentName named this export assignment from its call expression, so the name may
    // differ from the exported element name. In that case the assignment itself is attached to the
    // lookup item, and the item is forced past the import-availability check.
    if (element instanceof JSExportAssignment) {
      String originalName = ES6ImportPsiUtil.getExportedElementName(element);

      final boolean passExplicitElement = !Objects.equals(originalName, name);
      addLookupItemWithImportInsertHandler(result, tag, element, name, true, passExplicitElement);
      return true;
    }
    else if (element instanceof JSVariable) {
      // Variables and functions are added only when they pass the component checks; every branch
      // returns true so the index walk continues.
      if (isAcceptableVariable((JSVariable)element)) {
        addComponentWithImportInsertHandler(result, tag, element, name);
      }
      return true;
    }
    else if (element instanceof JSFunction) {
      if (ReactXmlExtension.isFunctionComponentBySignature((JSFunction)element)) {
        addComponentWithImportInsertHandler(result, tag, element, name);
      }
      return true;
    }
    return true;
  }

  private static boolean processDtsFileElement(@NotNull CompletionResultSet result,
                                               @NotNull XmlTag tag,
                                               @NotNull JSElement element,
                                               @NotNull String name) {
    // In a definition file only variables whose declared type names a component type are offered.
    if (element instanceof JSVariable && isAcceptableVariableType(((JSVariable)element).getJSType())) {
      addComponentWithImportInsertHandler(result, tag, element, name);
    }
    return true;
  }

  private static boolean isAcceptableVariable(@NotNull final JSVariable element) {
    final JSType variableType = element.getJSType();
    // A variable qualifies by its type, by an initializer that is a function with a component
    // signature, or by any call-like initializer or apply-call type. A call initializer is
    // accepted without inspecting what it returns.
    if (isAcceptableVariableType(variableType)) return true;

    final JSExpression expression = JSPsiImplUtils.getRightmostInitializer(element);
    if (expression instanceof JSFunction && ReactXmlExtension.isFunctionComponentBySignature((JSFunction)expression)) {
      return true;
    }
    return expression instanceof JSCallLikeExpression || variableType instanceof JSApplyCallType;
  }

  private static boolean isAcceptableVariableType(@Nullable JSType variableType) {
    // A generic type is judged by its base type, so type arguments do not affect the match.
    if (variableType instanceof JSGenericTypeImpl) {
      variableType = ((JSGenericTypeImpl)variableType).getType();
    }
    if (variableType instanceof JSTypeImpl) {
      String text = variableType.getTypeText();
      // Only the part after the last dot is compared. For example, 'a.B' has lastDot 1 and length
      // 3 > 2, so the text becomes 'B'. A text with no dot, a leading dot (lastDot 0) or a
      // trailing dot is compared whole.
      int lastDot = text.lastIndexOf(".");
      if (lastDot > 0 && text.length() > lastDot + 1) {
        text = text.substring(lastDot + 1);
      }
      return TypeScriptReactComponentUtil.REACT_SINGLE_VARIANT_COMPONENT_NAMES.contains(text);
    }
    return false;
  }

  @Nullable
  private static String getComponentName(@NotNull JSElement element) {
    // Export assignments get a name only when they export a call expression, resolved from that
    // call; any other export assignment yields null.
    if (element instanceof JSExportAssignment) {
      final JSElement exported = ((JSExportAssignment)element).getStubSafeElement();
      if (exported instanceof JSCallExpression) {
        final JSCallExpression callExpression = (JSCallExpression)exported;
        return ReactXmlExtension.resolveCallComponentName(callExpression);
      }
      return null;
    }
    return ES6ImportPsiUtil.getExportedElementName(element);
  }

  private static void addFragmentComponent(@NotNull CompletionResultSet result,
                                           @NotNull XmlTag tag,
                                           @NotNull Set<String> names,
                                           boolean isTypeScript) {
    // Fragment is skipped when the local pass already collected that name.
    if (names.contains("Fragment")) {
      return;
    }

    // Every module resolved for the specifier 'react' is searched, and the first resolved Fragment
    // symbol of each one is offered.
    Collection<PsiElement> react = JSFileReferencesUtil.resolveModuleReference(tag.getContainingFile(), "react");
    for (PsiElement element : react) {
      if (element instanceof JSElement) {
        ResolveResult[] fragments = ES6PsiUtil.resolveSymbolInModule("Fragment", tag, (JSElement)element);

        PsiElement item = ContainerUtil.getFirstItem(JSResolveResult.toElements(fragments));
        if (item != null) {
          // Outside TypeScript the item is forced past the import-availability check and keeps the
          // resolved element; in TypeScript it is offered only if importable.
          addComponentWithImportInsertHandler(result, tag, item, "Fragment", !isTypeScript);
        }
      }
    }
  }

  private static void addClassesWithCheckHierarchy(@NotNull CompletionResultSet result,
                                                   @NotNull XmlTag tag,
                                                   Collection<JSClass> classesToHierarchyCheck) {

    // Each deferred class is added only when it has a name and its hierarchy leads to a component.
    if (classesToHierarchyCheck.isEmpty()) return;
    for (JSClass jsClass : classesToHierarchyCheck) {
      String toCheckName = jsClass.getName();
      if (toCheckName == null || !ReactXmlExtension.checkClassHierarchyHasComponent(jsClass)) {
        continue;
      }

      addComponentWithImportInsertHandler(result, tag, jsClass, toCheckName);
    }
  }

  @NotNull
  public static GlobalSearchScope createScope(@NotNull PsiElement element, Project project) {
    // Starts from the scope of files that may supply imports for the element's file and narrows it
    // by dialect.
    GlobalSearchScope scope = ES6CreateImportUtil.createSymbolToImportSearchScope(project, element.getContainingFile());
    GlobalSearchScope filteredScope = new DelegatingGlobalSearchScope(scope) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        if (!super.contains(file)) {
          return false;
        }
        final JSLanguageDialect dialect = DialectDetector.getLanguageDialect(file, project);
        // Files with no detectable dialect are excluded.
        if (dialect == null) return false;

        DialectOptionHolder holder = dialect.getOptionHolder();
        if (holder.isJSX) {
          return true;
        }
        if (holder.isTypeScript) {
          return TypeScriptUtil.isDefinitionFile(file);
        }
        return false;
      }
    };
    return filteredScope;
  }

  private static void processExportedElementsForKey(Project project, String key, GlobalSearchScope scope, Processor<JSElement> processor) {
    // Streams every stub-index entry of this key in scope to the processor until the processor
    // returns false.
    StubIndex.getInstance().processElements(ES6ExportedMembersByKindIndex.KEY, key, project, scope, JSElement.class, processor);
  }

  private static void addLocalVariants(@NotNull CompletionResultSet result,
                                       @NotNull XmlTag tag, Set<String> collectedNames, boolean isStrict) {
    JSResolveProcessor processor = createCompletionProcessor(result, collectedNames, isStrict);
    // Walks the declarations visible from the tag upward through enclosing scopes, sending each
    // one to the completion processor.
    JSResolveUtil.treeWalkUp(processor, tag, null, tag);
  }

  @NotNull
  private static JSResolveProcessor createCompletionProcessor(@NotNull CompletionResultSet result,
                                                              @NotNull Set<String> collectedNames,
                                                              final boolean isStrict) {
    final PrefixMatcher matcher = result.getPrefixMatcher();
    return new JSResolveProcessor() {
      @Override
      @Nullable
      public String getName() {
        // A null name makes the processor receive declarations of any name instead of one specific
        // name.
        return null;
      }

      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        if (element instanceof JSDefinitionExpression) {
          // Definition expressions are never offered.
          return true;
        }
        final String name = ResolveProcessor.getName(element);
        if (ReactXmlExtension.isComponentName(name) && !collectedNames.contains(name) && matcher.prefixMatches(name)) {
          Collection<PsiElement> elementsByImport = ReactXmlExtension.getElementsByImport(element);
          // The name is recorded before any candidate is checked, so it stays claimed even when
          // none of its candidates turns out to be a component.
          collectedNames.add(name);
          // only the first candidate that is a component gets a lookup item
          for (PsiElement candidate : elementsByImport) {
            ProgressManager.checkCanceled();
            // Strict mode requires a definite component; otherwise a possible component is enough.
            boolean isComponent = isStrict ? ReactXmlExtension.isReactComponent(candidate) : ReactXmlExtension.isPossibleReactComponent(candidate);
            if (isComponent) {
              addLookupElement(candidate, name, result);
              break;
            }
          }
        }
        // Always returns true, so the scope walk never stops early.
        return true;
      }
    };
  }

  private static void addLookupElement(PsiElement candidate,
                                        String name,
                                        CompletionResultSet result) {
    // Local items use only the tag insert handler from createLookup; no import is added.
    final LookupElementBuilder lookup = createLookup(name, candidate);
    result.addElement(lookup);
  }

  private static void addComponentWithImportInsertHandler(@NotNull CompletionResultSet result,
                                                          @NotNull final XmlTag tag,
                                                          @NotNull final PsiElement el,
                                                          @NotNull final String name) {
    // Without force the element must be importable, and the lookup object is the plain name rather
    // than the element.
    addComponentWithImportInsertHandler(result, tag, el, name, false);
  }

  private static void addComponentWithImportInsertHandler(@NotNull CompletionResultSet result,
                                                          @NotNull final XmlTag tag,
                                                          @NotNull final PsiElement el,
                                                          @NotNull final String name, boolean force) {
    // A single flag both bypasses the import-availability check and attaches the element to the
    // lookup item.
    addLookupItemWithImportInsertHandler(result, tag, el, name, force, force);
  }

  private static void addLookupItemWithImportInsertHandler(@NotNull CompletionResultSet result,
                                                           XmlTag tag,
                                                           @NotNull PsiElement candidate,
                                                           String name,
                                                           boolean force,
                                                           boolean passExplicitElement) {
    // Nothing is added unless the candidate can be imported into the tag's file or the item is
    // forced.
    if (!(ES6CreateImportUtil.isAvailableForImport(candidate, tag) || force)) return;
    // When no explicit element is passed, the item is built from the name alone.
    LookupElementBuilder lookup = createLookup(name, passExplicitElement ? candidate : null);
    // Replaces the tag insert handler set by createLookup with one that adds the import first.
    lookup = lookup.withInsertHandler((context, item) -> {
      final PsiFile originalFile = context.getFile();
      PsiElement originalElement = originalFile.findElementAt(context.getStartOffset());
      // If there is no PSI element at the start offset, the handler stops without inserting the
      // import or completing the tag.
      if (originalElement == null) {
        return;
      }
      // Runs the import insertion without cancelling the synchronized editing of matching start
      // and end tag names.
      XmlTagNameSynchronizer.runWithoutCancellingSyncTagsEditing(
        context.getDocument(), () -> JSImportCompletionUtil.insertLookupItem(
          context,
          item,
          item.getPsiElement(),
          element -> {
            JSElement el = element;
            // The tag is completed only when the import callback supplies an element.
            if (el != null) {
              // The document is committed and postponed PSI operations are flushed before the tag
              // insert handler runs, so it works on a document matching the PSI after the import
              // was added.
              PsiDocumentManager.getInstance(context.getProject()).commitDocument(context.getDocument());
              PsiDocumentManager.getInstance(context.getProject()).doPostponedOperationsAndUnblockDocument(context.getDocument());
              XmlTagInsertHandler.INSTANCE.handleInsert(context, item);
            }
          }));
    });
    result.addElement(lookup);
  }

  private static LookupElementBuilder createLookup(@NotNull String name, @Nullable PsiElement candidate) {
    // Only named JS elements supply a presentation; its location string becomes grey type text.
    final ItemPresentation presentation = candidate instanceof JSNamedElement ? ((JSNamedElement)candidate).getPresentation() : null;
    LookupElementBuilder lookup = (candidate == null ? LookupElementBuilder.create(name) : LookupElementBuilder.create(candidate, name))
      .withTypeText(presentation != null ? presentation.getLocationString() : null, true).withIcon(
        JavaScriptLanguageIcons.Logos.Jsx_16);
    // Default handler that completes the XML tag after the name is inserted; the import path
    // replaces it.
    lookup =  lookup.withInsertHandler(XmlTagInsertHandler.INSTANCE);
    return lookup;
  }
}
