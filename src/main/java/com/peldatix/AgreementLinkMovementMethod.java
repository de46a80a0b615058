/*
 * Turns taps on two placeholder link spans in a text view into agreement dialogs shown by the
 * helper, and leaves all other touch handling to LinkMovementMethod.
 */
package com.peldatix;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public final class AgreementLinkMovementMethod extends LinkMovementMethod {

    public final AgreementDialogHelper helper;
    public final TextView textView;

    public AgreementLinkMovementMethod(AgreementDialogHelper helper, TextView textView) {
        this.helper = helper;
        this.textView = textView;
    }

    @Override
    public final boolean onTouchEvent(TextView view, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // The offset comes from the TextView given to the constructor, not from the view
            // passed in, so the two must be the same view; the float coordinates are truncated to
            // whole pixels.
            int i = textView.getOffsetForPosition(x, y);
            URLSpan[] urlSpans = buffer.getSpans(i, i, URLSpan.class);
            // Any tapped span consumes the release, even one whose URL matches neither key, so
            // LinkMovementMethod never opens that URL.
            if (urlSpans.length != 0) {
                String url = urlSpans[0].getURL();
                if ("license_agreement_url".equals(url)) {
                    helper.showAgreement(1);
                } else if ("privacy_policy_url".equals(url)) {
                    helper.showAgreement(2);
                }
                return true;
            }
        }
        return super.onTouchEvent(view, buffer, event);
    }
}
