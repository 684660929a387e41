/*
 * Serializable bean for one match between two teams, holding every value as a String, including
 * those the trailing comments mark as int. The *Int and *Score getters convert on demand with
 * Integer.valueOf. Most of them map an empty string to a default, while getRoundInt and
 * getLivecast_idInt parse with no such check.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import java.io.Serializable;

public class MatchTeams implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Kept as text, and getRoundInt converts it.
	 */
	private String Round;//int
	
	private String Team1Id;//int

	
	private String Team2Id;//int

	private String Team1;
	private String Team2;
	private String date;
	private String time;

	private String Score1;//int
	private String Score2;//int
	private String livecast_id;//int
	private String status;//int
	

    
	public String getRound() {
		return Round;
	}
	
	public void setRound(String round) {
		Round = round;
	}

	public String getTeam1Id() {
		return Team1Id;
	}
	
	public void setTeam1Id(String team1Id) {
		Team1Id = team1Id;
	}

	public String getTeam2Id() {
		return Team2Id;
	}
	
	public void setTeam2Id(String team2Id) {
		Team2Id = team2Id;
	}
	
	public String getTeam1() {
		return Team1;
	}
	
	public void setTeam1(String team1) {
		Team1 = team1;
	}
	
	public String getTeam2() {
		return Team2;
	}
	
	public void setTeam2(String team2) {
		Team2 = team2;
	}
	
	public String getDate() {
		return date;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	public String getTime() {
		return time;
	}
	
	public void setTime(String time) {
		this.time = time;
	}
	
	public String getStatus() {
		return status;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getScore1() {
		return Score1;
	}
	
	public void setScore1(String score1) {
		Score1 = score1;
	}
	
	public String getScore2() {
		return Score2;
	}
	
	public void setScore2(String score2) {
		Score2 = score2;
	}
	
	public String getLivecast_id() {
		return livecast_id;
	}
	
	public void setLivecast_id(String livecast_id) {
		this.livecast_id = livecast_id;
	}
	
	public int getRoundInt() {
		return Integer.valueOf(Round);
	}
	
	public int getStatusInt() {
		// An empty status reads as 1, not 0 as for the scores and ids, and "4" gives 4. The string
		// must not be null, and non-numeric text throws NumberFormatException.
		return status.isEmpty()?1:Integer.valueOf(status);
	}
	
	public int getScore1Int() {
		// An empty score gives 0 and "2" gives 2, and the same null and non-numeric limits hold as
		// for getStatusInt.
		return Score1.isEmpty()?0:Integer.valueOf(Score1);
	}
	
	public int getScore2Int() {
		return Score2.isEmpty()?0:Integer.valueOf(Score2);
	}
	
	public int getTeam1IdInt() {
		// An empty id gives 0, otherwise the text must be a decimal integer.
		return Team1Id.isEmpty()?0:Integer.valueOf(Team1Id);
	}
	
	public int getTeam2IdInt() {
		return Team2Id.isEmpty()?0:Integer.valueOf(Team2Id);
	}
	
    /**
     * Gives the same result as getScore1Int, since both read Score1.
     */
    public  int getTeam1Score() {
		return Score1.isEmpty()?0:Integer.valueOf(Score1);
	}
	
	/**
	 * Gives the same result as getScore2Int.
	 */
	public  int getTeam2Score() {
		return Score2.isEmpty()?0:Integer.valueOf(Score2);
	}

	public int getLivecast_idInt() {
		// livecast_id must hold a decimal integer string, because empty or null input throws
		// NumberFormatException.
		return Integer.valueOf(livecast_id);
	}

	@Override
	public String toString() {
		return "MatchTeams [Round=" + Round + ", Team1Id=" + Team1Id
				+ ", Team2Id=" + Team2Id + ", Team1=" + Team1 + ", Team2="
				+ Team2 + ", date=" + date + ", time=" + time + ", Score1="
				+ Score1 + ", Score2=" + Score2 + ", livecast_id="
				+ livecast_id + ", status=" + status + "]";
	}

	

	
	
	
}
