/*
 * Names four fixed network categories, ending with NET_NONE.
 */
package com.priralio.rms;

public enum NetworkType {
	NET_PRIRALIO, NET_SKT, NET_KT, NET_NONE,
}
