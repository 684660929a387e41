/*
 * Feeds a sticky-header list of match entries grouped by runs of equal date strings. The
 * constructor computes each group's start position and header label once, and the SectionIndexer
 * methods answer from those arrays. getView fills team images, names and time, then switches among
 * three status displays by the entry's status. getHeaderView and getHeaderId derive each item's
 * header from its own date through TimeUtils. The row view fields are overwritten on every getView
 * call, so they refer only to the row most recently bound.
 */
package com.zalvazo.smartwatch.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zalvazo.smartwatch.mobile.R;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.data.mode.MatchTeams;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class CompetitionScheduleContentAdapter extends BaseAdapter implements SectionIndexer, StickyListHeadersAdapter {
	/**
	 * Held as passed in; the section arrays are built in the constructor and reflect the list
	 * order at that time.
	 */
	List<MatchTeams> mMatchTeams;
	
	/**
	 * Reassigned for every getView call, so these fields describe only the row most recently
	 * bound.
	 */
	private ImageView team1Image;
	private ImageView team2Image;
	private CheckBox time;
	private TextView team1Name;
	private TextView team2Name;
	private TextView statusTv;
	private TextView statusScore;
	private View statusLayout;
	
	private View layout;
	
	private String[] sectionHeaders;
	private TextView text;
	
	/**
	 * Start position of each section in ascending order; sectionHeaders[i] labels the section that
	 * begins at sectionIndices[i].
	 */
	private int[] sectionIndices;
	private Context context;
	
	public CompetitionScheduleContentAdapter (Context context, List<MatchTeams> matchTeams) {
		this.context = context;
		mMatchTeams = matchTeams;	
		// With an empty list the constructor returns before building sections, leaving
		// sectionIndices and sectionHeaders null; getSectionIndices reads item 0 and needs at
		// least one entry.
		if (mMatchTeams.size() == 0) return;
		
		sectionIndices = getSectionIndices();
		sectionHeaders = getSectionHeaders();
	}
	
	/**
	 * Must run after sectionIndices is set, since it sizes itself from that array and labels each
	 * section with the date of its first entry.
	 */
	private String[] getSectionHeaders() {
		String[] headers = new String[sectionIndices.length];
		for (int i = 0; i < sectionIndices.length; i++) {
			headers[i] = TimeUtils.convertTimeFormat(mMatchTeams.get(sectionIndices[i]).getDate());
		}
		return headers;
	}
	/**
	 * A section starts wherever an entry's date string differs from the one before it, so only
	 * consecutive equal dates are grouped; e.g. dates A, A, B, A give [0, 2, 3].
	 */
	private int[] getSectionIndices() {
		List<Integer> sectionIndices = new ArrayList<Integer>();
		String lastCreateDate = mMatchTeams.get(0).getDate();
		sectionIndices.add(0);
		for (int i = 1; i < mMatchTeams.size(); i++) {
			String createDate = mMatchTeams.get(i).getDate();
			if (!createDate.equals(lastCreateDate)) {
				lastCreateDate = createDate;
				sectionIndices.add(i);
			}
		}
		int[] sections = new int[sectionIndices.size()];
		for (int i = 0; i < sectionIndices.size(); i++) {
			sections[i] = sectionIndices.get(i);
		}
		return sections;
	}
	
	public int getCount() {
		return mMatchTeams.size();
	}

	@Override
	public Object getItem(int position) {
		return mMatchTeams.get(position);
	}

	@Override
	public long getItemId(int position) {	
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only rows that were not recycled are inflated; the child views are looked up again for
		// both new and recycled rows.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.competition_schedule_item_layout, parent, false);
		}
			
			layout = ViewHolder.get(convertView, R.id.competition_schedule_layout);
			team1Image = (ImageView) ViewHolder.get(convertView, R.id.competition_schedule_team1_imageview);
			team2Image = (ImageView) ViewHolder.get(convertView, R.id.competition_schedule_team2_imageview);
			team1Name = (TextView) ViewHolder.get(convertView, R.id.competition_schedule_team1_textview);
			team2Name = (TextView) ViewHolder.get(convertView, R.id.competition_schedule_team2_textview);
			time = (CheckBox) ViewHolder.get(convertView, R.id.competition_schedule_timer);
			statusLayout = (View) ViewHolder.get(convertView, R.id.competition_schedule_status_layout);
			statusTv = (TextView) ViewHolder.get(convertView, R.id.competition_schedule_status_textview);
			statusScore = (TextView) ViewHolder.get(convertView, R.id.competition_schedule_status_score);
			
			// Drops a listener left on a recycled checkbox by an earlier row, which would hold
			// that row's position; only status 1 attaches a new one.
			time.setOnCheckedChangeListener(null);
		
		team1Image.setImageResource(getImageReId(mMatchTeams.get(position).getTeam1IdInt()));
		team2Image.setImageResource(getImageReId(mMatchTeams.get(position).getTeam2IdInt()));
		team1Name.setText(mMatchTeams.get(position).getTeam1());
		team2Name.setText(mMatchTeams.get(position).getTeam2());
		time.setText(mMatchTeams.get(position).getTime());
		
		// Status 1 shows the time checkbox and hides the score area; 2 and 3 hide the time and
		// show status and score; any other value leaves the recycled row's previous display.
		if (mMatchTeams.get(position).getStatusInt() == 1) {
			if (time.getVisibility() == View.GONE){
				time.setVisibility(View.VISIBLE);
				
			}
			
			if (statusLayout.getVisibility() == View.VISIBLE) {
				statusLayout.setVisibility(View.GONE);
			}
			
			// The listener captures position, so on each toggle it builds " <date> <time>
			// <team1>-<team2>" from that entry.
			time.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					StringBuilder orderString = new StringBuilder();
					orderString.append(" "+mMatchTeams.get(position).getDate() + " "+mMatchTeams.get(position).getTime());
					orderString.append(" " + mMatchTeams.get(position).getTeam1() + "-"
					+ mMatchTeams.get(position).getTeam2());
				}
			});
			
			statusTv.setText("");
			statusScore.setText("");
			layout.setBackgroundColor(context.getResources().getColor(R.color.abs__bright_foreground_holo_light));
			// Alpha is reset because a recycled row may have been dimmed to 0.6 by a status 3
			// entry.
			layout.setAlpha(1.0f);
		}
		else if (mMatchTeams.get(position).getStatusInt() == 2) {
			if (time.getVisibility() == View.VISIBLE){
				time.setVisibility(View.GONE);
				
			}
			if (statusLayout.getVisibility() == View.GONE) {
				statusLayout.setVisibility(View.VISIBLE);
			}
			statusTv.setText(R.string.race_in_progress);
			// The score reads "score1 : score2", e.g. 2 and 1 give "2 : 1".
			statusScore.setText(""+mMatchTeams.get(position).getScore1()+" : "+mMatchTeams.get(position).getScore2());
			layout.setBackgroundResource(R.drawable.ic_launcher);
			layout.setAlpha(1.0f);
		}
		else if (mMatchTeams.get(position).getStatusInt() == 3) {
			if (time.getVisibility() == View.VISIBLE){
				time.setVisibility(View.GONE);
				
			}
			if (statusLayout.getVisibility() == View.GONE) {
				statusLayout.setVisibility(View.VISIBLE);
			}
			statusTv.setText(R.string.race_complete);
			statusScore.setText(""+mMatchTeams.get(position).getScore1()+" : "+mMatchTeams.get(position).getScore2());
			layout.setBackgroundColor(context.getResources().getColor(R.color.abs__primary_text_disable_only_holo_light));
			// Finished matches are dimmed to 60% opacity.
			layout.setAlpha(0.6f);
		}
		
		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.competition_schedule_header_view_layout, parent, false);
		} 
		// The header label uses the same date conversion as sectionHeaders, but for the entry at
		// this position.
		text = (TextView) ViewHolder.get(convertView, R.id.header_textview);
		text.setText(TimeUtils.convertTimeFormat(mMatchTeams.get(position).getDate()));
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Neighbouring entries whose dates convert to the same long share one sticky header.
		return TimeUtils.getTimeLong(mMatchTeams.get(position).getDate());
	}

	@Override
	public Object[] getSections() {
		return sectionHeaders;
	}

	@Override
	public int getPositionForSection(int section) {
		// Out-of-range sections are clamped; e.g. with 3 sections, 5 returns the start of section
		// 2 and -1 returns position 0.
		if (section >= sectionIndices.length){
			section = sectionIndices.length - 1;
		} else if (section < 0){
			section = 0;
		}
		return sectionIndices[section];
	}

	@Override
	public int getSectionForPosition(int position) {
		// Finds the first section that starts after position, and the section before it holds the
		// position; e.g. [0, 2, 3] with position 1 stops at i = 1 and returns 0, and positions
		// past the last start return the last section.
		for (int i = 0; i < sectionIndices.length; i++){
			if (position < sectionIndices[i]){
				return i - 1;
			}
		}
		return sectionIndices.length - 1;
	}
	
	/**
	 * Returns food_kl for every team id.
	 */
	private int getImageReId(int team) {
		return R.drawable.food_kl;
	}
}
