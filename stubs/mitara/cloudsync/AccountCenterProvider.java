/*
 * call() answers three request names from the held account: sign-in state as a boolean, ticket and
 * phone as result code 0 with the fields added, or 1 with none; any other name gives null, and the
 * data operations store nothing.
 */
package mitara.cloudsync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.draberen.appbaselayer.Constants;
import com.draberen.appbaselayer.model.SmilingAccount;

/**
 * Stand-in for the vendor's cloud account app, a sign-in service that is not available here. Its
 * account center (authority com.mitara.cloudsync.accountcenter) answers call() for the account it
 * holds; it is signed out until signIn gives it one.
 */
public class AccountCenterProvider extends ContentProvider {

    private SmilingAccount account;

    public void signIn(SmilingAccount account) {
        this.account = account;
    }

    public void signOut() {
        account = null;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        switch (method) {
            case Constants.REQUEST_ACCOUNT_ISLOGIN:
                result.putBoolean(Constants.PARAM_RESULT, account != null);
                break;
            case Constants.REQUEST_ACCOUNT_TICKET:
                result.putInt(Constants.PARAM_RESULT, account != null ? 0 : 1);
                if (account != null) {
                    result.putString(Constants.PARAM_UID, account.getUid());
                    result.putString(Constants.PARAM_NICKNAME, account.getNickName());
                    result.putString(Constants.PARAM_ACCOUNT_AVATAR, account.getAvatarUrl());
                }
                break;
            case Constants.REQUEST_ACCOUNT_PHONE:
                boolean hasPhone = account != null && account.getPhoneNumber() != null;
                result.putInt(Constants.PARAM_RESULT, hasPhone ? 0 : 1);
                if (hasPhone) {
                    result.putString(Constants.PARAM_PHONE_NUMBER, account.getPhoneNumber());
                }
                break;
            default:
                return null;
        }
        return result;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
