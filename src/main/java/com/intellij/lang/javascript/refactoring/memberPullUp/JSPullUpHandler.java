/*
 * Runs the pull-members-up refactoring for a JavaScript class. invoke finds the class for the
 * single selected element, collects its parent classes and interfaces sorted by qualified name,
 * builds member infos, applies the selected element to them, and hands all of this to a UI
 * callback. The callback is a modal dialog by default and can be replaced through the constructor.
 * It passes the chosen parameters to doRefactoring, which checks writability and moves the members
 * inside a write command wrapped in a local history action. The handler is also the dialog's
 * validator, so the dialog can call checkConflicts on its current parameters.
 */
package com.intellij.lang.javascript.refactoring.memberPullUp;

import com.intellij.history.LocalHistory;
import com.intellij.history.LocalHistoryAction;
import com.intellij.lang.findUsages.DescriptiveNameUtil;
import com.intellij.lang.javascript.presentable.Capitalization;
import com.intellij.lang.javascript.presentable.JSNamedElementPresenter;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.refactoring.BaseJSRefactoringHandler;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.javascript.refactoring.util.JSInterfaceContainmentVerifier;
import com.intellij.lang.javascript.refactoring.util.JSMemberInfo;
import com.intellij.lang.javascript.refactoring.util.JSMemberInfoStorage;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.classMembers.MemberInfoBase;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.Consumer;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSPullUpHandler extends BaseJSRefactoringHandler implements JSPullUpDialog.Validator {
    private static final Logger LOG = Logger.getInstance(JSPullUpHandler.class.getName());

    /**
     * The step that presents the choices and reports the chosen parameters; it is fixed for the
     * life of the handler.
     */
    private final UICallback myUiCallback;

    /**
     * Default step: show the modal dialog through showDialog.
     */
    private static final UICallback DEFAULT_UI_CALLBACK = JSPullUpHandler::showDialog;
    public static final String REFACTORING_NAME = RefactoringBundle.message("pull.members.up.title");
    private static final String CANNOT_REFACTOR_REASON = RefactoringBundle.message("the.caret.should.be.positioned.inside.a.class.to.pull.members.from");

    /**
     * Lets the selection step be replaced, for example with one that builds parameters directly;
     * the refactoring name and cannot-refactor reason are the same as with the default
     * constructor.
     */
    public JSPullUpHandler(@NotNull UICallback uiCallback) {
        super(REFACTORING_NAME, CANNOT_REFACTOR_REASON);
        myUiCallback = uiCallback;
    }

    public JSPullUpHandler() {
        super(REFACTORING_NAME, CANNOT_REFACTOR_REASON);

        myUiCallback = DEFAULT_UI_CALLBACK;
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiElement[] elements, DataContext dataContext) {
        // Only a single element is handled; zero or several elements return silently, with no
        // hint.
        if (elements.length != 1) return;
        PsiElement element = elements[0];
        // With no data context the editor is null, and the error hints below get a null editor.
        Editor editor = dataContext != null ? CommonDataKeys.EDITOR.getData(dataContext) : null;
        JSClass aClass = getClass(element);
        if (aClass == null) {
            String message = RefactoringBundle.getCannotRefactorMessage(CANNOT_REFACTOR_REASON);
            CommonRefactoringUtil.showErrorHint(project, editor, message, REFACTORING_NAME, null);
            return;
        }

        // Copied into a mutable list because it is sorted in place next.
        List<JSClass> bases = new ArrayList<>(JSInheritanceUtil.findAllParentsForClass(aClass, false));
        // No parent class or interface was found, so the hint names the class by its qualified
        // name and stops.
        if (bases.isEmpty()) {
            String message = RefactoringBundle.getCannotRefactorMessage(RefactoringBundle.message("class.does.not.have.base.classes.interfaces.in.current.project", new JSNamedElementPresenter(aClass, Capitalization.UpperCase).describeWithQualifiedName()));
            CommonRefactoringUtil.showErrorHint(project, editor, message, REFACTORING_NAME, null);
            return;
        }
        // Targets appear in alphabetical order of qualified name, for example "a.Z" before "b.A",
        // whatever order the inheritance lookup returned.
        Collections.sort(bases, Comparator.comparing(JSQualifiedNamedElement::getQualifiedName));

        JSMemberInfoStorage memberInfoStorage = new JSMemberInfoStorage(aClass, new MemberInfoBase.EmptyFilter<JSElement>());

        // Each member info of the class is passed the selected element as a one-element list, so
        // the dialog opens with that element's selection already applied; elements that are not
        // JSElements skip this step.
        if (element instanceof JSElement) {
            for (JSMemberInfo info : memberInfoStorage.getClassMemberInfos(aClass)) {
                info.setChecked(Collections.singletonList((JSElement)element));
            }
        }

        // The consumer is reached only if the callback delivers parameters; the default dialog
        // delivers none when cancelled.
        myUiCallback.invoke(aClass, bases, memberInfoStorage, this, parameters -> doRefactoring(parameters));
    }


    /**
     * Writability is checked again before the write, and a failed check returns without any
     * change. The inner finally closes the local history action even when the move throws. An
     * IncorrectOperationException is logged as an error and not rethrown, so the write command
     * ends normally.
     */
    private static void doRefactoring(final JSPullUpParameters parameters) {
        if (!checkWritable(parameters.superClass, parameters.members)) return;
        WriteCommandAction.runWriteCommandAction(parameters.subClass.getProject(), REFACTORING_NAME, null, () -> {
            final LocalHistoryAction action = LocalHistory.getInstance().startAction(getCommandName(parameters.subClass));
            try {
                try {
                    new JSPullUpHelper(parameters).moveMembersToBase();
                }
                finally {
                    action.finish();
                }
            }
            catch (IncorrectOperationException e) {
                LOG.error(e);
            }
        }, new PsiFile[0]);
    }

    /**
     * The label uses the subclass's descriptive name and is shown as the local history action
     * name.
     */
    private static String getCommandName(JSClass subClass) {
        return RefactoringBundle.message("pullUp.command", DescriptiveNameUtil.getDescriptiveName(subClass));
    }

    @Override
    @NotNull
    public MultiMap<PsiElement, String> checkConflicts(final JSPullUpParameters parameters, JSInterfaceContainmentVerifier interfaceContainmentVerifier) {
        if (!checkWritable(parameters.superClass, parameters.members)) {
            return new MultiMap();
        }

        return JSPullUpConflictsUtil.checkConflicts(parameters.members, parameters.subClass, parameters.superClass,
                interfaceContainmentVerifier, JSVisibilityUtil.DEFAULT_OPTIONS);
    }

    /**
     * The target class is checked first. A member that is a class and has a non-null overrides
     * value is skipped. Any other member must pass the read-only check, and the first failure
     * returns false.
     */
    private static boolean checkWritable(JSClass superClass, JSMemberInfo[] infos) {
        if (!JSRefactoringUtil.checkReadOnlyStatus(superClass, null, REFACTORING_NAME)) return false;
        for (JSMemberInfo info : infos) {
            if (info.getMember() instanceof JSClass && info.getOverrides() != null) {
                continue;
            }
            if (!JSRefactoringUtil.checkReadOnlyStatus(info.getMember(), null, REFACTORING_NAME)) return false;
        }
        return true;
    }

    /**
     * The consumer runs only when the dialog is closed with OK; on cancel nothing is passed on.
     */
    private static void showDialog(@NotNull final JSClass subclass,
                                   @NotNull final List<JSClass> superClasses,
                                   @NotNull final JSMemberInfoStorage memberInfoStorage,
                                   @NotNull final JSPullUpDialog.Validator validator,
                                   final Consumer<? super JSPullUpParameters> parametersConsumer) {
        final JSPullUpDialog dialog = new JSPullUpDialog(subclass, superClasses, memberInfoStorage, validator);
        if (!dialog.showAndGet()) return;

        parametersConsumer.consume(dialog.getParameters());
    }

    /**
     * Contract for the selection step: show or decide the choices for the subclass, and call the
     * consumer with the resulting parameters to go on with the refactoring.
     */
    public interface UICallback {
        void invoke(@NotNull final JSClass subclass,
                    @NotNull final List<JSClass> superClasses,
                    @NotNull final JSMemberInfoStorage memberInfoStorage,
                    @NotNull final JSPullUpDialog.Validator validator,
                    @NotNull final Consumer<? super JSPullUpParameters> parametersConsumer
        );
    }
}
