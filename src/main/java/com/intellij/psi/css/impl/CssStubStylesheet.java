/*
 * Serves as the root element of a CSS file, answering queries for rulesets, at-rules, imports,
 * namespaces and the charset from stub data when a stub exists and from the parsed tree otherwise.
 * Rulesets and at-rules are gathered recursively: stylesheets reached through imports contribute
 * their items first, then this file's own ruleset list follows. A set of visited stylesheets is
 * shared through the recursion so that import cycles end. Most aggregate results are memoized with
 * CachedValuesManager and depend on this element or on every stylesheet visited.
 */
package com.intellij.psi.css.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.css.CssAtRule;
import com.intellij.psi.css.CssCharset;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssImport;
import com.intellij.psi.css.CssImportList;
import com.intellij.psi.css.CssNamespace;
import com.intellij.psi.css.CssRuleset;
import com.intellij.psi.css.CssRulesetList;
import com.intellij.psi.css.CssStylesheet;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.psi.css.impl.stubs.CssImportStub;
import com.intellij.psi.css.impl.stubs.CssStub;
import com.intellij.psi.css.impl.stubs.base.CssStubElement;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssStubStylesheet extends CssStubElement<CssStub> implements CssStylesheet {
  /**
   * Used when the element is built from stub data rather than from a parsed AST node.
   */
  public CssStubStylesheet(@NotNull CssStub stub, @NotNull CssStubElementType nodeType) {
    super(stub, nodeType);
  }

  public CssStubStylesheet(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  @NotNull
  public CssRulesetList getRulesetList() {
    // Uses the stub-aware child lookup and relies on a ruleset list child being present, since the
    // result is declared non-null.
    return ObjectUtils.notNull(PsiTreeUtil.getStubChildOfType(this, CssRulesetList.class));
  }

  @Override
  @Nullable
  public CssImportList getImportList() {
    // Plain child lookup, unlike the stub-aware search in getRulesetList.
    return PsiTreeUtil.getChildOfType(this, CssImportList.class);
  }

  @Override
  @Nullable
  public CssNamespace getNamespace(@Nullable final String prefix) {
    for (CssNamespace namespace : getNamespaces()) {
      // A null prefix matches only a namespace whose own prefix is null; for example,
      // getNamespace(null) passes over a namespace with prefix "svg".
      if (prefix == null) {
        if (namespace.getPrefix() == null) return namespace;
      }
      else if (prefix.equals(namespace.getPrefix())) {
        return namespace;
      }
    }
    return null;
  }

  @Override
  @NotNull
  public CssNamespace[] getNamespaces() {
    return CachedValuesManager.getCachedValue(this, () -> {
      // Only children before the ruleset list are searched for the namespace list
      PsiElement lastChild = getFirstChild();
      while (!(lastChild instanceof CssRulesetList)) {
        if (lastChild instanceof TreeElement &&
            ((TreeElement)lastChild).getElementType() == CssElementTypes.CSS_NAMESPACE_LIST) {
          // The cache depends only on this element, so any change inside it drops the cached
          // array.
          return CachedValueProvider.Result.create(
            PsiTreeUtil.getChildrenOfType(lastChild, CssNamespace.class),
            this
          );
        }
        // Reaching null means there is no ruleset list sibling; breaking here avoids calling
        // getNextSibling on null and falls through to the empty result.
        if (lastChild == null) {
          break;
        }
        lastChild = lastChild.getNextSibling();
      }

      return CachedValueProvider.Result.create(CssNamespace.EMPTY_ARRAY, this);
    });
  }

  @Override
  @NotNull
  public CssAtRule[] getAtRules() {
    return CachedValuesManager.getCachedValue(this, () -> {
      // The set starts empty for each computation, and every stylesheet visited becomes a cache
      // dependency, so an edit to an imported file also recomputes this result.
      final Set<CssStylesheet> includedFiles = new HashSet<>();
      return CachedValueProvider.Result.create(getAtRules(includedFiles), ArrayUtil.toObjectArray(includedFiles));
    });
  }

  @Override
  @NotNull
  public CssRuleset[] getRulesets() {
    return getRulesets(false);
  }

  @Override
  @NotNull
  public CssRuleset[] getRulesets(boolean allMedias) {
    // Each lambda is a distinct provider class, and getCachedValue keys its slot by provider, so
    // the two modes keep separate caches.
    if (allMedias) {
      return CachedValuesManager.getCachedValue(this, () -> {
        final Set<CssStylesheet> includedFiles = new HashSet<>();
        return CachedValueProvider.Result.create(getRulesets(includedFiles, true), ArrayUtil.toObjectArray(includedFiles));
      });
    }

    return CachedValuesManager.getCachedValue(this, () -> {
      final Set<CssStylesheet> includedFiles = new HashSet<>();
      return CachedValueProvider.Result.create(getRulesets(includedFiles, false), ArrayUtil.toObjectArray(includedFiles));
    });
  }

  @NotNull
  private CssRuleset[] getRulesets(@NotNull final Set<CssStylesheet> includedFiles, boolean allMedias) {
    // A stylesheet already visited contributes nothing. With A importing B and B importing A, A
    // recurses into B, B's recursion into A returns empty, and the result is B's rulesets followed
    // by A's.
    if (includedFiles.contains(this)) {
      return CssRuleset.EMPTY_ARRAY;
    }
    includedFiles.add(this);

    final Collection<CssRuleset> result = ContainerUtil.newSmartList();

    for (final CssImport anImport : getImports()) {
      // Unless allMedias is set, only imports for which isScreen is true are followed.
      if (!allMedias && !anImport.isScreen()) continue;
      for (final PsiElement fileElement : anImport.resolve()) {
        if (fileElement instanceof StylesheetFile) {
          final CssStylesheet stylesheet = ((StylesheetFile)fileElement).getStylesheet();
          // Resolved files whose stylesheet is not of this class add nothing.
          if (stylesheet instanceof CssStubStylesheet) {
            ContainerUtil.addAll(result, ((CssStubStylesheet)stylesheet).getRulesets(includedFiles, allMedias));
          }
        }
      }
    }

    // Own rulesets are appended last, after all imported ones.
    ContainerUtil.addAll(result, getRulesetList().getRulesets(allMedias));
    return result.toArray(CssRuleset.EMPTY_ARRAY);
  }

  private CssAtRule[] getAtRules(@NotNull final Set<CssStylesheet> includedFiles) {
    if (includedFiles.contains(this)) {
      return CssAtRule.EMPTY_ARRAY;
    }
    includedFiles.add(this);

    final Collection<CssAtRule> result = new ArrayList<>();
    for (final CssImport anImport : getImports()) {
      // At-rules always follow only isScreen imports; there is no allMedias switch here.
      if (anImport.isScreen()) {
        for (final PsiElement fileElement : anImport.resolve()) {
          if (fileElement instanceof StylesheetFile) {
            final CssStylesheet stylesheet = ((StylesheetFile)fileElement).getStylesheet();
            if (stylesheet instanceof CssStubStylesheet) {
              Collections.addAll(result, ((CssStubStylesheet)stylesheet).getAtRules(includedFiles));
            }
          }
        }
      }
    }

    Collections.addAll(result, getRulesetList().getAtRules());
    return result.toArray(CssAtRule.EMPTY_ARRAY);
  }

  @Override
  @NotNull
  public List<CssImport> getImports() {
    // The default reports only imports that belong to the import list.
    return getImports(true);
  }

  @Override
  @NotNull
  public List<CssImport> getImports(boolean fromImportListOnly) {
    if (fromImportListOnly) {
      // The stub path avoids parsing and keeps only direct child import stubs flagged as coming
      // from the import list.
      final CssStub stub = getStub();
      if (stub != null) {
        List<CssImport> result = ContainerUtil.newSmartList();
        for (Object o : stub.getChildrenStubs()) {
          if (o instanceof CssImportStub && ((CssImportStub)o).isFromImportList()) {
            result.add((CssImport)((CssImportStub)o).getPsi());
          }
        }
        return result;
      }

      final CssImportList importList = getImportList();
      // A file without an import list yields an empty list.
      return importList != null ? importList.getImports() : Collections.emptyList();
    }

    // Collects imports found anywhere in the file, not only in the import list, and caches them
    // against this element.
    return CachedValuesManager.getCachedValue(this, () -> {
      final CssStub stub = getStub();
      if (stub != null) {
        List<CssImport> result = ContainerUtil.newSmartList();
        collectAllStubImports(stub, result);
        return CachedValueProvider.Result.create(result, this);
      }

      return CachedValueProvider.Result.create(collectAllImports(), this);
    });
  }

  /**
   * Depth-first over the stub tree; it does not descend into the children of an import stub
   * itself.
   */
  private static void collectAllStubImports(@NotNull StubElement stub, @NotNull List<CssImport> result) {
    for (Object o : stub.getChildrenStubs()) {
      if (o instanceof CssImportStub) {
        result.add((CssImport)((CssImportStub)o).getPsi());
      }
      else if (o instanceof StubElement) {
        collectAllStubImports((StubElement)o, result);
      }
    }
  }

  private List<CssImport> collectAllImports() {
    final List<CssImport> result = new ArrayList<>();

    // visitCssImport records an import without going deeper, while visitElement recurses into the
    // children of every other element.
    accept(new CssElementVisitor() {
      @Override
      public void visitCssImport(CssImport _import) {
        result.add(_import);
      }

      @Override
      public void visitElement(PsiElement element) {
        element.acceptChildren(this);
      }
    });

    return result;
  }

  @Override
  public CssRuleset addRuleset(@NotNull CssRuleset ruleset) throws IncorrectOperationException {
    // The parent is checked for a wrapping element that holds only this one ruleset.
    PsiElement wrappedRuleset = ruleset.getParent();

    PsiElement addedElement;
    // A bare ruleset, or one whose wrapper holds several rulesets, is added on its own.
    if (!(wrappedRuleset instanceof CssRulesetWrappingElement) ||
        ((CssRulesetWrappingElement)wrappedRuleset).getRulesets().length != 1) {

      addedElement = getRulesetList().add(ruleset);
    }
    else {
      // The whole wrapper is added so that it is kept, and the ruleset returned is the first one
      // inside the added copy.
      final CssRulesetWrappingElement newRuleset = (CssRulesetWrappingElement)getRulesetList()
        .add(wrappedRuleset);

      addedElement = ArrayUtil.getFirstElement(newRuleset.getRulesets());
    }

    return (CssRuleset)addedElement;
  }

  @Override
  @Nullable
  public CssCharset getCharset() {
    // Looks up the concrete CssCharsetImpl class among the children.
    return PsiTreeUtil.getChildOfType(this, CssCharsetImpl.class);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // CSS visitors receive the typed visitCssStylesheet callback, and any other visitor gets the
    // generic visitElement.
    if (visitor instanceof CssElementVisitor) {
      ((CssElementVisitor)visitor).visitCssStylesheet(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
