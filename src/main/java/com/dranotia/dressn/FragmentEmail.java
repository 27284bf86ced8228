/*
 * Runs the email step of sign-up. As the user types, the text watcher switches the clear, back and
 * next buttons and a prompt on and off. Next, or the keyboard's Done, copies the text into the
 * static mail field and, if it is a valid address, replaces the container with FragmentPassword.
 * The hardware back key and the back button both replace it with FragmentSignin, and the terms
 * button opens FragmentTermsCondition. When attached, the fragment sets the activity title and
 * logs a screen view.
 */
package com.dranotia.dressn;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class FragmentEmail extends Fragment {

	/**
	 * Set visible on every onCreateView, whatever the layout file sets.
	 */
	LinearLayout proLayout;
	
	public static FragmentEmail newInstance() {
			FragmentEmail fragment = new FragmentEmail();
			return fragment;
		}
	

	/**
	 * Static, so the last submitted text outlives this fragment and is shared by all instances. It
	 * is assigned before validation, so it can hold an empty or invalid string.
	 */
	static String mail=null;
		
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        final View rootView = inflater.inflate(R.layout.signup_email, container, false);
	        proLayout = (LinearLayout)rootView.findViewById(R.id.signupLayout);
	        proLayout.setVisibility(View.VISIBLE);
	   
	        // The root must be focusable in touch mode and must hold focus, or its key listener
	        // below never gets the back key.
	        rootView.setFocusableInTouchMode(true);
	        rootView.requestFocus();
	        rootView.setOnKeyListener( new OnKeyListener()
	        {
	            @Override
	            public boolean onKey( View v, int keyCode, KeyEvent event ) 
	            {
	                // Returning true on the key's release consumes the back key, so the activity's
	                // own back handling does not run. This screen always replaces itself with
	                // FragmentSignin instead, once per press.
	                if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP )
	                {
	                	FragmentManager fragmentManager = getFragmentManager();
	            		fragmentManager.beginTransaction().replace(R.id.container, FragmentSignin.newInstance()).commit();
	            		return true;
	                }
	                return false;
	            }
	        } );

	        // Does the same replace as the back key handler. None of this screen's transactions is
	        // added to the back stack, so every exit is an explicit replace.
	        final ImageButton backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
	        backButton.setOnClickListener(new OnClickListener() { 	
				@Override
				public void onClick(View v) {
					FragmentManager fragmentManager = getFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.container, FragmentSignin.newInstance()).commit();
					}
				});
	       
	        final EditText email=(EditText)rootView.findViewById(R.id.email);
	        final ImageButton nextButton=(ImageButton)rootView.findViewById(R.id.next);
	        final TextView textView=(TextView)rootView.findViewById(R.id.textView);
	        final ImageButton clear = (ImageButton)rootView.findViewById(R.id.clear);
	      
	        // Tapping the field drops the hint; the clear button and the watcher put "E-Mail"
	        // back.
	        email.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					email.setHint("");
				}
			});
	      
	        clear.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					clear.setVisibility(View.GONE);
					email.setHint("E-Mail");
					// setText fires the watcher's empty branch, which shows the "Please enter the
					// email." prompt; the next line runs after it and hides the prompt again, so
					// this order leaves an empty field with no message.
					email.setText("");
					textView.setVisibility(View.GONE);
					backButton.setVisibility(View.VISIBLE);
				}
			});
	        
	        email.addTextChangedListener(new TextWatcher() { 
	      	   @Override 
	      	   public void afterTextChanged(Editable s) {} 
	      	   @Override 
	      	   public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 
	      	   @Override
	      	   public void onTextChanged(CharSequence s, int start, int before, int count)
	      	   {
	      	    // Reads the field instead of s. Typing "a" into an empty field takes the else
	      	    // branch: clear and next appear, back and the prompt are hidden.
	      	    if(email.getText().toString().equals(""))
	      	    {
	      	    	email.setHint("E-Mail");
	      		nextButton.setVisibility(View.GONE);
	      		textView.setVisibility(View.VISIBLE);
	      		textView.setText("Please enter the email.");
	      	    }
	      	    else
	      	    {
	      	    clear.setVisibility(View.VISIBLE);
	      	    backButton.setVisibility(View.GONE);
	      	    nextButton.setVisibility(View.VISIBLE);
	      	    textView.setVisibility(View.GONE);
	      	    }
	      	   }
	      	  });

	        Button termsButton=(Button)rootView.findViewById(R.id.TermsConditions);
	        termsButton.setOnClickListener(new OnClickListener() {//약관 텍스트 창 이동
				@Override
				public void onClick(View v) {
					FragmentManager fragmentManager = getFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.container, FragmentTermsCondition.newInstance()).commit();
				}});
	       
		   email.setImeOptions(EditorInfo.IME_ACTION_DONE);//키보드 done 설정
		   email.setOnEditorActionListener(new EditText.OnEditorActionListener() { // 키보드의 done 눌렀을 시 화면 넘어가도록 설정

	           @Override
	           public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

	              // event is null for plain IME actions, hence the null check. Done and Enter both
	              // go through the next button's listener, so they get the same validation as a
	              // tap.
	              if (actionId ==  EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
	            	  nextButton.performClick();
	                  return true;
	              }

	              return false;
	           }
	     	 });
		   
	        nextButton.setOnClickListener(new OnClickListener() { 	
				@Override
				public void onClick(View v) {
					// Rereads the same EditText by id and stores the text in the static field
					// before any check.
					mail = ((EditText)rootView.findViewById(R.id.email)).getText().toString();
					if(mail.length()==0)
					{
						nextButton.setVisibility(View.GONE);
						textView.setVisibility(View.VISIBLE);
						textView.setText("Please enter the email.");
						backButton.setVisibility(View.GONE);
					}
					else if(!isValidEmail(mail))
					{
						nextButton.setVisibility(View.GONE);
						textView.setVisibility(View.VISIBLE);
						textView.setText("Not a valid email.");
						backButton.setVisibility(View.GONE);
					}
						else
						{
							FragmentManager fragmentManager = getFragmentManager();
							fragmentManager.beginTransaction().replace(R.id.container, FragmentPassword.newInstance()).commit();
						}
				}
			});
	        return rootView;
	    }
	    
		/**
		 * Static, so it needs no fragment instance. TextUtils.isEmpty also returns true for null,
		 * so null input gives false. Android's stock address pattern needs a dotted domain, so
		 * "a@b" fails.
		 */
		public static final boolean isValidEmail(CharSequence target) 
	    {
	        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }

		/**
		 * The host must be a MainActivity or the cast throws ClassCastException. It passes section
		 * 1, sets the shared static title to "Join", and names the screen on the app tracker
		 * before sending the hit so that the hit carries the name.
		 */
		public void onAttach(Activity activity) {
	        super.onAttach(activity);
	        ((MainActivity) activity).onSectionAttached(1);
	        MainActivity.mTitle="Join";
	        Tracker t = ((Application)activity.getApplication()).getTracker(
					Application.TrackerName.APP_TRACKER);

					// Set screen name.
					t.setScreenName("Join");

					// Send a screen view.
					t.send(new HitBuilders.AppViewBuilder().build());
		}
		
}
