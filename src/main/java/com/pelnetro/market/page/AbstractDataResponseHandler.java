package com.pelnetro.market.page;

/**
 * @功能：业务回调
 *
 * @param <T>
 *            ：参数类型
 */
public interface AbstractDataResponseHandler<T> {

	/**
	 * As used by CommentDataLoaderHandler: 2 means first page loaded, 0 first page failed, 1 next
	 * page loaded, -1 next page failed. The result is null on failure.
	 */
	void resultAvailable(int state, T result);
}
