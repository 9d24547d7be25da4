package com.talrivel.swapit;

/**
 * Runs on the UI thread, where the ad must show: shows an interstitial if one is due.
 */
class ResumeTask implements Runnable {
	final GameScreen owner;
	
	ResumeTask(GameScreen owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.game.activity.showAdIfDue();
	}
}
