/*
 * Reads an error block from a JSON stream. parse scans the top-level object for the
 * "ZalvaZo_Error" key and passes its object to parseResultInfo, which takes the numeric code under
 * "ZalvaZo_Code" and the message under "ZalvaZo_ErrorInfo". The holder is Serializable, and both
 * of its fields can be set through the constructor or through setters.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;

public class ResultInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private int mResultCode;
    
    private String mResultMessage;
    
    public static final int ERROR_CODE_NO_REGISTER = 10000;
    
    public static final String RESULT_INFO_TAG = "ZalvaZo_Error";
    public static final String RESULT_INFO_TAG2 = "ZalvaZo_Code";
    
    public ResultInfo() {
        
    }
    
    public ResultInfo(int resultCode, String resultMessage) {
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

    /**
     * Returns null when the top-level object has no error key. The stream is decoded with the
     * platform default charset, because the InputStreamReader is built without one.
     */
    public static ResultInfo parse(InputStream io) {
        ResultInfo resultInfo = null;
        JsonReader reader = new JsonReader(new InputStreamReader(io));
        try {
            reader.beginObject();
            while(reader.hasNext()) {
                if(reader.nextName().equals(RESULT_INFO_TAG)) {
                    resultInfo = parseResultInfo(reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultInfo;
    }
    
    private static ResultInfo parseResultInfo(JsonReader reader) {
        ResultInfo resultInfo = new ResultInfo();
        try {
            // When a key is missing these defaults stand: code 0 and a null message. For example,
            // {"ZalvaZo_Code":5} yields code 5 and a null message.
            int resultCode = 0;
            String resultMessage = null;
            reader.beginObject();
            while(reader.hasNext()) {
                String name = reader.nextName();
                if(name.equals(RESULT_INFO_TAG2)) {
                    resultCode = reader.nextInt();
                } else if(name.equals("ZalvaZo_ErrorInfo")) {
                    resultMessage = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            // The setters run only after the loop completes, so an IOException inside the loop
            // leaves the returned object with code 0 and a null message.
            resultInfo.setResultCode(resultCode);
            resultInfo.setResultMessage(resultMessage);
            reader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultInfo;
    }

    @Override
    public String toString() {
        return "ResultInfo [mResultCode=" + mResultCode + ", mResultMessage=" + mResultMessage + "]";
    }
}
