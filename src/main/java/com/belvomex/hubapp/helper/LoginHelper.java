package com.belvomex.hubapp.helper;

import com.belvomex.hubapp.dataaccess.dao.User;

/**
 * Groups the states a login flow can report with the callback that receives them.
 */
public class LoginHelper {
	public static enum LoginState {
		LOGIN_SUCCESS,
		LOGIN_CREATE,
		LOGIN_FAILURE,
		
		GROUP_CREATED,
		INVITE_ACCEPTED
	}
	
	public interface StatusCallback {
		/**
		 * Called on each state change, passing along a user, a message and an exception.
		 */
		public void onLoginStateChange(LoginState state, User user, String message, Exception ex);
	}
}
