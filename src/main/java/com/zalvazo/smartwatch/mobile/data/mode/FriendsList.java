/*
 * Parses a JSON reply with Gson's streaming JsonReader into a page of FriendInfo entries, a
 * next-page token and a MyRank entry. parse finds the top-level "obj" member and passes the reader
 * to parseContent. parseContent sends "Content" to parseFriends, "Page" to parseNextPager and
 * "MyRank" to parseFriendInfo. Each helper must consume exactly its own value so the calling loop
 * can continue on the same reader. Unknown keys are skipped at every level, and each method prints
 * its own IOException and returns what it had built.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FriendsList {
	private List<FriendInfo> friends;
	private String nextPager;
	private FriendInfo myRanking;
	
	public List<FriendInfo> getFriends() {
		return friends;
	}
	public void setFriends(List<FriendInfo> friends) {
		this.friends = friends;
	}
	public String getNextPager() {
		return nextPager;
	}
	public void setNextPager(String nextPager) {
		this.nextPager = nextPager;
	}
	public FriendInfo getMyRanking() {
		return myRanking;
	}
	public void setMyRanking(FriendInfo myRanking) {
		this.myRanking = myRanking;
	}
	@Override
	public String toString() {
		return "FriendsList [friends=" + friends + ", nextPager=" + nextPager
				+ ", myRanking=" + myRanking + "]";
	}
	
	/**
	 * Returns null when the input has no "obj" member; inside obj, any missing section leaves
	 * friends, nextPager or myRanking null.
	 */
	public static FriendsList parse(String parseStr){
		FriendsList mFriends=null;
		JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(parseStr.getBytes())));
		try {
			reader.beginObject();
			while(reader.hasNext()){
				if(reader.nextName().equals("obj")){
					mFriends=parseContent(reader);
				}else{
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mFriends;
	}
	
	private static FriendsList parseContent(JsonReader reader){
		FriendsList mFriends=new FriendsList();
		try {
			reader.beginObject();
			while(reader.hasNext()){
				String name=reader.nextName();
				if(name.equals("Content")){
					// The three sections can come in any order, because each key is dispatched as
					// the loop reaches it.
					mFriends.setFriends(parseFriends(reader));
				}else if(name.equals("Page")){
					mFriends.setNextPager(parseNextPager(reader));
				}else if(name.equals("MyRank")){
					mFriends.setMyRanking(parseFriendInfo(reader));
				}else{
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mFriends;
	}
	
	private static List<FriendInfo> parseFriends(JsonReader reader){
		List<FriendInfo> mfriends=new ArrayList<FriendInfo>();
		try {
			reader.beginArray();
			while(reader.hasNext()){
				reader.beginObject();
				FriendInfo  info=new FriendInfo();
				while(reader.hasNext()){
					String name=reader.nextName();
					// Either "FriendUId" or "UID" fills the uid. The MyRank parser also accepts
					// "UId", which this list parser skips.
					if(name.equals("FriendUId") || name.equals("UID")){
						info.setUid(reader.nextString());
					}else if(name.equals("HeadIcon")){
						info.setIcon(reader.nextString());
					}else if(name.equals("TodayStep")){
						info.setTotayStep(reader.nextInt());
					}else if(name.equals("TodaySleep")){
						info.setTotaySleep(reader.nextInt());
					}else if(name.equals("UserName")){
						info.setName(reader.nextString());
					}else if(name.equals("Latitude")){
						// nextString also returns a JSON number as text, so both "31.23" and 31.23
						// reach Double.parseDouble and become 31.23.
						info.setLatitude(Double.parseDouble(reader.nextString()));
					}else if(name.equals("Longitude")){
						info.setLongitude(Double.parseDouble(reader.nextString()));
					}else if(name.equals("Distance")){
						// Distance is read as a number and stored as its string form, so 1.5
						// becomes "1.5" and an integer 2 becomes "2.0".
						info.setDistance(reader.nextDouble()+"");
					}else if(name.equals("Sex")){
						info.setSex(reader.nextInt());
					}else if(name.equals("ISAttention")){
						// ISAttention has to be a JSON boolean and sets the friend flag.
						info.setFriend(reader.nextBoolean());
					}else{
						reader.skipValue();
					}
				}
				// An entry is added even when none of its keys matched, leaving all of its fields
				// at their defaults.
				mfriends.add(info);
				reader.endObject();
			}
			reader.endArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mfriends;
	}
	
	/**
	 * Reads one object with the same key mapping as parseFriends, plus "Rank" for the ranking and
	 * the extra "UId" spelling. Both mappings must be updated together when a key changes.
	 */
	private static FriendInfo parseFriendInfo(JsonReader reader){
		FriendInfo info=new FriendInfo();
		try {
			reader.beginObject();
			while(reader.hasNext()){
				String name=reader.nextName();
				if(name.equals("FriendUId") || name.equals("UID") || name.equals("UId") ){
					info.setUid(reader.nextString());
				}else if(name.equals("HeadIcon")){
					info.setIcon(reader.nextString());
				}else if(name.equals("TodayStep")){
					info.setTotayStep(reader.nextInt());
				}else if(name.equals("TodaySleep")){
					info.setTotaySleep(reader.nextInt());
				}else if(name.equals("UserName")){
					info.setName(reader.nextString());
				}else if(name.equals("Latitude")){
					info.setLatitude(Double.parseDouble(reader.nextString()));
				}else if(name.equals("Longitude")){
					info.setLongitude(Double.parseDouble(reader.nextString()));
				}else if(name.equals("Distance")){
					info.setDistance(reader.nextDouble()+"");
				}else if(name.equals("Sex")){
					info.setSex(reader.nextInt());
				}else if(name.equals("ISAttention")){
					info.setFriend(reader.nextBoolean());
				}else if(name.equals("Rank")){
					info.setRanking(reader.nextInt());
				}else{
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return info;
	}
	
	private static String parseNextPager(JsonReader reader){
		String nextPager=null;
		try {
			reader.beginObject();
			while(reader.hasNext()){
				String name=reader.nextName();
				// nextPager stays null when the Page object has no "Next" key.
				if(name.equals("Next")){
					nextPager=reader.nextString();
				}else{
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return nextPager;
	}
	
}
