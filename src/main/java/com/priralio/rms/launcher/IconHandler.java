package com.priralio.rms.launcher;

import android.os.Handler;
import android.os.Message;

import com.priralio.rms.RmsService;

final class IconHandler
  extends Handler
{
  final RmsIconView view;

  IconHandler(RmsIconView paramIconView)
  {
    this.view = paramIconView;
  }
  
  @Override
  public final void handleMessage(Message paramMessage)
  {
    super.handleMessage(paramMessage);
    // Only what == 1 is handled. It resets the icon, vibrates, and keeps position.x from passing
    // the center.
    switch (paramMessage.what)
    {
    case 1:
      // the long press starts the drag
      this.view.isDragged = true;
      this.view.resetIconState();
      RmsService.getInstance().vibrate(50);
      // In landscape the x position is clamped against the center's y coordinate
      if (this.view.isLandscape) {
        this.view.position.x = Math.min(this.view.position.x, this.view.iconCenter.y);
        break;
      }
      // For example, x 420 with center x 300 becomes 300, while x 250 is left as is.
      this.view.position.x = Math.min(this.view.position.x, this.view.iconCenter.x);
      break;
    default:
      break;
    }
  }
}
