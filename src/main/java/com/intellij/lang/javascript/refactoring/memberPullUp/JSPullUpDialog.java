/*
 * Drives the pull-members-up dialog for JavaScript, TypeScript and ActionScript classes. The user
 * picks a target superclass in a combo box and ticks members in a table. An inner member-info
 * model decides, from the current target, which rows are enabled, which may be made abstract and
 * which raise problems. On OK the selection becomes a JSPullUpParameters, which the caller's
 * Validator checks for conflicts. The model's constructor reads the combo, so createNorthPanel
 * must build the combo before createCenterPanel builds the model.
 */
package com.intellij.lang.javascript.refactoring.memberPullUp;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.refactoring.ui.JSClassCellRenderer;
import com.intellij.lang.javascript.refactoring.ui.JSMemberSelectionPanel;
import com.intellij.lang.javascript.refactoring.util.JSInterfaceContainmentVerifier;
import com.intellij.lang.javascript.refactoring.util.JSMemberInfo;
import com.intellij.lang.javascript.refactoring.util.JSMemberInfoStorage;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.javascript.refactoring.util.JSUsesAndInterfacesDependencyMemberInfoModel;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.classMembers.MemberInfoChange;
import com.intellij.refactoring.ui.ConflictsDialog;
import com.intellij.refactoring.ui.DocCommentPanel;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSPullUpDialog extends DialogWrapper {
  private final Validator myValidator;
  private JSMemberSelectionPanel myMemberSelectionPanel;
  private MyJSMemberInfoModel myMemberInfoModel;
  private final JSClass myClass;
  @NotNull private final List<JSClass> mySuperClasses;
  private final JSMemberInfoStorage myMemberInfoStorage;
  private List<JSMemberInfo> myMemberInfos;
  @Nullable
  private DocCommentPanel myDocCommentPanel;
  private ComboBox<JSClass> myClassCombo;

  public JSPullUpDialog(@NotNull final JSClass aClass,
                        @NotNull final List<JSClass> superClasses,
                        @NotNull final JSMemberInfoStorage memberInfoStorage,
                        final Validator validator) {
    super(aClass.getProject(), true);
    myClass = aClass;
    mySuperClasses = superClasses;
    myMemberInfoStorage = memberInfoStorage;
    // The storage's list is copied before the in-place sort, and updateJSMemberInfo later replaces
    // this field without touching the storage.
    myMemberInfos = new ArrayList<>(myMemberInfoStorage.getClassMemberInfos(aClass));
    JSMemberInfo.sortByOffset(myMemberInfos);
    myValidator = validator;
    setTitle(JSPullUpHandler.REFACTORING_NAME);
    init();
  }

  @NotNull
  public JSPullUpParameters getParameters() {
    // Only ticked rows that the model still enables for the current target are passed on. Without
    // the ActionScript doc panel, the policy falls back to the constant 2.
    JSPullUpParameters parameters = new JSPullUpParameters(getSubClass(), getSuperClass(),
                                                           JSMemberInfo.getSelected(myMemberInfos, myClass, myMemberInfoModel::isMemberEnabled),
                                                           myDocCommentPanel != null ? myDocCommentPanel.getPolicy()
                                                                                     : 2);
    return parameters;
  }

  @NotNull
  public JSClass getSubClass() {
    return myClass;
  }

  @NotNull
  public JSClass getSuperClass() {
    // Throws if the combo has no selected item, so callers rely on a target always being selected.
    return ObjectUtils.assertNotNull((JSClass)myClassCombo.getSelectedItem());
  }

  @Override
  protected String getDimensionServiceKey() {
    // Keying on the runtime class name makes the saved dialog size and position shared by all
    // instances of this dialog.
    return getClass().getName();
  }

  @Override
  protected JComponent createNorthPanel() {
    final JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    GridBagConstraints gbConstraints = new GridBagConstraints();
    gbConstraints.insets = JBInsets.create(4, 8);
    gbConstraints.weighty = 1;
    gbConstraints.weightx = 1;
    gbConstraints.gridy = 0;
    gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gbConstraints.fill = GridBagConstraints.BOTH;
    gbConstraints.anchor = GridBagConstraints.WEST;

    final JLabel classComboLabel = new JLabel();
    panel.add(classComboLabel, gbConstraints);

    myClassCombo = new ComboBox<>(ContainerUtil.toArray(mySuperClasses, JSClass.ARRAY_FACTORY));
    myClassCombo.setRenderer(new JSClassCellRenderer());
    classComboLabel.setText(RefactoringBundle.message("pull.up.members.to", JSRefactoringUtil.getKindAndLongName(myClass)));
    classComboLabel.setLabelFor(myClassCombo);

    // The nearest base class is preselected. If the list does not contain it, indexOf returns -1.
    // The selection is set before the listener is added, so it does not trigger a refresh.
    JSClass nearestBase = JSInheritanceUtil.findNearestBaseClass(myClass, false);
    int indexToSelect = 0;
    if (nearestBase != null) {
      indexToSelect = mySuperClasses.indexOf(nearestBase);
    }
    myClassCombo.setSelectedIndex(indexToSelect);
    myClassCombo.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        // Swing fires a DESELECTED event for the old item and a SELECTED event for the new one, so
        // only the latter is handled to avoid refreshing twice.
        if (e.getStateChange() == ItemEvent.SELECTED) {
          // Only ActionScript swaps in the members lying between this class and the new target.
          // Other dialects keep the same rows and just refresh the table so the model re-evaluates
          // enabled states.
          if (DialectDetector.isActionScript(myClass)) {
            updateJSMemberInfo();
          }

          // Guards against an item event arriving before createCenterPanel has built the selection
          // panel.
          if (myMemberSelectionPanel != null) {
            myMemberSelectionPanel.getTable().setMemberInfos(myMemberInfos);
            myMemberSelectionPanel.getTable().fireExternalDataChange();
          }
        }
      }
    });

    // Build class panel
    gbConstraints.gridy++;
    panel.add(myClassCombo, gbConstraints);
    return panel;
  }

  private void updateJSMemberInfo() {
    final JSClass targetClass = getSuperClass();
    if (targetClass == null) {
      return;
    }
    myMemberInfos = new ArrayList<>(myMemberInfoStorage.getIntermediateMemberInfosList(targetClass));
    JSMemberInfo.sortByOffset(myMemberInfos);
  }

  @Override
  @Nullable
  protected String getHelpId() {
    // TypeScript is tested first, so a TypeScript class gets its own help topic even when the
    // ECMA6 flag is also set. Other dialects fall back to the default help.
    final DialectOptionHolder optionHolder = DialectDetector.dialectOfElement(myClass);
    if (optionHolder != null && optionHolder.isTypeScript) {
      return "refactoring.typescript.pull.members.up";
    }
    if (optionHolder != null && optionHolder.isECMA6) {
      return "refactoring.javascript.pull.members.up";
    }
    return super.getHelpId();
  }

  @Override
  protected void doOKAction() {
    final JSPullUpParameters parameters = getParameters();
    // The containment verifier is built from the members being moved, so the validator can see
    // which of them are interfaces included in the move.
    final MultiMap<PsiElement, String> conflicts = myValidator.checkConflicts(parameters,
                                                                              JSInterfaceContainmentVerifier.create(Arrays.asList(parameters.members)));
    if (!conflicts.isEmpty()) {
      final ConflictsDialog conflictsDialog = new ConflictsDialog(parameters.subClass.getProject(), conflicts);
      conflictsDialog.show();
      final boolean ok = conflictsDialog.isOK();
      // After a conflicts report, accepting closes this dialog with OK. Declining with "show
      // conflicts" cancels this dialog. Any other decline returns here and leaves this dialog open
      // so the selection can be changed.
      if (!ok && conflictsDialog.isShowConflicts()) close(DialogWrapper.CANCEL_EXIT_CODE);
      if (ok) close(DialogWrapper.OK_EXIT_CODE);
      return;
    }
    close(DialogWrapper.OK_EXIT_CODE);
  }

  @Override
  protected JComponent createCenterPanel() {

    final JPanel panel = new JPanel(new BorderLayout());

    final boolean isJavaScript = DialectDetector.isJavaScript(myClass);
    // The "make abstract" column appears only for non-JavaScript classes that are not interfaces.
    // A null title hides it.
    final String abstractColumnTitle = !isJavaScript && !myClass.isInterface() ? RefactoringBundle.message("make.abstract") : null;
    myMemberSelectionPanel = new JSMemberSelectionPanel(RefactoringBundle.message("members.to.be.pulled.up"), myMemberInfos, abstractColumnTitle);
    myMemberInfoModel = new MyJSMemberInfoModel();
    // An initial change event over all rows lets the model work out dependencies before the table
    // starts asking it about rows.
    myMemberInfoModel.memberInfoChanged(new MemberInfoChange<>(myMemberInfos));
    myMemberSelectionPanel.getTable().setMemberInfoModel(myMemberInfoModel);
    // Registering as a listener makes the model recompute dependencies each time the user ticks or
    // unticks a row.
    myMemberSelectionPanel.getTable().addMemberInfoChangeListener(myMemberInfoModel);
    panel.add(myMemberSelectionPanel, BorderLayout.CENTER);
    if (DialectDetector.isActionScript(myClass)) {
      myDocCommentPanel = new DocCommentPanel(JSBundle.message("javascript.refactoring.asdoc.for.abstracts"));
      // Documentation options for abstracts are greyed out when the source is an interface, but
      // the panel is still shown.
      UIUtil.setEnabled(myDocCommentPanel, !myClass.isInterface(), true);
      panel.add(myDocCommentPanel, BorderLayout.EAST);
    }

    return panel;
  }

  private class MyJSMemberInfoModel extends JSUsesAndInterfacesDependencyMemberInfoModel {
    MyJSMemberInfoModel() {
      // The superclass passed to the base model is the one selected when the model is built. The
      // overrides below re-read the combo on every call, so they follow later changes of target.
      super(JSPullUpDialog.this.myClass, getSuperClass(), false, JSInterfaceContainmentVerifier.create(myMemberInfos));
    }

    @Override
    public boolean isMemberEnabled(JSMemberInfo member) {
      final JSClass currentSuperClass = getSuperClass();
      final JSAttributeListOwner element = member.getMember();
      // Rows with no target or no element stay enabled instead of being filtered out.
      if (currentSuperClass == null || element == null) return true;
      // Members the target already duplicates, and elements the target already extends, are
      // disabled for that target.
      if (myMemberInfoStorage.getDuplicatedMemberInfos(currentSuperClass).contains(member)) return false;
      if (myMemberInfoStorage.getExtending(currentSuperClass).contains(element)) return false;

      // A TypeScript constructor parameter that declares a field may only go into an interface
      // target. For a class target it is disabled.
      if (element instanceof JSParameter && TypeScriptPsiUtil.isFieldParameter((JSParameter)element)) {
        return currentSuperClass.isInterface();
      }

      // For an interface target, nested interfaces are allowed, ActionScript variables are not,
      // and functions only if non-static. A static function foo pulled toward an interface is
      // therefore disabled. A class target accepts everything that got this far.
      if (currentSuperClass.isInterface()) {
        if (element instanceof JSClass && ((JSClass)element).isInterface()) return true;
        if (DialectDetector.isActionScript(element) && element instanceof JSVariable) return false;
        if (element instanceof JSFunction) {
          return !JSPsiImplUtils.hasModifier(element, JSAttributeList.ModifierType.STATIC);
        }
        return true;
      } else {
        return true;
      }
    }

    @Override
    public boolean isAbstractEnabled(JSMemberInfo member) {
      final JSClass currentSuper = getSuperClass();
      if (currentSuper == null) return false;
      if (!(member.getMember() instanceof JSFunction)) return false;
      if (member.isStatic()) return false;
      // The abstract checkbox is offered only for non-static functions moving to a class that is
      // neither ActionScript nor an interface.
      return !DialectDetector.isActionScript(currentSuper) && !currentSuper.isInterface();
    }

    @Override
    public boolean isAbstractWhenDisabled(JSMemberInfo member) {
      return false;
    }

    @Override
    public int checkForProblems(@NotNull final JSMemberInfo member) {
      // Ticked rows are never flagged. For an interface target, unticked rows are flagged only
      // when static. In all other cases the base model's dependency check decides.
      if (member.isChecked()) return OK;
      final JSClass currentSuperClass = getSuperClass();
      if (currentSuperClass != null && currentSuperClass.isInterface()) {
        final JSAttributeListOwner element = member.getMember();
        if (element == null || !JSPsiImplUtils.hasModifier(element, JSAttributeList.ModifierType.STATIC)) return OK;
      }
      return super.checkForProblems(member);
    }

    @Override
    public Boolean isFixedAbstract(JSMemberInfo member) {
      // Returning null leaves the abstract flag free rather than forcing it on or off.
      return null;
    }
  }

  /**
   * Supplied by the caller. It maps each conflicting element to its messages, and an empty map
   * lets the dialog close with OK.
   */
  public interface Validator {
    MultiMap<PsiElement, String> checkConflicts(JSPullUpParameters parameters, JSInterfaceContainmentVerifier containmentVerifier);
  }
}
