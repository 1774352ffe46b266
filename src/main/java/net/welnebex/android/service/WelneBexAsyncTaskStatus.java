package net.welnebex.android.service;

/**
 * Lifecycle state of a WelneBexAsyncTask. onPreExecute moves it to StateLoading.
 */
public enum WelneBexAsyncTaskStatus
{
	StateNotStarted,
	StateLoading,
	StateLoaded
}
