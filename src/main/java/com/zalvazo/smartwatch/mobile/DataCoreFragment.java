/*
 * Fills a sticky-header list with ten MatchTeams entries built in code and binds them through
 * CompetitionScheduleContentAdapter. A footer view is added below the list. The fragment registers
 * itself as the list's header-offset listener. newInstance creates the fragment without setting
 * any arguments.
 */
package com.zalvazo.smartwatch.mobile;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvazo.smartwatch.mobile.adapter.CompetitionScheduleContentAdapter;
import com.zalvazo.smartwatch.mobile.data.mode.MatchTeams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class DataCoreFragment extends OriginalFragment implements StickyListHeadersListView.OnStickyHeaderOffsetChangedListener {

	private StickyListHeadersListView mStickyListView;
	private CompetitionScheduleContentAdapter mAdapter;
	
	/**
	 * Gives each entry's date as text in year-month-day hour:minute:second form.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
	private List<MatchTeams> mMatchTeams = new ArrayList<MatchTeams>();
	
	public static DataCoreFragment newInstance(int schduleId) {
    	DataCoreFragment fragment = new DataCoreFragment();
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Inflated with no parent, so layout parameters from the container are not applied to the
    	// root view.
    	View root = inflater.inflate(R.layout.competition_schedule_content_layout, null);
    	initStickyListView(root);
        return root;
    }
	
    @Override
    public void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header,int offset) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        }
    }
    
    private void initStickyListView(View root) {
    	mStickyListView = (StickyListHeadersListView)root.findViewById(R.id.sticky_listheaders_listview); 
    	
    	// Clearing first stops the list from doubling if onCreateView runs again for the same
    	// fragment instance.
    	mMatchTeams.clear();
    	for(int i = 0; i < 10; i ++) {
    		MatchTeams team = new MatchTeams();
    		// Each entry gets the time it was built; the other ids and the status are the loop
    		// index as text, 0 to 9.
    		team.setDate(sdf.format(new Date()));
    		team.setLivecast_id(i+"");
    		team.setRound("round" + i);
    		team.setScore1("score1");
    		team.setScore2("score2");
    		team.setStatus(i+"");
    		team.setTeam1("team1");
    		team.setTeam1Id(i+"");
    		team.setTeam2("team2");
    		team.setTeam2Id(i+"");
    		team.setTime("time");
    		mMatchTeams.add(team);
    	}
    	
    	// hostActivity comes from OriginalFragment and must already be set when the view is
    	// created.
    	mAdapter = new CompetitionScheduleContentAdapter(hostActivity, mMatchTeams);
    	mStickyListView.setAdapter(mAdapter);
    	
    	View footer = hostActivity.getLayoutInflater().inflate(R.layout.competition_schedule_footer_view_layout, null);
        mStickyListView.addFooterView(footer);
        
        mStickyListView.setOnStickyHeaderOffsetChangedListener(this);
    }
}
