/*
 * Lets a caller offer several candidate scopes for an extracted function and receive the chosen
 * one through a Pass callback. Each ScopePresentation pairs a scope with a signature string and a
 * hint position used for display. syncTestScopeSelector builds an implementation that decides at
 * once on the calling thread: it ignores the initial selection, hands the scopes to a supplied
 * function and passes that function's result straight on.
 */
package com.intellij.lang.javascript.refactoring.extractMethod;

import com.intellij.openapi.util.Pass;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface JSScopeSelectionUI {
    void show(@NotNull JSExtractFunctionHandler.IntroductionScope initialSelectedScope,
              @NotNull List<? extends ScopePresentation> scopes,
              @NotNull Pass<? super JSExtractFunctionHandler.IntroductionScope> pass);

    class ScopePresentation {
        private final JSExtractFunctionHandler.IntroductionScope myScope;
        private final int myHintPosition;
        private final String mySignature;

        public ScopePresentation(@NotNull JSExtractFunctionHandler.IntroductionScope scope, @NotNull String signature, int position) {
            myScope = scope;
            myHintPosition = position;
            mySignature = signature;
        }

        public int getHintPosition() {
            return myHintPosition;
        }

        @NotNull
        public JSExtractFunctionHandler.IntroductionScope getScope() {
            return myScope;
        }

        public String getSignature() {
            return mySignature;
        }
    }

    @NotNull
    static JSScopeSelectionUI syncTestScopeSelector(Function<? super List<JSExtractFunctionHandler.IntroductionScope>, ? extends JSExtractFunctionHandler.IntroductionScope> scopeSelector) {
        return (initialSelectedScope, scopes, pass) -> {
            // Scopes reach the selector in the reverse of the presentation order.
            List<JSExtractFunctionHandler.IntroductionScope> scopeList = ContainerUtil.reverse(ContainerUtil.map(scopes, ScopePresentation::getScope));
            JSExtractFunctionHandler.IntroductionScope scope = scopeSelector.fun(scopeList);
            pass.pass(scope);
        };
    }
}
