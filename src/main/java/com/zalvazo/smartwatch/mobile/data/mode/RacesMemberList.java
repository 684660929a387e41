/*
 * Parses a paged race-member response into a list of RaceMemberInfo and a next-page token, using
 * Gson's streaming JsonReader. parse finds the top-level "obj" object, and parseContent sends its
 * "Content" array to parseMembers and its "Page" object to parseNextPager. Each level skips keys
 * it does not know, so extra fields in the response are ignored. Each helper catches IOException,
 * prints it and returns whatever it has built up to that point.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 比赛详情成员列表
 */
public class RacesMemberList {
    /**
     * Null until a "Content" array is parsed; after that it holds one member per array element, in
     * array order.
     */
    private List<RaceMemberInfo> races;
    
    /**
     * Value of Page.Next, or null when the response has no Page object or Page has no Next key.
     */
    private String nextPager;

    public List<RaceMemberInfo> getRaces() {
        return races;
    }

    public void setRaces(List<RaceMemberInfo> races) {
        this.races = races;
    }

    public String getNextPager() {
        return nextPager;
    }

    public void setNextPager(String nextPager) {
        this.nextPager = nextPager;
    }

    @Override
    public String toString() {
        return "RacesList [races=" + races + ", nextPager=" + nextPager + "]";
    }

    /**
     * Returns null when the top-level object has no "obj" key, and if "obj" appears twice the
     * later one wins. For {"obj":{"Content":[...],"Page":{"Next":"2"}}} the result holds the
     * parsed members and nextPager "2".
     */
    public static RacesMemberList parse(String parseStr) {
        RacesMemberList mRaces = null;
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(parseStr.getBytes())));
        try {
            reader.beginObject();
            while(reader.hasNext()) {
                if(reader.nextName().equals("obj")) {
                    mRaces = parseContent(reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mRaces;
    }
    
    /**
     * Returns a non-null object even when Content and Page are both absent; the fields then stay
     * null.
     */
    private static RacesMemberList parseContent(JsonReader reader) {
        RacesMemberList mRaces = new RacesMemberList();
        try {
            reader.beginObject();
            while(reader.hasNext()) {
                String name = reader.nextName();
                if(name.equals("Content")) {
                    mRaces.setRaces(parseMembers(reader));
                } else if(name.equals("Page")) {
                    mRaces.setNextPager(parseNextPager(reader));
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mRaces;
    }

    /**
     * Builds one RaceMemberInfo per array element, and any field whose key is missing keeps the
     * default of a new RaceMemberInfo. If an IOException occurs partway through, the members
     * finished before it are returned.
     */
    private static List<RaceMemberInfo> parseMembers(JsonReader reader) {
        List<RaceMemberInfo> mRaces = new ArrayList<RaceMemberInfo>();
        try {
            reader.beginArray();
            while(reader.hasNext()) {
                RaceMemberInfo mRaceMember;
                reader.beginObject();
                mRaceMember = new RaceMemberInfo();
                while(reader.hasNext()) {
                    String name = reader.nextName();
                    if(name.equals("userId")) {
                        mRaceMember.setUserId(reader.nextString());
                    } else if(name.equals("userName")) {
                        mRaceMember.setUserName(reader.nextString());
                    } else if(name.equals("userIcon")) {
                        mRaceMember.setUserIcon(reader.nextString());
                    } else if(name.equals("step")) {
                        // nextInt accepts a JSON number or a numeric string that fits in an int,
                        // so both 1200 and "1200" give a step of 1200.
                        mRaceMember.setStep(reader.nextInt());
                    } else if(name.equals("addTime")) {
                        // The JSON key "addTime" is stored as the member's join time, kept as raw
                        // text.
                        mRaceMember.setJoinTime(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                }
                mRaces.add(mRaceMember);
                reader.endObject();
            }
            reader.endArray();
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mRaces;
    }

    private static String parseNextPager(JsonReader reader) {
        String nextPager = null;
        try {
            reader.beginObject();
            while(reader.hasNext()) {
                String name = reader.nextName();
                if(name.equals("Next")) {
                    nextPager = reader.nextString();
                } else {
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
