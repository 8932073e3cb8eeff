/*
 * Overrides FlavorConfigBase defaults for this flavor in a static block; mFeatures is replaced
 * whole, so base features not listed here are off.
 */
package com.wt.poclite.ui;

import java.util.EnumSet;

public class FlavorConfig extends FlavorConfigBase {

	static {
		//Custom defaults for this app:
		mFeatures = EnumSet.of(Features.FETCH_ALL_DOMAIN_USERS, Features.ICCID_LOGIN, Features.MANAGED_TAKEOVER, Features.NO_DOMAIN_SOS, Features.GROUP_SCAN);
		THEME = R.style.MyTheme_Blue;
		CLIENT_PACKAGE = "pro";
		DEFAULT_SERVER = "server1.example";
		DEFAULT_DOMAIN = "";
	}

}
