// Stand-in for iFlytek's InitListener (not served by any registry): told the set-up result, 0 for
// success.
package com.iflytek.cloud;

public interface InitListener {

	void onInit(int code);
}
