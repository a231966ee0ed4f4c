/*
 * Shows the details of one chat contact, named by the "extension" argument, and lets the user go
 * back or call that contact. onCreateView inflates the layout, keeps the view references and reads
 * the address into sipUri. onReady then fills those views, so it relies on onCreateView having run
 * first. It loads the avatar, takes name, mobile and email from the colleague lookup, and derives
 * a short address for display. Clicks either remove this fragment or start a VoIP or GSM call to
 * the same address.
 */
package org.linphone;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belribex.cti.ObserverFragment;
import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.ColleaguesDataSource;
import com.belribex.cti2.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.linphone.ui.AvatarWithShadow;

public class ChatContactFragment extends ObserverFragment implements View.OnClickListener
{
	private View globalView;
	private View backButton;
	private TextView contactName, contactAddress, contactPhone, contactEmail;
	private String sipUri;
	private String displayName;
	private AvatarWithShadow contactPicture;
	
	private ChatContactFragment instance;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.chat_contact_detail, container, false);
		globalView = view;
		instance = this;
		backButton = view.findViewById(R.id.backButton);
    	backButton.setOnClickListener(this);
    	
    	contactPicture = (AvatarWithShadow)  view.findViewById(R.id.contactPicture);
		// The fragment must be created with an "extension" argument, because onReady calls
		// sipUri.startsWith without a null check.
		sipUri = getArguments().getString("extension");
		
    	contactName = (TextView) view.findViewById(R.id.contactName);
    	
    	contactAddress = (TextView) view.findViewById(R.id.contactAddress);
    	contactAddress.setOnClickListener(this);
    	
    	contactPhone = (TextView) view.findViewById(R.id.contactPhone);
    	contactEmail = (TextView) view.findViewById(R.id.contactEmail);

    	return view;
	}
	
	@Override
	public void onPause() {
		instance = null;
		super.onPause();
	}

	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}
	@Override
	public void onResume() {
		super.onResume();
		instance = this;
		
	}
	
	@Override
	protected void onReady() {
		super.onReady();
		 
		Bitmap bm =LinphoneManager.getPBX().getAvatarByAddress(globalView.getContext(), sipUri, contactPicture);
		if(bm != null)
		{
			contactPicture.setImageBitmap(bm);
		}
		
		if (observerService != null)
		{
			final ColleaguesDataSource ds = observerService.getColleaguesDataSource();
			if(ds != null)
			{
				// The address is used as the colleague's JID; when nothing matches, phone and
				// email keep their layout defaults and displayName stays null.
				final Colleague col = ds.getColleagueByJID(sipUri);
				if (col != null) {
					displayName = col.getName();
					contactPhone.setText(col.getMobileNumber());
					contactEmail.setText(col.getEmail());
				}
			}
		}
		
		// The username fallback applies only when no colleague name was found, the resource flag
		// is set and the address parses as SIP.
		if (displayName == null && getResources().getBoolean(R.bool.only_display_username_if_unknown) && LinphoneUtils.isSipAddress(sipUri)){
			displayName = LinphoneUtils.getUsernameFromAddress(sipUri);
		}
		
		// Example: "sip:+3212@host" loses its scheme, giving "+3212@host", then its domain, giving
		// "+3212"; it is escaped to "%2B3212" and decodes back to "+3212".
		String displayednumberOrAddress=new String(sipUri);
		
		if (sipUri.startsWith("sip:"))
		{
			displayednumberOrAddress = displayednumberOrAddress.replace("sip:", "");
		}
		if(displayednumberOrAddress.contains("@"))
		{
			displayednumberOrAddress = displayednumberOrAddress.substring(0,displayednumberOrAddress.indexOf("@"));
		}
		
		try
		{
			// Escape '+' so the decoder keeps it instead of turning it into a space
			displayednumberOrAddress = URLDecoder.decode(displayednumberOrAddress.replace("+", "%2B"), "UTF-8");
		}catch (UnsupportedEncodingException e1){
			e1.printStackTrace();
		}
		contactAddress.setText(displayednumberOrAddress);
        
		// Falls back to the short address when no name is known; either value then goes through
		// the contact-book lookup before it is shown.
		contactName.setText(LinphoneUtils.getUsernameContactBookFromAddress(getActivity().getContentResolver(), (displayName == null) ? displayednumberOrAddress : displayName));
	}
	
	@Override
	public void onPauseAndBounded() {
		
		super.onPauseAndBounded();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if (id == R.id.backButton) {
			try
			{
				// Any exception while removing the fragment is swallowed, so the back button then
				// does nothing.
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		        fragmentTransaction.remove(this);
		        fragmentTransaction.commit();
			}catch (Exception e){}
			
		}

		else if (id == R.id.contactAddress) {
			// The static flag picks the VoIP dialer or a GSM call. Both get the username part,
			// displayName (possibly null) and the parsed URI, or null when sipUri is null.
			if (LinphoneActivity.callTypeVOIP){
				LinphoneActivity.instance().setAddressGoToDialerAndCall(LinphoneUtils.getUsernameFromAddress(sipUri), displayName, sipUri != null ? Uri.parse(sipUri) : null);
			}else{
				LinphoneActivity.instance().gsmCall(LinphoneUtils.getUsernameFromAddress(sipUri), displayName, sipUri != null ? Uri.parse(sipUri) : null);
			}
		}
	}
}
