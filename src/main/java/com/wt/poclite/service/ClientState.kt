/*
 * Lists the login lifecycle states a client can be in, including password reset.
 */
package com.wt.poclite.service

/**
 * Application state
 */
enum class ClientState  {
	LOGGED_OUT,
	LOGIN_PROGRESS,
	LOGGED_IN,
	LOGOUT_PROGRESS,
	PASSWORD_RESET,
}
