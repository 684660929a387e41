/*
 * Parses a paged reply list into ReplyInfo objects and a next-page token, using a streaming
 * JsonReader. It takes the same path as the other list parsers: parse locates "obj", and
 * parseContent sends "Content" to parseReplies and "Page" to parseNextPager. parseReplies maps
 * several alternative key names onto one setter, so one parser can read records that name their
 * ID, user, icon and time fields differently. IOExceptions are printed, and the result built so
 * far is returned.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 评论中心列表
 */
public class ReplyInfoList {
    /**
     * Null until a "Content" array is parsed; after that it holds the replies in array order.
     */
    private List<ReplyInfo> datas;
    
    /**
     * Value of Page.Next, or null when either Page or Next is missing.
     */
    private String nextPager;

    public List<ReplyInfo> getDatas() {
        return datas;
    }

    public void setDatas(List<ReplyInfo> datas) {
        this.datas = datas;
    }

    public String getNextPager() {
        return nextPager;
    }

    public void setNextPager(String nextPager) {
        this.nextPager = nextPager;
    }

    @Override
    public String toString() {
        return "ReplyInfo [datas=" + datas + ", nextPager=" + nextPager + "]";
    }

    /**
     * Returns null when the top-level object has no "obj" key, and a repeated "obj" key replaces
     * the earlier result.
     */
    public static ReplyInfoList parse(String parseStr) {
        ReplyInfoList mDatas = null;
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(parseStr.getBytes())));
        try {
            reader.beginObject();
            while(reader.hasNext()) {
                if(reader.nextName().equals("obj")) {
                    mDatas = parseContent(reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mDatas;
    }
    
    /**
     * Returns a non-null object even if the obj object holds neither Content nor Page.
     */
    private static ReplyInfoList parseContent(JsonReader reader) {
        ReplyInfoList mDatas = new ReplyInfoList();
        try {
            reader.beginObject();
            while(reader.hasNext()) {
                String name = reader.nextName();
                if(name.equals("Content")) {
                    mDatas.setDatas(parseReplies(reader));
                } else if(name.equals("Page")) {
                    mDatas.setNextPager(parseNextPager(reader));
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mDatas;
    }

    /**
     * Creates one ReplyInfo per array element and adds it once its keys are read. Unknown keys are
     * skipped, and unset fields keep ReplyInfo's defaults.
     */
    private static List<ReplyInfo> parseReplies(JsonReader reader) {
        List<ReplyInfo> mDatas = new ArrayList<ReplyInfo>();
        try {
            reader.beginArray();
            while(reader.hasNext()) {
                ReplyInfo mDataCentre;
                reader.beginObject();
                mDataCentre = new ReplyInfo();
                while(reader.hasNext()) {
                    String name = reader.nextName();
                    // Any of these three keys fills the same ID. If a record holds more than one
                    // of them, the one later in the JSON overwrites the earlier, so
                    // {"groupId":"7","dataCenterId":"9"} yields "9".
                    if(name.equals("dataCenterId") || name.equals("groupId") || name.equals("groupTitleId")) {
                        mDataCentre.setDataCentreId(reader.nextString());
                    } else if(name.equals("iD")) {
                        mDataCentre.setReplyId(reader.nextString());
                    } else if(name.equals("messageContent")) {
                        mDataCentre.setMessage(reader.nextString());
                    } else if(name.equals("replyUId")) {
                        mDataCentre.setReplyUid(reader.nextString());
                    } else if(name.equals("replyUserIcon") || name.equals("replyIcon")) {
                        mDataCentre.setReplyUserHeadIcon(reader.nextString());
                    } else if(name.equals("replyUserName") || name.equals("replyName")) {
                        mDataCentre.setReplyUserName(reader.nextString());
                    } else if(name.equals("uId") || name.equals("userId")) {
                        mDataCentre.setUid(reader.nextString());
                    } else if(name.equals("userIcon")) {
                        mDataCentre.setHeadIcon(reader.nextString());
                    } else if(name.equals("userName")) {
                        mDataCentre.setUserName(reader.nextString());
                    } else if(name.equals("updateTime") || name.equals("uploudDate") || name.equals("messageTime")) {
                        mDataCentre.setTime(reader.nextString());
                    } else if(name.equals("locateImg")) {
                        mDataCentre.setRouteImage(reader.nextString());
                    } else if(name.equals("replayCount")) {
                        mDataCentre.setReplyCount(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                }
                mDatas.add(mDataCentre);
                reader.endObject();
            }
            reader.endArray();
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mDatas;
    }

    /**
     * Keeps only the Next key of the Page object and skips all its other keys, returning null when
     * Next is absent.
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
