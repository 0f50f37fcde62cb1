/*
 * Three callbacks HttpRequestTask uses to report a cache hit, a success or a failure.
 */
package com.taldatec.task;

import com.taldatec.download2.HttpRequest;

public interface TaskListener {

	void onCacheSuccess(HttpRequest task);

	void onSuccess(HttpRequest task);

	void onFailure(HttpRequest task);

}
