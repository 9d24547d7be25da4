package com.talrivel.swapit;

/**
 * Runs on the UI thread, where the ad must show: shows an interstitial if one is due.
 */
class RestartTask implements Runnable {
	final GameScreen owner;
	
	RestartTask(GameScreen owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.game.activity.showAdIfDue();
	}
}
