/*
 * Abstract content provider base holding a per-thread transaction flag.
 */
package com.mivorio.dev625086.app648218;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{

	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();

}
