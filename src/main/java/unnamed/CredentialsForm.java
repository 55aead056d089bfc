package unnamed;

import com.siemens.ct.max.Max;
import com.siemens.mp.resource.Resource;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * a form to retrieve credentials from the user and store them temporarily or
 * permanently in the settings.
 */
public final class CredentialsForm implements CommandListener {
	
	private static Form form = null;
	/**
	 * Only passwordField is explicitly set to null; userField relies on the default null of a
	 * static field.
	 */
	private static TextField userField, passwordField = null;
	private static ChoiceGroup rememberBox = null;
	private static String formKey;
	
	/**
	 * some things behave slightly differently depending on whether we
	 * have a full credentials form, or a simple single-field form,
	 * therefore we have to remember if we've got a full form here.
	 */
	private static boolean credentialMode = false;
	
	/**
	 * if the user pressed "cancel" on the credentials form
	 */
	private static boolean cancelled = false;
	
	/**
	 * whether the HTTP-credentials have already been copied to
	 * temporary settings
	 */
	private static boolean credentialsCopied;
	
	private static String settingName;
	/**
	 * A single listener instance serves every form, because the form state lives in static fields
	 * shared across calls.
	 */
	private static CredentialsForm instance = new CredentialsForm();
	
	private CredentialsForm() {}
	
	/**
	 * show a form with a single input field for the given menu item.
	 */
	public static final void showInputForm(String name, String label, MenuItem item) {
		// settingName and formKey are read back in commandAction, so they must be set before the
		// form is shown.
		settingName = name;
		// A new Form is built on each call, so commands added here never pile up on an earlier
		// form.
		form = new Form(Settings.getLanguageString(124));
		form.setCommandListener(instance);
		
		credentialMode = false;
		formKey = item.key;
		form.deleteAll();
		
		// choose the input constraint from the item type
		int constraint = TextField.SENSITIVE;
		// Item types 8, 9 and 10 pick the password, phone number and URL constraints; any other
		// type keeps SENSITIVE.
		switch (item.type) {
		case 8:
			constraint = TextField.PASSWORD;
			break;
		case 9:
			constraint = TextField.PHONENUMBER;
			break;
		case 10:
			constraint = TextField.URL;
			break;
		default:
			break;
		}
		String text;
		// The item's own text takes precedence; the stored setting is used only when the item has
		// no text.
		if ((text = item.getHint()) == null) {
			text = MaxSettings.lookupValue(name, formKey, false);
		}
		userField = new TextField(label, text, 256, constraint);
		form.append(userField);
		
		form.addCommand(createCommand(Settings.getLanguageString(73), Command.OK, 0));
		form.addCommand(createCommand(Settings.getLanguageString(62), Command.CANCEL, 1));
		displayForm();
	}
	
	/**
	 * copy the HTTP credentials to the temporary store
	 */
	public static final void copyHttpCredentials() {
		// The current HTTP user and password are stored under the max:tmp keys so the form can
		// edit them without touching the permanent values.
		MaxSettings.putValue("max:tmpUser",
				MaxSettings.getMaxValue("max:httpUser", false), false);
		MaxSettings.putValue("max:tmpPassword",
				MaxSettings.getMaxValue("max:httpPassword", false), false);
		credentialsCopied = true;
	}
	
	/**
	 * show a form for the credentials to the user
	 */
	public static final void showCredentialsForm() {
		// first, if the credentials haven't already been copied, do so
		if (!credentialsCopied) {
			copyHttpCredentials();
		}
		// credentialMode and cancelled are reset here, so a cancel from an earlier form does not
		// carry over.
		form = new Form(Settings.getLanguageString(124));
		form.setCommandListener(instance);
		
		credentialMode = true;
		cancelled = false;
		// reset form from the last time
		form.deleteAll();
		// retrieve temporary credentials, or permanent ones if
		// no temporary credentials are available
		String value;
		// The temporary value takes precedence; the permanent HTTP value is used only when no
		// temporary one is stored.
		if ((value = MaxSettings.getMaxValue("max:tmpUser", false)) == null) {
			value = MaxSettings.getMaxValue("max:httpUser", false);
		}
		userField = new TextField(Settings.getLanguageString(126),
				value, 256, TextField.SENSITIVE);
		form.append(userField);
		if ((value = MaxSettings.getMaxValue("max:tmpPassword", false)) == null) {
			value = MaxSettings.getMaxValue("max:httpPassword", false);
		}
		passwordField = new TextField(
				Settings.getLanguageString(127), value, 256,
				TextField.PASSWORD);
		form.append(passwordField);
		form.addCommand(createCommand(Settings.getLanguageString(73), Command.OK, 0));
		form.addCommand(createCommand(Settings.getLanguageString(62), Command.CANCEL, 1));
		// A MULTIPLE group with one element acts as a single checkbox, and its state is read as
		// flag 0 in commandAction.
		rememberBox = new ChoiceGroup(null, Choice.MULTIPLE);
		String rememberText = Settings.getLanguageString(125);
		rememberBox.append(rememberText, null);
		form.append(rememberBox);
		displayForm();
	}
	
	/**
	 * display the form (select it as the current screen)
	 */
	private static void displayForm() {
		// The current screen is saved before the form is shown, so commandAction can restore it
		// afterwards.
		Max.getGame().pauseGame();
		Max.instance.showScreen(form);
	}
	
	/**
	 * create a command to the given label, type and priority
	 */
	private static Command createCommand(String label, int commandType,
			int priority) {
		char ic = Resource.getCenterKeyIcon(1);
		return new com.siemens.mp.lcdui.Command(label, commandType, priority, ic);
	}
	
	public final void commandAction(final Command cmd, final Displayable disp) {
		// Commands are told apart by label, so the OK and cancel labels must differ; every other
		// command counts as cancel.
		if ((cmd.getLabel()).equals(Settings.getLanguageString(73))) {
			if (credentialMode) {
				MaxSettings.putValue("max:tmpUser", userField.getString(),
						false);
				MaxSettings.putValue("max:tmpPassword", passwordField.getString(), false);
				boolean[] remember = new boolean[1];
				rememberBox.getSelectedFlags(remember);
				// The permanent HTTP keys are overwritten only when the remember box is ticked;
				// the temporary keys are always updated.
				if (remember[0] == true) {
					MaxSettings.putValue("max:httpUser", userField.getString(), false);
					MaxSettings.putValue("max:httpPassword",
							passwordField.getString(), false);
				}
				// handle as user input
				TestLog.log("passwd-input", passwordField
						.getString());
			} else {
				// In single-field mode the value goes to the named setting under the item key,
				// passing true rather than false as the credential writes do.
				MaxSettings.setValue(settingName, formKey, userField.getString(),
						true);
			}
		} else {
			// Cancel
			cancelled = true;
		}
		// Only the credentials form resumes the controller; the screen is restored in both modes.
		if (credentialMode) {
			MaxDownloader.getInstance().notifyWaiters();
		}
		Max.getGame().resumeGame();
	}
	
	/**
	 * @return whether the form has been cancelled or not
	 */
	public static final boolean isCancelled() {
		return cancelled;
	}
	
	/**
	 * @param myCancelled
	 *            the cancelled status to set
	 */
	public static final void setCancelled(final boolean myCancelled) {
		cancelled = myCancelled;
	}
}
