/*
 * Holds shared constants: numeric state codes, a delay limit, layout spacing values, button
 * captions, text strings and the names of applet parameters.
 */
package app.util;

public interface AppConstants
{

	/**
	 * State codes take the values 0 and 2 to 6; no state here uses 1.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_LOADING = 2;
	public static final int STATE_PLAYING = 3;
	public static final int STATE_PAUSED = 4;
	public static final int STATE_DONE = 5;
	public static final int STATE_ERROR = 6;

	public static final int DELAY_LIMIT = 10;

	/**
	 * Layout measures for spacing and offsets; their units are set by the code that uses them.
	 */
	public static final int PADDING = 15;
	public static final int SPACING = 17;
	public static final int OFFSET = 12;
	public static final String MESSAGE_KEY = "msg";
	/**
	 * Button captions, kept as constants so the same text can be compared and shown.
	 */
	public static final String LABEL_START = "Start";
	public static final String LABEL_STOP = "Stop";
	public static final String LABEL_RELOAD = "Reload";

	public static final String TEXT_TITLE = "";
	public static final String TEXT_AUTHOR = "";
	public static final String TEXT_HINT = "";

	/**
	 * Parameter names passed when reading applet parameters; several of these constants share the
	 * same value.
	 */
	public static final String PARAM_SOUND = "sound";
	public static final String PARAM_IMAGE = "image";
	public static final String PARAM_TITLE = "";
	public static final String PARAM_SPEED = "";
	public static final String PARAM_COLOR = "color";
	public static final String PARAM_WIDTH = "";
	public static final String PARAM_HEIGHT = "";
	public static final String PARAM_URL = "url";
	public static final String PARAM_NAME = "";
	public static final String PARAM_MODE = "";
	public static final String PARAM_LABEL = "";
	public static final String PARAM_FONT = "";
	public static final String PARAM_BORDER = "";
	public static final String PARAM_ALIGN = "";
	public static final String PARAM_TEXT = "";

	public static final String PARAM_IMAGE_DIR = "";
	public static final String PARAM_AUDIO_DIR = "";

	public static final String PARAM_EXTRA = "";
	public static final String PARAM_DEFAULT = "";
	public static final int DEFAULT_SIZE = 20;

	/* ***
	 *** Last package parameter string
	 *** ***/
	public static final String PARAM_LAST = "";


}
