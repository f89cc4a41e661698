/*
 * Carries out a remote command posted by SketchController.postRemoteCommand; only command 1 is
 * handled, and nothing happens without a sketch view.
 */
package com.priralio.rms.sketch;

final class CommandTask implements Runnable {
	final SketchController controller;
	final int command;
	
	CommandTask(final SketchController controller, final int command) {
		this.controller = controller;
		this.command = command;
	}

	@Override
	public final void run() {
		SketchView view = this.controller.layout.getSketchView();
		if (view == null) return;
		
		switch (this.command) {
		// 1: clear command
		case 1:
			view.clearCanvas();
			
			SketchToolbar toolbar = this.controller.layout.getToolbar();
			if (toolbar != null) {
				PenSettings settings = toolbar.getBrush();
				// Clearing also turns fill off, and the change is shown on the toolbar and the
				// view, then sent over the channel.
				settings.setFilled(false);
				toolbar.updateToolbar();
				view.setBrush(settings);
				this.controller.sendOption(settings);
			}
			break;
		}
	}
}
