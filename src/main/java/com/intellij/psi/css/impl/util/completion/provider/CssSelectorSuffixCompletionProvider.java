/*
 * Completes selector suffix names of one fixed type, class or id, chosen at construction, and
 * optionally filters them by name. Candidates come from three sources: indexed selector suffixes,
 * suffixes inside selectors from processAmpersandSelectors, and names collected from HTML
 * attributes. For the first two sources, an invocation count below 2 searches only the current
 * stylesheet and its imports, while later invocations use CssUtil's completion scope. The HTML
 * source always uses that wider scope.
 */
package com.intellij.psi.css.impl.util.completion.provider;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.progress.ProgressIndicatorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.CssSelector;
import com.intellij.psi.css.CssSelectorSuffix;
import com.intellij.psi.css.CssSelectorSuffixType;
import com.intellij.psi.css.CssSimpleSelector;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.psi.css.impl.stubs.index.CssIndexUtil;
import com.intellij.psi.css.impl.util.CssUtil;
import com.intellij.psi.css.util.CssCompletionUtil;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssSelectorSuffixCompletionProvider extends CompletionProvider<CompletionParameters> {
    /**
     * Only suffixes of this type are offered from the ampersand and HTML sources, and it also
     * selects which indexed suffixes are processed.
     */
    @NotNull
    private final CssSelectorSuffixType mySelectorSuffixType;
    /**
     * When null, every non-empty name passes. Otherwise a name is added only if this returns true.
     */
    @Nullable
    private final Condition<? super String> myFilter;

    /**
     * Delegates with no filter, so the two-argument constructor's own null check runs first.
     */
    public CssSelectorSuffixCompletionProvider(@NotNull CssSelectorSuffixType selectorSuffixType) {
        this(selectorSuffixType, null);
        if (selectorSuffixType == null) {
            reportNull(0);
        }
    }

    public CssSelectorSuffixCompletionProvider(@NotNull CssSelectorSuffixType selectorSuffixType, @Nullable Condition<? super String> filter) {
        if (selectorSuffixType == null) {
            reportNull(1);
        }
        mySelectorSuffixType = selectorSuffixType;
        myFilter = filter;
    }

    protected void addCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context, @NotNull CompletionResultSet result) {
        if (parameters == null) {
            reportNull(2);
        }
        if (context == null) {
            reportNull(3);
        }
        if (result == null) {
            reportNull(4);
        }
        PsiElement position = parameters.getPosition();
        Project project = position.getProject();
        // Lookup elements are built against the top-level file, so completion inside injected
        // fragments refers to the host file.
        PsiFile file = InjectedLanguageManager.getInstance(project).getTopLevelFile(parameters.getOriginalFile());

        GlobalSearchScope scope;
        // Invocation count is 0 or 1 for auto-popup and the first explicit call, and 2 or more on
        // repeated presses. The narrow scope comes with a hint telling the user the shortcut that
        // widens it.
        if (parameters.getInvocationCount() < 2) {
            scope = getCompletionScope(position, parameters.getOriginalFile());
            String shortcutText = KeymapUtil.getFirstKeyboardShortcutText(ActionManager.getInstance().getAction("CodeCompletion"));
            result.addLookupAdvertisement("Press " + shortcutText + " again for selectors from all stylesheets");
        }
        else {
            scope = CssUtil.getCompletionAndResolvingScopeForElement(position);
        }

        CssSelectorSuffix suffix = PsiTreeUtil.getNonStrictParentOfType(position, CssSelectorSuffix.class);
        // Completion works on a copy of the file, so the suffix under the caret is mapped back to
        // the original element. That lets the indexed entry for it be recognized and left out.
        final CssSelectorSuffix originalSuffix = suffix != null ? (CssSelectorSuffix) CompletionUtil.getOriginalOrSelf(suffix) : null;
        CssIndexUtil.processAllSelectorSuffixes(mySelectorSuffixType, project, scope, (s, indexedSuffix) -> {
            // Skips empty names, the suffix being typed, and names the filter rejects. Returning
            // true keeps the index walk going.
            if (StringUtil.isNotEmpty(s) && indexedSuffix != originalSuffix && (myFilter == null || myFilter.value(s))) {
                result.addElement(CssCompletionUtil.lookupForSelectorSuffix(s, indexedSuffix, indexedSuffix, file));
            }
            return true;
        });
        // Walks every simple selector and suffix in each returned selector and keeps those
        // matching this provider's type and filter. The cancellation check per suffix lets a long
        // walk stop when completion is cancelled.
        CssIndexUtil.processAmpersandSelectors(project, scope, selector -> {
            for (CssSimpleSelector simpleSelector : selector.getSimpleSelectors()) {
                for (CssSelectorSuffix selectorSuffix : simpleSelector.getSelectorSuffixes()) {
                    ProgressIndicatorProvider.checkCanceled();
                    String selectorSuffixName = selectorSuffix.getName();
                    if (StringUtil.isNotEmpty(selectorSuffixName) && mySelectorSuffixType == selectorSuffix.getType() &&
                            (myFilter == null || myFilter.value(selectorSuffixName))) {
                        result.addElement(CssCompletionUtil.lookupForSelectorSuffix(selectorSuffixName, selectorSuffix, selector, file));
                    }
                }
            }
            return true;
        });

        // HTML-derived names ignore the invocation count and always use the wider completion
        // scope.
        GlobalSearchScope htmlScope = CssUtil.getCompletionAndResolvingScopeForElement(position);
        CssIndexUtil.processSelectorNamesFromHtmlAttributes(project, htmlScope, selectorSuffix -> {
            // Entries carry a one-character prefix, so anything shorter than 2 has no name. The
            // filter sees the name without the prefix: ".btn" is tested as "btn".
            if (selectorSuffix.length() < 2 || (myFilter != null && !myFilter.value(selectorSuffix.substring(1)))) {
                return true;
            }
            // A leading '.' matches CLASS and '#' matches ID. An entry of the wrong kind, such as
            // "#main" for a class provider, adds nothing.
            if ((mySelectorSuffixType == CssSelectorSuffixType.CLASS && StringUtil.startsWithChar(selectorSuffix, '.'))
                    || (mySelectorSuffixType == CssSelectorSuffixType.ID && StringUtil.startsWithChar(selectorSuffix, '#'))) {
                final String selectorSuffixName = selectorSuffix.substring(1);
                LookupElement lookupElement = CssCompletionUtil.lookupForSelectorSuffixFromHtml(selectorSuffixName, mySelectorSuffixType, file, null, project);
                result.addElement(lookupElement);
            }
            return true;
        });
    }

    /**
     * For a stylesheet with a virtual file, the scope covers that file plus the files it imports.
     * Otherwise, for example a non-stylesheet file or one with no virtual file, it is the single
     * file's scope.
     */
    @NotNull
    private static GlobalSearchScope getCompletionScope(@NotNull PsiElement position, @NotNull PsiFile file) {
        if (position == null) {
            reportNull(5);
        }
        if (file == null) {
            reportNull(6);
        }
        Project project = position.getProject();
        if (file instanceof StylesheetFile) {
            VirtualFile virtualFile = file.getVirtualFile();
            if (virtualFile != null) {
                // The file itself is put in the set first, and the imported files are added to it,
                // so results from the current file always stay in scope.
                final Set<VirtualFile> importedFiles = ContainerUtil.newHashSet(virtualFile);
                importedFiles.addAll(CssUtil.getImportedFiles(file, position, false));
                GlobalSearchScope scope = GlobalSearchScope.filesScope(project, importedFiles);
                if (scope == null) {
                    reportNull(7);
                }
                return scope;
            }
        }
        GlobalSearchScope scope = GlobalSearchScope.fileScope(file);
        if (scope == null) {
            reportNull(8);
        }
        return scope;
    }

    /**
     * Builds the message for a null argument, or for a null return from getCompletionScope
     * (indices 7 and 8), and throws IllegalArgumentException or IllegalStateException to match.
     */
    private static void reportNull(int index) {
        String cls = "com/intellij/psi/css/impl/util/completion/provider/CssSelectorSuffixCompletionProvider";
        String method;
        switch (index) {
            case 7:
            case 8:
                method = "@NotNull method %s.%s must not return null";
                break;
            default:
                method = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        }
        // count the placeholders in the chosen format to size the argument array
        int length = method.indexOf('%');
        boolean isFirst = true;
        while ((length = method.indexOf('%', length + 1)) > 0) {
            isFirst = !isFirst;
        }
        // The return-value format has two %s, so the loop flips isFirst once and the array has 2
        // slots. The argument format has three, flipping twice, which gives 3 slots.
        Object[] args = new Object[isFirst ? 3 : 2];
        switch (index) {
            case 7:
            case 8:
                args[0] = cls;
                break;
            case 2:
                args[0] = "parameters";
                break;
            case 3:
                args[0] = "context";
                break;
            case 4:
                args[0] = "result";
                break;
            case 5:
                args[0] = "position";
                break;
            case 6:
                args[0] = "file";
                break;
            default:
                args[0] = "selectorSuffixType";
        }
        switch (index) {
            case 7:
            case 8:
                args[1] = "getCompletionScope";
                break;
            default:
                args[1] = cls;
                break;
        }
        switch (index) {
            case 2:
            case 3:
            case 4:
                args[2] = "addCompletions";
                break;
            case 5:
            case 6:
                args[2] = "getCompletionScope";
                break;
            case 7:
            case 8:
                break;
            default:
                args[2] = "<init>";
                break;
        }
        String msg = String.format(method, args);
        // Null returns are reported as IllegalStateException and null arguments as
        // IllegalArgumentException.
        switch (index) {
            case 7:
            case 8:
                throw new IllegalStateException(msg);
            default:
                throw new IllegalArgumentException(msg);
        }
    }
}
