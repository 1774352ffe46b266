package net.welnebex.android.service;

import net.welnebex.android.model.Survey;

public interface IPushNotified {
	/*
	 * Used as a callback when new messages are delivered and could be triggered from anywhere 
	 * in an activity.
	 */
	public void surveyNotification(String jsonS, String title, Survey survey);
}
