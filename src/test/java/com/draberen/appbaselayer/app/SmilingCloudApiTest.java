/*
 * Checks that SmilingCloudApi takes login state and account fields from the account center content
 * provider. With no provider registered, or with nobody signed in, login reads false and the
 * account reads null. After signIn, the test expects the signed-in account's fields back.
 */
package com.draberen.appbaselayer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.draberen.appbaselayer.model.SmilingAccount;

import mitara.cloudsync.AccountCenterProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cloud account, read from the account center.
 */
@RunWith(RobolectricTestRunner.class)
public class SmilingCloudApiTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void accountComesFromTheAccountCenter() {
        // The provider is registered under the authority the API queries, so its reads reach this
        // instance.
        AccountCenterProvider center = Robolectric.setupContentProvider(AccountCenterProvider.class,
                "com.mitara.cloudsync.accountcenter");
        assertFalse(SmilingCloudApi.isSmilingCloudLogin(app));
        assertNull(SmilingCloudApi.getSmilingAccountInfo(app));

        SmilingAccount account = new SmilingAccount();
        account.setUid("u-1001");
        account.setNickName("Ada");
        account.setAvatarUrl("https://avatar.vendor.example/1001.png");
        center.signIn(account);
        assertTrue(SmilingCloudApi.isSmilingCloudLogin(app));
        SmilingAccount read = SmilingCloudApi.getSmilingAccountInfo(app);
        assertEquals("u-1001", read.getUid());
        assertEquals("Ada", read.getNickName());
        assertEquals("https://avatar.vendor.example/1001.png", read.getAvatarUrl());
        // A field never set on the signed-in account is expected back as null.
        assertNull(read.getPhoneNumber());

        // The phone number is set only after signIn, and the next read is expected to show it, so
        // each read reflects the account's current fields.
        account.setPhoneNumber("13800000000");
        assertEquals("13800000000", SmilingCloudApi.getSmilingAccountInfo(app).getPhoneNumber());
    }

    @Test
    public void withoutTheAccountCenterThereIsNoAccount() {
        assertFalse(SmilingCloudApi.isSmilingCloudLogin(app));
        assertNull(SmilingCloudApi.getSmilingAccountInfo(app));
    }
}
