/*
 * Main menu screen. Play, sign-in, sign-out, Play Games, leaderboards, achievements and mute all
 * route to this fragment's single onClick, and most choices are forwarded to the host activity
 * through OnFragmentInteractionListener. The login and logout buttons swap visibility. onResume
 * sets them from the activity's sign-in state and a manual-sign-out preference, and the
 * SignInListener callbacks and the sign-out dialog change them later. The mute flag lives in
 * default shared preferences under KEY_SOUNDS_MUTED; it is toggled here and drawn by
 * updateSoundButtonIcon.
 */
package sk.melvadex.somacube.fragments;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.afollestad.materialdialogs.MaterialDialog;

import sk.melvadex.android.analytics.Analytics;
import sk.melvadex.playgames.SignInListener;
import sk.melvadex.somacube.Consts;
import sk.melvadex.somacube.MainActivity;
import sk.melvadex.somacube.R;
import sk.melvadex.utils.FontUtils;

public class MainScreenFragment extends Fragment implements View.OnClickListener, SignInListener {
    private OnFragmentInteractionListener m_Listener;

    /**
     * Assigned in setupUi and read by updateSoundButtonIcon to swap the icon.
     */
    ImageButton m_MuteButton;

    public static MainScreenFragment newInstance() {
        return new MainScreenFragment();
    }
    /**
     * The empty public constructor lets the framework recreate the fragment.
     */
    public MainScreenFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_main_screen, container, false);

        setupUi(rootView);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here, with the activity named in
            // the rethrown message.
            m_Listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        m_Listener = null;
    }

    @Override
    public void onResume(){
        super.onResume();

        Analytics.trackScreenView(getActivity(), "Main Menu");

        // Buttons are brought up to date before the listener is told the menu is showing.
        updateUiBeforeResume();
        m_Listener.onResumeMainMenuScreen();
    }

    // from View.OnClickListener interface
    @Override
    public void onClick(View v){
        // Clicks after detach, or before a view exists, are ignored, since every branch needs the
        // listener or the root view.
        if (m_Listener == null) return;

        final ViewGroup rootView = (ViewGroup) getView();
        if (rootView == null) return;

        switch (v.getId()) {
            case R.id.button_play:
                m_Listener.onClickPlay();

                break;
            case R.id.button_login:
                Analytics.trackEvent("UX", "Click", "Login", null);

                // Disabled until onSignInSucceeded or onSignInFailed re-enables it, so repeated
                // taps cannot start several sign-ins.
                rootView.findViewById(R.id.button_login).setEnabled(false);
                m_Listener.onClickSignIn();

                break;
            case R.id.button_logout:
                Analytics.trackEvent("UX", "Click", "Logout", null);

                // Sign-out asks for confirmation first; both answers re-enable both buttons.
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.txt_sign_out)
                        .content(R.string.txt_sign_out_dialog_text)
                        .cancelable(true)
                        .positiveText(R.string.txt_yes)
                        .negativeText(R.string.txt_cancel)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);
                                // The listener signs out, then login replaces logout.
                                m_Listener.onClickSignOut();

                                rootView.findViewById(R.id.button_login).setVisibility(View.VISIBLE);
                                rootView.findViewById(R.id.button_logout).setVisibility(View.INVISIBLE);

                                rootView.findViewById(R.id.button_login).setEnabled(true);
                                rootView.findViewById(R.id.button_logout).setEnabled(true);
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                super.onNegative(dialog);
                                // Declining keeps logout visible, matching the still-signed-in
                                // state.
                                rootView.findViewById(R.id.button_login).setVisibility(View.INVISIBLE);
                                rootView.findViewById(R.id.button_logout).setVisibility(View.VISIBLE);

                                rootView.findViewById(R.id.button_login).setEnabled(true);
                                rootView.findViewById(R.id.button_logout).setEnabled(true);
                            }
                        })
                        .show();
                break;
            case R.id.button_google_games:
                m_Listener.onClickGooglePlayGameServices();

                break;

            case R.id.btn_mute:
                // The stored flag is read, then written back inverted, so updateSoundButtonIcon
                // below sees the new value.
                boolean isMuted = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("KEY_SOUNDS_MUTED", false);
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("KEY_SOUNDS_MUTED", !isMuted).commit();

                updateSoundButtonIcon();
                Analytics.trackEvent("UX", "Click", "Mute", null);
                // isMuted holds the old value: if it was muted, sound is now on and "Loud" is sent
                // with 1; otherwise "Mute" is sent with 0.
                Analytics.trackEvent("Prefs", "Mute", isMuted ? "Loud" : "Mute", isMuted ? 1L : 0L);

                break;
            case R.id.button_leaderboards:
                m_Listener.onClickLeaderboards();

                break;
            case R.id.button_achievements:
                m_Listener.onClickAchievements();

                break;
        }

    }

    @Override
    public void onSignInSucceeded() {
        // The view can be gone when sign-in finishes, so nothing is updated then.
        final ViewGroup rootView = (ViewGroup) getView();
        if (rootView == null) return;

        // A successful sign-in shows logout and re-enables the login button disabled in onClick.
        rootView.findViewById(R.id.button_login).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.button_logout).setVisibility(View.VISIBLE);

        rootView.findViewById(R.id.button_login).setEnabled(true);
        rootView.findViewById(R.id.button_logout).setEnabled(true);
    }

    @Override
    public void onSignInFailed() {
        final ViewGroup rootView = (ViewGroup) getView();
        if (rootView == null) return;

        // A failed sign-in puts login back and re-enables it.
        rootView.findViewById(R.id.button_login).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.button_logout).setVisibility(View.INVISIBLE);

        rootView.findViewById(R.id.button_login).setEnabled(true);
        rootView.findViewById(R.id.button_logout).setEnabled(true);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called on every onResume of this screen.
         */
        public void onResumeMainMenuScreen();
        public void onClickGooglePlayGameServices();
        public void onClickLeaderboards();
        public void onClickSignOut();
        public void onClickSignIn();
        public void onClickPlay();
        public void onClickAchievements();
    }

    ///
    ///////////////////////////// PRIVATE METHODS ////////////////////////////////
    ///

    private void setupUi(final ViewGroup rootView){
        // Link click listeners
        rootView.findViewById(R.id.button_play).setOnClickListener(this);
        // Each button routes to the same onClick, which tells them apart by view id.
        rootView.findViewById(R.id.button_login).setOnClickListener(this);
        rootView.findViewById(R.id.button_logout).setOnClickListener(this);
        rootView.findViewById(R.id.button_google_games).setOnClickListener(this);
        rootView.findViewById(R.id.button_leaderboards).setOnClickListener(this);
        rootView.findViewById(R.id.button_achievements).setOnClickListener(this);
        // Kept in a field so updateSoundButtonIcon can change its image later.
        m_MuteButton = (ImageButton) rootView.findViewById(R.id.btn_mute);
        m_MuteButton.setOnClickListener(this);

        // Colour PlayGames related drawable
        ((ImageButton)rootView.findViewById(R.id.button_google_games)).setColorFilter(Consts.TINT_COLOUR_BUTTONS_ICONS, PorterDuff.Mode.MULTIPLY);
        ((ImageButton)rootView.findViewById(R.id.button_leaderboards)).setColorFilter(Consts.TINT_COLOUR_BUTTONS_ICONS, PorterDuff.Mode.MULTIPLY);
        ((ImageButton)rootView.findViewById(R.id.button_achievements)).setColorFilter(Consts.TINT_COLOUR_BUTTONS_ICONS, PorterDuff.Mode.MULTIPLY);

        // android.R.id.title is a framework id, so the layout must use it for the title view.
        FontUtils.applyAppTypeFace(FontUtils.FontWeight.BOLD, rootView.findViewById(android.R.id.title));
        FontUtils.applyAppTypeFace(FontUtils.FontWeight.LIGHT, rootView.findViewById(R.id.button_play));
        FontUtils.applyAppTypeFace(FontUtils.FontWeight.REGULAR, rootView.findViewById(R.id.button_login));
        FontUtils.applyAppTypeFace(FontUtils.FontWeight.REGULAR, rootView.findViewById(R.id.button_logout));
    }

    private void updateUiBeforeResume() {
        final ViewGroup rootView = (ViewGroup) getView();
        if (rootView == null) return;

        // The cast requires the host to be MainActivity, not just any listener implementation.
        boolean isSignedIn = ((MainActivity)getActivity()).isSignedIn();
        boolean isSignedOutManually = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("KEY_MANUALLY_SIGNED_OUT", false);

        // Login shows only when the user signed out on purpose and is still signed out. Otherwise
        // logout shows, enabled only when signed in. For example, not signed in and not manually
        // signed out gives a visible but disabled logout.
        if (!isSignedIn && isSignedOutManually){
            rootView.findViewById(R.id.button_login).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.button_logout).setVisibility(View.INVISIBLE);
        } else {
            rootView.findViewById(R.id.button_login).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.button_logout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.button_logout).setEnabled(isSignedIn);
        }

        updateSoundButtonIcon();
    }

    private void updateSoundButtonIcon(){
        Drawable drawable;

        boolean isMuted = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("KEY_SOUNDS_MUTED", false);
        // The icon reflects the current state: the mute icon while muted, the volume-up icon
        // otherwise.
        if (isMuted){
            drawable  = DrawableCompat.wrap(getActivity().getResources().getDrawable(R.drawable.ic_volume_mute_white_48dp));
        } else {
            drawable  = DrawableCompat.wrap(getActivity().getResources().getDrawable(R.drawable.ic_volume_up_white_48dp));
        }

        // The drawable is wrapped with DrawableCompat so the white tint also applies on older
        // platform versions.
        DrawableCompat.setTint(drawable, getActivity().getResources().getColor(R.color.white));
        m_MuteButton.setImageDrawable(drawable);
    }

}
