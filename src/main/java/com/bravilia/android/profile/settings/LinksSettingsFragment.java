/*
 * Shows three link inputs, fills them from the current account and passes every edit to the
 * hosting activity. onCreateView inflates the layout, then bindViews finds the views, resolves the
 * account and attaches the text watchers. applyTypefaces then gives every label and input the
 * medium typeface. The account comes from SessionManager first and from the host's getUserAccount only
 * when that returns null. The fragment never stores the edited text itself: each change goes
 * straight to the listener.
 */
package com.bravilia.android.profile.settings;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravilia.android.R;
import com.bravilia.android.objects.UserAccount;
import com.bravilia.android.support.FontManager;
import com.bravilia.android.support.SessionManager;


public class LinksSettingsFragment extends Fragment {

    View rootView;
    /**
     * This is the hosting activity, cast in bindViews, so the activity must implement
     * LinksSettingsListener or the cast throws ClassCastException.
     */
    LinksSettingsListener listener;

    TextView facebookLabel; EditText facebookInput;
    TextView instagramLabel; EditText instagramInput;
    TextView webLabel; EditText webInput;

    /**
     * Kept on the fragment instance, so if the view is recreated the non-null check in bindViews
     * skips both lookups.
     */
    UserAccount user;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.settings_fragment_links_settings, container, false);
        // bindViews must run first because applyTypefaces reads the view fields that it assigns.
        bindViews();
        applyTypefaces();
        return rootView;
    }


    private void bindViews() {
        // The listener is taken on every bind, so the text watchers always call the current host.
        listener = ((LinksSettingsListener) getActivity());

        facebookLabel = rootView.findViewById(R.id.settingsUserInfoLinksTvFacebook);
        facebookInput = rootView.findViewById(R.id.settingsUserInfoLinksEtFacebook);
        instagramLabel = rootView.findViewById(R.id.settingsUserInfoLinksTvInstagram);
        instagramInput = rootView.findViewById(R.id.settingsUserInfoLinksEtInstagram);
        webLabel = rootView.findViewById(R.id.settingsUserInfoLinksTvWeb);
        webInput = rootView.findViewById(R.id.settingsUserInfoLinksEtWeb);

        if (user == null)
            user = SessionManager.getInstance(getActivity().getApplicationContext()).getUser();

        // The host is asked only when the session has no account.
        if (user == null)
            user = listener.getUserAccount();

        // With no account from either source the inputs start empty, but the watchers are still
        // attached.
        if (user != null) {
            // The text is set before any watcher is added, so filling the inputs does not report
            // values back to the listener.
            facebookInput.setText(user.getBio());
            instagramInput.setText(user.getLastName());
            webInput.setText(user.getCountry());
        }


        facebookInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every keystroke with the whole current text of the field, not just the
                // changed range. The listener gets no trimming or validation.
                listener.setFacebookLink(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });


        instagramInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                listener.setInstagramLink(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });


        webInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                listener.setWebLink(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

    }


    /**
     * Each call fetches the typeface again for the current activity, so getActivity() must be
     * non-null here, as it is during onCreateView.
     */
    private void applyTypefaces() {
        facebookLabel.setTypeface(FontManager.getMediumTypeface(getActivity()));
        facebookInput.setTypeface(FontManager.getMediumTypeface(getActivity()));
        instagramLabel.setTypeface(FontManager.getMediumTypeface(getActivity()));
        instagramInput.setTypeface(FontManager.getMediumTypeface(getActivity()));
        webLabel.setTypeface(FontManager.getMediumTypeface(getActivity()));
        webInput.setTypeface(FontManager.getMediumTypeface(getActivity()));
    }


    /**
     * Contract the host activity fulfils: three setters that take raw field text, and getUserAccount as
     * the second source of the account.
     */
    public interface LinksSettingsListener {

        void setFacebookLink(String link);
        void setInstagramLink(String link);
        void setWebLink(String link);

        UserAccount getUserAccount();

    }

}
