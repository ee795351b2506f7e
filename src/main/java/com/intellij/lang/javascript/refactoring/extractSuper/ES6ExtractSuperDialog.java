/*
 * Collects the settings for extracting a superclass or interface from an ES6 or TypeScript class
 * and hands them to the processor. The constructor reads the class's members into an ordered list
 * of member infos and applies the member the action started from to each info's check state. It
 * also groups the three reference modes and suggests a name and a file path next to the class. The
 * center panel shows these along with a member selection panel that works on the same infos, whose
 * check marks validation and the final action read. On OK, the trimmed fields, checked members,
 * mode and doc comment policy are packed into parameters and the refactoring runs.
 */
package com.intellij.lang.javascript.refactoring.extractSuper;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.refactoring.JSNamesValidation;
import com.intellij.lang.javascript.refactoring.ui.JSMemberSelectionPanel;
import com.intellij.lang.javascript.refactoring.util.JSMemberInfo;
import com.intellij.lang.javascript.refactoring.util.JSMemberInfoStorage;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.classMembers.MemberInfoBase;
import com.intellij.refactoring.ui.DocCommentPanel;
import com.intellij.refactoring.ui.RefactoringDialog;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extract Superclass / Interface for ES6 and TypeScript classes: the new type's name and file,
 * the members to move, and whether the references to the class are turned to the new type (where
 * they use only what moves) or the class is renamed and the new type takes its name.
 */
public class ES6ExtractSuperDialog extends RefactoringDialog {
  private final JSClass myClass;
  private final boolean myInterface;
  /**
   * Members sorted by offset; the same instances are shown by the selection panel and read by
   * getSelectedMembers.
   */
  private final List<JSMemberInfo> myMemberInfos;
  private final JTextField myNameField = new JTextField();
  private final JTextField myFileField = new JTextField();
  private final JRadioButton myExtractOnlyButton = new JRadioButton("Extract only", true);
  private final JRadioButton myTurnReferencesButton = new JRadioButton("Extract and use where possible");
  private final JRadioButton myRenameButton = new JRadioButton("Rename original class and use the new type where possible");
  /**
   * Created only when the center panel is built, hence the null check in doAction.
   */
  private DocCommentPanel myDocCommentPanel;

  public ES6ExtractSuperDialog(@NotNull JSClass aClass, @Nullable JSElement selected, boolean extractInterface) {
    super(aClass.getProject(), true);
    myClass = aClass;
    myInterface = extractInterface;
    JSMemberInfoStorage storage = new JSMemberInfoStorage(aClass, new MemberInfoBase.EmptyFilter<>());
    myMemberInfos = new ArrayList<>(storage.getClassMemberInfos(aClass));
    JSMemberInfo.sortByOffset(myMemberInfos);
    if (selected != null) {
      for (JSMemberInfo info : myMemberInfos) {
        info.setChecked(Collections.singletonList(selected));
      }
    }
    // The group makes the three modes exclusive; Extract only is selected at the start.
    ButtonGroup modes = new ButtonGroup();
    modes.add(myExtractOnlyButton);
    modes.add(myTurnReferencesButton);
    modes.add(myRenameButton);

    String name = StringUtil.notNullize(aClass.getName());
    // For class Shape this suggests IShape or BaseShape; a nameless class gets just the prefix.
    myNameField.setText(extractInterface ? "I" + name : "Base" + name);
    PsiFile file = aClass.getContainingFile();
    // Without a backing file the path field stays empty, and doAction passes that on as null.
    VirtualFile directory = file != null && file.getVirtualFile() != null ? file.getVirtualFile().getParent() : null;
    String extension = file != null && file.getVirtualFile() != null ? file.getVirtualFile().getExtension() : null;
    if (directory != null) {
      // For example, Shape in /src/shape.ts with the name BaseShape gives /src/BaseShape.ts; the
      // path is built from the name suggested here.
      myFileField.setText(directory.getPath() + "/" + myNameField.getText() + (extension != null ? "." + extension : ""));
    }
    setTitle(RefactoringBundle.message(extractInterface ? "extract.interface.title" : "extract.superclass.title"));
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
    fields.add(new JLabel(myInterface ? "Interface name:" : "Superclass name:"));
    fields.add(myNameField);
    fields.add(new JLabel("File:"));
    fields.add(myFileField);

    JPanel modes = new JPanel(new GridLayout(0, 1));
    modes.add(myExtractOnlyButton);
    modes.add(myTurnReferencesButton);
    modes.add(myRenameButton);

    JPanel north = new JPanel(new BorderLayout());
    north.add(fields, BorderLayout.NORTH);
    north.add(modes, BorderLayout.CENTER);

    JPanel panel = new JPanel(new BorderLayout());
    panel.add(north, BorderLayout.NORTH);
    String abstractTitle = myInterface ? null : RefactoringBundle.message("make.abstract");
    panel.add(new JSMemberSelectionPanel(RefactoringBundle.message(myInterface ? "members.to.form.interface" : "members.to.form.superclass"), myMemberInfos, abstractTitle),
              BorderLayout.CENTER);
    myDocCommentPanel = new DocCommentPanel("JSDoc for abstracts");
    panel.add(myDocCommentPanel, BorderLayout.EAST);
    return panel;
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    return myNameField;
  }

  @Nullable
  @Override
  protected ValidationInfo doValidate() {
    String name = myNameField.getText().trim();
    if (!JSNamesValidation.isIdentifier(name, myClass)) {
      return new ValidationInfo("'" + name + "' is not a valid name", myNameField);
    }
    // A superclass needs at least one checked member; an interface may be extracted with none.
    if (getSelectedMembers().length == 0 && !myInterface) {
      return new ValidationInfo("No members are selected");
    }
    return null;
  }

  private JSMemberInfo @NotNull [] getSelectedMembers() {
    List<JSMemberInfo> selected = new ArrayList<>();
    for (JSMemberInfo info : myMemberInfos) {
      if (info.isChecked()) selected.add(info);
    }
    return selected.toArray(JSMemberInfo.EMPTY_ARRAY);
  }

  @NotNull
  private JSExtractSuperMode getMode() {
    // The buttons are exclusive, so the order matters only for the default: with neither of the
    // first two selected, it is a plain extraction.
    if (myTurnReferencesButton.isSelected()) return JSExtractSuperMode.ExtractSuperTurnRefs;
    if (myRenameButton.isSelected()) return JSExtractSuperMode.RenameImplementation;
    return JSExtractSuperMode.ExtractSuper;
  }

  @Override
  protected void doAction() {
    String fileName = myFileField.getText().trim();
    // An empty file field becomes null, classNotInterface is the negated interface flag, and the
    // doc policy falls back to COPY when the panel was never built.
    ES6ExtractSuperParameters parameters =
      new ES6ExtractSuperParameters(myClass, myNameField.getText().trim(), fileName.isEmpty() ? null : fileName,
                                    getSelectedMembers(), !myInterface, getMode(),
                                    myDocCommentPanel != null ? myDocCommentPanel.getPolicy() : DocCommentPanel.COPY);
    invokeRefactoring(new ES6ExtractSuperProcessor(parameters));
  }
}
