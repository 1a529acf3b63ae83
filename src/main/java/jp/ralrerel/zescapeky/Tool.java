package jp.ralrerel.zescapeky;

/**
 * What the text input dialog is doing; the dialog's buttons set NONE when it closes.
 */
enum Tool {
	/**
	 * The only constant, so a closed dialog is the one state this enum can express.
	 */
	NONE
}
