/*
 * Validates a client against the server, either by stored username and password or through a
 * Facebook session, and reports the outcome to a ValidateClientListener. The password path runs
 * ValidateLogin and then onClientFetchComplete. The Facebook path runs loginWithFacebook, then the
 * session callback onSessionStateChange, which loads the Graph user, then loginWithFacebookUserID,
 * then asyncGetClient, and ends in the same onClientFetchComplete. The host must forward its
 * lifecycle calls, and onCreate must come first because it builds uiHelper, which the later
 * lifecycle methods use. onPause cancels every pending server request, and onResume replays the
 * current Facebook session state.
 */
package com.weldaza.fma.domain.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientFacebookIDResponse;
import com.weldaza.fma.model.GetClientsResponse;
import com.weldaza.fma.model.ValidateLoginResponse;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.xml.AsyncGetClientsRequest;
import com.weldaza.fma.server.api.xml.AsyncLoginWithFacebookRequest;
import com.weldaza.fma.server.api.xml.AsyncValidateLoginRequest;

import java.util.ArrayList;
import java.util.List;

public class ValidateClientDomain extends ViewDomain {
	/**
	 * Used both as the log tag and as the request tag handed to every server request.
	 */
	private static final String TAG = ValidateClientDomain.class.getSimpleName();

    private UiLifecycleHelper uiHelper;
	private CredentialsManager mCredentialsManager;
	private ValidateClientListener mValidateClientListener;
	
	private AsyncValidateLoginRequest asyncValidateLoginRequest;
	private AsyncLoginWithFacebookRequest asyncLoginWithFacebookRequest;
	private AsyncGetClientsRequest asyncGetClientsRequest;
	
	private Fragment mFragment;
	private Activity mActivity;
    /**
     * Stops a second Graph me-request from starting while one is still in flight, for example when
     * the session callback and onResume both report an opened session.
     */
    private boolean isFetchingFacebook;
	
	/**
	 * validationFinished gets a null exception on success; on failure it may still carry the
	 * client, as for an inactive account.
	 */
	public interface ValidateClientListener {
		public void validationWillStart();
		public void validationFinished(Client client, Exception ex);
	}
	
	/**
	 * Each public constructor sets exactly one of mFragment or mActivity, and getContext and
	 * openActiveSession depend on that choice.
	 */
	private ValidateClientDomain(CredentialsManager pCredentialsManager, ValidateClientListener pListener) {
		mCredentialsManager = pCredentialsManager;
		mValidateClientListener = pListener;
	}
	
	public ValidateClientDomain(CredentialsManager pCredentialsManager, Fragment pFragment, ValidateClientListener pListener) {
		this(pCredentialsManager, pListener);
		mFragment = pFragment;
	}
	
	public ValidateClientDomain(CredentialsManager pCredentialsManager, Activity pActivity, ValidateClientListener pListener) {
		this(pCredentialsManager, pListener);
		mActivity = pActivity;
	}


	/**
	 * The password path needs both values stored; if either is null the Facebook login runs
	 * instead, and that may show the login UI.
	 */
	public void reValidateClient() {
		if (mCredentialsManager.getClientUsername() != null && mCredentialsManager.getClientPassword() != null) {
			ValidateLogin(mCredentialsManager.getClientUsername(), mCredentialsManager.getClientPassword());
		} else {
			loginWithFacebook();
		}
	}
	
	public void ValidateLogin(final String username, final String password) {
		// Cancels the previous request before its field is replaced, so at most one login request
		// is tracked at a time.
		if (asyncValidateLoginRequest != null) {
			asyncValidateLoginRequest.cancel();
		}
		asyncValidateLoginRequest = new AsyncValidateLoginRequest(TAG, mCredentialsManager, username, password);
		if (mValidateClientListener != null) {
			mValidateClientListener.validationWillStart();
		}
		asyncValidateLoginRequest.execute(new AsyncServerRequestTask.ServerRequestTaskListener<ValidateLoginResponse>() {

			@Override
			public void onServerRequestTaskComplete(ValidateLoginResponse response, String requestTag) {
				if (LogConstants.DEBUG) Log.d(TAG, "ValidateLogin response=" + response);
				// Clearing the field tells onPause there is nothing left to cancel; the client
				// from the response is passed on without a null check.
				asyncValidateLoginRequest = null;
				onClientFetchComplete(response.getClient(), username, password);
			}
			@Override
			public void onServerRequestTaskError(Exception ex, String requestTag) {
				if (LogConstants.DEBUG) Log.d(TAG, "ValidateLogin error=" + ex);
				onLoginError(ex);
			}
		});
	}
	
	/**
	 * The activity wins over the fragment; a detached fragment yields null, and callers use the
	 * result without checking.
	 */
	private Context getContext() {
		return mActivity != null ? mActivity : mFragment != null ? mFragment.getActivity() : null;
	}
	
	/**
	 * An inactive client is not stored and comes back with an exception; an active one is stored
	 * with the given credentials, and the Facebook path passes null, null here, so a later
	 * reValidateClient takes the Facebook route again.
	 */
	private void onClientFetchComplete(Client mboClient, String username, String password) {
		Exception exception = null;
		if (mboClient.getInactive()) {
			exception = new ApplicationException(getContext().getString(R.string.dialog_inactive_login_message));
		} else {
			mCredentialsManager.setClient(mboClient);
			mCredentialsManager.setClientUsername(username);
			mCredentialsManager.setClientPassword(password);
		}
		
		if (mValidateClientListener != null) {
			mValidateClientListener.validationFinished(mboClient, exception);
		}
	}
	
	/**
	 * Only an ApplicationException is replaced by the generic invalid-login message, with the
	 * original kept as its cause; any other exception reaches the listener unchanged.
	 */
	private void onLoginError(Exception ex) {
		// Shared by all three request flows, so this field is reset even when the error came from
		// the Facebook or get-clients request.
		asyncValidateLoginRequest = null;
		mCredentialsManager.setClient(null);
		if (ex instanceof ApplicationException) {
			ex = new ApplicationException(getContext().getString(R.string.dialog_invalid_login_message), ex);
		}
		
		if (mValidateClientListener != null) {
			mValidateClientListener.validationFinished(null, ex);
		}
	}
	
	public void loginWithFacebook() {
        // Passing true as allowLoginUI means openActiveSession always opens the session, with an
        // empty read-permission list.
        openActiveSession(true, new ArrayList<String>(), facebookCallback);
	}
	
	/**
	 * Binding the open request to the activity or fragment makes the login screen's result return
	 * through that host's onActivityResult.
	 */
	private Session openActiveSession(boolean allowLoginUI, List<String> readPermissions, Session.StatusCallback callback) {
        Session.OpenRequest openRequest;
        if (mActivity != null) {
        	openRequest = new Session.OpenRequest(mActivity).setPermissions(readPermissions).setCallback(callback);
        } else {
        	openRequest = new Session.OpenRequest(mFragment).setPermissions(readPermissions).setCallback(callback);
        }
        Session session = new Session.Builder(getContext()).build();
        
        // A session holding a cached token opens without UI; otherwise it opens only when
        // allowLoginUI is true, and null is returned when neither holds.
        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
            Session.setActiveSession(session);
            session.openForRead(openRequest);
            return session;
        }
        return null;
    }
	
	/**
	 * The same callback instance goes to both the open request and uiHelper, so state changes from
	 * either route reach onSessionStateChange.
	 */
	private Session.StatusCallback facebookCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
	
	private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
        if (state.isOpened() && !isFetchingFacebook) {
        	isFetchingFacebook = true;
            Log.i(TAG, "Logged in...");
            Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

                @Override
                public void onCompleted(GraphUser user, Response response) {
                	isFetchingFacebook = false;
                    // The result is dropped if the active session changed in the meantime or the
                    // request produced no user.
                    if (session == Session.getActiveSession() && user != null) {
                        loginWithFacebookUserID(user);
                    }
                }
            }); 
            Request.executeBatchAsync(request);
            
        } else if (state.isClosed()) {
        	isFetchingFacebook = false;
            Log.i(TAG, "Logged out...");
        }
    }
	
	protected void loginWithFacebookUserID(final GraphUser user) {
		if (asyncLoginWithFacebookRequest != null) {
			asyncLoginWithFacebookRequest.cancel();
		}
		String userID = user.getId();
		asyncLoginWithFacebookRequest = new AsyncLoginWithFacebookRequest(TAG, mCredentialsManager, userID);
		if (mValidateClientListener != null) {
			mValidateClientListener.validationWillStart();
		}
		asyncLoginWithFacebookRequest.execute(new AsyncServerRequestTask.ServerRequestTaskListener<ClientFacebookIDResponse>() {

			@Override
			public void onServerRequestTaskComplete(ClientFacebookIDResponse response, String requestTag) {
				Client mboClient = null;
				// A failed response, or a response without a Facebook client record, counts as an
				// unknown Facebook user.
				if (response.getClientFacebook() != null) {
					mboClient = response.getClientFacebook().getMBOClient();
				}
				if (!response.isSuccess() || mboClient == null) {
					// Closing and clearing the token makes the next attempt start a new Facebook
					// login instead of reusing this session.
					Session facebookSession = Session.getActiveSession();
					if (facebookSession != null && facebookSession.isOpened()) {
						facebookSession.closeAndClearTokenInformation();
					}
					// The error message is formatted with the Facebook user's name.
					Exception exception = new ApplicationException(getContext().getString(R.string.dialog_invalid_facebook_user, user.getName()));
					if (mValidateClientListener != null) {
						mValidateClientListener.validationFinished(mboClient, exception);
					}
					return;
				} else if (mboClient.getInactive()) {
					Session facebookSession = Session.getActiveSession();
					if (facebookSession != null && facebookSession.isOpened()) {
						facebookSession.closeAndClearTokenInformation();
					}
					Exception exception = new ApplicationException(getContext().getString(R.string.dialog_inactive_login_message));
					if (mValidateClientListener != null) {
						mValidateClientListener.validationFinished(mboClient, exception);
					}
					return;
				}
				
	        	// The client is stored before the full record is fetched, and validationWillStart
	        	// is not sent again for that second request.
	        	mCredentialsManager.setClient(mboClient);
				asyncGetClient(mboClient.getId());
			}

			@Override
			public void onServerRequestTaskError(Exception exception, String requestTag) {
				Session facebookSession = Session.getActiveSession();
				if (facebookSession != null && facebookSession.isOpened()) {
					facebookSession.closeAndClearTokenInformation();
				}
				onLoginError(exception);
			}
		});
	}
	
	private void asyncGetClient(String clientID) {
		if (asyncGetClientsRequest != null) {
			asyncGetClientsRequest.cancel();
		}
		asyncGetClientsRequest = new AsyncGetClientsRequest(TAG, mCredentialsManager, clientID, true);
		asyncGetClientsRequest.execute(new AsyncServerRequestTask.ServerRequestTaskListener<GetClientsResponse>() {
			@Override
			public void onServerRequestTaskComplete(GetClientsResponse response, String requestTag) {
				if (LogConstants.DEBUG) Log.d(TAG, "GetClientsRequest response=" + response);
				asyncGetClientsRequest = null;
				// Null credentials overwrite any stored username and password after a Facebook
				// login.
				onClientFetchComplete(response.getClient(), null, null);
			}

			@Override
			public void onServerRequestTaskError(Exception ex, String requestTag) {
				if (LogConstants.DEBUG) Log.d(TAG, "GetClientsRequest error=" + ex);
				asyncGetClientsRequest = null;
				onLoginError(ex);
			}
		});
	}


	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every other lifecycle method dereferences uiHelper, so onCreate must run before them.
		uiHelper = new UiLifecycleHelper(mActivity != null ? mActivity : mFragment.getActivity(), facebookCallback);
        uiHelper.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 uiHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onResume() {
		// Replaying the state handles a login that finished while this host was paused, such as
		// returning from the Facebook login screen.
		Session session = Session.getActiveSession();
	    if (session != null && (session.isOpened() || session.isClosed()) ) {
	        onSessionStateChange(session, session.getState(), null);
	    }
		uiHelper.onResume();
	}
	
	@Override
	public void onPause() {
		// Each pending request is cancelled and its field cleared; an interrupted password or
		// get-clients flow is not restarted by this class.
		if (asyncValidateLoginRequest != null) {
			asyncValidateLoginRequest.cancel();
			asyncValidateLoginRequest = null;
		}
		if (asyncLoginWithFacebookRequest != null) {
			asyncLoginWithFacebookRequest.cancel();
			asyncLoginWithFacebookRequest = null;
		}
		if (asyncGetClientsRequest != null) {
			asyncGetClientsRequest.cancel();
			asyncGetClientsRequest = null;
		}
		uiHelper.onPause();
	}
	
}
