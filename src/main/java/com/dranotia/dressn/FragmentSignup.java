/*
 * Collects the confirming password for sign-up, then registers the account on a background task
 * and signs the new user in. The email and first password come from static fields of FragmentEmail
 * and FragmentPassword, so those screens must set them first. Typing, clearing and the keyboard's
 * Done key switch which buttons show. A match starts SignUpTask, which checks username and email
 * over HTTP, posts the new user, logs in and stores the token and user id in default shared
 * preferences. Its integer result drives onPostExecute, which shows a toast and, on success, swaps
 * in ArticlesFragment.
 */
package com.dranotia.dressn;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dranotia.dressn.ui.ArticlesFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSignup extends Fragment {

	/**
	 * Set by checkConnectivity to record the active network's type; in this class each flag starts
	 * false and is only ever set to true.
	 */
	boolean isInternetWiMax = false;
	boolean isInternetWiFi = false;
	boolean isInternetMobile = false;
	ProgressBar progressCircle;
	LinearLayout proLayout;
	/**
	 * Shared with SignUpTask: the runnable hides the spinner and shows the form again, and the
	 * handler posts it after a delay.
	 */
	private Handler mHandler;
	private Runnable mRunnable;

	public static FragmentSignup newInstance() {
		FragmentSignup fragment = new FragmentSignup();
		return fragment;
	}

	public FragmentSignup() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_signup, container,
				false);

		// Set up your ProgressBar
				progressCircle = (ProgressBar) rootView
						.findViewById(R.id.progress_circular);
				// The spinner starts hidden; SignUpTask.onPreExecute swaps it in for the form, and
				// the delayed runnable swaps them back.
				progressCircle.setVisibility(View.INVISIBLE);
			
				// initialize Layout
				proLayout = (LinearLayout) rootView.findViewById(R.id.signupLayout);
				proLayout.setVisibility(View.VISIBLE);
		
		final ImageButton signupButton = (ImageButton) rootView
				.findViewById(R.id.signup);
		
		final TextView messageView = (TextView) rootView
				.findViewById(R.id.textView);
		
		final ImageButton clearButton = (ImageButton) rootView.findViewById(R.id.clear);
		final EditText confirmPassword = (EditText) rootView.findViewById(R.id.password2);
		// Tapping the field drops its hint, so the box shows empty.
		confirmPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmPassword.setHint("");
			}

			
		});
		
		final ImageButton backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back returns to the password step by replacing the container's fragment with a
				// fresh FragmentPassword.
				FragmentManager fragmentManager = getFragmentManager();
				fragmentManager.beginTransaction()
				.replace(R.id.container, FragmentPassword.newInstance()).commit();
			}
		});

		clearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearButton.setVisibility(View.GONE);
				
				confirmPassword.setHint("Password");
				// Emptying the text fires the watcher below, whose empty branch sets the hint to
				// "Password confirm" and hides the sign-up button, so the "Password" hint set just
				// before does not last.
				confirmPassword.setText("");
				messageView.setVisibility(View.GONE);
				backButton.setVisibility(View.VISIBLE);
			}
		});

		confirmPassword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// With an empty field only the confirm hint shows and sign-up is hidden. Any text
				// brings back the sign-up and clear buttons, hides back and removes an earlier
				// mismatch message.
				if(confirmPassword.getText().toString().equals("")){
					confirmPassword.setHint("Password confirm");
					signupButton.setVisibility(View.GONE);
					messageView.setVisibility(View.GONE);
					
				}
				else {
					
					clearButton.setVisibility(View.VISIBLE);
					backButton.setVisibility(View.GONE);
					confirmPassword.setHint("");
					signupButton.setVisibility(View.VISIBLE);
					messageView.setVisibility(View.GONE);
					
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		confirmPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
		confirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId,
		            KeyEvent event) {
		        boolean handled = false;
		        // Both the IME Done action and a hardware Enter key go through the sign-up
		        // button's click handler, so the password check runs in one place; returning true
		        // consumes the event.
		        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
		        	signupButton.performClick();
		            handled = true;
		        }
		        return handled;
		    }

	

});

		
		signupButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Username and email are both read from FragmentEmail.mail, so the username and
				// email checks in SignUpTask send the same value.
				String myusername = FragmentEmail.mail;
				String myemail = FragmentEmail.mail;
				String mypassword1 = FragmentPassword.password;
				String mypassword2 = ((EditText) rootView
						.findViewById(R.id.password2)).getText().toString();
				// compareTo gives 0 only for equal strings; for "abc" against "abd" the button
				// hides and the message shows until the watcher sees new text.
				if (mypassword1.compareTo(mypassword2) != 0) {
					signupButton.setVisibility(View.GONE);
					messageView.setVisibility(View.VISIBLE);
					messageView.setText(" Passwords do not match .");

				} else {
					
					 HideKeyboard();
		
					
					// Arguments go in the order username, email, password to match args[0] to
					// args[2] in doInBackground; root_view must be set before execute because
					// onPostExecute takes its context for toasts.
					SignUpTask signUpTask = new SignUpTask();
					signUpTask.root_view = rootView;
					signUpTask
							.execute(new String[] { myusername, myemail,
									mypassword1 });
					
					// Runs on the main thread while the task is already under way; with no active
					// network it only shows a toast, and its result is not used here.
					checkConnectivity();
						
					
				}
			}
		});


		return rootView;
	}

	/**
	 * Result codes: 0 means signed up and login posted, 1 username taken, 2 email taken, and 3 any
	 * other outcome, including a sign-up status other than 201 or an I/O or JSON error.
	 */
	public class SignUpTask extends AsyncTask<String, Long, Integer> {

		public View root_view;
		private SyncHttpClient client;


		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, replacing the form with the spinner
			// for the length of the task.
			progressCircle.setVisibility(View.VISIBLE);
			proLayout.setVisibility(View.GONE);
		}

		protected Integer doInBackground(String... args) {
			String username = args[0];
			String email = args[1];
			String password = args[2];
			try {
				HttpClient httpclient = new DefaultHttpClient();
				{
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("username", username));

					// The username is URL-encoded as UTF-8 into the query string, so "a b" is sent
					// as username=a+b.
					String paramString = URLEncodedUtils.format(params, "utf-8");

					String url = GlobalDefine.URL_USERNAME_CHECK;
					url += "?" + paramString;
					HttpGet user_check_get = new HttpGet(url);

					HttpResponse user_check_response = httpclient
							.execute(user_check_get);

					String user_check_result = EntityUtils
							.toString(user_check_response.getEntity());

					JSONObject job_user_check_result = new JSONObject(
							user_check_result);

					// A non-null id in the reply counts as an existing user; a missing or null id
					// lets the flow go on. A reply that is not a JSON object throws JSONException
					// and ends in 3.
					if (!job_user_check_result.isNull("id")) {
						// username is already existed.
						return 1;
					}
				}
				{
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("email", email));

					String paramString = URLEncodedUtils.format(params, "utf-8");

					String url = GlobalDefine.URL_EMAIL_CHECK;
					url += "?" + paramString;
					HttpGet email_check_get = new HttpGet(url);

					HttpResponse email_check_response = httpclient
							.execute(email_check_get);

					String email_check_result = EntityUtils
							.toString(email_check_response.getEntity());

					JSONObject job_email_check_result = new JSONObject(
							email_check_result);

					// Same rule as the username check, reached only after the username passed.
					if (!job_email_check_result.isNull("id")) {
						return 2; // email is already taken
					}
				}

				{
					// so, username is a good username.
					HttpClient sign_up_client = new DefaultHttpClient();
					// Sign-up uses its own client, and the fields go as a UTF-8 form-encoded POST
					// body rather than a query string.
					String url = GlobalDefine.URL_SIGNUP;
					HttpPost sign_up_post = new HttpPost(url);

					List<NameValuePair> params = new ArrayList<NameValuePair>();

					params.add(new BasicNameValuePair("username", username));
					params.add(new BasicNameValuePair("email", email));
					params.add(new BasicNameValuePair("password", password));

					UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params,
							HTTP.UTF_8);
					sign_up_post.setEntity(ent);

					HttpResponse sign_up_response = sign_up_client
							.execute(sign_up_post);

					// The body is read and discarded; only the status code decides the outcome.
					EntityUtils
							.toString(sign_up_response.getEntity());

					int statusCode = sign_up_response.getStatusLine()
							.getStatusCode();
					// Only 201 Created counts as success; any other status leaves the block and
					// reaches return 3.
					if (statusCode == HttpStatus.SC_CREATED) {
						RequestParams loginParams = new RequestParams();
						loginParams.put("username", username);
						loginParams.put("password", password);

						SyncHttpClient sign_in_client = new SyncHttpClient();
						
						// The login post is synchronous, so onSuccess has run or been skipped
						// before return 0, and 0 is returned whether or not login succeeded.
						sign_in_client
								.post(GlobalDefine.URL_LOGIN, loginParams,
										new JsonHttpResponseHandler() {
											@Override
											public void onSuccess(int statusCode,
													Header[] headers,
													JSONObject response) {

												try {
													mRunnable = new Runnable() {
														@Override
														public void run() {
															progressCircle.setVisibility(View.INVISIBLE);
															proLayout.setVisibility(View.VISIBLE);
														}
													};
													// The token is stored under MainActivity.KEY_NAME
													// and committed before user_id is read, so if
													// user_id is missing the token is still saved and
													// the JSONException is only printed.
													String token = response
															.getString("token");

													SharedPreferences pref = PreferenceManager
															.getDefaultSharedPreferences(getActivity());
													SharedPreferences.Editor editor = pref
															.edit();
													editor.putString(
															MainActivity.KEY_NAME,
															token);
													editor.commit();

													String user_id = response
															.getString("user_id");

													
													editor.putString(
															MainActivity.KEY_USER_ID,
															user_id);
													editor.commit();

													// on the task's thread: onPostExecute opens the articles on the main thread
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										});
						return 0;
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return 3;
		}

		protected void onProgressUpdate(Long... progress) {

		}

		/**
		 * Runs on the main thread; for every result code the spinner is swapped back for the form
		 * after one second.
		 */
		protected void onPostExecute(Integer ret) {
			mRunnable = new Runnable() {
				@Override
				public void run() {
					progressCircle.setVisibility(View.INVISIBLE);
					proLayout.setVisibility(View.VISIBLE);
				}
			};
			
			mHandler = new Handler();
			mHandler.postDelayed(mRunnable, 1000);
			
			if (ret == 1) {
			
				// username is a already existed.
				Toast toast = Toast.makeText(root_view.getContext(),
						"This username is already taken.",
						Toast.LENGTH_LONG);
				toast.show();

			} else if (ret == 2) {
				// EMAIL is a already existed.
				Toast toast = Toast.makeText(root_view.getContext(),
						"This email is already taken.",
						Toast.LENGTH_LONG);
				toast.show();

			} else if (ret == 0) {

				Toast toast = Toast.makeText(root_view.getContext(),
						"Welcome!", Toast.LENGTH_LONG);
				toast.show();
				// Posts the same runnable again after two seconds, while the fragment is replaced
				// at once without waiting for either delay.
				mHandler = new Handler();
				mHandler.postDelayed(mRunnable, 2000);
					FragmentManager fragmentManager = getFragmentManager();
				fragmentManager.beginTransaction()
						.replace(R.id.container, new ArticlesFragment()).commit();
			} else {
				// error
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// Tells MainActivity that section 1 is shown and records a "Sign up" screen view on the
		// app tracker.
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(1);

		
		// Get tracker.
		Tracker t = ((Application) activity.getApplication()).getTracker(
		    Application.TrackerName.APP_TRACKER);

		// Set screen name.
		t.setScreenName("Sign up");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	 public void HideKeyboard() {
	   InputMethodManager inputManager = (InputMethodManager)getActivity().
	   getSystemService(Context.INPUT_METHOD_SERVICE);
	   // Hides the soft keyboard for the focused view's window; HIDE_NOT_ALWAYS leaves it up if
	   // the user opened it explicitly.
	   inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 
		       InputMethodManager.HIDE_NOT_ALWAYS);}
	
	  boolean checkConnectivity(){
		  
		  ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE); 
		  
		  // With no active network a toast is shown; otherwise the type sets one of the flags, and
		  // any other type sets none.
		  if (cm.getActiveNetworkInfo() != null ){
			  NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			  
			  switch (activeNetwork.getType()) {
	            case ConnectivityManager.TYPE_MOBILE:
	                isInternetMobile = true;
	                break;

	            case ConnectivityManager.TYPE_WIFI:
	                isInternetWiFi = true;
	                break;

	            case ConnectivityManager.TYPE_WIMAX:
	                isInternetWiMax = true;
	                break;

	            default:
	                break;
	        }
			  
		  }
		  else
		  {
			  Toast toast = Toast.makeText(getActivity(), "No network available", Toast.LENGTH_LONG);
			  toast.show();}
		  
		  
		// Returns false on every path, so the network type is known only from the flags.
		return false;
		  
	  }
	  
	  public final static boolean isValidEmail(CharSequence target) {
		    if (TextUtils.isEmpty(target)) {
		        return false;
		    } else {
		        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		    }
		}
}
