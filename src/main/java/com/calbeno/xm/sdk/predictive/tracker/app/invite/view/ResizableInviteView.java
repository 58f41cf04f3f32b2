/*
 * Base for invite views that narrow themselves on tablets. resizeScreenForTablet sets the invite
 * area's width to 80 percent of the display's shorter side, then calls refreshContents so the
 * contents adapt to the new width.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite.view;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.calbeno.xm.sdk.predictive.R;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.AbstractInviteActivityDelegate;

public abstract class ResizableInviteView extends AbstractInviteBaseView
{
    public ResizableInviteView(AbstractInviteActivityDelegate delegate)
    {
        super(delegate);
    }

    @Override
    protected void resizeScreenForTablet()
    {
        // The body layout must contain EXP_invite_area; otherwise getLayoutParams is called on
        // null.
        View inviteArea = delegate.findViewById(R.id.EXP_invite_area);
        ViewGroup.LayoutParams areaParams = inviteArea.getLayoutParams();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        delegate.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Example: a 1600 by 2560 display gives 1600 times 0.8, so 1280 px, in either orientation;
        // the int cast truncates any fraction.
        areaParams.width = (int) (Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels) * 0.8f);
        inviteArea.setLayoutParams(areaParams);

        refreshContents();
    }
}
