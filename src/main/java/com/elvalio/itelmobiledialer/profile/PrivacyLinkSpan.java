/*
 * Clickable text span that opens a fixed privacy web page through an ACTION_VIEW intent started
 * from UserProfileActivity. If starting it throws, for example because no app handles the intent,
 * the exception is caught and printed and the tap has no effect. The span is drawn with the
 * default link style but no underline.
 */
package com.elvalio.itelmobiledialer.profile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

final class PrivacyLinkSpan extends ClickableSpan {
    @Override
    public void onClick(View view) {
        Context context = activity;
        String url = this.url;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final UserProfileActivity activity;
    final String url;

    @Override
    public final void updateDrawState(TextPaint textpaint) {
        super.updateDrawState(textpaint);
        textpaint.setUnderlineText(false);
    }

    PrivacyLinkSpan(UserProfileActivity userProfileActivity) {
        activity = userProfileActivity;
        url = "http://www.app-site.example/privacy/";
    }
}
