/*
 * Builds the Swing form for editing a Grunt run configuration and converts between that form and
 * GruntRunSettings. resetEditorFrom fills each field from stored settings, and getCurrentSettings
 * reads them back through a GruntRunSettings.Builder, so the two must stay symmetric field by
 * field. The tasks field offers as its history the task names of whatever Gruntfile path is
 * currently typed in the Gruntfile field. It uses a cached structure when one exists and otherwise
 * an asynchronous fetch. The grunt-cli package is not part of the run settings: it is written
 * through GruntUtil.setGruntPackage and looked up again from the interpreter and Gruntfile.
 */
package com.intellij.lang.javascript.buildTools.grunt.rc;

import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.util.NodePackageField;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.buildTools.base.ComponentWithEmptyBrowseButton;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskFetchException;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.buildTools.grunt.GruntService;
import com.intellij.lang.javascript.buildTools.grunt.GruntUtil;
import com.intellij.lang.javascript.buildTools.grunt.GruntfileManager;
import com.intellij.lang.javascript.buildTools.grunt.GruntfileStructure;
import com.intellij.lang.javascript.buildTools.grunt.beforeRun.GruntBeforeRunTaskDialog;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.options.ex.SingleConfigurableEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.PopupMenuListenerAdapter;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;
import com.intellij.util.CatchingConsumer;
import com.intellij.util.execution.ParametersListUtil;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.SwingHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.event.PopupMenuEvent;

import org.jetbrains.annotations.NotNull;

public class GruntRunConfigurationEditor extends SettingsEditor<GruntRunConfiguration> {
	private static final Logger LOG = Logger.getInstance(GruntRunConfigurationEditor.class);
	private final Project myProject;
	private final TextFieldWithHistoryWithBrowseButton myGruntfileTextFieldWithBrowseButton;
	private final TextFieldWithHistory myTasksField;
	private final RawCommandLineEditor myArguments;
	private final NodeJsInterpreterField myNodeInterpreterField;
	private final RawCommandLineEditor myNodeOptionsEditor;
	private final NodePackageField myGruntCliPackageField;
	private final EnvironmentVariablesTextFieldWithBrowseButton myEnvVarsComponent;
	/**
	 * Built once in the constructor and returned by every createEditor call; resetEditorFrom also
	 * uses it to find the enclosing dialog.
	 */
	private final JPanel myPanel;

	/**
	 * The grunt-cli package field is bound to the interpreter field, so it must be created after
	 * it; the form order below is the on-screen order, with a separator and extra spacing setting
	 * the Node.js settings apart from the Grunt settings.
	 */
	public GruntRunConfigurationEditor(@NotNull final Project project) {
		this.myProject = project;
		this.myGruntfileTextFieldWithBrowseButton = GruntRunConfigurationEditor.createGruntfileFieldWithBrowseButton(project);
		this.myTasksField = this.createTasksField();
		this.myArguments = new RawCommandLineEditor();
		this.myNodeInterpreterField = new NodeJsInterpreterField(project, false);
		this.myNodeOptionsEditor = GruntRunConfigurationEditor.createNodeOptionsEditor();
		this.myGruntCliPackageField = new NodePackageField(this.myNodeInterpreterField, GruntUtil.GRUNT, null);
		this.myEnvVarsComponent = new EnvironmentVariablesTextFieldWithBrowseButton();
		this.myPanel = FormBuilder
						.createFormBuilder()
						.setAlignLabelOnRight(false)
						.setHorizontalGap(10)
						.setVerticalGap(4)
						.addLabeledComponent(JSBundle.message("grunt.rc.gruntfile.label"), this.myGruntfileTextFieldWithBrowseButton)
						.addLabeledComponent(JSBundle.message("grunt.rc.tasks.label"), ComponentWithEmptyBrowseButton.wrap(this.myTasksField))
						.addLabeledComponent(JSBundle.message("grunt.rc.arguments.label"), this.myArguments)
						.addComponent(new JSeparator(), 8)
						.addLabeledComponent(JSBundle.message("grunt.rc.nodeInterpreter.label"), this.myNodeInterpreterField, 8)
						.addLabeledComponent(JSBundle.message("grunt.rc.nodeOptions.label"), this.myNodeOptionsEditor)
						.addLabeledComponent(JSBundle.message("grunt.rc.gruntCliPackage.label"), this.myGruntCliPackageField)
						.addLabeledComponent(JSBundle.message("grunt.rc.environmentVariables.label"), this.myEnvVarsComponent)
						.getPanel();
	}

	@NotNull
	public static RawCommandLineEditor createNodeOptionsEditor() {
		// Each call returns a new, empty editor.
		return new RawCommandLineEditor();
	}

	@NotNull
	private static TextFieldWithHistoryWithBrowseButton createGruntfileFieldWithBrowseButton(@NotNull final Project project) {
		final TextFieldWithHistoryWithBrowseButton textFieldWithBrowseButton =
						SwingHelper.createTextFieldWithHistoryWithBrowseButton(
										project,
										JSBundle.message("grunt.rc.gruntfile.browseDialogTitle"),
										FileChooserDescriptorFactory.createSingleLocalFileDescriptor(),
										() -> {
											// The LinkedHashSet drops a file reported by both
											// sources, so a Gruntfile detected by the service and
											// also known to GruntfileManager yields one history
											// entry, not two.
											final Set<VirtualFile> files = new LinkedHashSet<VirtualFile>();
											files.addAll(GruntService.getInstance().detectAllBuildfiles(project));
											final GruntfileManager gruntfileManager = GruntfileManager.getInstance(project);
											files.addAll(gruntfileManager.getBuildfiles());
											final List<String> filePaths = new ArrayList<String>(files.size());
											for (final VirtualFile another : files) {
												// Paths are converted to the platform's separator
												// form, e.g. backslashes on Windows, and then sorted
												// alphabetically rather than kept in detection
												// order.
												filePaths.add(FileUtil.toSystemDependentName(another.getPath()));
											}
											Collections.sort(filePaths);
											return filePaths;
										});
		return textFieldWithBrowseButton;
	}

	@NotNull
	private TextFieldWithHistory createTasksField() {
		final TextFieldWithHistory tasksField = new TextFieldWithHistory();
		tasksField.setMinimumAndPreferredWidth(0);
		tasksField.setHistorySize(-1);

		JsbtUtil.enableExpandingWithLazyHistoryLoading(tasksField);

		// task names are offered as history, reloaded only when the selected Gruntfile changes
		final Ref<VirtualFile> lastGruntfileRef = Ref.create();
		// Runs each time the history popup is about to open.
		tasksField.addPopupMenuListener(new PopupMenuListenerAdapter() {
			@Override
			public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
				final LocalFileSystem lfs = LocalFileSystem.getInstance();
				final String path = GruntRunConfigurationEditor.this.myGruntfileTextFieldWithBrowseButton.getChildComponent().getText();
				final VirtualFile gruntfile = lfs.findFileByPath(path);
				// An unresolvable path, a stale file or a directory clears the suggestions and
				// forgets the last Gruntfile, so the next valid path triggers a reload even if it
				// names the same file as before.
				if ((gruntfile == null) || !gruntfile.isValid() || gruntfile.isDirectory()) {
					SwingHelper.setHistory(tasksField, Collections.<String>emptyList(), false);
					lastGruntfileRef.set(null);
					return;
				}
				// Same Gruntfile as at the last popup: the already loaded names are kept and
				// nothing is refetched.
				if (gruntfile.equals(lastGruntfileRef.get())) {
					return;
				}
				// Recorded before loading, so reopening the popup while a fetch is in flight
				// starts no second fetch; if that fetch fails, the list stays empty until a
				// different or invalid path is entered.
				lastGruntfileRef.set(gruntfile);
				final GruntfileManager gruntfileManager = GruntfileManager.getInstance(GruntRunConfigurationEditor.this.myProject);
				final GruntfileStructure cachedStructure = gruntfileManager.getCachedStructure(gruntfile);
				if (cachedStructure != null) {
					// Names pass through JsbtUtil.encodeNames before becoming history entries,
					// exactly as in the fetch callback below.
					SwingHelper.setHistory(tasksField, JsbtUtil.encodeNames(cachedStructure.getTaskNames()), false);
				}
				else {
					// No cached structure: the result arrives later through one of the two consume
					// methods, either the parsed structure or the failure.
					gruntfileManager.fetchGruntStructure(
									gruntfile, new CatchingConsumer<GruntfileStructure, JsbtTaskFetchException>() {
										@Override
										public void consume(final GruntfileStructure structure) {
											final List<String> taskNames = structure.getTaskNames();
											SwingHelper.setHistory(tasksField, JsbtUtil.encodeNames(taskNames), false);
										}

										@Override
										public void consume(final JsbtTaskFetchException e) {
											SwingHelper.setHistory(tasksField, Collections.<String>emptyList(), false);
											GruntRunConfigurationEditor.LOG.warn("Cannot load grunt tasks for " + gruntfile.getPath(), e);
										}
									});
				}
			}
		});

		return tasksField;
	}

	@NotNull
	@Override
	public JComponent createEditor() {
		return this.myPanel;
	}

	@Override
	protected void resetEditorFrom(@NotNull final GruntRunConfiguration gruntRc) {
		// Delegates to the settings overload, which also accepts settings that are not wrapped in
		// a run configuration.
		this.resetEditorFrom(gruntRc.getRunSettings());
	}

	public void resetEditorFrom(@NotNull final GruntRunSettings runSettings) {
		final NodeJsInterpreterRef interpreterRef = runSettings.getInterpreterRef();
		// The grunt-cli package is looked up from the interpreter as resolved now and from the
		// Gruntfile, rather than read from runSettings.
		final GruntNonSharedSettings nonSharedSettings =
						GruntUtil.getGruntPackage(this.myProject, interpreterRef.resolve(this.myProject), runSettings.getGruntfile());
		this.myNodeInterpreterField.setInterpreterRef(interpreterRef);
		this.myNodeOptionsEditor.setText(runSettings.getNodeOptions());
		this.myGruntCliPackageField.setSelected(nonSharedSettings.getGruntCliPackage());
		this.myGruntfileTextFieldWithBrowseButton.setTextAndAddToHistory(runSettings.getGruntfilePath());
		// Tasks are joined into one command-line string, quoted where needed, so
		// getCurrentSettings can parse them back into the same list; e.g. [build, test] becomes
		// "build test".
		this.myTasksField.setTextAndAddToHistory(ParametersListUtil.join(runSettings.getTasks()));
		this.myArguments.setText(runSettings.getArguments());
		this.myEnvVarsComponent.setData(runSettings.getEnvData());

		// Widths are fitted to the text only when the panel sits in a standalone configurable
		// dialog or in the Grunt before-run dialog; in any other host the sizes are left
		// unchanged.
		final DialogWrapper dialogWrapper = DialogWrapper.findInstance(this.myPanel);
		if ((dialogWrapper instanceof SingleConfigurableEditor) || (dialogWrapper instanceof GruntBeforeRunTaskDialog)) {
			this.myNodeInterpreterField.setPreferredWidthToFitText();
			this.myGruntCliPackageField.setPreferredWidthToFitText();
			SwingHelper.resizeDialogToFitTextFor(this.myGruntfileTextFieldWithBrowseButton);
		}
	}

	@Override
	protected void applyEditorTo(@NotNull final GruntRunConfiguration gruntRc) throws ConfigurationException {
		gruntRc.setRunSettings(this.getCurrentSettings());
	}

	@NotNull
	public GruntRunSettings getCurrentSettings() {
		// Side effect: each call stores the selected grunt-cli package in the project through
		// GruntUtil, even if the returned settings are later discarded.
		GruntUtil.setGruntPackage(this.myProject, this.myGruntCliPackageField.getSelected());
		final GruntRunSettings.Builder builder = new GruntRunSettings.Builder();
		builder.setInterpreterRef(this.myNodeInterpreterField.getInterpreterRef());
		builder.setNodeOptions(this.myNodeOptionsEditor.getText());
		builder.setGruntfilePath(this.myGruntfileTextFieldWithBrowseButton.getChildComponent().getText());
		// Blank or whitespace-only text gives an empty task list instead of being parsed;
		// otherwise the text is split like a command line, so build "my task" gives [build, my
		// task].
		List<String> tasks = Collections.emptyList();
		final String tasksText = this.myTasksField.getText();
		if(!StringUtil.isEmptyOrSpaces(tasksText)) {
			tasks = ParametersListUtil.parse(tasksText);
		}
		builder.setTasks(tasks);
		builder.setArguments(this.myArguments.getText());
		builder.setEnvData(this.myEnvVarsComponent.getData());
		return builder.build();
	}
}
