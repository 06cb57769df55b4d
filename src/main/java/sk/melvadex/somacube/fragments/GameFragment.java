/*
 * Runs one puzzle session on top of a SomaGlSurfaceView, which renders the game and reports its
 * timer back through GameLoopCallback. The puzzle server id comes in through the arguments bundle
 * in onCreate. onCreateView then wires the HUD views into the GL view before loadData asks it to
 * load the puzzle. The GL view is paused and resumed with the fragment lifecycle, the help dialog
 * and the pause dialog. m_PauseDialogShown and m_PauseDialogDismissedWithPositiveAnswer decide
 * whether a pause dialog appears and whether dismissing it resumes play. Solve, restart and cancel
 * outcomes go to the host activity through OnFragmentInteractionListener.
 */
package sk.melvadex.somacube.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import sk.melvadex.android.analytics.Analytics;
import sk.melvadex.somacube.Consts;
import sk.melvadex.somacube.R;
import sk.melvadex.somacube.GL.SomaGlSurfaceView;
import sk.melvadex.somacube.callbacks.GameLoopCallback;
import sk.melvadex.somacube.model.Puzzle;
import sk.melvadex.somacube.model.caches.PuzzlesCache;
import sk.melvadex.somacube.model.daos.DaoFactory;
import sk.melvadex.utils.TimeUtils;

/**
 * @brief A simple {@link Fragment} subclass.
 * Use the {@link GameFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GameFragment extends Fragment implements GameLoopCallback{
    /**
     * Bundle key under which newInstance stores the puzzle id and onCreate reads it back.
     */
    private static final String ARG_PUZZLE_SERVER_ID = "sk.melvadex.params.puzzle_id";

    SomaGlSurfaceView m_GlView;
    View[] m_PolycubeControllerViews;
    ImageView[] m_HudPolycubeRotateViews;
    TextView m_LabelTimer;
    ImageButton m_BtnSolution;
    private OnFragmentInteractionListener m_Listener;

    private boolean m_PauseDialogDismissedWithPositiveAnswer;
    private boolean m_PauseDialogShown;

    /**
     * Last duration reported by onFrameRendered, which posts its UI work through runOnUiThread;
     * volatile makes the write visible to the dialog callbacks that read it for restart and cancel
     * reports.
     */
    private volatile long m_CurrentGameDuration;
    long m_PuzzleServerId;
    boolean m_PuzzleSolved;
    /**
     * Set only in loadData from the stored best time, so it gates the solution button by earlier
     * solves, not by a solve in the current session.
     */
    boolean m_PuzzlesWasAlreadySolved;
    Puzzle m_Puzzle;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return New instance of GameFragment.
     */
    public static GameFragment newInstance(long puzzleServerId) {
        // Passing the id through setArguments rather than a constructor lets the framework restore
        // it when it recreates the fragment with the empty constructor.
        GameFragment fragment = new GameFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PUZZLE_SERVER_ID, puzzleServerId);
        fragment.setArguments(args);
        return fragment;
    }

    public GameFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments the id stays at its default of 0.
            m_PuzzleServerId = getArguments().getLong(ARG_PUZZLE_SERVER_ID);
        }
        m_PuzzleSolved = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_game, container, false);
        // Must run before loadData, which calls m_GlView, and m_GlView is only assigned here.
        setupModelsAndControllers(rootView);
        loadData();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.trackScreenView(getActivity(), "Game");

        // The activity must call the GL surface view's onResume() on activity onResume().
        m_GlView.onResume();

        // m_Listener is set in onAttach, so it is non-null here between attach and detach.
        m_Listener.onResumeGameScreen();

        // Dim the system bars.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The activity must call the GL surface view's onPause() on activity onPause().
        m_GlView.onPause();

        // Going to the background mid-game leaves a pause dialog waiting on return. It is skipped
        // when the fragment is being removed (Exit or cancel popped it), when a dialog is already
        // up, or when the puzzle is solved.
        if (!isRemoving() && !m_PauseDialogShown && !m_PuzzleSolved) {
            showPauseDialog();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        m_GlView.onDestroy();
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

    public void onBackPressed() {
        // Not a Fragment lifecycle method, so the host activity must forward back presses. Back
        // never leaves directly; the pause dialog offers Exit.
        showPauseDialog();
    }

    // From GameLoopCallback interface

    @Override
    public void onGameTimerEnded(final long totalTime) {
        // Set before anything else so a later onPause does not open the pause dialog over a
        // finished game.
        m_PuzzleSolved = true;
        if (m_Listener != null) {
            // Guarded because the callback can arrive after onDetach has cleared the listener.
            m_Listener.onPuzzleSolved(m_Puzzle.getName(), m_PuzzleServerId, totalTime);
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the final total, replacing the last per-frame value.
                String timeString = TimeUtils.convertTimeInMillisToHMS(totalTime);
                m_LabelTimer.setText(timeString);
                m_LabelTimer.invalidate();
            }
        });
    }

    @Override
    public void onFrameRendered(final long gameDuration){
        // Kept so the Restart and Exit handlers can report how long the player had played.
        m_CurrentGameDuration = gameDuration;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String timeString = TimeUtils.convertTimeInMillisToHMS(gameDuration);
                m_LabelTimer.setText(timeString);
                m_LabelTimer.invalidate();
            }
        });
    }

    ///
    ///////////////////////////// CLASS METHODS ////////////////////////////////
    ///

    private void setupModelsAndControllers(final ViewGroup rootView){
        m_LabelTimer = (TextView) rootView.findViewById(R.id.label_timer);

        // Index order is z, y, x; the GL view receives the array and reads it by position.
        m_HudPolycubeRotateViews = new ImageView[3];
        m_HudPolycubeRotateViews[0] = (ImageView) rootView.findViewById(R.id.btn_rotate_z_axis);
        m_HudPolycubeRotateViews[1] = (ImageView) rootView.findViewById(R.id.btn_rotate_y_axis);
        m_HudPolycubeRotateViews[2] = (ImageView) rootView.findViewById(R.id.btn_rotate_x_axis);

        m_PolycubeControllerViews = new View[2];
        // Only index 0 is filled here, with the drag overlay.
        m_PolycubeControllerViews[0] = rootView.findViewById(R.id.drag_polycube_overlay);

        m_GlView = (SomaGlSurfaceView) rootView.findViewById(R.id.gl_view);
        // Registering this fragment is what routes onFrameRendered and onGameTimerEnded back here.
        m_GlView.setGameLoopCallback(this);
        m_GlView.setPolycubeControllerViews(m_PolycubeControllerViews);
        m_GlView.setHudPolycubeRotateViews(m_HudPolycubeRotateViews);

        rootView.findViewById(R.id.btn_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play is paused while help is open; the dismiss listener resumes it however the
                // dialog closes.
                m_GlView.onPause();

                Analytics.trackScreenView(getActivity(), "Dialog Game Help");
                Analytics.trackEvent("UX", "Click", "Game Help", null);

                new MaterialDialog.Builder(getActivity())
                    .title(R.string.help)
                    .customView(R.layout.dialog_game_help, true)
                    .positiveText(R.string.txt_ok)
                    .dismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            m_GlView.onResume();
                        }
                    }).show();
            }
        });
        m_BtnSolution = (ImageButton) rootView.findViewById(R.id.btn_show_solution);
        m_BtnSolution.setColorFilter(Consts.TINT_COLOUR_BUTTONS_ICONS, PorterDuff.Mode.MULTIPLY);
        m_BtnSolution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state holds the toggle. The first tap selects it and calls
                // showSolution(true); the next calls showSolution(false). Until the puzzle has a
                // stored solve, a toast is shown instead.
                if (m_PuzzlesWasAlreadySolved){
                    m_BtnSolution.setSelected(!m_BtnSolution.isSelected());
                    m_GlView.showSolution(m_BtnSolution.isSelected());
                } else {
                    Toast.makeText(getActivity(), R.string.txt_solve_puzzle_to_show_solution, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Screenshot-only controls that turn the ghost 90 degrees either way about Z.
        if (Consts.SCREENSHOTS) {
            rootView.findViewById(R.id.btn_screenshots_rotate_left).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_GlView.rotateGhostZ(90);
                }
            });
            rootView.findViewById(R.id.btn_screenshots_rotate_right).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_GlView.rotateGhostZ(-90);
                }
            });
        }
    }

    private void loadData(){
        //Load puzzle
        m_Puzzle = PuzzlesCache.getPuzzleWithServerId(getActivity(), m_PuzzleServerId);

        // A non-null best time means the puzzle was solved before.
        m_PuzzlesWasAlreadySolved = DaoFactory.getSolvedTimesDao(getActivity())
                .getBestSolvedTimeForPuzzle(m_PuzzleServerId) != null;

        // The GL view loads its own copy by server id; m_Puzzle above is used here only for the
        // name in listener reports.
        m_GlView.loadPuzzleWithServerId(m_PuzzleServerId);
    }

    ///
    ///////////////////////////// GAME ACTIONS ////////////////////////////////
    ///

    private void restartGame(){
        // Cleared so that onPause can show the pause dialog again in the new round.
        m_PuzzleSolved = false;
        m_GlView.restartGame();
    }

    ///
    ///////////////////////////// DIALOGS ////////////////////////////////
    ///

    private void showPauseDialog(){
        Analytics.trackEvent("UX", "Game", "Pause", null);

        // Set first so onPause, triggered by anything while the dialog is up, does not stack a
        // second dialog.
        m_PauseDialogShown = true;
        m_GlView.onPause();

        // Reset on each show so that only Resume, and no other way of closing, lets the dismiss
        // listener restart play.
        m_PauseDialogDismissedWithPositiveAnswer = false;

        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
            .title(R.string.txt_pause_dialog_title)
            .content(R.string.txt_pause_dialog_text)
            .positiveText(R.string.txt_resume)
            .negativeText(R.string.txt_restart)
            .neutralText(R.string.txt_exit)

            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    Analytics.trackEvent("UX", "Game", "Resume", null);

                    // Only records the choice; the dismiss listener does the actual resume.
                    m_PauseDialogDismissedWithPositiveAnswer = true;
                }
            })
            .onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    Analytics.trackEvent("UX", "Game", "Restart", null);
                    dialog.setOnCancelListener(null); // the negative button closes by cancel(), which would leave the game

                    // Reported before restartGame so the duration is that of the abandoned round.
                    m_Listener.onPuzzleRestarted(m_Puzzle.getName(), m_PuzzleServerId, m_CurrentGameDuration);
                    restartGame();
                    // Resumed here directly because the positive flag stays false, so the dismiss
                    // listener will not resume.
                    m_GlView.onResume();
                }
            })
            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    // Exit reports the cancel, then pops this fragment; isRemoving() is then true,
                    // so onPause shows no new dialog.
                    Analytics.trackEvent("Puzzle", "Canceled", Long.toString(m_PuzzleServerId), null);

                    m_Listener.onPuzzleCanceled(m_Puzzle.getName(), m_PuzzleServerId, m_CurrentGameDuration);
                    getFragmentManager().popBackStackImmediate();
                }
            })
            .dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Cleared on every dismissal so that a later onPause or back press can show
                    // the dialog again.
                    m_PauseDialogShown = false;
                    if (m_PauseDialogDismissedWithPositiveAnswer) {
                        m_GlView.onResume();
                    }
                }
            })
            .cancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling (back key on the dialog) leaves the game like Exit, but without
                    // the onPuzzleCanceled report.
                    getFragmentManager().popBackStackImmediate();
                }
            })
            .build();
        // Outside touches would cancel, and cancelling leaves the game, so they are turned off.
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        Analytics.trackScreenView(getActivity(), "Dialog Game Pause");
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called from onGameTimerEnded with the total solve time.
         */
        public void onPuzzleSolved(String puzzleName, long puzzleServerId, long duration);
        /**
         * Called on every onResume of the game screen.
         */
        public void onResumeGameScreen();
        /**
         * Called with the duration of the round being discarded, before the restart.
         */
        public void onPuzzleRestarted(String puzzleName, long puzzleServerId, long currentGameDuration);
        public void onPuzzleCanceled(String puzzleName, long puzzleServerId, long currentGameDuration);
    }
}
