/*
 * Runs the password step of sign-up, reached from the email step. The text watcher shows the clear
 * and next buttons once the field has text. Next, or Done, copies the text into the static
 * password field and, if it has at least four characters, replaces the container with
 * FragmentSignup. The back button replaces it with a new FragmentEmail. When attached, the
 * fragment sets the activity title and logs the same "Join" screen name as the email step.
 */
package com.dranotia.dressn;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class FragmentPassword extends Fragment {
	
		public static FragmentPassword newInstance() {
			FragmentPassword fragment = new FragmentPassword();
			return fragment;
		}

		/**
		 * Static like the mail field in FragmentEmail. It is written before the length check, so
		 * it also keeps a value that is too short.
		 */
		static String password=null;

		
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        final View rootView = inflater.inflate(R.layout.signup_password, container, false);
	        final TextView textView = (TextView)rootView.findViewById(R.id.textView);
	        final EditText pass=(EditText)rootView.findViewById(R.id.password);
	        final ImageButton nextButton=(ImageButton)rootView.findViewById(R.id.next);
	        final ImageButton clear = (ImageButton)rootView.findViewById(R.id.clear);

	        pass.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					pass.setHint("");
				}
			});
	     
	        final ImageButton backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
	        // Unlike the email step, no hardware back-key listener is set, so this button is the
	        // only way back shown here.
	        backButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentManager fragmentManager = getFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.container, FragmentEmail.newInstance()).commit();
				}});
	        
	        clear.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					clear.setVisibility(View.GONE);
					pass.setHint("Password");
					// setText fires the watcher's empty branch, which hides next and the message;
					// the lines around it restore the hint and the back button.
					pass.setText("");
					textView.setVisibility(View.GONE);
					backButton.setVisibility(View.VISIBLE);
				}
			});
	        
	        pass.addTextChangedListener(new TextWatcher() { 
	      	   @Override 
	      	   public void afterTextChanged(Editable s) {} 
	      	   @Override 
	      	   public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 
	      	   @Override
	      	   public void onTextChanged(CharSequence s, int start, int before, int count)
	      	   {
	      	    // Unlike the email step, empty text shows no prompt. Non-empty text shows clear
	      	    // and next and hides back and any earlier error.
	      	    if(pass.getText().toString().equals(""))
	      	    {
	      	    	nextButton.setVisibility(View.GONE);
	      	    	pass.setHint("Password");
	      	    	textView.setVisibility(View.GONE);
	      	    }
	      	    else 
	      	    {
	      	    clear.setVisibility(View.VISIBLE);
	      	    backButton.setVisibility(View.GONE);
	      	    pass.setHint("");
	      	    nextButton.setVisibility(View.VISIBLE);
	      	  	textView.setVisibility(View.GONE);
	      	    }
	      	   }
	      	  });
	        
		   pass.setImeOptions(EditorInfo.IME_ACTION_DONE);//키보드 done 설정
		   pass.setOnEditorActionListener(new EditText.OnEditorActionListener() { // 키보드의 done 눌렀을 시 화면 넘어가도록 설정

	           @Override
	           public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

	              // Done, or Enter when a key event is supplied, runs the next listener so the
	              // keyboard gets the same length check as a tap.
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
					password = ((EditText)rootView.findViewById(R.id.password)).getText().toString();
					// Counts characters and applies no other rule. "abc" (3) shows the error and
					// hides next until the text changes; "abcd" (4) moves on.
					if(password.length()<4)
					{
						nextButton.setVisibility(View.GONE);
						textView.setVisibility(View.VISIBLE);
						backButton.setVisibility(View.GONE);
						textView.setText("Passwords must have\n at least 4 characters.");
					
					}
					else
					{
						FragmentManager fragmentManager = getFragmentManager();
						fragmentManager.beginTransaction().replace(R.id.container, FragmentSignup.newInstance()).commit();
					}
				}
			});
	        return rootView;
	    }
	    
		/**
		 * Same host requirement as the email step: the activity must be a MainActivity or the cast
		 * throws. Both steps log the screen as "Join", so analytics cannot tell them apart.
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
