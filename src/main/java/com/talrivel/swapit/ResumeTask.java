package com.talrivel.swapit;

/**
 * Runnable wrapper that starts the activity's fade-in when run.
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
