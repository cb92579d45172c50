/*
 * One callback carries every result; what and the two args tell the kinds apart.
 */
package com.ralvivan.support.openapi;

/**
 * 类似Handler的结果通知接口，参数与Message的what、arg1、arg2、obj相同
 */
public interface IHandlerLikeNotify {
	public void onNotify(int what, int arg1, int arg2, Object obj);
}
