/*
 * Runs as a delayed task that fades the icon view's image from full to half opacity over one
 * second. setFillAfter keeps the image at half opacity once the animation ends.
 */
package com.priralio.rms.launcher;

import android.os.Handler;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/*
 * Fade icon to half alpha.
 */
final class IconFadeTask extends DelayedTask {
	final RmsIconView iconView;

	IconFadeTask(RmsIconView iconView, Handler timer) {
		super(timer);
		this.iconView = iconView;
	}

	@Override
	public final void run() {
		Animation anim = new AlphaAnimation(1.0F, 0.5F);
		anim.setDuration(1000);
		anim.setFillAfter(true);
		iconView.getIconView().startAnimation(anim);
	}
}
