/*
 * Shows the result screen after a puzzle is solved: the solve time, the player's best time, the
 * top leaderboard time, a thumbnail, and leaderboard and share buttons. getInstance packs the
 * puzzle data into the fragment arguments, onCreate copies them into fields, and onCreateDialog
 * then builds the view through setupView and wraps it in a dialog that cannot be cancelled.
 * setupView fills the best and top times from a background thread and a leaderboard task, and each
 * posts its text back on the UI thread only while an activity is still attached. The share button
 * passes its intent through createFilteredShareIntent.
 */
package sk.melvadex.somacube.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sk.melvadex.android.analytics.Analytics;
import sk.melvadex.somacube.Consts;
import sk.melvadex.somacube.MainActivity;
import sk.melvadex.somacube.R;
import sk.melvadex.somacube.glide.AssetUriLoader;
import sk.melvadex.somacube.model.Puzzle;
import sk.melvadex.somacube.model.daos.DaoFactory;
import sk.melvadex.somacube.model.dtos.PuzzleSolvedTime;
import sk.melvadex.utils.TimeUtils;

public class PuzzleSolvedDialog extends DialogFragment {

	/**
	 * Filled only by onCreate from the arguments, so onCreateDialog and setupView depend on
	 * onCreate having run first.
	 */
	String m_PuzzleName;
	long m_PuzzleId;
	long m_SolveTime;
	String m_LeaderboardId;

	/**
	 * Kept as fields so setupView can tint both buttons and attach their click listeners.
	 */
	ImageButton m_ButtonLeaderboard;
	ImageButton m_ButtonShare;

	/**
	 * The leaderboard id is read from the puzzle at this point, so puzzle must not be null. The
	 * bundle's initial capacity of 4 matches the four keys stored.
	 */
	public static PuzzleSolvedDialog getInstance( String puzzleName, long puzzleId, long solveTime, Puzzle puzzle ) {

		PuzzleSolvedDialog dialog = new PuzzleSolvedDialog();
		Bundle args = new Bundle( 4 );

		args.putLong( "puzzle_id", puzzleId );
		args.putString( "puzzle_name", puzzleName );
		args.putLong( "solve_time", solveTime );
		// for active leaderboard id
		args.putString("leaderboard_id", puzzle.getLeaderboardId());

		dialog.setArguments( args );

		return dialog;
	}

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

		Bundle b = getArguments();

		// Without arguments the fields keep their defaults: null strings and zero ids and times.
		if (b != null) {
			this.m_PuzzleName = b.getString( "puzzle_name" );
			this.m_PuzzleId = b.getLong("puzzle_id");
			this.m_SolveTime = b.getLong( "solve_time" );
			this.m_LeaderboardId = b.getString("leaderboard_id");
		}
    }

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {

		Activity activity = this.getActivity();

		// A dialog fragment that is not attached to an activity gets no dialog.
		if (activity == null) {
			return null;
		}

		// setup our view
		LayoutInflater inflater = LayoutInflater.from(activity);
		// The RelativeLayout is passed only as the parent for inflation, and the view is not
		// attached to it.
		View contentView = setupView( inflater, new RelativeLayout(activity) );

		// load puzzle thumnail into image view
		String id = "000" + this.m_PuzzleId;
		// Left-pads the id with zeros to at least three digits for the asset file name. For id 7,
		// "0007" loses 1 character and gives "007". For 42, "00042" loses 2 and gives "042". For
		// 1234, "0001234" loses 4 and stays "1234".
		id = id.substring( Long.toString( this.m_PuzzleId ).length() );

		Glide.with( activity )
				.using( new AssetUriLoader( activity.getApplicationContext() ) )
				.load( Uri.parse( "file:///android_asset/puzzles/thumbnails/" + id + ".png" ) )
				.into( (ImageView) contentView.findViewById( R.id.imageview_puzzle ) );

		// build AlertDialog
        Dialog dialog = new MaterialDialog.Builder( activity )
                .title( this.m_PuzzleName )
                // cancelable false!
				.cancelable( false )
                .positiveText( android.R.string.ok )
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive( MaterialDialog dialog ) {

                        // Popping the back stack before the default handling removes this dialog's
                        // fragment transaction when OK is pressed.
                        PuzzleSolvedDialog.this.getFragmentManager().popBackStack();

                        super.onPositive(dialog);
                    }
                }).customView(contentView, false).build();

        // Together with cancelable(false) and setCancelable(false), the OK button is the only way
        // to close the dialog.
        dialog.setCanceledOnTouchOutside( false );

		// Set cancelable false!
        this.setCancelable( false );

		return dialog;
	}

	@Override
	public void onStart() {

		super.onStart();

		// adjust the width but not height
		int dialogWidth = this.getResources().getDimensionPixelSize( R.dimen.puzzle_dialog_width );
		// Reuses the window's current height attribute, so only the width is replaced by the
		// dimension resource.
		int dialogHeight = this.getDialog().getWindow().getAttributes().height;

		// set dialog with calculated width and leaves height as it was
		this.getDialog().getWindow().setLayout( dialogWidth, dialogHeight );
	}

	@Override
	public void onResume() {

		super.onResume();

		Analytics.trackScreenView(getActivity(), "Dialog Puzzle Solved");
	}

    private View setupView( LayoutInflater inflater, ViewGroup container ) {

        // The inflated view is final so the background thread, the leaderboard listener and the
        // share listener can all reach it and formattedTime.
        final View contentView = inflater.inflate( R.layout.dialog_puzzle_solved, container, false );

		// format solved time
		String time = TimeUtils.convertTimeInMillisToHMS( this.m_SolveTime );
		// if solved time is under one minute, attach "s"
		// to symbolize seconds
		final String formattedTime = time + (this.m_SolveTime < 60000L ? "s" : "");

		// set data
        ((TextView) contentView.findViewById(R.id.textview_puzzle_title)).setText(this.m_PuzzleName);
		((TextView) contentView.findViewById(R.id.textview_puzzle_time)).setText( formattedTime );

		// get buttons
		m_ButtonLeaderboard = (ImageButton) contentView.findViewById( R.id.button_leaderboard_puzzle );
		// Both buttons get the same multiply colour filter, which tints the icons.
		m_ButtonShare = (ImageButton) contentView.findViewById( R.id.button_share );

		// colour buttons
		m_ButtonLeaderboard.setColorFilter(Consts.TINT_COLOUR_BUTTONS_ICONS, PorterDuff.Mode.MULTIPLY);
		m_ButtonShare.setColorFilter(Consts.TINT_COLOUR_BUTTONS_ICONS, PorterDuff.Mode.MULTIPLY);

		// update users best time
		Thread thread = new Thread (new Runnable() {

            @Override
            public void run() {

				// Runs off the UI thread because it reads stored solve times through the DAO.
				PuzzleSolvedTime solvedTime = DaoFactory.getSolvedTimesDao( PuzzleSolvedDialog.this.getActivity() ).getBestSolvedTimeForPuzzle( PuzzleSolvedDialog.this.m_PuzzleId );

				String time = TimeUtils.convertTimeInMillisToHMS( solvedTime.time );
				// Uses the same "s" suffix rule as the solve time: 45000 ms is below 60000 and
				// gets "s", while 90000 ms gets none.
				final String formattedTime = time + ( solvedTime.time < 60000L ? "s" : "" );

				Activity activity = PuzzleSolvedDialog.this.getActivity();

				// The text is updated only if the fragment is still attached once the lookup
				// finishes; otherwise the result is dropped.
				if (activity != null) {

					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							// when thread is completed we set the value to the TextView
							// because we are in UI thread
							if (contentView != null){
								((TextView) contentView.findViewById(R.id.textview_puzzle_users_best_time))
												.setText(formattedTime);
							}
						}
					});
				}
            }
		});
		// The solve-time label is already set by this point, and the best-time label fills in
		// later, whenever the thread finishes.
		thread.start();

		// get puzzle leaderboard if online
		if (((MainActivity) this.getActivity()).isSignedIn())
		((MainActivity) this.getActivity() ).getLeaderboards( m_LeaderboardId )
				.addOnSuccessListener( new OnSuccessListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
					@Override
					public void onSuccess(AnnotatedData<LeaderboardsClient.LeaderboardScores> leaderboardScoresAnnotatedData) {

						// The top entry in the returned buffer, at index 0, is shown as the world
						// best time. Its raw score is treated as milliseconds and formatted like
						// the other times.
						LeaderboardsClient.LeaderboardScores leaderboard = leaderboardScoresAnnotatedData.get();
						LeaderboardScoreBuffer scores = leaderboard.getScores();

						// The infinity sign stays as the text when the leaderboard has no scores.
						String time = "\u221E";

						// leaderboard might have no scores
						if (scores.getCount() > 0) {

							LeaderboardScore score = scores.get(0);

							long tmpTime = score.getRawScore();
							time = TimeUtils.convertTimeInMillisToHMS(tmpTime) + (tmpTime < 60000L ? "s" : "");
						}

						// release buffer
						scores.release();

						// As with the best-time thread, the label is updated only when an activity
						// is still attached. The buffer has already been released at this point,
						// so only the formatted string is carried into the UI runnable.
						Activity activity = PuzzleSolvedDialog.this.getActivity();

						if (activity != null) {

							final String formattedTime = time;

							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {

									if (contentView != null) {
										((TextView) contentView.findViewById(R.id.textview_puzzle_world_best_time))
												.setText(formattedTime);
									}
								}
							});
						}
					}
				});

		// leaderboard button
		m_ButtonLeaderboard.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {

				((MainActivity) PuzzleSolvedDialog.this.getActivity() ).openLeaderBoardForPuzzle( PuzzleSolvedDialog.this.m_PuzzleId );
			}
		});

		// share puzzle print
		m_ButtonShare.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View view ) {

				// Records two analytics events for each tap before the share chooser opens.
				Analytics.trackEvent("UX", "Click", "Share", null);
				Analytics.trackEvent("Social", "Share", null, null);

				Intent intent = new Intent();
				intent.setAction( Intent.ACTION_SEND );
				// The subject is built from the puzzle name and the same formattedTime shown in
				// the dialog.
				intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.puzzle_has_been_solved, PuzzleSolvedDialog.this.m_PuzzleName, formattedTime));
				intent.putExtra( Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.somacube" );
				intent.setType( "text/plain" );

				getActivity().startActivity( createFilteredShareIntent(intent, getResources().getString( R.string.share_solved_puzzle ) ) );
			}
		});

		return contentView;
	}

	/**
	 * Creates filtered share intent.
	 * Takes intent list of share applications for devices and filters email and google e-mail to be more precise
	 * @param sourceIntent Source intent
	 * @param dialogHeaderText Text which appears on top of dialog window
	 * @return Filtered intent for ACTION_SEND
	 */
	Intent createFilteredShareIntent( Intent sourceIntent, String dialogHeaderText ) {

		List<Intent> targetedShareIntents = new ArrayList<>();
		// Lists every activity that can handle the plain-text send intent, and the filtering below
		// chooses among these.
		List<ResolveInfo> resInfo = this.getActivity().getPackageManager().queryIntentActivities( sourceIntent, 0);
		// preferred packages
		Set<String> prefferedPackages = new HashSet<>(8);
		prefferedPackages.add( "com.google.android.gm" );
		prefferedPackages.add( "com.facebook.katana" );
		prefferedPackages.add( "com.twitter.android" );
		prefferedPackages.add( "com.twidroid"); // twidroid
		prefferedPackages.add( "com.handmark.tweetcaster"); // tweetcaster
		prefferedPackages.add( "com.thedeck.android" );

		if (!resInfo.isEmpty()){
			for (ResolveInfo info : resInfo) {
				String packageName = info.activityInfo.packageName;
				String activityName = info.activityInfo.name;

				packageName = packageName.toLowerCase();
				activityName = activityName.toLowerCase();

				// An app is kept if its package is in the preferred set, or if its lowercased
				// package name or activity name contains "mail". All other apps are skipped.
				if (!prefferedPackages.contains( packageName ) && !packageName.contains("mail") && !activityName.contains("mail") ) {
					continue;
				}

				// Each kept app gets a fresh intent with the same action and type, so the extras
				// can be set separately for each target.
				Intent targetedShareIntent = new Intent(sourceIntent.getAction());
				targetedShareIntent.setType(sourceIntent.getType());

				// Facebook gets the text as is, the others get the subject prepended to the text
				if ("com.facebook.katana".equals( packageName ) ){
					targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, sourceIntent.getStringExtra(Intent.EXTRA_SUBJECT) );
					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, sourceIntent.getStringExtra(Intent.EXTRA_TEXT) );
				} else {
                	targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, sourceIntent.getStringExtra(Intent.EXTRA_SUBJECT));
                	targetedShareIntent.putExtra(Intent.EXTRA_TEXT, sourceIntent.getStringExtra(Intent.EXTRA_SUBJECT) + "\n\n" + sourceIntent.getStringExtra(Intent.EXTRA_TEXT));
                }

				// Uses the package name before lowercasing, so the intent is addressed to the real
				// package.
				targetedShareIntent.setPackage(info.activityInfo.packageName);
				targetedShareIntents.add( targetedShareIntent );
			}

			// no preferred application found - share with the unfiltered intent
			if (targetedShareIntents.isEmpty()) {
				// If no app passed the filter, the original unfiltered intent is returned, and the
				// system resolves it with every send handler.
				return sourceIntent;
			}

			// The first targeted intent becomes the chooser's main target, and the rest are added
			// as initial intents. With three matches, one is the target and two go into
			// EXTRA_INITIAL_INTENTS.
			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), dialogHeaderText);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray( new Parcelable[ 0 ]) );

			return chooserIntent;
		}

		// When no activity resolves the intent, the source intent is returned unchanged.
		return sourceIntent;
	}
}
