/*
 * Parses a paged list of group records into SocialInfo objects and a next-page token, using Gson's
 * streaming JsonReader. parse finds the top-level "obj" object, and parseContent sends "Content"
 * to parseDatas and "Page" to parseNextPager. Keys that are not recognized are skipped at each
 * level. IOExceptions are printed, and the result built so far is returned.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 圈子
 */
public class SocialList {
    /**
     * Null until a "Content" array is parsed; after that it holds the groups in array order.
     */
    private List<SocialInfo> datas;
    
    /**
     * Value of Page.Next, or null when Page or Next is missing.
     */
    private String nextPager;

    public List<SocialInfo> getDatas() {
        return datas;
    }

    /**
     * Stores the given list reference as the group list.
     */
    public void setDatas(List<SocialInfo> friends) {
        this.datas = friends;
    }

    public String getNextPager() {
        return nextPager;
    }

    public void setNextPager(String nextPager) {
        this.nextPager = nextPager;
    }

    @Override
    public String toString() {
        return "SocialList [friends=" + datas + ", nextPager=" + nextPager + "]";
    }

    /**
     * Returns null when the top-level object has no "obj" key. For
     * {"obj":{"Content":[...],"Page":{"Next":"3"}}} it returns the groups and nextPager "3".
     */
    public static SocialList parse(String parseStr) {
        SocialList datas = null;
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(parseStr.getBytes())));
        try {
            reader.beginObject();
            while(reader.hasNext()) {
                if(reader.nextName().equals("obj")) {
                    datas = parseContent(reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return datas;
    }
    
    /**
     * Returns a non-null object even when the obj object holds neither Content nor Page.
     */
    private static SocialList parseContent(JsonReader reader) {
        SocialList datas = new SocialList();
        try {
            reader.beginObject();
            while(reader.hasNext()) {
                String name = reader.nextName();
                if(name.equals("Content")) {
                    datas.setDatas(parseDatas(reader));
                } else if(name.equals("Page")) {
                    datas.setNextPager(parseNextPager(reader));
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        return datas;
    }

    /**
     * Creates one SocialInfo per array element, and any field whose key is missing keeps
     * SocialInfo's default. After an IOException, the groups finished before it are returned.
     */
    private static List<SocialInfo> parseDatas(JsonReader reader) {
        List<SocialInfo> datas = new ArrayList<SocialInfo>();
        try {
            reader.beginArray();
            while(reader.hasNext()) {
                SocialInfo data;
                reader.beginObject();
                data = new SocialInfo();
                while(reader.hasNext()) {
                    String name = reader.nextName();
                    // createUID and iD are read with nextString, which also accepts numbers and
                    // returns them as text, so an ID of 42 becomes "42".
                    if(name.equals("createUID")) {
                        data.setCreateUid(reader.nextString());
                    } else if(name.equals("createTime")) {
                    	data.setCreateTime(reader.nextString());
                    } else if(name.equals("description")) {
                    	data.setDescription(reader.nextString());
                    } else if(name.equals("groupName")) {
                        // groupName, groupNotice and groupPhoto fill the name, notice and icon
                        // fields respectively.
                        data.setName(reader.nextString());
                    } else if(name.equals("groupNotice")) {
                    	data.setNotice(reader.nextString());
                    } else if(name.equals("groupPhoto")) {
                    	data.setIcon(reader.nextString());
                    } else if(name.equals("iD")) {
                        data.setId(reader.nextString());
                    } else if(name.equals("totalMember")) {
                        // totalMember must be a number or a numeric string that fits in an int,
                        // because it is read with nextInt.
                        data.setMembers(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                }
                datas.add(data);
                reader.endObject();
            }
            reader.endArray();
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        return datas;
    }

    /**
     * Keeps only the Next key of the Page object and skips the rest, returning null when Next is
     * absent.
     */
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
