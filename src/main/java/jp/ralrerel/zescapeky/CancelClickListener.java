/*
 * Dialog cancel handler that clears the GameView tool, then reports result code 1 with an empty
 * string to its input callback.
 */
package jp.ralrerel.zescapeky;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
	final GameView owner;

	CancelClickListener(GameView owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		owner.setTool(Tool.NONE);
		owner.onInputResult(1, "");
	}
}
