/*
 * Thread that runs the given Runnable at the given Java priority.
 */
package com.norritia.musicplayer;

class PriorityThread extends Thread {

	final MainService service;
	
	public PriorityThread(MainService s, Runnable r, int priority) {
		super(r);
		service = s;
		setPriority(priority);
	}
}
