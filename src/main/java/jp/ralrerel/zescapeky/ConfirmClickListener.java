/*
 * Dialog confirm handler that clears the GameView tool, then passes result code 2 and the current
 * text of its input field to the input callback.
 */
package jp.ralrerel.zescapeky;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
	final GameView owner;

	ConfirmClickListener(GameView owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		owner.setTool(Tool.NONE);
		owner.onInputResult(2, owner.inputField.getText().toString());
	}
}
