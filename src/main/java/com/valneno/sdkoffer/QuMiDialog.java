/*
 * A Dialog subclass in which only the single-argument constructor builds content: a 480 by 75 view
 * drawn with the icon drawable, whose click asks QuMiConnect to cancel the dialog. The other two
 * constructors only pass their arguments to Dialog and write a log line, so dialogs made with them
 * have no content.
 */
package com.valneno.sdkoffer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.jalsarix.kdy.R;

public class QuMiDialog extends Dialog {
    private View adView;

    public QuMiDialog(Context context, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        Log.i("MprivateDialog", "3");
        
    }

    public QuMiDialog(Context context, int theme) {
        super(context, theme);
        Log.i("MprivateDialog", "2");
    }

    public QuMiDialog(Context context) {
        super(context);
        Log.i("MprivateDialog", "1");
        adView = new View(context);
        adView.setBackgroundResource(R.drawable.icon);
        adView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Log.i("5555","33333333333");
                QuMiConnect.canceldialog();
            }
        });
        
        // The size is fixed in raw pixels and is not scaled by screen density.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(480,75);
        addContentView(adView, layoutParams);
    }
}
