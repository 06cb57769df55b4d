/*
 * Lets the player pick a puzzle from pages in a ViewPager, twelve puzzles to a page, with a page
 * indicator bound to the pager. onCreate reads the puzzle type argument, counts the rows of the
 * puzzles table and then builds the adapter. The count must exist before the adapter's getCount
 * runs. onCreateView later attaches the adapter to the pager. Each page is a
 * PuzzlePickerPageFragment created with its page index.
 */
package sk.melvadex.somacube.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.PageIndicator;

import sk.melvadex.android.analytics.Analytics;
import sk.melvadex.somacube.R;
import sk.melvadex.somacube.model.db.SomaCubeDatabase;

public class PuzzlePickerFragment extends Fragment {
    /**
     * Bundle key newInstance writes and onCreate reads the type under.
     */
    private static final String ARG_PUZZLE_TYPE = "param_puzzle_type";

    private OnFragmentInteractionListener m_Listener;

    ViewPager m_ViewPager;
    PagerAdapter m_Adapter;

    /**
     * Read from the arguments in onCreate.
     */
    PuzzleType m_PuzzleType;
    int m_NumOfPuzzles;

    public static enum PuzzleType {
        SOMA_CUBE, DEVILS_CUBE, IMPUZZABLES
    }

    public static PuzzlePickerFragment newInstance(PuzzleType type) {
        PuzzlePickerFragment fragment = new PuzzlePickerFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PUZZLE_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    public PuzzlePickerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            m_PuzzleType = (PuzzleType) getArguments().getSerializable(ARG_PUZZLE_TYPE);
        }
        // Starts at 0 so a null cursor or empty result gives zero pages.
        m_NumOfPuzzles = 0;
        SQLiteDatabase db = SomaCubeDatabase.getInstance(getActivity()).getWritableDatabase();
        // COUNT(*) yields a single row, so moveToFirst and column 0 give the count.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM puzzles", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                m_NumOfPuzzles = cursor.getInt(0);
            }
            cursor.close();
        }

        // Built in onCreate, which runs before onCreateView, so setupUi always finds an adapter.
        initAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_puzzle_picker, container, false);
        setupUi(rootView);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            m_Listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.trackScreenView(getActivity(), "Puzzle Picker");

        m_Listener.onResumePuzzlePickerScreen();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        m_Listener = null;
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
        public void onResumePuzzlePickerScreen();
    }

    ///
    ///////////////////////////////////// CLASS METHODS ///////////////////////////////////////
    ///

    private void setupUi(final ViewGroup rootView) {
        m_ViewPager = (ViewPager) rootView.findViewById(R.id.view_pager_puzzle_picker);
        m_ViewPager.setAdapter(m_Adapter);
        // Keeps up to four pages on each side of the current one alive instead of recreating them.
        m_ViewPager.setOffscreenPageLimit(4);
        PageIndicator indicator = (PageIndicator)rootView.findViewById(R.id.titles);
        indicator.setViewPager(m_ViewPager);
    }

    private void initAdapter() {
        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        m_Adapter = new PuzzlePagerAdapter(getChildFragmentManager());
    }

    public class PuzzlePagerAdapter extends FragmentStatePagerAdapter {
        public PuzzlePagerAdapter(FragmentManager fm) { super(fm); }

        @Override
        public int getCount() {
            // Pages are the count divided by 12, rounded up: 25 puzzles give 25/12 = 2 with
            // remainder 1, so 3 pages; 24 give 2; 0 give 0.
            int numOfPuzzlesPerPage = 12;
            int numOfPages = m_NumOfPuzzles / numOfPuzzlesPerPage;
            if (m_NumOfPuzzles % numOfPuzzlesPerPage > 0){
                numOfPages++;
            }

            return numOfPages;
        }

        @Override
        public Fragment getItem(int position) {
            // Only the page index is passed; the page fragment picks its own puzzles from it.
            return PuzzlePickerPageFragment.newInstance(position);
        }
    }
}
