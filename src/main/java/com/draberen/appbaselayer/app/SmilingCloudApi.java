/*
 * Queries account data from a content provider through ContentResolver.call, passing a method name
 * from Constants with no argument or extras. Every method catches any exception, including a null
 * Bundle, and returns null or false instead. getSmilingAccountInfo makes a second call for the
 * phone number.
 */
package com.draberen.appbaselayer.app;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.draberen.appbaselayer.Constants;
import com.draberen.appbaselayer.model.SmilingAccount;

public class SmilingCloudApi {
    private static final Uri ACCOUNT_URI = Uri.parse("content://com.mitara.cloudsync.accountcenter");

    private static String queryPhoneNumber(Context context) {
        try {
            Bundle result = context.getContentResolver().call(ACCOUNT_URI, Constants.REQUEST_ACCOUNT_PHONE, null, null);
            // A status of 0 means success; a missing key defaults to -1 and counts as failure.
            if (result.getInt(Constants.PARAM_RESULT, -1) == 0) {
                return result.getString(Constants.PARAM_PHONE_NUMBER, null);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isSmilingCloudLogin(Context context) {
        try {
            Bundle result = context.getContentResolver().call(ACCOUNT_URI, Constants.REQUEST_ACCOUNT_ISLOGIN, null, null);
            // The login state is read as a boolean under PARAM_RESULT, unlike the other two
            // requests, which read an int status.
            return result.getBoolean(Constants.PARAM_RESULT, false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static SmilingAccount getSmilingAccountInfo(Context context) {
        try {
            Bundle result = context.getContentResolver().call(ACCOUNT_URI, Constants.REQUEST_ACCOUNT_TICKET, null, null);
            if (result.getInt(Constants.PARAM_RESULT, -1) == 0) {
                SmilingAccount account = new SmilingAccount();
                account.setUid(result.getString(Constants.PARAM_UID, null));
                account.setNickName(result.getString(Constants.PARAM_NICKNAME, null));
                account.setAvatarUrl(result.getString(Constants.PARAM_ACCOUNT_AVATAR, null));
                // A failed phone request leaves the number null but the account is still returned.
                account.setPhoneNumber(queryPhoneNumber(context));
                return account;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
