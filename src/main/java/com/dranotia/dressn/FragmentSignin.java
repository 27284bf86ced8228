/*
 * Sign-in screen fragment. On attach it marks section 0 in MainActivity and sends an analytics
 * screen view. Its view holds ID and password fields, a link to the sign-up screen and a
 * password-reset mail dialog. Pressing sign in, or Done/Enter in the password field, hides the
 * keyboard and the form behind a progress circle, checks the inputs locally, then posts them to
 * the login endpoint. Every outcome restores the form through Handler-delayed runnables, and a
 * successful reply stores the token and user ID in default shared preferences before the container
 * is replaced with ArticlesFragment.
 */
package com.dranotia.dressn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranotia.dressn.ui.ArticlesFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSignin extends Fragment {

	/**
	 * Most recently posted delayed callback and its handler. Each post overwrites both, but
	 * earlier posts still run because each was queued on its own Handler.
	 */
	private Handler mHandler;
	private Runnable mRunnable;
	LinearLayout layout;
	ProgressBar progressCircle;
	LinearLayout proLayout;
	/**
	 * Set to true by checkConnectivity for the active network type. They start true and nothing
	 * here sets them false.
	 */
	boolean isInternetWiMax = true;
	boolean isInternetWiFi = true;
	boolean isInternetMobile = true;

	public static FragmentSignin newInstance() {
		FragmentSignin fragment = new FragmentSignin();
		return fragment;
	}

	/**
	 * The empty public constructor lets the framework recreate the fragment; newInstance only
	 * wraps it.
	 */
	public FragmentSignin() {
	}

	@Override
	public void onAttach(Activity activity) {
		// Runs before onCreate, so the activity is available when onCreate calls HideKeyboard. The
		// cast requires the host to be MainActivity.
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(0);
		MainActivity.mTitle = "Sign in";

		// Get tracker.
		Tracker t = ((Application) activity.getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
		// Set screen name.
		t.setScreenName("Sign in");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_signin, container, false);

		progressCircle = (ProgressBar)rootView.findViewById(R.id.progressBar_signin);
		// INVISIBLE keeps the circle's space in the layout, while the form switches between
		// VISIBLE and GONE during a request.
		progressCircle.setVisibility(View.INVISIBLE);

		proLayout = (LinearLayout)rootView.findViewById(R.id.signinLayout);
		proLayout.setVisibility(View.VISIBLE);

		//set layout & text
		ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);

		Button signupLink = (Button) rootView.findViewById(R.id.linksignup);
		signupLink.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fragmentManager = getFragmentManager();
				fragmentManager.beginTransaction()
						.replace(R.id.container, FragmentEmail.newInstance())
						.commit();
			}
		});

		final EditText id = (EditText) rootView.findViewById(R.id.signinID);
		final EditText pass = (EditText) rootView.findViewById(R.id.signinPASS);
		final Button signinButton = (Button) rootView.findViewById(R.id.signin);

		final ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
		// Tapping either field clears that field's hint and hides the image; nothing here shows
		// them again.
		id.setOnClickListener(new EditText.OnClickListener(){
			@Override
			public void onClick(View v) {
				id.setHint("");
				imageView.setVisibility(View.GONE);
			}
		});

		pass.setOnClickListener(new EditText.OnClickListener() {
			@Override
			public void onClick(View v) {
				pass.setHint("");
				imageView.setVisibility(View.GONE);
			}
		});

		Button forgetLink = (Button) rootView.findViewById(R.id.linkforget);
		forgetLink.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Context mcontext=v.getContext();

				LayoutInflater inflater = LayoutInflater.from(mcontext);
				final View innerview=inflater.inflate(R.layout.forget, null, false);

				final AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
				builder.setView(innerview);
				builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {


						// The field is read from the dialog's own inflated view, not rootView. The
						// address goes to MailSender with a fixed subject; any exception is only
						// logged, and the dialog closes whether or not sending succeeded.
						EditText mailField = (EditText)innerview.findViewById(R.id.email);
						String mailAddress = mailField.getText().toString();

						try {
							MailSender sender = new MailSender("mailer@mail.example", "MAIL_PASSWORD_PLACEHOLDER");
							sender.sendMail("FashionMemo Password reset required",
									mailAddress,
									"contact@mail.example",
									"contact@mail.example");

						} catch (Exception e) {
							Log.e("sendmail", e.getMessage(), e);
						}

						dialogInterface.cancel();
					}
				});
				builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.cancel();

					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		//move on to the password field
		id.setImeOptions(EditorInfo.IME_ACTION_DONE);
		id.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
				// Done from the soft keyboard, or Enter from a hardware key (keyEvent can be null
				// for IME actions), moves focus to the password field. Returning true consumes the
				// event.
				if(i == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
					pass.requestFocus();
					return true;
				}
				return false;
			}
		});

		//submit from the password field
		pass.setImeOptions(EditorInfo.IME_ACTION_DONE);
		pass.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
				if(i == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
					// Reuses the button's listener, so keyboard submission goes through the same
					// validation and request.
					signinButton.performClick();
					return true;
				}
				return false;
			}
		});

		//sign-in button clicked
		signinButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The form is hidden before validation, so every branch below must post the
				// restore runnable or the screen stays on the spinner.
				progressCircle.setVisibility(View.VISIBLE);
				proLayout.setVisibility(View.GONE);
				HideKeyboard();

				checkConnectivity();
				String username = ((EditText) rootView.findViewById(R.id.signinID)).getText().toString();
				String password = ((EditText) rootView.findViewById(R.id.signinPASS)).getText().toString();

				RequestParams params = new RequestParams();
				params.put("username", username);
				params.put("password", password);

				// The username is checked first, so with both fields empty only the ID message
				// shows. Example: ID "amy" with password "abc" (length 3) fails the second check,
				// while "abcd" passes.
				if(username.length()==0){
					// Restore and toast are posted on separate handlers with the same 1000 ms
					// delay, so the progress circle shows for at least one second before the
					// message appears.
					mRunnable = new Runnable() {
						@Override
						public void run() {
							progressCircle.setVisibility(View.INVISIBLE);
							proLayout.setVisibility(View.VISIBLE);
						}
					};
					mHandler = new Handler();
					mHandler.postDelayed(mRunnable, 1000);

					mRunnable = new Runnable() {
						@Override
						public void run() {
							Toast.makeText(rootView.getContext(), "Please enter ID or email.", Toast.LENGTH_LONG).show();
						}
					};
					mHandler = new Handler();
					mHandler.postDelayed(mRunnable, 1000);

				}else if (password.length() < 4){
					mRunnable = new Runnable() {
						@Override
						public void run() {
							progressCircle.setVisibility(View.INVISIBLE);
							proLayout.setVisibility(View.VISIBLE);
						}
					};
					mHandler = new Handler();
					mHandler.postDelayed(mRunnable, 1000);

					mRunnable = new Runnable() {
						@Override
						public void run() {
							Toast.makeText(rootView.getContext(), "Passwords must have at least 4 characters.", Toast.LENGTH_LONG).show();
						}
					};
					mHandler = new Handler();
					mHandler.postDelayed(mRunnable, 1000);

				} else {
					AsyncHttpClient client = new AsyncHttpClient();
					// The request is asynchronous. Its callbacks run on the thread that created
					// the client, here the UI thread, so they can touch views.
					client.post("https://api.example:7014/user/rest_api/users/login", params, new JsonHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

							mRunnable = new Runnable() {
								@Override
								public void run() {
									progressCircle.setVisibility(View.INVISIBLE);
									proLayout.setVisibility(View.VISIBLE);
								}
							};
							mHandler = new Handler();
							mHandler.postDelayed(mRunnable, 1000);

							mRunnable = new Runnable() {
								@Override
								public void run() {
									Toast.makeText(rootView.getContext(), "Incorrect ID or password.", Toast.LENGTH_LONG).show();
								}
							};
							mHandler = new Handler();
							mHandler.postDelayed(mRunnable, 1000);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							try{
								// Assigned before parsing so the catch block can post it if a key
								// is missing from the reply.
								mRunnable = new Runnable() {
									@Override
									public void run() {
										progressCircle.setVisibility(View.INVISIBLE);
										proLayout.setVisibility(View.VISIBLE);
									}
								};
								String token = response.getString("token");

								SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
								SharedPreferences.Editor editor = pref.edit();
								// The token is committed before user_id is read. If the reply has
								// a token but no user_id, the token stays saved, the catch
								// restores the form at once, and no navigation happens.
								editor.putString(MainActivity.KEY_NAME, token);
								editor.commit();
								String userId = response.getString("user_id");
								editor.putString(MainActivity.KEY_USER_ID, userId);
								editor.commit();

								mHandler = new Handler();
								// The restore runs two seconds later, after the transaction below
								// has already replaced this fragment.
								mHandler.postDelayed(mRunnable, 2000);

								FragmentManager fragmentManager = getFragmentManager();
								fragmentManager.beginTransaction()
										.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
										.replace(R.id.container, new ArticlesFragment())
										.commit();
							}catch(JSONException e){
								e.printStackTrace();
								new Handler().post(mRunnable);
							}
						}
					});
				}

			}
		});
		return rootView;
	}

	/**
	 * Does nothing when no view in the activity has focus, since there is then no window token to
	 * pass.
	 */
	public void HideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getActivity().
				getSystemService(Context.INPUT_METHOD_SERVICE);

		// check if no view has focus:
		View focused = getActivity().getCurrentFocus();
		if (focused != null) {
			inputManager.hideSoftInputFromWindow(focused.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Shows a toast when there is no active network, but returns true in every case. The caller
	 * ignores the result, so the request is sent either way.
	 */
	boolean checkConnectivity(){
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connectivityManager.getActiveNetworkInfo()!=null){
			//find out which network is active right now
			NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
			switch(netInfo.getType()){
				case ConnectivityManager.TYPE_WIFI:
					isInternetWiFi = true;
					break;
				case ConnectivityManager.TYPE_MOBILE:
					isInternetMobile = true;
					break;
				case ConnectivityManager.TYPE_WIMAX:
					isInternetWiMax = true;
					break;
			}
		} else {
			// There is no Internet Access
			Toast.makeText(getActivity(), "No network available",Toast.LENGTH_LONG).show();
		} return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called after onAttach, so getActivity is non-null when HideKeyboard runs here.
		super.onCreate(savedInstanceState); HideKeyboard();
	}
}
