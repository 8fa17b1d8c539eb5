/*
 * Reads a fixed address, subject and body from string resources and passes them, with the caller's
 * context, to EmailHelper.sendEmail.
 */
package com.mivorio.dev130378.app278986;

import android.content.Context;

public class Email9030 {

    public void runIntent(Context context) {
        android.content.res.Resources res = context.getApplicationContext().getResources();
        com.mivorio.dev130378.app278986.EmailHelper.sendEmail(context, res.getString(R.string.Email9030_address),
                res.getString(R.string.Email9030_subject), res.getString(R.string.Email9030_text));
    }
}
