/*
 * Parses the common response envelope, with keys "code", "msg", "obj" and "success", into one
 * Serializable holder. parseResultInfo keeps obj's value as a string. parseResultInfoSkipObject
 * skips obj, so its value may be any JSON value, and stores the whole response body instead. That
 * body still carries the top-level "obj" key that the parse methods of the list classes look for.
 * Both methods return a non-null object and print any IOException.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;

/**
 * 后台返回信息基类
 */
public class ServerResultInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * 错误代码
     */
    private int mResultCode;
    
    /**
     * 错误信息
     */
    private String mResultMessage;
    
    /**
     * 返回对象json串
     */
    private String mResultObj;
    
    /**
     * 处理结果是否成功
     */
    private boolean mResult;
    
    public static final int ERROR_CODE_NO_REGISTER = 10000;
    
    public static final String RESULT_INFO_TAG = "ZalvaZo_Error";
    public static final String RESULT_INFO_TAG2 = "ZalvaZo_Code";
    
    public ServerResultInfo() {
        
    }
    
    public ServerResultInfo(int resultCode, String resultMessage) {
        this.mResultCode = resultCode;
        this.mResultMessage = resultMessage;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public void setResultCode(int mResultCode) {
        this.mResultCode = mResultCode;
    }

    public String getResultMessage() {
        return mResultMessage;
    }

    public void setResultMessage(String mResultMessage) {
        this.mResultMessage = mResultMessage;
    }

    public String getResultObj() {
        return mResultObj;
    }

    public void setResultObj(String mResultObj) {
        this.mResultObj = mResultObj;
    }

    public boolean isResultSucc() {
        return mResult;
    }

    public void setResultSucc(boolean mResult) {
        this.mResult = mResult;
    }

    /**
     * Missing keys leave these defaults: code 0, msg and obj null, success false. For
     * {"code":0,"msg":"ok","obj":"abc","success":true} the result holds 0, "ok", "abc" and true.
     */
    public static ServerResultInfo parseResultInfo(String responseBody) {
        ServerResultInfo resultInfo = new ServerResultInfo();
        int resultCode = 0;
        String resultMessage = null;
        String resultObj = null;
        boolean result = false;
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(responseBody.getBytes())));
        try {
            reader.beginObject();
            while(reader.hasNext()) {
                String name = reader.nextName();
                if(name.equals("code")) {
                    resultCode = reader.nextInt();
                } else if(name.equals("msg")) {
                    resultMessage = reader.nextString();
                } else if(name.equals("obj")) {
                    // nextString accepts a string or number value here. An object or array under
                    // obj makes JsonReader throw IllegalStateException, which this catch block
                    // does not handle.
                    resultObj = reader.nextString();
                } else if(name.equals("success")) {
                    result = reader.nextBoolean();
                } else {
                    reader.skipValue();
                }
            }
            // The fields are copied in only after the loop, so an IOException inside the object
            // returns the defaults rather than the values read so far.
            resultInfo.setResultCode(resultCode);
            resultInfo.setResultMessage(resultMessage);
            resultInfo.setResultObj(resultObj);
            resultInfo.setResultSucc(result);
            reader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultInfo;
    }

    /**
     * Reads code, msg and success the same way as parseResultInfo but never reads obj's value, so
     * obj may be an object, an array or a scalar.
     */
    public static ServerResultInfo parseResultInfoSkipObject(String responseBody) {
        ServerResultInfo resultInfo = new ServerResultInfo();
        int resultCode = 0;
        String resultMessage = null;
        boolean result = false;
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(responseBody.getBytes())));
        try {
            reader.beginObject();
            while(reader.hasNext()) {
                String name = reader.nextName();
                if(name.equals("code")) {
                    resultCode = reader.nextInt();
                } else if(name.equals("msg")) {
                    resultMessage = reader.nextString();
                } else if(name.equals("obj")) {
                    reader.skipValue();
                } else if(name.equals("success")) {
                    result = reader.nextBoolean();
                } else {
                    reader.skipValue();
                }
            }
            resultInfo.setResultCode(resultCode);
            resultInfo.setResultMessage(resultMessage);
            // Stores the full unparsed body, not the obj value. For
            // {"code":0,"obj":{"Content":[]}} the whole text is kept, so it can be passed to a
            // parse method such as SocialList.parse.
            resultInfo.setResultObj(responseBody);
            resultInfo.setResultSucc(result);
            reader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultInfo;
    }

    @Override
    public String toString() {
        return "ServerResultInfo [mResultCode=" + mResultCode + ", mResultMessage=" + mResultMessage + ", mResultObj="
                + mResultObj + ", mResult=" + mResult + "]";
    }
}
