/*
 * One-method callback; implementers tell several dialogs apart by the dialogId passed back.
 */
package unnamed;

/**
 * Receives a MessageDialog's answer: the id the dialog was shown with and the button chosen.
 */
public interface DialogListener {
	void onDialogResult(int dialogId, int button);
}
