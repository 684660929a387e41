// Stand-in for iFlytek's UnderstanderResult (not served by any registry): the JSON text of one
// understanding result.
package com.iflytek.cloud;

public class UnderstanderResult {

	private final String mResultString;

	public UnderstanderResult(String resultString) {
		mResultString = resultString;
	}

	public String getResultString() {
		return mResultString;
	}
}
