package com.wt.poclite.ui;

import android.graphics.Color;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;

/**
 * Static, app-wide configuration. The defaults set below are overwritten by the static block of
 * FlavorConfig, which runs from the block at the end of this class.
 */
public abstract class FlavorConfigBase
{
	/**
	 * A feature is on only if it is a member of mFeatures. Absent features fall back to the
	 * default behaviour.
	 */
	public static enum Features {
		DEFAULT_SHOW_CHAT,
		
		/**
		 * Do not display "Start with dispatcher" checkbox and set the value always disabled.
		 * Ignores the value of ALWAYS_DISPATCHER.
		 * Note: this will override DEFAULT_SHOW_CHAT!
		 */
		NEVER_DISPATCHER,
		
		/**
		 * Do not display "Start with dispatcher" checkbox and set the value always enabled.
		 * Note: this will override DEFAULT_SHOW_CHAT!
		 */
		ALWAYS_DISPATCHER,
		
		/**
		 * Don't provide the "Leave group" menu option.  Group can't be left, even temporarily, while app is running.
		 */
		HIDE_LEAVE_GROUP,
		
		/**
		 * Don't provide a "Quit" button.  Removes it from the settings screen and removes a confirmation pop-up when logging out
		 * from settings.
		 */
		HIDE_QUIT,
		
		/**
		 * Do not show contact alert popup when receiving a call.  Still shows it on screen, but does not interrupt
		 * the user (make a noise, vibrate or present a pop-up).
		 */
		HIDE_CALL_ALERT,
		
		/**
		 * Completely hide the "Instant messaging" option.
		 */
		HIDE_MESSAGING,
		
		/**
		 * Completely hide the "Direct call" option.
		 */
		HIDE_ONETOONE,
		
		/**
		 * Replace the logo and copyright buttons at the settings with a toast to prevent accidental shutdown of the app.
		 */
		HIDE_LOGO_AND_COPYRIGHT,
		
		/**
		 * If enabled, removes the "Map" tab.
		 */
		HIDE_MAP,
		
		/**
		 * Hide the direct contact list in the settings under accounts.
		 */
		HIDE_CONTACTS,
		
		/**
		 * When the user attempts to start the app and the LNC contains a DNC record that appears to be for the same user and
		 * takeover is allowed, run the login actions necessary to turn it into a LNC.
		 * Note: currently only effects automatic login detection, not the group logins.
		 */
		MANAGED_TAKEOVER,

		/**
		 * Doesn't display the People tab, should probably be used only with LMR systems.
		 */
		HIDE_PEOPLE,

        /**
         * Disable call recording from settings
         */
        DISABLE_RECORDING,
		
		/**
		 * Talk buttons will have IDEN styling.
		 * <p>
		 * Note: The option does not affect the Settings button.
		 */
        BUTTON_STYLE_IDEN,

        /**
         * Show QR code scan menu option
         */
        SHOW_QR_SCAN,

        /**
         * DON'T default to newer TLS version ("latest"), instead use protocol
         * specific encryption.
         */
        DEFAULT_TLS_OFF,

        /**
         * Defines the request ALL (<0) in getPeopleList.
		 * Also specifies checkboxes in settings instead of VoicePolicy/DispNameWitDomain
         */
        FETCH_ALL_DOMAIN_USERS,

        /**
         * Don't show wifi settings option in app
         */
        NO_WIFI,

        /**
         * Disable one to ones
         */
        NO_ONETOONE_CHAT,

        /**
         * Show location always on, cannot be turned off from settings.
         */
        ALWAYS_LOCATION,

        /**
         * Login with sim ICCID instead of username
         */
        ICCID_LOGIN,

        /**
         * Show ambient listen control always
         */
        ALWAYS_SHOW_AMBIENT_LISTEN,

		/**
		 * Force location service ON when multicast active
		 */
		FORCE_LOCATION,

		/**
		 * Prevent joining more than one group at a time (via dispatcher)
		 */
		JOIN_ONE_GROUP_AT_A_TIME,

		/**
		 * Clear password on boot - used to disallow not very graceful logins
		 */
        CLEAR_PASSWORD_ON_BOOT,

        /**
         * Show QR scan button at group screen also
         */
		GROUP_SCAN,

		/**
		 * Disable management of mandown
		 */
		NO_MANDOWN,

        /**
         * Disables forcing the voice activation off when HF audio is selected
         */
        NO_VOICE_ACTIVATION,

        /**
         * Do not display "Full duplex call" option at group screen
         */
        HIDE_FULL_DUPLEX_CALL,

        /**
         * Scale down images before upload. WARNING: This resizing takes noticeable time.
         */
        FORCE_IMAGE_UPLOAD_SCALING_MEDIUM,

        /**
         * Disable udp altogether.
         */
        NO_UDP,

        /**
         * For the purpose of pressing talk button and creating encrypted calls when
         * presence status is not available. Will show the unavailable status (with
         * a better color) in action bar and still allow for talking/w.e. during
         * homeworking.
         */
        UNAVAILABLE_STATUS,

        /**
         * Don't require a special PIN to get into App Settings. (used to get into ILS) default: no
         */
        NO_SETTINGS_PIN,

        /**
         * Don't show a dialog to the user when a chat view image is tapped.
         */
        DISABLE_CHAT_IMAGE_CLICK,

        /**
         * Never allow a message to be stored unencrypted during a one to one conversation (using E2E encryption).
         */
        ALWAYS_ENCRYPTED_ONETOONE,

		/**
		 * Show progress bars/graphics at the talkbutton that reflect the distance between the user's signal and a base station.
		 */
		TALK_BARS,
		/**
		 * Display or hide SOS based on domain
		 */
		NO_DOMAIN_SOS,
		/**
		 * Don't display the SOS button
		 */
		NO_SOS,
	}
	/**
	 * The host and port come from HTTPPROXY's static fields. Flavors change them there, not
	 * through these getters.
	 */
	public static String getHttpProxyHost()
	{
		return HTTPPROXY.HOST;
	}
	public static int getHttpProxyPort()
	{
		return HTTPPROXY.PORT;
	}

	static int getTalkbtnDefaultTextColor() {
		return TALKBTN_DEFAULT_TEXT_COLOR;
	}

	static int getTalkbtnDefaultDrawable() {
		return TALKBTN_DEFAULT_DRAWABLE;
	}

	public static int getTheme() {
		return THEME;
	}

	/**
	 * Returns the same constant for every flavor and does not read any overridable field.
	 */
	public static String getCustomerid() {
		return "ua1";
	}

	/**
	 * Reads whichever set the flavor assigned last. This class's static initializer has always
	 * finished before this runs.
	 */
	public static boolean hasFeature(Features f) {
		return mFeatures.contains(f);
	}

	public static boolean getHideQuit() {
		return hasFeature(Features.HIDE_QUIT);
	}

	public static String getDefaultDomain() {
		return DEFAULT_DOMAIN;
	}

	/**
	 * The fields are protected so that flavor code in this package or in subclasses can replace
	 * the proxy defaults.
	 */
	public abstract static class HTTPPROXY {
		protected static String HOST = "proxy.example";
		protected static int PORT = 15995;
	}

	/**
	 * This is the default feature set. FlavorConfig assigns a new set instead of adding to this
	 * one, so defaults it leaves out, such as SHOW_QR_SCAN, end up disabled.
	 */
	protected static EnumSet mFeatures = EnumSet.of(Features.SHOW_QR_SCAN, Features.HIDE_FULL_DUPLEX_CALL, Features.GROUP_SCAN);

	/**
	 * Collections.emptyMap() is immutable, so put() throws UnsupportedOperationException. A flavor
	 * must assign a new map here rather than add entries to this one.
	 */
	public static Map<String, Object> defaultFirstLaunchSettings = Collections.emptyMap();
	protected static String DEFAULT_DOMAIN = "";
	private static int TALKBTN_DEFAULT_TEXT_COLOR = Color.WHITE;
	private static int TALKBTN_DEFAULT_DRAWABLE = R.drawable.newbtn;
	protected static int THEME = R.style.MyTheme_Light_DarkActionBar;
	protected static int LANDSCAPE_THEME = R.style.MyTheme_Light_Actionbar;
	protected static int SETTINGS_THEME = R.style.MySettingsStyle;
	protected static String DEFAULT_SERVER = "";
	public static String COPYRIGHT = "Copyright © 2024 Example Corp.";
	public static String CLIENT_NAME = "poc";
	public static String FEEDBACK_EMAIL = "feedback@support.example";
	public static String CLIENT_PACKAGE = "";
	public static String STATIC_SETTINGS_PIN = "";
	public static String FORCED_REQUESTED_DOMAIN = null;

	// Loads the flavor subclass so its static block can override the defaults above
	static {
		// Must stay the last static initializer. Static initializers run in text order, so any
		// field initializer placed below this line would overwrite the value the flavor just set.
		new FlavorConfig();
	}
}
