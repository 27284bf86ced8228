/*
 * Shows a contact form: the submit button mails the five entered fields as one numbered message,
 * and the back key swaps the container to ArticlesFragment. Opening the screen marks section 3 and
 * sends an analytics screen view.
 */
package com.dranotia.dressn;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dranotia.dressn.ui.ArticlesFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class FragmentContact extends Fragment {
    // 프래그먼트 관리
    public static FragmentContact newInstance() {
        FragmentContact fragment = new FragmentContact();
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.contact, container, false);
        
        //이메일 전송
    	Button submitButton = (Button)rootView.findViewById(R.id.submit);
    	submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Each field gets a numbered Korean label and ends with a newline, except the
				// last; the five parts are joined in order to form the mail body.
				String email = "1. fashionmemo 계정 : " + ((EditText)rootView.findViewById(R.id.email)).getText().toString()+"\n";
				String p_number = "2. 핸드폰번호 : " + ((EditText)rootView.findViewById(R.id.phoneNumber)).getText().toString()+"\n";
				String m_number = "3. 핸드폰 모델넘버 : " + ((EditText)rootView.findViewById(R.id.phone_modelnum)).getText().toString()+"\n";
				String bug = "4. 버그현상 : " + ((EditText)rootView.findViewById(R.id.bug)).getText().toString()+"\n";
				String opinion = "5. 개선의견 :"+ ((EditText)rootView.findViewById(R.id.opinion)).getText().toString();
				

				try {
					Log.d("email", "gpog");
                    // The mail is sent directly inside the click handler; any exception is only
                    // logged, and the form is left as it was.
                    MailSender sender = new MailSender("SENDER_ACCOUNT@mail.example", "YOUR_MAIL_PASSWORD");
                    sender.sendMail("FashionMemo Contact", email+p_number+m_number+bug+opinion,
                        "contact@mail.example",
                        "contact@mail.example");

                } catch (Exception e) {
                    Log.e("sendmail", e.getMessage(), e);
                }

				
			}
		});

        // 백키 이벤트 처리
        rootView.setFocusableInTouchMode(true);
        // The view needs focus for its key listener to receive the back key.
        rootView.requestFocus();
        rootView.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // Acts only on key release, so one press swaps fragments once; returning true
                // consumes the event, and any other key falls through.
                if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP )
                {
                    FragmentManager fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction().setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out).replace(R.id.container, new ArticlesFragment()).commit();
                    return true;
                }
                return false;
            }
        } );
        
        
        return rootView;
    }
    @Override
    public void onAttach(Activity activity) {
        // On every attach, marks section 3 in MainActivity and sets the shared title before
        // sending the analytics hit.
        super.onAttach(activity);
        ((MainActivity)activity).onSectionAttached(3);
        MainActivity.mTitle = "Contact"; 
        // Obtain the shared Tracker instance.
        Tracker t = ((Application) activity.getApplication()).getTracker(
                Application.TrackerName.APP_TRACKER);
        t.setScreenName("Contact");
        t.send(new HitBuilders.AppViewBuilder().build());
      
    }
}
